/*
 * Deletes a map in two stages. First it asks MapService to delete the logical map and blocks on
 * lock until the done or fail callback fires or the timeout passes. Then it removes the local map
 * folder and its .tar.gz archive under the maps directory. The callbacks and run() share
 * asyncTaskDone, asyncTaskSuccess and exception, and both sides write them under lock. The
 * map-operate observer's onMapDeleted runs only when the response reports success.
 */
package com.velrerix.umap.task.delete;

import android.content.Context;
import android.text.TextUtils;

import com.velrerix.coreservice.robotcontrolsdk.service.map.MapService;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.UMapCodeUtils;
import com.ubtrobot.async.DoneCallback;
import com.ubtrobot.async.FailCallback;

import java.io.File;

public class UMapDeleteTask extends BaseUMapTask<BaseRequest, BaseResponse> {

    final String TAG = "UMapDeleteTask";

    boolean asyncTaskSuccess; //异步执行结果
    boolean asyncTaskDone;
    /**
     * Set only by the fail callback and handed to convertCodeByTcp when the service delete fails.
     */
    CodeException exception; //异步执行失败错误
    /**
     * Monitor for the async result fields; the callbacks call notifyAll on it and run() waits on
     * it.
     */
    Object lock = new Object();

    @Override
    public int getTaskType() {
        return UMapConst.TASK_DELETE;
    }

    @Override
    public boolean cancel() {
        return super.cancel();
    }

    @Override
    public BaseResponse run() {
        if (isCanceled()) {
            LogUtils.d("UMapManager", " UMapDeleteTask run task canceled");
            // A task cancelled before it starts returns null instead of a response.
            return null;
        }
        setState(UMapConst.STATE_ING);
        BaseResponse response = new BaseResponse();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();
        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UMapDeleteTask run mapId is null or empty");
            return response;
        }

        // Cleared before the request starts, so the wait loop below ends only when a callback from
        // this request sets it.
        asyncTaskDone = false;
        // The service-side timeout is always Timeout.DELETE and does not depend on the request
        // timeout read below.
        MapService.Companion.get()
                .deleteLogicMap(mapId)
                .timeout(UMapConst.Timeout.DELETE)
                .done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean aBoolean) {
                        synchronized (lock) {
                            asyncTaskSuccess = true;
                            asyncTaskDone = true;
                            lock.notifyAll();
                        }
                    }
                })
                .fail(new FailCallback<CodeException>() {
                    @Override
                    public void onFail(CodeException codeException) {
                        synchronized (lock) {
                            asyncTaskSuccess = false;
                            exception = codeException;
                            asyncTaskDone = true;
                            lock.notifyAll();
                        }
                    }
                })
                .start();

        // A zero or negative request timeout falls back to Timeout.DELETE.
        long timeout = request.getTimeout();
        if (timeout <= 0) {
            timeout = UMapConst.Timeout.DELETE;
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
                LogUtils.d("UMapManager", " UMapDeleteTask run wait InterruptedException: " + e.getMessage());
                response.setCode(UMapCode.ERR_DELETE);
                return response;
            }

            // 任务执行超时。
            if (System.currentTimeMillis() - startWaitTime >= timeout) {
                response.setCode(UMapCode.TIMEOUT);
                LogUtils.d("UMapManager", " UMapDeleteTask run async delete timeout");
                return response;
            }

            if (!asyncTaskSuccess) {
                LogUtils.d("UMapManager", " UMapDeleteTask run deleteLogicMap fail 2222");
                response.setCode(UMapCode.ERR_DELETE);
                // Starts from ERR_DELETE and lets convertCodeByTcp refine the response from the
                // service's exception.
                UMapCodeUtils.convertCodeByTcp(response,exception);
                return response;
            } else {
                LogUtils.d("UMapManager", " UMapDeleteTask run deleteLogicMap success 2222");
            }
        }

        File root = MapFileUtils.getMapsDir(context);
        // The local map folder is named after mapId directly under the maps directory.
        File mapDir = new File(root, mapId);
        // No local folder means only the service copy existed, so the result is SUCCESS. A
        // leftover archive is still removed, and its result is only logged.
        if (!mapDir.exists() || !mapDir.isDirectory()) {
            response.setCode(UMapCode.SUCCESS);
            boolean result = deleteZip(context, root, mapId);
            LogUtils.d("UMapManager", " UMapDeleteTask run delete map zip result：" + result);
            if (response.isSuccess()) {
                UMapManager.getInstance().getMapOperateObserver().onMapDeleted(mapId, request.isByRemoteClient());
            }
            return response;
        }
        // The archive is removed only after the folder is deleted. Neither deletion result changes
        // the response code.
        boolean deleteFolderResult = FileUtils.deleteFile(mapDir);
        LogUtils.d("UMapManager", " UMapDeleteTask run delete map folder result：" + deleteFolderResult);
        boolean result = true;
        if (deleteFolderResult) {
            result = deleteZip(context, root, mapId);
            LogUtils.d("UMapManager", " UMapDeleteTask run delete map zip result：" + result);
        }

        // The code is not set on this path, so whether onMapDeleted runs depends on the code the
        // response already carries.
        if (response.isSuccess()) {
            UMapManager.getInstance().getMapOperateObserver().onMapDeleted(mapId, request.isByRemoteClient());
        }
        return response;
    }

    /**
     * Finds the archive path through fixLocalFilePath and deletes the file. An empty path or a
     * missing file counts as success, so only a failed File.delete returns false.
     */
    private boolean deleteZip(Context context, File root, String mapId) {
        String zipFileName = mapId + ".tar.gz";
        String zipFilePath = MapFileUtils.fixLocalFilePath(context,
                root.getAbsolutePath(),
                zipFileName,
                request.getMapId() + ".tar.gz");

        if (TextUtils.isEmpty(zipFilePath)) {
            return true;

        }
        boolean result = true;
        File mapFile = new File(zipFilePath);
        if (mapFile.exists()) {
            result = mapFile.delete();
            LogUtils.d("UMapManager", " UMapDeleteTask run mapFile delete " + zipFileName + " result: " + result);
        }
        return result;
    }


}
