/*
 * Performs a write in another process through UMapProvider. The whole request is serialized to
 * JSON and passed as the selection argument of a query on WRITE_URI. The first row's key_response
 * column is parsed back into a BaseResponse, and its contents are copied into the local response.
 */
package com.velrerix.umap.task.write;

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

/**
 * 使用ContentProvider写数据
 */
public class UMapRemoteWriteTask extends BaseUMapTask<WriteRequest,BaseResponse> {
    final String TAG = "UMapRemoteWriteTask";
    private int requestTimes = 0;

    @Override
    public int getTaskType() {
        return UMapConst.TASK_WRITE;
    }


    @Override
    public BaseResponse run() {

        if (isCanceled()) {
            LogUtils.d("UMapManager"," UMapRemoteWriteTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);

        BaseResponse response = new BaseResponse();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();
        Cursor cursor = null;
        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager"," UMapRemoteWriteTask run mapId is null");
            return response;
        }

        Gson gson = new Gson();
        // The response starts as a failure, so a null cursor or a cursor with no rows is returned
        // as ERROR.
        response.setCode(UMapCode.ERROR);
        response.setMessage("write by content provider fail");
        try{
            // The query call is used to carry a command: the selection argument holds the JSON
            // request, and the provider answers with one row.
            cursor = context.getContentResolver().query(UMapProvider.WRITE_URI, null, gson.toJson( request ), null, null);
            if(cursor == null){
                return response;
            }
            if(cursor.moveToNext()){
                int index = cursor.getColumnIndex("key_response");
                String responseStr = cursor.getString(index);
                // Malformed JSON makes Gson throw, and the catch below turns that into ERROR with
                // the same message.
                BaseResponse backResponse = gson.fromJson(responseStr, response.getClass());
                // Only the first row is read; any further rows are ignored.
                response.updateByResponse( backResponse );
            }

        }catch (Throwable e){
            e.printStackTrace();
            response.setCode(UMapCode.ERROR);
            response.setMessage("write by content provider fail");
            LogUtils.d("UMapManager"," UMapRemoteWriteTask run read by content provider fail");
            return response;
        }finally {
            // The cursor is closed on every path, including the early return for a null cursor and
            // the catch branch.
            if(null != cursor)
                cursor.close();
        }

        return response;
    }
}
