/*
 * Deletes a map by passing the work to the UMapProvider content provider. The request is
 * serialized with Gson and sent as the selection argument of a query on DOWNLOAD_URI. The
 * key_response column of the first row holds a JSON response, which is merged into the local one.
 * The response starts as ERROR, so it stays failed unless a row comes back, and any throwable
 * during the query or parsing also gives ERROR. The cursor is closed in finally on every path.
 */
package com.velrerix.umap.task.delete;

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

public class UMapRemoteDeleteTask extends BaseUMapTask<WriteRequest, BaseResponse> {
    final String TAG = "UMapRemoteDeleteTask";

    private int requestTimes = 0;


    @Override
    public int getTaskType() {
        return UMapConst.TASK_DELETE;
    }

    @Override
    public BaseResponse run()  {
        if (isCanceled()) {
            LogUtils.d("UMapManager", " UMapRemoteDeleteTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);
        BaseResponse response = new BaseResponse();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();
        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UMapRemoteDeleteTask run mapId is null");
            return response;
        }
        Gson gson = new Gson();
        Cursor cursor = null;
        // Preset to a failure, so a null cursor or an empty result is reported as a failed delete.
        response.setCode(UMapCode.ERROR);
        response.setMessage("delete by content provider fail");
        try {
            cursor = context.getContentResolver().query(UMapProvider.DOWNLOAD_URI, null, gson.toJson(request), null, null);

            if (cursor != null && cursor.moveToNext()) {
                // getColumnIndex returns -1 for a missing column, so getString throws and the
                // catch below reports ERROR.
                int index = cursor.getColumnIndex("key_response");
                String resultStr = cursor.getString(index);
                // The JSON is parsed into the runtime class of the local response and then copied
                // into it.
                BaseResponse baseResponse = gson.fromJson(resultStr, response.getClass());
                response.updateByResponse(baseResponse);

            }
        } catch (Throwable e) {
            e.printStackTrace();
            response.setCode(UMapCode.ERROR);
            response.setMessage("delete by content provider fail");
            LogUtils.d("UMapManager", " UMapRemoteDeleteTask run read by content provider fail");
            return response;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return response;
    }


}
