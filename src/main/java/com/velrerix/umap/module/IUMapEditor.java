/*
 * Declares the map editing operations: writing, deleting, using, upgrading and renaming maps,
 * switching pallet size and relocating the robot pose. The single-map calls return a RunTask tied
 * to the caller's callback, while the concurrent batch calls return one task per map id. In
 * UMapEditor the methods that take plain values build a request and start the task, while
 * newWriteMapTask and newDeleteMapTask only build it and leave execute to the caller.
 */
package com.velrerix.umap.module;

import com.velrerix.coreservice.robotcontrol.message.map.Location;
import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.request.ModifyMapNameRequest;
import com.velrerix.umap.request.RelocationRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.RunTask;

import java.util.List;
import java.util.Map;

public interface IUMapEditor {
	RunTask writeMap(MapFileData logicMapData, IUMapCallback<BaseResponse> callback);
	RunTask writeMap(MapFileData logicMapData, int[][] mapImageData, boolean isRecoverMapImage, IUMapCallback<BaseResponse> callback);
	RunTask deleteMap(String mapId, IUMapCallback<BaseResponse> callback);
	RunTask upgradeMap(String mapId, boolean autoUploadToRobot, boolean autoFixMapIds, IUMapCallback<BaseResponse> callback);
	RunTask useMap(String mapId, IUMapCallback<BaseResponse> callback);
	RunTask useMap(WriteRequest request, IUMapCallback<BaseResponse> callback);
	RunTask upgradeAllMaps(List<String> mapIds, IUMapCallback<BaseResponse> callback);
	Map<String, RunTask> concurrentUpgradeAllMaps(List<String> mapIds, IUMapCallback<BaseResponse> callback);
	RunTask switchPalletSize(String mapId, int palletSize, IUMapCallback<BaseResponse> callback);
	RunTask switchAllMapPalletSize(List<String> mapIds, int palletSize, IUMapCallback<BaseResponse> callback);
	Map<String, RunTask> concurrentSwitchAllMapPalletSize(List<String> mapIds, int palletSize, IUMapCallback<BaseResponse> callback);
	/**
	 * Returns an unstarted task in UMapEditor, and null for a null request.
	 */
	RunTask newWriteMapTask(WriteRequest request, IUMapCallback<BaseResponse> callback);
	RunTask newDeleteMapTask(BaseRequest request, IUMapCallback<BaseResponse> callback);
	RunTask modifyMapName(String mapId, String newMapName, IUMapCallback<BaseResponse<? extends BaseRequest, String>> callback);
	RunTask modifyMapName(ModifyMapNameRequest request, IUMapCallback<BaseResponse<? extends BaseRequest, String>> callback);
	/**
	 * Unlike the other factories, newRelocationTask starts its task before returning it in
	 * UMapEditor.
	 */
	RunTask relocation(float x, float y, float theta, IUMapCallback<BaseResponse<RelocationRequest, Location>> callback);
	RunTask newRelocationTask(RelocationRequest request, IUMapCallback<BaseResponse<RelocationRequest, Location>> callback);
}
