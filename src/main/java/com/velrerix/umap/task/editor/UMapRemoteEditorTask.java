/*
 * Carries out one map edit (use, write, delete, upgrade, upgrade all, rename or relocate) by
 * querying a content provider URI chosen from editorType. This task's request is serialized to
 * JSON and sent as the query's selection string. setEditorType must be called before run, because
 * run uses that field to pick the URI, the Gson reply type and whether a map id is required, and
 * getTaskType reports the matching task type. The reply is read as JSON from the first row's
 * key_response column, parsed into a BaseResponse and merged into a response whose origin request
 * is this task's request. The response starts as ERROR with a generic message, and that is what
 * comes back when the editor type is unsupported, the cursor is null or empty, or the query or
 * parsing throws.
 */
package com.velrerix.umap.task.editor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrerix.coreservice.robotcontrol.message.map.Location;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.ProviderGroup;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.providers.UMapProvider;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.request.ModifyMapNameRequest;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.request.RelocationRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;

import java.lang.reflect.Type;
import java.util.List;

/**
 * R is the request type of whatever edit the caller submits; one task class serves every editor
 * type, so run uses the request only through BaseRequest methods such as getMapId and
 * setToPackage.
 */
public class UMapRemoteEditorTask<R extends BaseRequest> extends BaseUMapTask<R,BaseResponse> {
    final String TAG = "UMapRemoteEditorTask";
    private int requestTimes = 0;
    /**
     * Starts as NONE, for which run returns the preset ERROR response without any query, so the
     * type has to be set before the task runs.
     */
    private int editorType = UMapConst.EditorType.NONE;

    /**
     * Selects the content provider operation performed by {@link #run()}.
     */
    public void setEditorType(int type) {
        this.editorType = type;
    }
    @Override
    public int getTaskType() {
        // Maps the editor type to a task type. Both upgrade types give TASK_UPGRADE, and any
        // unknown type falls back to TASK_WRITE, the same as WRITE_MAP and MODIFY_MAP_NAME.
        switch (editorType) {
            case UMapConst.EditorType.USE_MAP:
                return UMapConst.TASK_USE_MAP;
            case UMapConst.EditorType.WRITE_MAP:
                return UMapConst.TASK_WRITE;
            case UMapConst.EditorType.DELETE_MAP:
                return UMapConst.TASK_DELETE;
            case UMapConst.EditorType.UPGRADE_MAP:
                return UMapConst.TASK_UPGRADE;
            case UMapConst.EditorType.UPGRADE_ALL_MAP:
                return UMapConst.TASK_UPGRADE;
            case UMapConst.EditorType.MODIFY_MAP_NAME:
                return UMapConst.TASK_WRITE;
            case UMapConst.EditorType.RELOCATION:
                return UMapConst.TASK_RELOCATON;
        }
        return UMapConst.TASK_WRITE;
    }

