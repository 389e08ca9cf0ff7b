/*
 * Declares uploading a map to the robot for an owner id with a usingMap flag, reporting progress
 * and a Boolean result through the callback.
 */
package com.velrerix.umap.module;

import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.RunTask;

public interface IUMapUploader {
	RunTask uploadMapToRobot(String mapId, int ownerId, boolean usingMap,
			IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback);
	/**
	 * Also takes the path of a map archive downloaded from the cloud, unlike uploadMapToRobot.
	 */
	RunTask fullUploadToRobot(String mapId, int ownerId, boolean usingMap, String cloudDownloadedMapFilePath,
			IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback);
	/**
	 * Takes a prepared UploadRequest instead of separate values.
	 */
	RunTask newUploadMapToRobotTask(UploadRequest request,
			IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback);
}
