/*
 * Implements the map editing calls by building a typed request with a timeout from UMapConst (or
 * UMapUtils for useMap) and the shared retry count, handing it to a task object, wrapping that
 * task with the callback in a RunTask and calling execute. The concurrent batch methods repeat the
 * single-map path once per id and collect the started tasks in a map keyed by id, while
 * upgradeAllMaps and switchAllMapPalletSize hand the whole list to one task. newWriteMapTask and
 * newDeleteMapTask only build tasks; newRelocationTask also starts its task.
 */
package com.velrerix.umap.module;

import android.util.ArrayMap;

import com.velrerix.coreservice.robotcontrol.message.map.Location;
import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.request.ModifyMapNameRequest;
import com.velrerix.umap.request.RelocationRequest;
import com.velrerix.umap.request.UpgradeRequest;
import com.velrerix.umap.request.UpgradeSingleRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.IRealRunTask;
import com.velrerix.umap.task.RunTask;
import com.velrerix.umap.task.delete.UMapDeleteTask;
import com.velrerix.umap.task.location.RelocationTask;
import com.velrerix.umap.task.upgrade.UpgradeMapFileTask;
import com.velrerix.umap.task.upgrade.UpgradeMapFilesTask;
import com.velrerix.umap.task.write.MapWriteTask;
import com.velrerix.umap.task.write.ModifyMapNameTask;
import com.velrerix.umap.task.write.SwitchPalletAllMapTask;
import com.velrerix.umap.task.write.SwitchPalletMapTask;
import com.velrerix.umap.task.write.UseMapTask;
import com.velrerix.umap.utils.UMapUtils;

import java.util.List;
import java.util.Map;

public class UMapEditor implements IUMapEditor {

	@Override
	public RunTask writeMap(MapFileData logicMapData, IUMapCallback<BaseResponse> callback) {
		// Delegates with no image data and no recovery, so both overloads share one
		// request-building path.
		RunTask runTask = writeMap(logicMapData, null, false, callback);
		return runTask;
	}

