/*
 * Runs a read request against the map content provider and returns the reply as a BaseResponse.
 * The ReadRequest is serialized to JSON and passed as the selection of a query on
 * UMapProvider.READ_URI. The reply is read from the "key_response" column of the first row and
 * parsed with Gson into a generic type chosen by the read type. For route and group reads, the
 * reply is parsed into provider-side classes and converted to Path or Group before it is merged
 * into the response. The response starts as ERROR and changes only when a row comes back.
 */
package com.velrerix.umap.task.read;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.ProviderGroup;
import com.velrerix.umap.data.ProviderPath;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.data.Zone;
import com.velrerix.umap.providers.UMapProvider;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;

import java.lang.reflect.Type;
import java.util.List;

public class UMapRemoteReaderTask extends BaseUMapTask<ReadRequest, BaseResponse> {

    final String TAG = "UMapRemoteReaderTask";

    private int requestTimes = 0;

    @Override
    public int getTaskType() {
        return UMapConst.TASK_READ;
    }

    @Override
    public BaseResponse run() {
        // A task cancelled before it starts returns null, not a response, so callers must handle
        // null.
        if (isCanceled()) {
            LogUtils.d("UMapManager", " UMapRemoteReaderTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);
        BaseResponse<ReadRequest, Object> response
                = new BaseResponse();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();
        // The request is stamped with this app's package name before it is serialized, so the
        // provider sees it in the JSON.
        request.setToPackage(context.getPackageName());
        String mapId = request.getMapId();
        // This check runs after the package is stamped. An empty or null mapId returns ERR_PARAM
        // without querying.
        if(TextUtils.isEmpty(mapId)){
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UMapRemoteReaderTask run mapId is null");
            return response;
        }

        Gson gson = new Gson();
        Cursor cursor = null;

        // These are preset so that a null cursor or a cursor with no rows leaves the response as a
        // failure. Only the merge after parsing changes them.
        response.setCode(UMapCode.ERROR);
        response.setMessage("read by content provider fail");

        Type type = null;
        Object parseResult = null;
        // This stays null except for ROUTES, ROUTE and GROUP, which need a provider-side shape
        // parsed before conversion.
        Type convertType = null;
        // Each read type selects the generic type Gson must build for the reply's data. Several
        // types share a shape (e.g. POINTS, POINTS_BY_TYPE and QRCODES all give List<Point>), and
        // any unlisted value falls back to the whole MapFileData.
        switch (request.getReadType()){
            case UMapConst.READ.MAP_INFO:
                type = new TypeToken<BaseResponse<ReadRequest, MapInfo>>() {}.getType();
                break;
            case UMapConst.READ.POINTS:
                type = new TypeToken<BaseResponse<ReadRequest, List<Point>>>() {}.getType();
                break;
            case UMapConst.READ.POINTS_BY_TYPE:
                type = new TypeToken<BaseResponse<ReadRequest, List<Point>>>() {}.getType();
                break;
            case UMapConst.READ.POINT:
                type = new TypeToken<BaseResponse<ReadRequest, Point>>() {}.getType();
                break;
            case UMapConst.READ.ROUTES:
                type = new TypeToken<BaseResponse<ReadRequest, List<Path>>>() {}.getType();
                convertType = new TypeToken<BaseResponse<ReadRequest, List<ProviderPath>>>(){}.getType();
                break;
            case UMapConst.READ.ROUTE:
                type = new TypeToken<BaseResponse<ReadRequest, Path>>() {}.getType();
                convertType = new TypeToken<BaseResponse<ReadRequest, ProviderPath>>() {}.getType();
                break;
            case UMapConst.READ.QRCODES:
                type = new TypeToken<BaseResponse<ReadRequest, List<Point>>>() {}.getType();
                break;
            case UMapConst.READ.TRACKS:
                type = new TypeToken<BaseResponse<ReadRequest, List<Path>>>() {}.getType();
                break;
            case UMapConst.READ.VIRTUAL_WALL:
                type = new TypeToken<BaseResponse<ReadRequest, List<Path>>>() {}.getType();
                break;
            case UMapConst.READ.ZONES:
                type = new TypeToken<BaseResponse<ReadRequest, List<Zone>>>() {}.getType();
                break;
            case UMapConst.READ.GROUP:
                type = new TypeToken<BaseResponse<ReadRequest, List<Group>>>() {}.getType();
                convertType = new TypeToken<BaseResponse<ReadRequest, List<ProviderGroup>>>(){}.getType();
                break;
            case UMapConst.READ.MAP_MD5:
                type = new TypeToken<BaseResponse<ReadRequest, String>>() {}.getType();
                break;
            case UMapConst.READ.EXTRAS:
                type = new TypeToken<BaseResponse<ReadRequest, MapFileData.Extras>>() {}.getType();
                break;
            case UMapConst.READ.VERSION:
                type = new TypeToken<BaseResponse<ReadRequest, Integer>>() {}.getType();
                break;
            case UMapConst.READ.PALLET:
                type = new TypeToken<BaseResponse<ReadRequest, Integer>>() {}.getType();
                break;
            case UMapConst.READ.IS_POINT_ON_ROAD_NETWORK:
                type = new TypeToken<BaseResponse<ReadRequest, Boolean>>() {}.getType();
                break;
            default:
                type = new TypeToken<BaseResponse<ReadRequest, MapFileData>>() {}.getType();
                break;
        }
        try {
            // The whole request JSON goes in as the selection string. Projection, selection args
            // and sort order are null.
            cursor = context.getContentResolver().query(UMapProvider.READ_URI, null, gson.toJson(request), null, null);
            // Only the first row is read, and any further rows are ignored.
            if (cursor != null && cursor.moveToNext()) {
                int index = cursor.getColumnIndex("key_response");
                String responseStr = cursor.getString(index);
                // provider-side types are parsed first, then converted below
                if(convertType == null){
                    convertType = type;
                }
                // For read types with no conversion, convertType equals type, so this parse
                // already gives the final data type.
                BaseResponse backResponse = gson.fromJson(responseStr, convertType);
                // Conversion runs only on a successful reply. A failed reply passes through with
                // its provider-side data type unchanged.
                switch (request.getReadType()){

                    case UMapConst.READ.ROUTE:
                        // A fresh response carries the reply's fields via updateByResponse.
                        // setData follows it so the converted Path is what ends up set.
                        if(backResponse.isSuccess()){
                            ProviderPath path = (ProviderPath) backResponse.getData();
                            BaseResponse<ReadRequest, Object>  temp = new BaseResponse();
                            temp.setOriginRequest(request);
                            temp.updateByResponse(backResponse);
                            temp.setData(path.toPath());
                            backResponse = temp;
                        }
                        break;

                    case UMapConst.READ.GROUP:
                        // Same wrapping as ROUTE, with the whole ProviderGroup list converted by
                        // ProviderGroup.toGroups.
                        if(backResponse.isSuccess()){
                            List<ProviderGroup> groups = (List<ProviderGroup>) backResponse.getData();
                            BaseResponse<ReadRequest, Object>  temp = new BaseResponse();
                            temp.setOriginRequest(request);
                            temp.updateByResponse(backResponse);
                            temp.setData(ProviderGroup.toGroups(groups));
                            backResponse = temp;
                        }
                        break;

                    case UMapConst.READ.ROUTES:
                        // Same wrapping as ROUTE, with the ProviderPath list converted by
                        // ProviderPath.toPaths.
                        if(backResponse.isSuccess()){
                            List<ProviderPath> paths = (List<ProviderPath>) backResponse.getData();
                            BaseResponse<ReadRequest, Object>  temp = new BaseResponse();
                            temp.setOriginRequest(request);
                            temp.updateByResponse(backResponse);
                            temp.setData(ProviderPath.toPaths(paths));
                            backResponse = temp;
                        }
                        break;
                    default:
                        break;
                }
                // Merges the reply into the outer response, which keeps this task's request as its
                // origin.
                response.updateByResponse(backResponse);

            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            response.setCode(UMapCode.ERROR);
            response.setMessage("read by content provider fail");
            LogUtils.d("UMapManager", " UMapRemoteReaderTask run read by content provider fail");
        } finally {
            // The cursor is closed on every path once the query has returned one.
            if (null != cursor) {
                cursor.close();
            }
        }
        return response;
    }
}
