/*
 * Starts map reads and hands back a RunTask for each; read results reach the caller only through
 * the IUMapCallback, typed by what each read returns. Almost every read method builds a
 * ReadRequest with the map id, the shared READ timeout and retry count, plus a read type and
 * sometimes a target id or types. It then passes the request to newReadMapTask, which wraps a
 * MapReadTask and the caller's callback in a RunTask, calls execute, and returns that RunTask.
 * getLatestMapData wraps a MapReadLatestTask instead, getMapImagePath answers at once with a path
 * or URI string, and getLocalMapList runs its task directly without a RunTask.
 */
package com.velrerix.umap.module;

import android.content.Context;
import android.text.TextUtils;

import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.LatestMapData;
import com.velrerix.umap.data.LocalMapData;
import com.velrerix.umap.data.LogicMapData;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.data.Zone;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.RunTask;
import com.velrerix.umap.task.read.GetLocalMapTask;
import com.velrerix.umap.task.read.MapReadLatestTask;
import com.velrerix.umap.task.read.MapReadTask;
import com.velrerix.umap.utils.MapFileUtils;

import java.util.List;

/**
 * Keeps no fields, so every call builds a fresh request and task and calls never share state
 * through this class.
 */
public class UMapReader implements IUMapReader {

    /**
     * Reads the whole map file without its MD5; the literal false selects the primitive boolean
     * overload below, not the Boolean updateByUMap one.
     */
    @Override
    public RunTask getMapData(String mapId, IUMapCallback<BaseResponse<ReadRequest, MapFileData>> callback) {
        return getMapData(mapId, false, callback);
    }