    @Override
    public BaseResponse run() {
        LogUtils.d("UMapManager", " UMapRemoteEditorTask run: ");
        // A canceled task returns null instead of a response, and its state is left as it was.
        if(isCanceled()){
            LogUtils.d("UMapManager", " UMapRemoteEditorTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);
        BaseResponse response = new  BaseResponse<R,Object>();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();
        // The caller's package name is put into the request before serialization, so it reaches
        // the provider inside the JSON query string.
        request.setToPackage(context.getPackageName());
        String mapId = request.getMapId();

        LogUtils.d("UMapManager", " UMapRemoteEditorTask mapId: "+mapId);
        Gson gson = new Gson();
        Cursor cursor= null;
        // Preset failure: every return that skips the merge below carries this message, and all of
        // them except the missing-map-id case also keep this code.
        response.setCode(UMapCode.ERROR);
        response.setMessage("edit by content provider fail");
        boolean checkMapId = true;
        Type type = null;
        Uri uri = null;
        Type convertType = null;
        // Each supported editor type selects its provider URI and the BaseResponse type that the
        // reply JSON is parsed into; an unsupported type, including NONE, returns the preset ERROR
        // response before any query.
        switch (editorType) {
            case UMapConst.EditorType.USE_MAP:
                uri =   UMapProvider.USE_MAP_URI;
                type = new TypeToken<BaseResponse<WriteRequest,Boolean>>(){}.getType();
                break;
            case UMapConst.EditorType.WRITE_MAP:
                uri = UMapProvider.WRITE_URI;
                type = new TypeToken<BaseResponse<ReadRequest,List<Point>>>(){}.getType();
                break;
            case UMapConst.EditorType.DELETE_MAP:
                uri = UMapProvider.DELETE_URI;
                type = new TypeToken<BaseResponse<BaseRequest, Object>>(){}.getType();
                break;
            case UMapConst.EditorType.UPGRADE_MAP:
                uri = UMapProvider.UPGRADE_MAP_URI;
                type = new TypeToken<BaseResponse<ReadRequest,Point>>(){}.getType();
                break;
            case UMapConst.EditorType.UPGRADE_ALL_MAP:
                uri = UMapProvider.UPGRADE_ALL_MAP_URI;
                type = new TypeToken<BaseResponse<ReadRequest,List<Group>>>(){}.getType();
                // For UPGRADE_ALL_MAP the reply is parsed with convertType (ProviderGroup list), which
                // takes precedence over type.
                convertType = new TypeToken<BaseResponse<ReadRequest,List<ProviderGroup>>>(){}.getType();
                break;
            case UMapConst.EditorType.MODIFY_MAP_NAME:
                uri = UMapProvider.MODIFY_MAP_NAME_URI;
                type = new TypeToken<BaseResponse<ModifyMapNameRequest,String>>(){}.getType();
                break;
            case UMapConst.EditorType.RELOCATION:
                // Relocation is the one editor type that does not need a map id.
                checkMapId = false;
                uri = UMapProvider.RELOCATION_URI;
                type = new TypeToken<BaseResponse<RelocationRequest,Location>>(){}.getType();
                break;
            default:
                    return response;
        }
        // For example, a DELETE_MAP request with an empty or null map id returns ERR_PARAM here
        // with the preset message, and no query is made.
        if(checkMapId && TextUtils.isEmpty(mapId)){
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager"," UMapRemoteEditorTask run mapId is null");
            return response;
        }
        try{
             // The whole request goes as JSON in the selection argument, while projection,
             // selection arguments and sort order are null, so the provider must take its input
             // from that string.
             cursor = context.getContentResolver().query(uri,null,gson.toJson(request),null,null);
             if(cursor!=null){
                 // Only the first row is read; a null cursor or one with no rows falls through to
                 // the preset ERROR response.
                 if(cursor.moveToNext()){
                     // getColumnIndex gives -1 when the provider's cursor has no key_response
                     // column; any exception from reading the column or parsing the JSON is caught
                     // below.
                     int index = cursor.getColumnIndex("key_response");
                     String responseStr = cursor.getString(index);
                     LogUtils.d("UMapManager", " UMapRemoteEditorTask responseStr: "+responseStr);
                     Type gsonType = convertType != null ? convertType : type;
                     BaseResponse backResponse = gson.fromJson(responseStr,gsonType);
                     switch (editorType) {
                         case UMapConst.EditorType.USE_MAP: {
                             // On success, USE_MAP, DELETE_MAP and MODIFY_MAP_NAME rewrap the reply
                             // around this task's own request of type R before merging the reply's
                             // fields into it.
                             if(backResponse.isSuccess()){
                                 BaseResponse<R,Object> tempResponse = new  BaseResponse<R,Object>();
                                 tempResponse.setOriginRequest(request);
                                 tempResponse.updateByResponse(backResponse);
                                 backResponse = tempResponse;
                             }

                         }
                         break;
                         case UMapConst.EditorType.DELETE_MAP: {
                             if(backResponse.isSuccess()){
                                 BaseResponse<R,Object> tempResponse = new  BaseResponse<R,Object>();
                                 tempResponse.setOriginRequest(request);
                                 tempResponse.updateByResponse(backResponse);
                                 backResponse = tempResponse;
                             }
                         }
                         break;
                         // These types merge the parsed reply as it is, keeping the typed data
                         // that Gson built from the provider's JSON.
                         case UMapConst.EditorType.WRITE_MAP:
                         case UMapConst.EditorType.UPGRADE_MAP:
                         case UMapConst.EditorType.UPGRADE_ALL_MAP:
                         case UMapConst.EditorType.RELOCATION:
                            break;
                         case UMapConst.EditorType.MODIFY_MAP_NAME:
                             if(backResponse.isSuccess()){
                                 BaseResponse<R,Object> tempResponse = new  BaseResponse<R,Object>();
                                 tempResponse.setOriginRequest(request);
                                 tempResponse.updateByResponse(backResponse);
                                 backResponse = tempResponse;
                             }
                             break;
                         // Matches the default of the first switch, which has already returned for
                         // unsupported types.
                         default:
                             return response;
                     }
                     // Merges the reply into the response created at the start, whose origin
                     // request is this task's request, and returns that merged response.
                     response.updateByResponse(backResponse);
                     return response;
                 }
             }
        }catch (Throwable e){
            // Any throwable from the query, the cursor access or Gson parsing resets the response
            // to the generic failure and is only logged, never rethrown.
            e.printStackTrace();
            response.setCode(UMapCode.ERROR);
            response.setMessage("edit by content provider fail");
            LogUtils.d("UMapManager", " UMapRemoteEditorTask run edit by content provider fail");
        }finally {
            // The cursor is closed on every path, including the return from inside the try.
            if(cursor != null){
                cursor.close();
            }
        }
        // Reached when the cursor was null or empty, or after an exception, and returns the ERROR
        // response.
        return response;
    }
}
