package com.velrerix.umap.module;

import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.RunTask;

public interface IUMapUploader {
	RunTask uploadMapToRobot(String mapId, int mode, boolean isAutoUpdate,
			IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback);
	/**
	 * Takes the robot's address and port explicitly, unlike uploadMapToRobot, which takes a mode
	 * instead.
	 */
	RunTask fullUploadToRobot(String address, int port, boolean isAutoUpdate, String mapId,
			IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback);
	RunTask newUploadMapToRobotTask(UploadRequest request,
			IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback);
}
