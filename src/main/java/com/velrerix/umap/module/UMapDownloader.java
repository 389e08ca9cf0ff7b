/*
 * Turns a map id into a download request with the download timeout, the shared retry count and
 * auto-unzip on, wraps it in an UMapDownloadTask inside a RunTask, and starts it.
 * newDownloadMapFromRobotTask does the wrapping alone and leaves starting to the caller.
 */
package com.velrerix.umap.module;

import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.RunTask;
import com.velrerix.umap.task.download.UMapDownloadTask;

public class UMapDownloader implements IUMapDownloader {
	@Override
	public RunTask downloadFromRobot(String mapId, IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>> callback) {
		DownloadRequest request = new DownloadRequest.Builder()
				.setMapId(mapId)
				.setTimeout(UMapConst.Timeout.DOWNLOAD)
				.setRetryTimes(UMapConst.RETRY_TIMES)
				.setAutoUnZip(true)
				.build();
		RunTask runTask = newDownloadMapFromRobotTask(request, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public RunTask newDownloadMapFromRobotTask(DownloadRequest request, IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>> callback) {
		// A null request yields null rather than a task, so callers must check before calling
		// execute.
		if (request == null) {
			return null;
		}
		UMapDownloadTask task = new UMapDownloadTask(callback);
		task.setRequest(request);
		return new RunTask<>(task, callback);
	}
}