	@Override
	public RunTask writeMap(MapFileData logicMapData, int[][] mapImageData, boolean isRecoverMapImage, IUMapCallback<BaseResponse> callback) {
		// The timeout is 180000, the same value modifyMapName uses.
		WriteRequest request = new WriteRequest.Builder()
				.setMapFileData(logicMapData)
				.setMapImageData(mapImageData)
				.setRecoverMapImage(isRecoverMapImage)
				.setTimeout(UMapConst.Timeout.WRITE)
				.setRetryTimes(UMapConst.RETRY_TIMES)
				.build();
		// newWriteMapTask returns an unstarted task, so this method starts it; execute is called
		// on the result without a null check.
		RunTask runTask = newWriteMapTask(request, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public RunTask deleteMap(String mapId, IUMapCallback<BaseResponse> callback) {
		BaseRequest request = new BaseRequest.Builder()
							.setMapId(mapId)
							.setTimeout(UMapConst.Timeout.DELETE)
							.setRetryTimes(UMapConst.RETRY_TIMES)
							.build();
		RunTask runTask = newDeleteMapTask(request, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public RunTask upgradeMap(String mapId, boolean autoUploadToRobot, boolean autoFixMapIds, IUMapCallback<BaseResponse> callback) {
		// Unlike the batch upgrades, the single-map upgrade lets the caller choose automatic
		// upload to the robot and id fixing; md5 reading is requested every time.
		UpgradeSingleRequest request = new UpgradeSingleRequest.Builder()
				.setMapId(mapId)
				.setReadMd5(true)
				.setTimeout(UMapConst.Timeout.UPGRADE_SINGLE_FILE)
				.setRetryTimes(UMapConst.RETRY_TIMES)
				.setAutoUploadToRobot(autoUploadToRobot)
				.setAutoFixIds(autoFixMapIds)
				.build();
		IRealRunTask task = new UpgradeMapFileTask();
		task.setRequest(request);
		RunTask runTask = new RunTask(task, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public RunTask upgradeAllMaps(List<String> mapIds, IUMapCallback<BaseResponse> callback) {
		// One UpgradeMapFilesTask handles the whole list with automatic upload off; the list is
		// passed as given, whereas concurrentUpgradeAllMaps returns early for null.
		UpgradeRequest request = new UpgradeRequest.Builder()
				.setMapIds(mapIds)
				.setReadMd5(true)
				.setTimeout(UMapConst.Timeout.UPGRADE_ALL)
				.setRetryTimes(UMapConst.RETRY_TIMES)
				.setAutoUploadToRobot(false)
				.build();
		IRealRunTask task = new UpgradeMapFilesTask();
		task.setRequest(request);
		RunTask runTask = new RunTask(task, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public Map<String, RunTask> concurrentUpgradeAllMaps(List<String> mapIds, IUMapCallback<BaseResponse> callback) {
		// A null list returns an empty map with no task started.
		Map<String, RunTask> taskMap = new ArrayMap<>();
		if (mapIds == null) {
			return taskMap;
		}
		// Each id gets its own UpgradeMapFileTask started immediately, all reporting to the one
		// shared callback; for ids ["a", "b", "a"] three tasks start, but the map keeps two
		// entries, the second "a" task replacing the first.
		for (String mapId : mapIds) {
			UpgradeSingleRequest request = new UpgradeSingleRequest.Builder()
					.setMapId(mapId)
					.setReadMd5(true)
					.setTimeout(UMapConst.Timeout.UPGRADE_SINGLE_FILE)
					.setRetryTimes(UMapConst.RETRY_TIMES)
					.setAutoUploadToRobot(false)
					.build();
			IRealRunTask task = new UpgradeMapFileTask();
			task.setRequest(request);
			RunTask runTask = new RunTask(task, callback);
			runTask.execute();
			taskMap.put(mapId, runTask);
		}
		return taskMap;
	}

	@Override
	public RunTask useMap(String mapId, IUMapCallback<BaseResponse> callback) {
		// The timeout comes from UMapUtils at call time rather than from a fixed UMapConst value.
		WriteRequest request = new WriteRequest.Builder()
				.setMapId(mapId)
				.setTimeout(UMapUtils.getSetMapTotalTimeout())
				.setRetryTimes(UMapConst.RETRY_TIMES)
				.build();
		IRealRunTask task = new UseMapTask();
		task.setRequest(request);
		RunTask runTask = new RunTask(task, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public RunTask useMap(WriteRequest request, IUMapCallback<BaseResponse> callback) {
		// Uses the caller's request as given, with its own timeout and retries.
		IRealRunTask task = new UseMapTask();
		task.setRequest(request);
		RunTask runTask = new RunTask(task, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public RunTask switchPalletSize(String mapId, int palletSize, IUMapCallback<BaseResponse> callback) {
		// For one map the pallet size travels in extraValue, whereas switchAllMapPalletSize puts
		// the id list there and the size in setPalletSize, so each task type reads its values from
		// different fields.
		WriteRequest request = new WriteRequest.Builder()
				.setMapId(mapId)
				.setExtraValue(palletSize)
				.setTimeout(UMapConst.Timeout.SWITCH_PALLET)
				.setRetryTimes(UMapConst.RETRY_TIMES)
				.build();
		IRealRunTask task = new SwitchPalletMapTask();
		task.setRequest(request);
		RunTask runTask = new RunTask(task, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public RunTask switchAllMapPalletSize(List<String> mapIds, int palletSize, IUMapCallback<BaseResponse> callback) {
		WriteRequest request = new WriteRequest.Builder()
				.setExtraValue(mapIds)
				.setPalletSize(palletSize)
				.setTimeout(UMapConst.Timeout.SWITCH_PALLET_ALL)
				.setRetryTimes(UMapConst.RETRY_TIMES)
				.build();
		IRealRunTask task = new SwitchPalletAllMapTask();
		task.setRequest(request);
		RunTask runTask = new RunTask(task, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public Map<String, RunTask> concurrentSwitchAllMapPalletSize(List<String> mapIds, int palletSize, IUMapCallback<BaseResponse> callback) {
		// Same per-id pattern as concurrentUpgradeAllMaps: an empty map for a null list, one
		// started SwitchPalletMapTask per id, and later duplicates replacing earlier entries.
		Map<String, RunTask> taskMap = new ArrayMap<>();
		if (mapIds == null) {
			return taskMap;
		}
		for (String mapId : mapIds) {
			WriteRequest request = new WriteRequest.Builder()
					.setMapId(mapId)
					.setExtraValue(palletSize)
					.setTimeout(UMapConst.Timeout.SWITCH_PALLET)
					.setRetryTimes(UMapConst.RETRY_TIMES)
					.build();
			IRealRunTask task = new SwitchPalletMapTask();
			task.setRequest(request);
			RunTask runTask = new RunTask(task, callback);
			runTask.execute();
			taskMap.put(mapId, runTask);
		}
		return taskMap;
	}

	@Override
	public RunTask newWriteMapTask(WriteRequest request, IUMapCallback<BaseResponse> callback) {
		// A null request yields null; otherwise the task comes back unstarted and the caller must
		// call execute.
		if (request == null) {
			return null;
		}
		IRealRunTask task = new MapWriteTask();
		task.setRequest(request);
		return new RunTask(task, callback);
	}

	@Override
	public RunTask newDeleteMapTask(BaseRequest request, IUMapCallback<BaseResponse> callback) {
		// Same contract as newWriteMapTask: a null request returns null, and any other request
		// returns an unstarted task.
		if (request == null) {
			return null;
		}
		IRealRunTask task = new UMapDeleteTask();
		task.setRequest(request);
		return new RunTask(task, callback);
	}

	@Override
	public RunTask modifyMapName(String mapId, String newMapName, IUMapCallback<BaseResponse<? extends BaseRequest, String>> callback) {
		ModifyMapNameRequest request = new ModifyMapNameRequest.Builder()
				.setMapId(mapId)
				.setNewMapName(newMapName)
				.setTimeout(UMapConst.Timeout.WRITE)
				.setRetryTimes(UMapConst.RETRY_TIMES)
				.build();
		ModifyMapNameTask modifyMapNameTask = new ModifyMapNameTask();
		modifyMapNameTask.setRequest(request);
		RunTask runTask = new RunTask(modifyMapNameTask, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public RunTask modifyMapName(ModifyMapNameRequest request, IUMapCallback<BaseResponse<? extends BaseRequest, String>> callback) {
		// Takes the caller's request as given; the task is started before returning.
		ModifyMapNameTask modifyMapNameTask = new ModifyMapNameTask();
		modifyMapNameTask.setRequest(request);
		RunTask runTask = new RunTask(modifyMapNameTask, callback);
		runTask.execute();
		return runTask;
	}

	@Override
	public RunTask relocation(float x, float y, float theta, IUMapCallback<BaseResponse<RelocationRequest, Location>> callback) {
		// Marked as not coming from a remote client; the same kind of flag ends each
		// IMapOperatedListener callback.
		RelocationRequest request = new RelocationRequest.Builder()
				.setTimeout(UMapConst.Timeout.RELOCATION)
				.setRetryTimes(UMapConst.RETRY_TIMES)
				.setByRemoteClient(false)
				.setX(x)
				.setY(y)
				.setTheta(theta)
				.build();
		// No execute here: newRelocationTask starts the task itself.
		return newRelocationTask(request, callback);
	}

	@Override
	public RunTask newRelocationTask(RelocationRequest request, IUMapCallback<BaseResponse<RelocationRequest, Location>> callback) {
		// Unlike the other factory methods, this one has no null check and executes the task
		// before returning it.
		RelocationTask relocationTask = new RelocationTask();
		relocationTask.setRequest(request);
		RunTask runTask = new RunTask(relocationTask, callback);
		runTask.execute();
		return runTask;
	}
}