    /**
     * Sets no read type on the request, unlike the single-item reads below; isGetMd5 is carried
     * into the request as its read-MD5 flag for the task to act on.
     */
    @Override
    public RunTask getMapData(String mapId, boolean isGetMd5, IUMapCallback<BaseResponse<ReadRequest, MapFileData>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setMapId(mapId)
                                             .setReadMd5(isGetMd5)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        // Build, wrap and execute happen in this order in every read method; newReadMapTask itself
        // never starts the task, so skipping execute would return a handle that never runs.
        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Overload resolution separates this from the boolean version: getMapData(id, true, cb) binds
     * to isGetMd5 because an exact primitive match is chosen before boxing is tried, so reaching
     * this method needs a Boolean-typed argument, and getMapData(id, null, cb) lands here since
     * null cannot be a boolean.
     */
    @Override
    public RunTask getMapData(String mapId, Boolean updateByUMap, IUMapCallback<BaseResponse<ReadRequest, MapFileData>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                .setMapId(mapId)
                .setTimeout(UMapConst.Timeout.READ)
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .setUpdateByUMap(updateByUMap)
                .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Sets the read-only-UMap-data flag and no read type, with the result typed as LogicMapData.
     */
    @Override
    public RunTask getUMapData(String mapId, IUMapCallback<BaseResponse<ReadRequest, LogicMapData>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                .setMapId(mapId)
                .setTimeout(UMapConst.Timeout.READ)
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .setReadOnlyUMapData(true)
                .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Builds the same request as getUMapData, read-only-UMap-data flag included; the difference is
     * the task, a MapReadLatestTask built here directly rather than through newReadMapTask, so
     * changes to newReadMapTask do not reach this method.
     */
    @Override
    public RunTask getLatestMapData(String mapId, IUMapCallback<BaseResponse<ReadRequest, LatestMapData>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                .setMapId(mapId)
                .setTimeout(UMapConst.Timeout.READ)
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .setReadOnlyUMapData(true)
                .build();
        MapReadLatestTask task = new MapReadLatestTask();
        task.setRequest(request);
        RunTask runTask = new RunTask<>(task, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Reads the map info through read type MAP_INFO; each typed read below differs from this one
     * only in its read type, its optional target and the result type the callback expects.
     */
    @Override
    public RunTask getMapInfo(String mapId, IUMapCallback<BaseResponse<ReadRequest, MapInfo>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.MAP_INFO)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Returns a string at once, with no task: an empty or null mapId gives null. If UMapManager
     * reports this process as provider owner, the result is a local image path built from the map
     * id; otherwise it is a provider URI built from the map id, this app's package name and the
     * provider authority.
     */
    @Override
    public String getMapImagePath(String mapId) {
        if (TextUtils.isEmpty(mapId)) {
            return null;
        }
        String path = null;
        Context context = UMapManager.getInstance().getContext();
        if (UMapManager.getInstance().isProviderOwner()) {
            path = MapFileUtils.generateMapImagePath(context, mapId);
        } else {
            String authority = UMapManager.getInstance().getProviderAuth();
            if (TextUtils.isEmpty(authority)) {
                // path is still null here, so a missing or empty authority yields null just as an
                // empty mapId does.
                return path;
            }
            path = MapFileUtils.getMapImageProviderUri(context, mapId, context.getPackageName(), authority);
        }
        return path;
    }

    /**
     * Reads every point of the map; getPointsByType narrows by type, and getQrCodes returns the
     * same List<Point> result type through read type QRCODES.
     */
    @Override
    public RunTask getPoints(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Point>>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.POINTS)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask getPointsByType(String mapId, String[] pointTypes, IUMapCallback<BaseResponse<ReadRequest, List<Point>>> callback) {
        // The point types go into the request together with read type POINTS_BY_TYPE.
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.POINTS_BY_TYPE)
                                             .setTargetTypes(pointTypes)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Looks up one point: the point id travels as the request's target id, with read type POINT.
     */
    @Override
    public RunTask getPointById(String mapId, String pointId, IUMapCallback<BaseResponse<ReadRequest, Point>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.POINT)
                                             .setTargetId(pointId)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Reads the map's groups as a List<Group> under read type GROUP.
     */
    @Override
    public RunTask getGroups(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Group>>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.GROUP)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask getQrCodes(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Point>>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.QRCODES)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Routes, tracks and virtual walls all come back as List<Path>; only the read type (ROUTES,
     * TRACKS or VIRTUAL_WALL) selects which list is read, so swapping a read type constant changes
     * what a caller receives with no compile-time error.
     */
    @Override
    public RunTask getRoutes(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Path>>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.ROUTES)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Reads one route by id, passed as the target id in the same way getPointById passes a point
     * id.
     */
    @Override
    public RunTask getRoute(String mapId, String id, IUMapCallback<BaseResponse<ReadRequest, Path>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.ROUTE)
                                             .setTargetId(id)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask getTracks(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Path>>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.TRACKS)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask getVirtualWalls(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Path>>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.VIRTUAL_WALL)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask getZones(String mapId, IUMapCallback<BaseResponse<ReadRequest, List<Zone>>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.ZONES)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Asks for the map's MD5 alone as a String, a separate read from the MD5 flag on getMapData.
     */
    @Override
    public RunTask getMapMd5(String mapId, IUMapCallback<BaseResponse<ReadRequest, String>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.MAP_MD5)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Reads only the extras part of the map file, typed as MapFileData.Extras.
     */
    @Override
    public RunTask getMapExtras(String mapId, IUMapCallback<BaseResponse<ReadRequest, MapFileData.Extras>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.EXTRAS)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * getPalletSize and getMapVersion both deliver an Integer and are told apart only by read
     * type, PALLET versus VERSION.
     */
    @Override
    public RunTask getPalletSize(String mapId, IUMapCallback<BaseResponse<ReadRequest, Integer>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.PALLET)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask getMapVersion(String mapId, IUMapCallback<BaseResponse<ReadRequest, Integer>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.VERSION)
                                             .setMapId(mapId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Checks one point against the road network: pointId goes in as the target id under read type
     * IS_POINT_ON_ROAD_NETWORK, and the answer arrives as a Boolean.
     */
    @Override
    public RunTask isPointOnRoadNetwork(String mapId, String pointId, IUMapCallback<BaseResponse<ReadRequest, Boolean>> callback) {
        ReadRequest request = new ReadRequest.Builder()
                                             .setReadType(UMapConst.READ.IS_POINT_ON_ROAD_NETWORK)
                                             .setMapId(mapId)
                                             .setTargetId(pointId)
                                             .setTimeout(UMapConst.Timeout.READ)
                                             .setRetryTimes(UMapConst.RETRY_TIMES)
                                             .build();

        RunTask runTask = newReadMapTask(request, callback);
        runTask.execute();
        return runTask;
    }

    /**
     * Builds but does not start the task, pairing a MapReadTask that carries the request with a
     * callback whose result type T the caller picks. Because generics are erased, nothing here
     * ties T to the request's read type. A null request returns null instead of a task.
     */
    @Override
    public <T> RunTask newReadMapTask(ReadRequest request, IUMapCallback<BaseResponse<ReadRequest, T>> callback) {
        if (request == null) {
            return null;
        }

        MapReadTask task = new MapReadTask();
        task.setRequest(request);
        return new RunTask<>(task, callback);
    }

    /**
     * Lists local maps by calling run on a GetLocalMapTask directly, with no RunTask wrapper and
     * no handle returned; the callback goes to the task's constructor rather than to a RunTask.
     */
    @Override
    public void getLocalMapList(IUMapCallback<BaseResponse<BaseRequest, List<LocalMapData>>> callback) {
        GetLocalMapTask task = new GetLocalMapTask(callback);
        task.run();
    }
}
