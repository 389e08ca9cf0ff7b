/*
 * Downloads a map in two stages. It first asks MapService for the map's remote directory and file
 * name, blocking on lock until the done or fail callback sets asyncTaskDone or the timeout passes.
 * It then copies that location into the request and runs a UMapFileDownloadTask on this thread,
 * returning that task's response. The callbacks and run() share getDownloadInfoSucces,
 * downloadInfo, exception and asyncTaskDone under lock. The progress callback given to the
 * constructor is passed to the file download task, and cancel() also cancels that inner task once
 * it exists.
 */
package com.velrerix.umap.task.download;

import android.text.TextUtils;

import com.velrerix.coreservice.robotcontrol.message.ExtraParams;
import com.velrerix.coreservice.robotcontrol.message.map.MapDownloadInfo;
import com.velrerix.coreservice.robotcontrolsdk.service.map.MapService;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.response.DownloadResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.utils.UMapCodeUtils;
import com.ubtrobot.async.DoneCallback;
import com.ubtrobot.async.FailCallback;

public class UMapDownloadTask extends BaseUMapTask<DownloadRequest, BaseResponse<DownloadRequest, Boolean>> {
    final String TAG = "UMapDownloadTask";
    Object lock = new Object();
    IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>> callback;
    /**
     * Created on the first successful info lookup and reused after that, so a cancel before then
     * reaches only this task.
     */
    UMapFileDownloadTask uMapFileDownloadTask;
    boolean getDownloadInfoSucces;
    boolean asyncTaskDone;
    MapDownloadInfo downloadInfo;
    CodeException exception;

    @Override
    public int getTaskType() {
        return UMapConst.TASK_DOWNLOAD;
    }

    public UMapDownloadTask(IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>> callback) {
        this.callback = callback;
    }

    /**
     * Returns true whatever super.cancel() reports.
     */
    @Override
    public boolean cancel() {
        if (uMapFileDownloadTask != null) {
            uMapFileDownloadTask.cancel();
        }
        super.cancel();
        return true;
    }

    @Override
    public DownloadResponse run() {
        // A task cancelled before it starts returns null instead of a response.
        if (isCanceled()) {
            LogUtils.d("UMapManager", " UMapDownloadTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);
        DownloadResponse response = new DownloadResponse();
        response.setOriginRequest(request);
        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UMapDownloadTask run mapId is null or empty");
            return response;
        }
        synchronized (lock) {
            getDownloadInfoSucces = false;
        }
        ExtraParams extraParams = new ExtraParams()
                .conflictStategy(1)
                .fixConflictTimeout(-2L)
                .ignoreConflictFail(false);
        // Cleared before the request starts, so the wait loop only ends on a callback from this
        // request.
        asyncTaskDone = false;
        // The service-side timeout, set at the end of this chain, is always Timeout.DOWNLOAD and
        // does not depend on the request timeout.
        MapService.Companion.get()
                .getDownloadInfo(mapId, extraParams)
                .done(new DoneCallback<MapDownloadInfo>() {
                    @Override
                    public void onDone(MapDownloadInfo mapDownloadInfo) {
                        LogUtils.d("UMapManager", " UMapDownloadTask run mapId getDownloadInfo success mapDownloadInfo: " + mapDownloadInfo);
                        synchronized (lock) {
                            getDownloadInfoSucces = true;
                            downloadInfo = mapDownloadInfo;
                            asyncTaskDone = true;
                            lock.notifyAll();
                        }
                    }
                }).fail(new FailCallback<CodeException>() {
            @Override
            public void onFail(CodeException codeException) {
                LogUtils.d("UMapManager", " UMapDownloadTask run mapId getDownloadInfo fail CodeException: " + codeException.getMessage());
                synchronized (lock) {
                    getDownloadInfoSucces = false;
                    exception = codeException;
                    asyncTaskDone = true;
                    lock.notifyAll();
                }

            }
        }).timeout(UMapConst.Timeout.DOWNLOAD).start();


        // A zero or negative request timeout falls back to Timeout.DOWNLOAD.
        long timeout = request.getTimeout();
        if (timeout <= 0) {
            timeout = UMapConst.Timeout.DOWNLOAD;
        }
        synchronized (lock) {

            long startWaitTime = System.currentTimeMillis();
            try {
                // the reply may already have arrived before this thread started waiting, and a
                // wakeup without it waits out the rest of the timeout
                long left;
                while (!asyncTaskDone && (left = timeout - (System.currentTimeMillis() - startWaitTime)) > 0) {
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                LogUtils.d("UMapManager", " UMapDownloadTask run wait InterruptedException: " + e.getMessage());
                response.setCode(UMapCode.ERR_FTP_DOWNLOAD);
                return response;
            }

            // 任务执行超时。
            if (System.currentTimeMillis() - startWaitTime >= timeout) {
                response.setCode(UMapCode.TIMEOUT);
                LogUtils.d("UMapManager", " UMapDownloadTask run getDownloadInfo timeout");
                return response;
            }

            if (!getDownloadInfoSucces) {
                LogUtils.d("UMapManager", " UMapDownloadTask run getDownloadInfo fail 2222");
                response.setCode(UMapCode.ERR_FTP_DOWNLOAD);
                // Starts from ERR_FTP_DOWNLOAD and lets convertCodeByTcp refine the response from
                // the service's exception.
                UMapCodeUtils.convertCodeByTcp(response,exception);
                return response;
            }

            if (uMapFileDownloadTask == null) {
                uMapFileDownloadTask = new UMapFileDownloadTask(callback);
            }
            // If the service returned null info, the request keeps whatever remote directory and
            // file name it already had.
            if (downloadInfo != null) {
                LogUtils.d("UMapManager", " UMapDownloadTask run getDownloadInfo success remoteFileDir：" + downloadInfo.getDir() + "; remoteFileName: " + downloadInfo.getFileName());
                request.setRemoteFileDir(downloadInfo.getDir());
                request.setRemoteFileName(downloadInfo.getFileName());

            }
            uMapFileDownloadTask.setRequest(request);
            LogUtils.d("UMapManager", " UMapDownloadTask run getDownloadInfoSucces success 2222");
            // The file download runs synchronously while this thread still holds lock, and its
            // response becomes the task's result.
            return uMapFileDownloadTask.run();
        }
    }


}
