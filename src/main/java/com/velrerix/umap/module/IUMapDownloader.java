/*
 * Declares downloading a map from the robot: one call from a map id, and one that wraps a prepared
 * DownloadRequest, both reporting progress through the callback.
 */
package com.velrerix.umap.module;

import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.RunTask;

public interface IUMapDownloader {
	RunTask downloadFromRobot(String mapId, IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>> callback);
	RunTask newDownloadMapFromRobotTask(DownloadRequest request, IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>> callback);
}
