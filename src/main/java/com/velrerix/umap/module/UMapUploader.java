/*
 * Uploads a map to the robot in one of two modes. uploadMapToRobot builds an UploadRequest with
 * the UPLOAD timeout and shared retry count, gets an unstarted RunTask from
 * newUploadMapToRobotTask and starts it. fullUploadToRobot also reads MD5 and carries a
 * cloud-downloaded file path and its own total timeout, and it runs a UMapFullUpladTask. The
 * progress callback goes both to the task constructor and to the RunTask.
 */
package com.velrerix.umap.module;

import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.IRealRunTask;
import com.velrerix.umap.task.RunTask;
import com.velrerix.umap.task.upload.UMapFullUpladTask;
import com.velrerix.umap.task.upload.UMapUploadTask;
import com.velrerix.umap.utils.UMapUtils;

public class UMapUploader implements IUMapUploader {

    @Override
    public RunTask uploadMapToRobot(String mapId, int ownerId, boolean usingMap, IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback) {
        UploadRequest uploadRequest = new UploadRequest.Builder()
                .setMapId(mapId)
                .setOwnerId(ownerId)
                .setUsingMap(usingMap)
                .setTimeout(UMapConst.Timeout.UPLOAD)
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .build();
        // Reuses the factory below so both entry points configure the upload task identically,
        // then starts the returned RunTask here because the factory leaves it unstarted.
        RunTask runTask = newUploadMapToRobotTask(uploadRequest, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask fullUploadToRobot(String mapId, int ownerId, boolean usingMap, String cloudDownloadedMapFilePath, IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback) {
        UploadRequest uploadRequest = new UploadRequest.Builder()
                .setMapId(mapId)
                .setReadMd5(true)
                .setOwnerId(ownerId)
                .setUsingMap(usingMap)
                .setCloudDownloadedMapFilePath(cloudDownloadedMapFilePath)
                .setTimeout(UMapUtils.getFullUploadTotalTimeout())
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .build();
        // The callback is given to the task, which takes the progress callback type, and to the
        // RunTask.
        IRealRunTask task = new UMapFullUpladTask(callback);
        task.setRequest(uploadRequest);

        RunTask runTask = new RunTask<>(task, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask newUploadMapToRobotTask(UploadRequest request, IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback) {
        // A null request returns null without notifying the callback.
        if (request == null) {
            return null;
        }

        UMapUploadTask uploadTask = new UMapUploadTask(callback);
        uploadTask.setFromInterfaceDirectCall(true);
        IRealRunTask task = uploadTask;
        task.setRequest(request);

        // Not executed here; callers of this factory must call execute() themselves.
        return new RunTask<>(task, callback);
    }
}
