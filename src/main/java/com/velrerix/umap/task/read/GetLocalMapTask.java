/*
 * Loads the list of locally stored maps from the settings map provider and reports it through the
 * optional callback. run hands the query to a worker thread and returns super.run() at once. The
 * list therefore reaches callers only through callback.onSuccess on the main thread, or
 * callback.onFail with an ERROR CodeException if the query or row reading throws. A row is kept
 * only when map_type is local or local_cloud and map_name is non-empty, and each kept row becomes
 * one LocalMapData.
 */
package com.velrerix.umap.task.read;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.ThreadUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.data.LocalMapData;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;

import java.util.ArrayList;
import java.util.List;

public class GetLocalMapTask extends BaseUMapTask<BaseRequest, BaseResponse<BaseRequest, List<LocalMapData>>> {
    private static final String TAG = "GetLocalMapTask";
    private static final String TABLE_NAME = "maps";
    private static final String AUTOHORITY = "com.velrerix.delivery.settings.provider.mapprovider";
    /**
     * Points at the maps table of that authority; it is queried with no projection, filter or sort
     * order, so every row comes back and filtering happens in the loop below.
     */
    private static final Uri URI_MAP_DIR = Uri.parse("content://" + AUTOHORITY + "/" + TABLE_NAME);
    private static final String SHOP_LOCAL_MAP = "local";
    private static final String SHOP_LOCAL_CLOUD_MAP = "local_cloud";
    /**
     * Null when the no-argument constructor is used; the query then still runs, but its result and
     * any failure are dropped.
     */
    IUMapCallback<BaseResponse<BaseRequest, List<LocalMapData>>> callback;

    public GetLocalMapTask() {
    }

    public GetLocalMapTask(IUMapCallback<BaseResponse<BaseRequest, List<LocalMapData>>> callback) {
        this.callback = callback;
    }


    @Override
    public BaseResponse<BaseRequest, List<LocalMapData>> run() {
        LogUtils.d("UMapManager", " GetLocalMapTask run----");
        // The query, the row loop and the closing of the cursor all run on this worker thread, not
        // on the caller's.
        ThreadUtils.INSTANCE.runInThread(() -> {
            Cursor cursor = null;
            try {
                cursor = UMapManager.getInstance().getContext().getContentResolver().query(URI_MAP_DIR, null, null, null, null);
                // Stays null when the provider returns a null cursor, so in that case the callback
                // gets data null rather than an empty list.
                List<LocalMapData> mapList = null;
                if (cursor != null) {
                    LocalMapData item = null;
                    // Sized to the full row count, which can be larger than the number of entries
                    // kept after filtering.
                    mapList = new ArrayList<LocalMapData>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        int mapTypeIndex = cursor.getColumnIndex("map_type");
                        String mapType = cursor.getString(mapTypeIndex);
                        // For example, a row whose map_type is cloud, or null, is skipped before
                        // any other column is read.
                        if (!SHOP_LOCAL_MAP.equals(mapType) && !SHOP_LOCAL_CLOUD_MAP.equals(mapType)) {
                            continue;
                        }
                        // map_name serves as the map id, and rows with an empty or null value are
                        // dropped.
                        int mapIdIndex = cursor.getColumnIndex("map_name");
                        String mapId = cursor.getString(mapIdIndex);
                        if (TextUtils.isEmpty(mapId)) {
                            continue;
                        }
                        // Indexes are looked up again for each kept row; getColumnIndex returns -1
                        // for a column the provider does not supply.
                        int nickNameIndex = cursor.getColumnIndex("map_nick_name");
                        int localNickNameIndex = cursor.getColumnIndex("map_local_nick_name");
                        int floorIndex = cursor.getColumnIndex("floor_index");
                        int floorIdIndex = cursor.getColumnIndex("floor_id");
                        int floorNameIndex = cursor.getColumnIndex("floor_name");
                        int pngMapIndex = cursor.getColumnIndex("png_map");
                        int pngUrlIndex = cursor.getColumnIndex("png_url");
                        int urlIndex = cursor.getColumnIndex("url");
                        int md5Index = cursor.getColumnIndex("MD5");
                        int usingIndex = cursor.getColumnIndex("using");
                        int dataTimeIndex = cursor.getColumnIndex("dataTime");
                        int uploadTimeIndex = cursor.getColumnIndex("upload_time");

                        item = new LocalMapData();
                        item.setMapId(mapId);
                        // The local nick name is preferred. If it is digits only, empty or null,
                        // map_nick_name is used instead.
                        String mapName = cursor.getString(localNickNameIndex);
                        if (TextUtils.isEmpty(mapName) || TextUtils.isDigitsOnly(mapName)) {
                            mapName = cursor.getString(nickNameIndex);
                        }
                        item.setMapName(mapName);
                        item.setFloorIndex(cursor.getInt(floorIndex));
                        item.setFloorId(cursor.getInt(floorIdIndex));
                        item.setFloorName(cursor.getString(floorNameIndex));
                        item.setPngMap(cursor.getString(pngMapIndex));
                        item.setPngUrl(cursor.getString(pngUrlIndex));
                        item.setUrl(cursor.getString(urlIndex));
                        item.setMd5(cursor.getString(md5Index));
                        // using is stored as an integer and only 1 counts as in use, so 0 or 2
                        // both give false.
                        int useVal = cursor.getInt(usingIndex);
                        item.setUsing(useVal == 1);
                        item.setDataTime(cursor.getString(dataTimeIndex));
                        item.setUploadTime(cursor.getString(uploadTimeIndex));
                        mapList.add(item);
                    }
                }
                LogUtils.d("UMapManager", " GetLocalMapTask run success mapList: " + mapList);
                // A separate final copy is needed because mapList is assigned twice and so cannot
                // be captured by the lambda.
                final List<LocalMapData> finalMapList = mapList;
                ThreadUtils.INSTANCE.runInMain(() -> {
                    // A throwing callback is caught here, so its error is printed on the main
                    // thread instead of escaping the posted task.
                    try {
                    if (callback != null) {
                            // Only data is set on this response; no code or origin request is
                            // filled in.
                            BaseResponse<BaseRequest, List<LocalMapData>> response = new BaseResponse<>();
                            response.setData(finalMapList);
                            callback.onSuccess(response);
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                });

            } catch (Throwable e) {
                e.printStackTrace();
                LogUtils.d("UMapManager", " GetLocalMapTask exception: " + e.getMessage());
                // The failure is posted to the main thread as a CodeException carrying ERROR and
                // the exception's message.
                ThreadUtils.INSTANCE.runInMain(() -> {
                    try {
                        if (callback != null) {
                            callback.onFail(new CodeException(UMapCode.ERROR,e.getMessage()));
                        }
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                });
            } finally {
                // Runs on the worker thread after the result has been posted, which is fine
                // because the list was already copied out of the cursor.
                if (cursor != null) {
                    cursor.close();
                }
            }
        });
        // Returns without waiting for the worker thread, so this value never holds the map list.
        return super.run();
    }
}
