/*
 * Sends an upload request across a content provider instead of running it in this process. The
 * WriteRequest is serialized to JSON and passed as the selection argument of a query on
 * UMapProvider.UPLOAD_URI. The "key_response" column of the first row is then parsed back into a
 * BaseResponse. A null or empty cursor, or any exception, leaves the response at ERROR with a
 * fixed message.
 */
package com.velrerix.umap.task.upload;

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

public class UMapRemoteUploaderTask extends BaseUMapTask<WriteRequest, BaseResponse> {

    final String TAG = "UMapRemoteUploader";

    private int requestTimes = 0;

    @Override
    public int getTaskType() {
        return UMapConst.TASK_UPLOAD;
    }

    @Override
    public BaseResponse run() {

        if (this.isCanceled()) {
            LogUtils.d("UMapManager",  " " + TAG + " run task canceled");
            return null;
        }

        setState(UMapConst.STATE_ING);

        BaseResponse uploadResponse = new BaseResponse();
        uploadResponse.setOriginRequest(request);


        Context context = UMapManager.getInstance().getContext();
        String mapId = request.getMapId();



        if (TextUtils.isEmpty(mapId)) {
            // 1、检验参数
            uploadResponse.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " " + TAG + " run mapId is null");
            return uploadResponse;
        }


        // 2、执行上传

        Cursor cursor = null;
        Gson gson = new Gson();
        // Preset to failure so that a null cursor or a cursor with no rows comes back as ERROR
        // without any further branch.
        uploadResponse.setCode(UMapCode.ERROR);
        uploadResponse.setMessage("upload by content provider fail");

        try {
            cursor = context.getContentResolver().query(UMapProvider.UPLOAD_URI , null,
                    gson.toJson(request), null , null);

            if (cursor != null) {


                // Only the first row is read, and any further rows are ignored.
                if (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex("key_response");
                    String uploadResponseJson = cursor.getString(columnIndex);

                    // Parsed as the runtime class of uploadResponse, which is BaseResponse, so the
                    // result fields stay untyped.
                    BaseResponse response = gson.fromJson(uploadResponseJson, uploadResponse.getClass());

                    uploadResponse.updateByResponse(response);
                }
            }
        } catch (Throwable e) {

            e.printStackTrace();

            uploadResponse.setCode(UMapCode.ERROR);
            uploadResponse.setMessage("upload by content provider fail");
            LogUtils.d("UMapManager", " " + TAG + " run read by content provider fail");


        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uploadResponse;

    }



}
