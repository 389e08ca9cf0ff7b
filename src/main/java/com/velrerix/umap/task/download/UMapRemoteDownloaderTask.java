/*
 * Asks a content provider to perform a map download for this task and turns its reply into a
 * response. run sends the whole WriteRequest, serialized to JSON with Gson, as the selection
 * argument of a query on DOWNLOAD_URI. It reads the key_response column of the first row and
 * parses it back into a BaseResponse that updates the local one.
 */
package com.velrerix.umap.task.download;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.providers.UMapProvider;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;

public class UMapRemoteDownloaderTask extends BaseUMapTask<WriteRequest, BaseResponse> {
    final String TAG = "UMapRemoteDownloaderTask";
    private int requestTimes = 0;

    @Override
    public int getTaskType() {
        return UMapConst.TASK_DOWNLOAD;
    }

    @Override
    public BaseResponse run() {
        // A task canceled before it starts returns null instead of a response.
        if (isCanceled()) {
            LogUtils.d("UMapManager", " UMapRemoteDownloaderTask run task canceled");
            return null;
        }


        setState(UMapConst.STATE_ING);
        BaseResponse response = new BaseResponse();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();
        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UMapRemoteDownloaderTask run mapId is null");
            return response;
        }
        Gson gson = new Gson();

        Cursor cursor = null;
        // Preset to ERROR with a message, so a null or empty cursor leaves this failure as the
        // result.
        response.setCode(UMapCode.ERROR);
        response.setMessage("download by content provider fail");
        try {
            cursor = context.getContentResolver().query(UMapProvider.DOWNLOAD_URI, null, gson.toJson(request), null, null);
            if (cursor != null && cursor.moveToNext()) {
                int index = cursor.getColumnIndex("key_response");
                String responseStr = cursor.getString(index);
                // The reply is parsed as the runtime class of the local response and passed to
                // updateByResponse.
                BaseResponse backResponse = gson.fromJson(responseStr, response.getClass());
                response.updateByResponse(backResponse);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            response.setCode(UMapCode.ERROR);
            response.setMessage("download by content provider fail");
            LogUtils.d("UMapManager", " UMapRemoteDownloaderTask run read by content provider fail");
        } finally {
            // The cursor is closed on every path once the query has returned it.
            if (cursor != null)
                cursor.close();
        }
        return response;
    }

}
