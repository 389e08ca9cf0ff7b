/*
 * Declares read access to map content: the whole map file, its logic data, latest data, info, md5,
 * extras, pallet size and version, plus its points, groups, QR codes, routes, tracks, virtual
 * walls and zones. Nearly every call returns a RunTask and delivers a BaseResponse keyed by a
 * ReadRequest. getMapImagePath instead returns a path string directly, and getLocalMapList returns
 * nothing and answers only through its callback.
 */
package com.velrerix.umap.module;

import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.LatestMapData;
import com.velrerix.umap.data.LocalMapData;
import com.velrerix.umap.data.LogicMapData;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.Zone;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.RunTask;

import java.util.List;

public interface IUMapReader {
	RunTask getMapData(String mapId, IUMapCallback<BaseResponse<ReadRequest, MapFileData>> callback);
	RunTask getMapData(String mapId, boolean isGetMd5, IUMapCallback<BaseResponse<ReadRequest, MapFileData>> callback);
	/**
	 * Overload choice follows the argument type: getMapData(id, true, cb) binds to the primitive
	 * isGetMd5 version above, while a Boolean object or a null literal binds here.
	 */
	RunTask getMapData(String mapId, Boolean updateByUMap, IUMapCallback<BaseResponse<ReadRequest, MapFileData>> callback);
	RunTask getUMapData(String mapId, IUMapCallback<BaseResponse<ReadRequest, LogicMapData>> callback);
	RunTask getLatestMapData(String mapId, IUMapCallback<BaseResponse<ReadRequest, LatestMapData>> callback);
	RunTask getMapInfo(String mapId, IUMapCallback<BaseResponse<ReadRequest, MapInfo>> callback);
	String getMapImagePath(String mapId);
	RunTask getPoints(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Point>>> callback);
	RunTask getPointsByType(String mapId, String[] types, IUMapCallback<BaseResponse<ReadRequest, List<Point>>> callback);
	RunTask getPointById(String mapId, String id, IUMapCallback<BaseResponse<ReadRequest, Point>> callback);
	RunTask getGroups(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Group>>> callback);
	RunTask getQrCodes(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Point>>> callback);
	RunTask getRoutes(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Path>>> callback);
	RunTask getRoute(String mapId, String routeId, IUMapCallback<BaseResponse<ReadRequest, Path>> callback);
	RunTask getTracks(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Path>>> callback);
	RunTask getVirtualWalls(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Path>>> callback);
	RunTask getZones(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Zone>>> callback);
	RunTask getMapMd5(String mapId, IUMapCallback<BaseResponse<ReadRequest, String>> callback);
	RunTask getMapExtras(String mapId, IUMapCallback<BaseResponse<ReadRequest, MapFileData.Extras>> callback);
	RunTask getPalletSize(String mapId, IUMapCallback<BaseResponse<ReadRequest, Integer>> callback);
	RunTask getMapVersion(String mapId, IUMapCallback<BaseResponse<ReadRequest,Integer>> callback);
	RunTask isPointOnRoadNetwork(String mapId, String id, IUMapCallback<BaseResponse<ReadRequest, Boolean>> callback);
	<T> RunTask newReadMapTask(ReadRequest readRequest, IUMapCallback<BaseResponse<ReadRequest, T>> callback);

    /**
     * Its response is keyed by BaseRequest rather than ReadRequest, and it takes no map id.
     */
    void getLocalMapList(IUMapCallback<BaseResponse<BaseRequest, List<LocalMapData>>> callback);
}
