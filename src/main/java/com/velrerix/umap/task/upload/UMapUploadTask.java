/*
 * Uploads a map that is already local to the robot, with no backup, copy, unpack or upgrade steps.
 * UMapFileUploadTask runs synchronously, and its response becomes this task's result. After a
 * successful upload, MapService is asked to record the result, and the calling thread blocks on
 * lock until a callback sets asyncTaskDone or UPLOAD_SUCCESS_NOTIFY runs out. The map-operate
 * observer is told about the upload only when fromInterfaceDirectCall is set.
 */
package com.velrerix.umap.task.upload;

import android.text.TextUtils;

import com.velrerix.coreservice.robotcontrol.message.ExtraParams;
import com.velrerix.coreservice.robotcontrolsdk.service.map.MapService;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.response.UploadResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.Md5Utils;
import com.velrerix.umap.utils.UMapCodeUtils;
import com.ubtrobot.async.DoneCallback;
import com.ubtrobot.async.FailCallback;

public class UMapUploadTask extends BaseUMapTask<UploadRequest, BaseResponse<UploadRequest, Boolean>> {

    final String TAG = "UMapUploadTask";
    IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback;

    Object lock = new Object();
    boolean notifyUploadSuccess;
    boolean asyncTaskDone;
    CodeException exception;

    /**
     * When true, a confirmed upload also reports the archive MD5 to the map-operate observer. It
     * defaults to false.
     */
    private boolean fromInterfaceDirectCall;


    public boolean isFromInterfaceDirectCall() {
        return fromInterfaceDirectCall;
    }

    public void setFromInterfaceDirectCall(boolean fromInterfaceDirectCall) {
        this.fromInterfaceDirectCall = fromInterfaceDirectCall;
    }

    UMapFileUploadTask uMapFileUploadTask;

    public UMapUploadTask(IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback) {
        this.callback = callback;
    }

    @Override
    public int getTaskType() {
        return UMapConst.TASK_UPLOAD;
    }

    @Override
    public boolean cancel() {
        // Forwards the cancel to an upload that has already started, then marks this task
        // canceled, and always returns true.
        if (uMapFileUploadTask != null) {
            uMapFileUploadTask.cancel();
        }
        super.cancel();

        return true;
    }

    @Override
    public UploadResponse run() {

        // Cancellation is checked only on entry.
        if (this.isCanceled()) {
            LogUtils.d("UMapManager",  " " + TAG + " run task canceled");
            return null;
        }

        setState(UMapConst.STATE_ING);

        UploadResponse uploadResponse = new UploadResponse();
        uploadResponse.setOriginRequest(request);



        String mapId = request.getMapId();



        if (TextUtils.isEmpty(mapId)) {
            // 1、检验参数
            uploadResponse.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " " + TAG + " run mapId is null or empty");
            return uploadResponse;
        }



        // 2、执行上传
        if (uMapFileUploadTask == null) {
            uMapFileUploadTask = new UMapFileUploadTask(this.callback);
        }

        uMapFileUploadTask.setRequest(request);
        // From here on, the response is the inner task's object, and the one built above is
        // dropped.
        uploadResponse = uMapFileUploadTask.run();


        // A null from the inner task is passed straight back to the caller.
        if (uploadResponse == null || !uploadResponse.isSuccess()) {
            LogUtils.d("UMapManager", " " + TAG + " run mapId uplaod fail");
            return uploadResponse;
        }

        ExtraParams extraParams = new ExtraParams().conflictStategy(1).fixConflictTimeout(-2L).ignoreConflictFail(false);

        // Reset before the request starts, so a flag from an earlier run does not end the wait
        // early.
        asyncTaskDone = false;
        MapService.Companion.get().notifyUploadResult(request.getOwnerId(), mapId, request.isUsingMap(), extraParams)
                .done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean b) {

                synchronized (lock) {

                    // Set on the callback thread under lock, and notifyAll wakes the waiting run
                    // thread.
                    notifyUploadSuccess = b;
                    asyncTaskDone = true;
                    lock.notifyAll();
                }
            }
        }).fail(new FailCallback<CodeException>() {
            @Override
            public void onFail(CodeException e) {


                synchronized (lock) {
                    notifyUploadSuccess = false;
                    exception = e;
                    asyncTaskDone = true;
                    lock.notifyAll();
                }
            }
        }).timeout(UMapConst.Timeout.UPLOAD_SUCCESS_NOTIFY).start();

        //等待结果返回

        long timeout = UMapConst.Timeout.UPLOAD_SUCCESS_NOTIFY;


        // The callbacks need this monitor too, so they can only store a result before this block
        // or while wait has released it.
        synchronized (lock) {

            long startWaitTime = System.currentTimeMillis();
            try {
                // the reply may already have arrived before this thread started waiting, and a
                // wakeup without it waits out the rest of the timeout
                long left;
                // Example: with a timeout of 10000 ms, a wakeup at 3000 ms without a reply waits
                // 7000 ms more, and after 10000 ms the loop gives up.
                while (!asyncTaskDone && (left = timeout - (System.currentTimeMillis() - startWaitTime)) > 0) {
                    lock.wait(left);
                }

            } catch (InterruptedException e) {

                LogUtils.d("UMapManager", " " + TAG + " run wait InterruptedException: " + e.getMessage());
                uploadResponse.setCode(UMapCode.ERR_FTP_UPLOAD);
                return uploadResponse;
            }
            // Elapsed time is checked first, so a reply that arrives right at the deadline still
            // yields TIMEOUT. There is no local state to restore here.
            if (System.currentTimeMillis() - startWaitTime >= timeout) {
                //等待超时
                uploadResponse.setCode(UMapCode.TIMEOUT);
                LogUtils.d("UMapManager", " " + TAG + " run getDownloadInfo timeout");
                return uploadResponse;
            }
            // The service either answered false or failed, and any stored exception refines
            // ERR_FTP_UPLOAD.
            if (!notifyUploadSuccess) {

                LogUtils.d("UMapManager", " " + TAG + " run upload success notify fail 2222");

                uploadResponse.setCode(UMapCode.ERR_FTP_UPLOAD);

                UMapCodeUtils.convertCodeByTcp(uploadResponse, exception);

                return uploadResponse;
            }
            LogUtils.d("UMapManager", " " + TAG + " run upload success notify success 2222");

        }

        if (uploadResponse.isSuccess() && fromInterfaceDirectCall) {
            String md5 = uploadResponse.getMapZipMd5();
            // Fallback when the upload response carries no MD5: the archive at the path generated
            // for mapId is hashed instead.
            if (TextUtils.isEmpty(md5)) {
                String mapzipfile = MapFileUtils.generateMapZipPath(UMapManager.getInstance().getContext(), mapId);
                md5 = Md5Utils.getFileMD5(mapzipfile, true);
                uploadResponse.setMapZipMd5(md5);
            }

            UMapManager.getInstance().getMapOperateObserver().onMapUploadedToRobot(mapId, md5, request.isByRemoteClient());
        }
        return uploadResponse;

    }

}
