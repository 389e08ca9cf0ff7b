/*
 * Loads one map's logic data from the local maps folder and returns it in a BaseResponse, shaped
 * by the request's read type. run checks the map id and storage. When the map's folder is absent,
 * it downloads the archive if needed, then unpacks it under a lock shared by every instance. It
 * then picks one of three readers: readUMap when only umap data is wanted, readMapIdJsonFirst when
 * the map id json's metadata version is above the default, and readMapJsonFirst otherwise. Each
 * reader switches on the read type and returns a single list, point, route, map info or a combined
 * LogicMapData; buildFullRoutes or buildFullRoute fills in each route's point list.
 */
package com.velrerix.umap.task.read;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.velrerix.coreservice.robotcontrol.message.map.LogicMapPoint;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.QrcodePoint;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.coreservice.robotcontrol.message.map.Zone;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.LogicMapData;
import com.velrerix.umap.data.LogicMapDataInfo;
import com.velrerix.umap.data.MapIdJsonFileData;
import com.velrerix.umap.data.MapJsonFileData;
import com.velrerix.umap.data.MetaData;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.task.download.UMapDownloadTask;
import com.velrerix.umap.utils.DataConverter;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The request field comes from BaseUMapTask; run and every reader method query it for the read
 * type, the target id or the target type, so it must be set before run is called.
 */
public class LogicMapDataReadTask extends BaseUMapTask<ReadRequest, BaseResponse> {
    final String TAG = "LogicMapDataReadTask";


    private int requestTimes = 0;

    @Override
    public int getTaskType() {
        return UMapConst.TASK_READ;
    }

    /**
     * 检测本地文件系统是否是可用的
     */
    private int checkLocalFileSysValid() {
        // Returns SUCCESS, ERR_PARAM when no request is set, or ERR_FILE_SYS_UN_MOUNTED when
        // MapFileUtils.isSdEnable reports false. The request check comes first, so a missing
        // request wins over unmounted storage.
        int result = UMapCode.SUCCESS;
        if (request == null) {
            result = UMapCode.ERR_PARAM;
        } else {
            if (!MapFileUtils.isSdEnable()) {
                result = UMapCode.ERR_FILE_SYS_UN_MOUNTED;
            }
        }
        return result;
    }

    @Override
    public BaseResponse run() {
        // A canceled task returns null rather than a response, so callers of run must handle a
        // null result before reading a code.
        if (isCanceled()) {
            LogUtils.d("UMapManager", " LogicMapDataReadTask run task canceled");
            return null;
        }
        // STATE_ING is set only after the cancel check, so this method never sets it for a
        // canceled task.
        setState(UMapConst.STATE_ING);

        BaseResponse baseResponse = new BaseResponse();
        // Every later return in run hands back this same response object, which carries the
        // original request.
        baseResponse.setOriginRequest(request);
        // The context from the UMapManager singleton is used to find the maps folder and, in the
        // readers, to build the image and thumbnail paths.
        Context context = UMapManager.getInstance().getContext();


        String mapId = this.request.getMapId();
        // An empty or null map id fails fast with ERR_PARAM, before any storage check or file
        // access.
        if (TextUtils.isEmpty(mapId)) {
            baseResponse.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " LogicMapDataReadTask run mapId is null");
            return baseResponse;
        }

        int resultCode = checkLocalFileSysValid();
        if (resultCode != UMapCode.SUCCESS) {
            baseResponse.setCode(resultCode);
            LogUtils.d("UMapManager", " LogicMapDataReadTask run checkLocalFileSysValid is fail resultCode: " + resultCode);
            return baseResponse;
        }

        // A map's files live in a folder named by its id under the maps folder. Its archive sits
        // in the same maps folder under the name that getMapZipFileName gives for that id.
        File mapsFolder = MapFileUtils.getMapsDir(context);
        File dir = new File(mapsFolder, mapId);

        // If the folder exists it is used as is, with no download or unpack, even when an archive
        // is also present. A path that exists but is a plain file is handled like a missing
        // folder.
        if (!dir.exists() || !dir.isDirectory()) {
            File file = new File(mapsFolder, MapFileUtils.getMapZipFileName(mapId));
            // No folder and no archive: the archive is fetched first and then unpacked. The
            // download task's run is called directly on this thread, so this method waits for its
            // result; the callback only logs progress and outcome.
            if (!file.exists()) {
                // 从机器人下载地图压缩包
                UMapDownloadTask downloadTask = new UMapDownloadTask(new IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>>() {
                    @Override
                    public void onProgressChange(DownloadRequest request, float process) {
                        LogUtils.d("UMapManager", " LogicMapDataReadTask run download from robot process: " + process);
                    }

                    @Override
                    public void onStart() {
                        LogUtils.d("UMapManager", " LogicMapDataReadTask run download from robot start");
                    }

                    @Override
                    public void onSuccess(BaseResponse<DownloadRequest, Boolean> downloadRequestBooleanBaseResponse) {
                        LogUtils.d("UMapManager", " LogicMapDataReadTask run download from robot success");
                    }

                    @Override
                    public void onFail(CodeException exception) {
                        LogUtils.d("UMapManager", " LogicMapDataReadTask run download from robot fail with exception: " + exception.getStateMsg());
                    }
                });

                // The download request names this map id and carries the download timeout and
                // retry count from UMapConst.
                DownloadRequest downloadRequest = new DownloadRequest.Builder()
                        .setMapId(mapId)
                        .setTimeout(UMapConst.Timeout.DOWNLOAD)
                        .setRetryTimes(UMapConst.RETRY_TIMES)
                        .build();

                downloadTask.setRequest(downloadRequest);
                BaseResponse<DownloadRequest, Boolean> downloadResponse = downloadTask.run();
                // A null or unsuccessful download response ends the task with ERR_FILE_NOT_EXISTS.
                // Failure details reach only the log, through onFail.
                if (downloadResponse == null || !downloadResponse.isSuccess()) {
                    // 下载失败
                    baseResponse.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                    LogUtils.d("UMapManager", " LogicMapDataReadTask run file not exists");
                    return baseResponse;
                }

                // The archive path is rebuilt and checked again, because a successful download
                // response alone does not prove the file is at the expected path.
                file = new File(mapsFolder, MapFileUtils.getMapZipFileName(mapId));
                if (!file.exists()) {
                    baseResponse.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                    LogUtils.d("UMapManager", " LogicMapDataReadTask run file not exists");
                    return baseResponse;
                }

                /**
                 * 加锁: 串行解压地图压缩包
                 */
                synchronized (LogicMapDataReadTask.class) {
                    // The lock is the class object, so unpacking is serialized across every
                    // instance and every map id, not just this map. unTarGz is called with a null
                    // second argument, and a false result maps to ERR_FILE_DAMAGED.
                    boolean bOk = ZipUtils.unTarGz(file.getAbsolutePath(), null);
                    if (!bOk) {
                        baseResponse.setCode(UMapCode.ERR_FILE_DAMAGED);
                        LogUtils.d("UMapManager", " LogicMapDataReadTask run after uzip fail");
                        return baseResponse;
                    }

                    // After unpacking, the maps folder must hold a folder named by mapId;
                    // otherwise the task reports ERR_FILE_NOT_EXISTS.
                    dir = new File(mapsFolder, mapId);
                    if (!dir.exists()) {
                        baseResponse.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                        LogUtils.d("UMapManager", " LogicMapDataReadTask run after uzip file not exists");
                        return baseResponse;
                    }
                }

            } else {
                /**
                 * 加锁: 串行解压地图压缩包
                 */
                synchronized (LogicMapDataReadTask.class) {
                    // Archive already on disk: it is unpacked without downloading, under the same
                    // lock and with the same two checks as the download branch.
                    boolean bOk = ZipUtils.unTarGz(file.getAbsolutePath(), null);
                    if (!bOk) {
                        baseResponse.setCode(UMapCode.ERR_FILE_DAMAGED);
                        LogUtils.d("UMapManager", " LogicMapDataReadTask run after uzip fail");
                        return baseResponse;
                    }

                    dir = new File(mapsFolder, mapId);
                    if (!dir.exists()) {
                        baseResponse.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                        LogUtils.d("UMapManager", " LogicMapDataReadTask run after uzip file not exists");
                        return baseResponse;
                    }
                }
            }
        }

        FileReader freader = null;
        BufferedReader reader = null;
        StringBuilder sb = null;

        // Umap-only read: only the umap file is parsed and no json file is needed. readUMap leaves
        // data null for the read types that need json: points by type, routes and a single route.
        if (this.request.isReadOnlyUMapData()) {
            UMapFileReader uMapFileReader = new UMapFileReader();
            // A null result from the reader means the umap file could not be read or parsed, which
            // is reported as ERR_FILE_PARSE.
            UMapData uMapData = uMapFileReader.read(dir, mapId);
            if (uMapData == null) {
                baseResponse.setCode(UMapCode.ERR_FILE_PARSE);
                LogUtils.d("UMapManager", " LogicMapDataReadTask run read UMapData is fail");
                return baseResponse;
            }

            Object data = readUMap(context, mapId, uMapData);

            // This branch sets data but does not call setCode, so the response code is whatever
            // BaseResponse holds by default.
            baseResponse.setData(data);
            return baseResponse;
        }

        Object data = null;

        // Both json readers are created up front. The umap reader is created only when a path
        // needs it.
        MapJsonFileReader mapJsonFileReader = new MapJsonFileReader();
        MapIdJsonFileReader mapIdJsonFileReader = new MapIdJsonFileReader();
        UMapFileReader uMapFileReader = null;

        MapJsonFileData mapJsonFileData = null;
        MapIdJsonFileData mapIdJsonFileData = null;
        UMapData uMapData = null;
        try {
            // A missing or unreadable map id json is logged but does not end the task. A null
            // result here sends the read to the v1.0 layout below.
            mapIdJsonFileData = mapIdJsonFileReader.read(dir, mapId);
            if (mapIdJsonFileData == null) {
                LogUtils.d("UMapManager", " LogicMapDataReadTask run read mapIdJsonFileData is fail");
            }

            // With an update requested, the umap file is read first and must succeed. As a result,
            // uMapData is non-null whenever isUpdateByUMap is passed as true to either json
            // reader.
            if (this.request.isUpdateByUMap()) {//更新数据
                uMapFileReader = new UMapFileReader();
                uMapData = uMapFileReader.read(dir, mapId);
                if (uMapData == null) {
                    baseResponse.setCode(UMapCode.ERR_FILE_PARSE);
                    LogUtils.d("UMapManager", " LogicMapDataReadTask run read UMapData is fail");
                    return baseResponse;
                }
            }

            MetaData metaData = mapIdJsonFileData == null ? null : mapIdJsonFileData.getMetaData();
            // The newer layout is used when the map id json's metadata version is above 0. A map id
            // json that could not be read, or that has no metadata or version 0, goes to the v1.0
            // layout, which also needs the map json file.
            if (metaData != null && metaData.getVersion() > UMapConst.Version.DEFAULT) {//> v1.0
                LogUtils.d("UMapManager", " LogicMapDataReadTask run read > v1.0");

                // The umap data loaded above is reused when an update was requested; otherwise it
                // is loaded now. This layout needs it because the MAP_INFO and default cases read
                // its metadata directly.
                if (uMapData == null) {
                    if (uMapFileReader == null) {
                        uMapFileReader = new UMapFileReader();
                    }
                    uMapData = uMapFileReader.read(dir, mapId);
                    if (uMapData == null) {
                        baseResponse.setCode(UMapCode.ERR_FILE_PARSE);
                        LogUtils.d("UMapManager", " LogicMapDataReadTask run read UMapData is fail");
                        return baseResponse;
                    }
                }

                // mapIdJsonFileData is non-null here, because the non-null metaData was taken from
                // it.
                data = readMapIdJsonFirst(context, dir, mapId, uMapData, mapIdJsonFileData, this.request.isUpdateByUMap());
            } else {//v1.0
                LogUtils.d("UMapManager", " LogicMapDataReadTask run read v1.0");

                // The v1.0 layout needs the map json file, and failing to read it ends the task
                // with ERR_FILE_PARSE. The map id json may still be null at this point.
                mapJsonFileData = mapJsonFileReader.read(dir, mapId);
                if (mapJsonFileData == null) {
                    baseResponse.setCode(UMapCode.ERR_FILE_PARSE);
                    LogUtils.d("UMapManager", " LogicMapDataReadTask run read mapJsonFileData is fail");
                    return baseResponse;
                }

                data = readMapJsonFirst(context, dir, mapId, uMapData, mapJsonFileData, mapIdJsonFileData, this.request.isUpdateByUMap());
            }
            // SUCCESS is set only when a layout reader returns without throwing. data may still be
            // null, for example when a requested point or route id is not found.
            baseResponse.setCode(UMapCode.SUCCESS);
            LogUtils.d("UMapManager", " LogicMapDataReadTask run success");
            baseResponse.setData(data);
        } catch (Throwable t) {
            t.printStackTrace();
            LogUtils.d("UMapManager", " LogicMapDataReadTask run fail with exception: " + t.getMessage());
        } finally {
            StreamUtils.closeStream(reader);
            StreamUtils.closeStream(freader);
        }

        return baseResponse;
    }

    /**
     * 1.0以后版本的读取方式
     *
     * @param context
     * @param dir                文件根目录
     * @param mapId              地图ID
     * @param uMapData           umap 信息
     * @param mapIdJsonFileData  地图文件数据
     * @param updateByUMapData   是否使用umap信息更新之前的信息
     * @return
     */
    private Object readMapIdJsonFirst(Context context, File dir, String mapId, UMapData uMapData,
                                           MapIdJsonFileData mapIdJsonFileData, boolean updateByUMapData) {
        // Each case is chosen by the request's read type. Any read type that no case matches falls
        // to default, which returns the combined LogicMapData.
        Object data = null;
        switch (this.request.getReadType()) {
            case UMapConst.READ.MAP_INFO:
                // Map info starts from the umap metadata and is then merged with the map id json's
                // logic map info. The mapId argument fills in the id only when the merged info has
                // none.
                LogicMapDataInfo mapInfo = DataConverter.uMapMetaToMapInfo(uMapData.getMetadata());
                mapInfo = DataConverter.logicMapInfoToMapInfo(mapIdJsonFileData.getLogicMapInfo(), mapInfo);
                if (TextUtils.isEmpty(mapInfo.getMapId())) {
                    mapInfo.setMapId(mapId);
                }


                //增加图片支持的内容提供者Path
                mapInfo.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
                // The image and thumbnail paths are generated from the context and map id rather
                // than read from the files. The two provider-path getters below are called with
                // their return values discarded.
                mapInfo.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
                mapInfo.getImageProviderPath();
                mapInfo.getThumbnailProviderPath();
                data = mapInfo;
                break;
            case UMapConst.READ.POINTS:
                MapIdJsonFileData.PointObj pointObj = mapIdJsonFileData.getPointObj();
                if (pointObj != null) {
                    // points is the list held by pointObj, not a copy made here. The converter's
                    // return value is not used, so any update is applied through the list passed
                    // in, and the result is that same list.
                    List<LogicMapPoint> points = pointObj.getList();
                    if (updateByUMapData) {
                        DataConverter.updatePointsByUMapData(points, uMapData);
                    }
                    data = points;
                }
                break;
            case UMapConst.READ.POINTS_BY_TYPE:
                MapIdJsonFileData.PointObj pointObj1 = mapIdJsonFileData.getPointObj();
                if (pointObj1 != null) {
                    // The filtered list holds the same point objects as the full list. It is null
                    // when the target type is empty or the json has no points. Example: target
                    // type t1 over points [A:t1, B:t2] gives [A].
                    List<LogicMapPoint> points = this.filterPointByType(this.request.getTargetType(), pointObj1.getList());
                    if (updateByUMapData) {
                        DataConverter.updatePointsByUMapData(points, uMapData);

                        DataConverter.updatePointsByUMapData(pointObj1.getList(), uMapData);
                    }
                    data = points;
                }
                break;
            case UMapConst.READ.POINT:
                MapIdJsonFileData.PointObj pointObj2 = mapIdJsonFileData.getPointObj();
                if (pointObj2 != null) {
                    // filterPointById returns the first point whose id equals the target id, or
                    // null, and that null becomes the data when nothing matches.
                    LogicMapPoint point = this.filterPointById(this.request.getTargetId(), pointObj2.getList());

                    if (updateByUMapData) {
                        DataConverter.updatePointByUMapData(point, uMapData);
                    }
                    data = point;
                }
                break;


            case UMapConst.READ.ROUTES: {
                // Points are updated before the routes are built, so each route's point list
                // refers to the updated point objects. buildFullRoutes fills the routes in place,
                // and a null routes list passes through unchanged.
                List<MapRoute> routes = mapIdJsonFileData.getRoutes();
                MapIdJsonFileData.PointObj pointObj3 = mapIdJsonFileData.getPointObj();

                List<LogicMapPoint> points = null;
                if (pointObj3 != null) {
                    points = pointObj3.getList();
                    if (updateByUMapData) {
                        DataConverter.updatePointsByUMapData(points, uMapData);
                    }
                }

                buildFullRoutes(routes, points);
                data = routes;
            }
            break;
            case UMapConst.READ.ROUTE: {
                List<MapRoute> routes = mapIdJsonFileData.getRoutes();
                MapIdJsonFileData.PointObj pointObj3 = mapIdJsonFileData.getPointObj();

                List<LogicMapPoint> points = null;
                if (pointObj3 != null) {
                    points = pointObj3.getList();
                    if (updateByUMapData) {
                        DataConverter.updatePointsByUMapData(points, uMapData);
                    }
                }

                // filterRouteById returns null for an unknown or empty target id. buildFullRoute
                // then returns that null unchanged, so the data is null.
                MapRoute route = filterRouteById(this.request.getTargetId(), routes);
                route = buildFullRoute(route, points);
                data = route;
            }
            break;
            case UMapConst.READ.QRCODES:
                // The map id json already stores converted QR code points. On update, they are
                // replaced by the umap QR codes run through the converter.
                List<QrcodePoint> qrcodePoints = mapIdJsonFileData.getQrCodes();
                if (updateByUMapData) {
                    qrcodePoints =  DataConverter.uMapQrCodesToQrCodes(uMapData.getQrCodes());
                }
                data = qrcodePoints;
                break;
            case UMapConst.READ.TRACKS:
                // On update, tracks, virtual walls and zones are taken whole from the umap data
                // instead of the json.
                List<VirtualPathLine> tracks = mapIdJsonFileData.getTracks();
                if (updateByUMapData) {
                    tracks = uMapData == null ? tracks : uMapData.getTracks();
                }
                data = tracks;
                break;
            case UMapConst.READ.VIRTUAL_WALL:
                List<VirtualWallLine> virtualWalls = mapIdJsonFileData.getVirtualWalls();
                if (updateByUMapData) {
                    virtualWalls = uMapData == null ? virtualWalls : uMapData.getVirtualWalls();
                }
                data = virtualWalls;
                break;
            case UMapConst.READ.ZONES:
                List<Zone> zones = mapIdJsonFileData.getZones();
                if (updateByUMapData) {
                    zones = uMapData == null ? zones : uMapData.getZones();
                }
                data = zones;
                break;
            default:
                // The combined result gathers map info, points, QR codes, routes, tracks, walls,
                // zones and a files md5 from the map id json, with umap values swapped in on
                // update.
                LogicMapData logicMapData = new LogicMapData();
                mapInfo = DataConverter.uMapMetaToMapInfo(uMapData.getMetadata());
                mapInfo = DataConverter.logicMapInfoToMapInfo(mapIdJsonFileData.getLogicMapInfo(), mapInfo);

                //添加图片支持的内容提供者Path
                mapInfo.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
                mapInfo.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
                mapInfo.getImageProviderPath();
                mapInfo.getThumbnailProviderPath();

                logicMapData.setMapInfo(mapInfo);
                // mapInfo is already stored in logicMapData, but filling its id afterwards still
                // reaches the result, because both hold the same object.
                if (TextUtils.isEmpty(mapInfo.getMapId())) {
                    mapInfo.setMapId(mapId);
                }
                pointObj = mapIdJsonFileData.getPointObj();
                List<LogicMapPoint> points = pointObj == null ? null : pointObj.getList();
                qrcodePoints = mapIdJsonFileData.getQrCodes();
                tracks = mapIdJsonFileData.getTracks();
                virtualWalls = mapIdJsonFileData.getVirtualWalls();
                zones = mapIdJsonFileData.getZones();
                // On update, the points are refreshed in place and the other collections are
                // replaced with umap values, all before anything is stored in the result.
                if (updateByUMapData && uMapData != null) {
                    DataConverter.updatePointsByUMapData(points, uMapData);

                    qrcodePoints = DataConverter.uMapQrCodesToQrCodes(uMapData.getQrCodes());
                    tracks = uMapData.getTracks();
                    virtualWalls = uMapData.getVirtualWalls();
                    zones = uMapData.getZones();
                }
                logicMapData.setPoints(points);
                logicMapData.setQrCodes(qrcodePoints);

                // Routes are built against the possibly updated points, so the route point lists
                // share objects with logicMapData's points.
                List<MapRoute> routes = mapIdJsonFileData.getRoutes();
                buildFullRoutes(routes, points);

                logicMapData.setRoutes(routes);
                logicMapData.setTracks(tracks);
                logicMapData.setVirtualWalls(virtualWalls);
                logicMapData.setZones(zones);
                // The files md5 is read only for the combined result; no other read type sets it.
                MapMd5Reader reader = new MapMd5Reader();
                String mapFilesMd5 = reader.read(dir, mapId);
                logicMapData.setMapFilesMd5(mapFilesMd5);
                data = logicMapData;
                break;
        }

        return data;
    }

    /**
     * 1.0版本的读取方式
     *
     * @param context
     * @param dir                文件根目录
     * @param mapId              地图ID
     * @param uMapData           umap信息
     * @param mapJsonFileData    map json信息
     * @param mapIdJsonFileData  map id json 信息
     * @param updateByUMapData   是否使用umap更新map json信息
     * @return
     */
    private Object readMapJsonFirst(Context context, File dir, String mapId, UMapData uMapData,
                                    MapJsonFileData mapJsonFileData, MapIdJsonFileData mapIdJsonFileData,
                                    boolean updateByUMapData) {
        // Handles the same read types as readMapIdJsonFirst. Here map metadata, QR codes, tracks,
        // walls and zones come from the map json, while points and routes still come from the map
        // id json.
        Object data = null;
        switch (this.request.getReadType()) {
            case UMapConst.READ.MAP_INFO:
                // uMapData may be null here when no update was requested, so metadata is taken
                // from the map json instead.
                LogicMapDataInfo mapInfo = DataConverter.uMapMetaToMapInfo(
                        mapJsonFileData.getMetadata());
                mapInfo = DataConverter.logicMapInfoToMapInfo(
                        mapIdJsonFileData.getLogicMapInfo(), mapInfo);
                if (TextUtils.isEmpty(mapInfo.getMapId())) {
                    mapInfo.setMapId(mapId);
                }


                //增加图片支持的内容提供者Path
                mapInfo.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
                mapInfo.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
                mapInfo.getImageProviderPath();
                mapInfo.getThumbnailProviderPath();
                data = mapInfo;
                break;
            case UMapConst.READ.POINTS:
                MapIdJsonFileData.PointObj pointObj = mapIdJsonFileData.getPointObj();
                // The point, type-filter, single-point and route cases below behave as in
                // readMapIdJsonFirst, reading points and routes from the map id json.
                if (pointObj != null) {
                    List<LogicMapPoint> points = pointObj.getList();
                    if (updateByUMapData) {
                        DataConverter.updatePointsByUMapData(points, uMapData);
                    }
                    data = points;
                }
                break;
            case UMapConst.READ.POINTS_BY_TYPE:
                MapIdJsonFileData.PointObj pointObj1 = mapIdJsonFileData.getPointObj();
                if (pointObj1 != null) {
                    List<LogicMapPoint> points = this.filterPointByType(this.request.getTargetType(), pointObj1.getList());
                    if (updateByUMapData) {
                        DataConverter.updatePointsByUMapData(points, uMapData);

                        DataConverter.updatePointsByUMapData(pointObj1.getList(), uMapData);
                    }

                    data = points;
                }
                break;
            case UMapConst.READ.POINT:
                MapIdJsonFileData.PointObj pointObj2 = mapIdJsonFileData.getPointObj();
                if (pointObj2 != null) {
                    LogicMapPoint point = this.filterPointById(this.request.getTargetId(), pointObj2.getList());

                    if (updateByUMapData) {
                        DataConverter.updatePointByUMapData(point, uMapData);
                    }
                    data = point;
                }
                break;


            case UMapConst.READ.ROUTES: {
                List<MapRoute> routes = mapIdJsonFileData.getRoutes();

                MapIdJsonFileData.PointObj pointObj3 = mapIdJsonFileData.getPointObj();

                List<LogicMapPoint> points = null;
                if (pointObj3 != null) {
                    points = pointObj3.getList();
                    if (updateByUMapData) {
                        DataConverter.updatePointsByUMapData(points, uMapData);
                    }
                }

                buildFullRoutes(routes, points);

                data = routes;
            }
            break;
            case UMapConst.READ.ROUTE: {
                List<MapRoute> routes = mapIdJsonFileData.getRoutes();
                MapIdJsonFileData.PointObj pointObj3 = mapIdJsonFileData.getPointObj();

                List<LogicMapPoint> points = null;
                if (pointObj3 != null) {
                    points = pointObj3.getList();
                    if (updateByUMapData) {
                        DataConverter.updatePointsByUMapData(points, uMapData);
                    }
                }

                MapRoute route = filterRouteById(this.request.getTargetId(), routes);

                route = buildFullRoute(route, points);

                data = route;
            }
            break;
            case UMapConst.READ.QRCODES:
                // The map json stores QR codes in the umap QrCode form, so whichever source is
                // chosen is converted once, after the choice.
                List<UMapData.QrCode> qrcodePoints = mapJsonFileData.getQrCodes();
                if (updateByUMapData) {
                    qrcodePoints = uMapData.getQrCodes();
                }
                data = DataConverter.uMapQrCodesToQrCodes(qrcodePoints);
                break;
            case UMapConst.READ.TRACKS:
                // Tracks, walls and zones come from the map json, and on update are taken whole
                // from the umap data.
                List<VirtualPathLine> tracks = mapJsonFileData.getTracks();
                if (updateByUMapData) {
                    tracks = uMapData == null ? tracks : uMapData.getTracks();
                }
                data = tracks;
                break;
            case UMapConst.READ.VIRTUAL_WALL:
                List<VirtualWallLine> virtualWalls = mapJsonFileData.getVirtualWalls();
                if (updateByUMapData) {
                    virtualWalls = uMapData == null ? virtualWalls : uMapData.getVirtualWalls();
                }
                data = virtualWalls;
                break;
            case UMapConst.READ.ZONES:
                List<Zone> zones = mapJsonFileData.getZones();
                if (updateByUMapData) {
                    zones = uMapData == null ? zones : uMapData.getZones();
                }
                data = zones;
                break;
            default:
                LogicMapData logicMapData = new LogicMapData();
                // When the map id json is absent, the converted metadata is dropped and mapInfo
                // becomes null, so the result carries no map info.
                mapInfo = DataConverter.uMapMetaToMapInfo(mapJsonFileData.getMetadata());

                //防止mapIdJsonFileData空指针
                mapInfo = mapIdJsonFileData == null ? null :
                        DataConverter.logicMapInfoToMapInfo(
                                mapIdJsonFileData.getLogicMapInfo(), mapInfo);


                //防止mapInfo空指针
                if (mapInfo != null) {
                    mapInfo.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
                    mapInfo.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
                    mapInfo.getImageProviderPath();
                    mapInfo.getThumbnailProviderPath();

                    logicMapData.setMapInfo(mapInfo);
                    if (TextUtils.isEmpty(mapInfo.getMapId())) {
                        mapInfo.setMapId(mapId);
                    }
                }


                // Without a map id json, both points and routes are null; buildFullRoutes returns
                // a null routes list untouched.
                pointObj = mapIdJsonFileData == null ? null : mapIdJsonFileData.getPointObj();
                List<LogicMapPoint> points = pointObj == null ? null : pointObj.getList();
                // These collections come from the map json. They are replaced whole by umap values
                // only when an update is requested and umap data was loaded.
                qrcodePoints = mapJsonFileData.getQrCodes();
                tracks = mapJsonFileData.getTracks();
                virtualWalls = mapJsonFileData.getVirtualWalls();
                zones = mapJsonFileData.getZones();
                if (updateByUMapData && uMapData != null) {
                    DataConverter.updatePointsByUMapData(points, uMapData);

                    qrcodePoints = uMapData.getQrCodes();
                    tracks = uMapData.getTracks();
                    virtualWalls = uMapData.getVirtualWalls();
                    zones = uMapData.getZones();
                }
                logicMapData.setPoints(points);
                // QR codes are converted after the optional swap, so either source ends up as
                // converted QR code points.
                logicMapData.setQrCodes(DataConverter.uMapQrCodesToQrCodes(qrcodePoints));
                List<MapRoute> routes = mapIdJsonFileData == null ? null : mapIdJsonFileData.getRoutes();

                buildFullRoutes(routes, points);

                logicMapData.setRoutes(routes);
                logicMapData.setTracks(tracks);
                logicMapData.setVirtualWalls(virtualWalls);
                logicMapData.setZones(zones);
                // As in the other layout, only the combined result gets the files md5 from
                // MapMd5Reader.
                MapMd5Reader reader = new MapMd5Reader();
                String mapFilesMd5 = reader.read(dir, mapId);
                logicMapData.setMapFilesMd5(mapFilesMd5);
                data = logicMapData;
                break;
        }

        return data;
    }

    /**
     * 只使用umap信息的读取方式
     *
     * @param context
     * @param mapId              地图ID
     * @param uMapData           umap信息
     * @return
     */
    private Object readUMap(Context context, String mapId, UMapData uMapData) {
        // Builds results from umap data alone. Here the mapId argument always overwrites the map
        // info id, unlike the json paths, which fill it only when it is empty.
        Object data = null;
        switch (this.request.getReadType()) {
            case UMapConst.READ.MAP_INFO:
                LogicMapDataInfo mapInfo = DataConverter.uMapMetaToMapInfo(uMapData.getMetadata());
                mapInfo.setMapId(mapId);


                //增加图片支持的内容提供者Path
                mapInfo.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
                mapInfo.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
                mapInfo.getImageProviderPath();
                mapInfo.getThumbnailProviderPath();
                data = mapInfo;
                break;
            case UMapConst.READ.POINTS:
                // Umap points are converted to logic points on each call; no json data or update
                // step is involved.
                List<LogicMapPoint> points = DataConverter.uMapPointsToLogicMapPoints(uMapData.getPoints());
                data = points;
                break;
            // Read types that need json data leave data null, and run still returns the response
            // with that null data.
            case UMapConst.READ.POINTS_BY_TYPE:
                //需要json文件
                break;
            case UMapConst.READ.POINT:
                // The single point is looked up only after the whole umap point list has been
                // converted.
                List<LogicMapPoint> logicMapPoints = DataConverter.uMapPointsToLogicMapPoints(uMapData.getPoints());
                LogicMapPoint point = this.filterPointById(this.request.getTargetId(), logicMapPoints);
                data = point;
                break;


            case UMapConst.READ.ROUTES:
                //需要json文件
                break;
            case UMapConst.READ.ROUTE:
                //需要json文件
                break;
            // Umap QR codes are converted; tracks, walls and zones below are returned as the umap
            // data holds them.
            case UMapConst.READ.QRCODES:
                List<UMapData.QrCode> qrcodePoints = uMapData.getQrCodes();
                data = DataConverter.uMapQrCodesToQrCodes(qrcodePoints);

                break;
            case UMapConst.READ.TRACKS:
                List<VirtualPathLine> tracks = uMapData.getTracks();
                data = tracks;
                break;
            case UMapConst.READ.VIRTUAL_WALL:
                List<VirtualWallLine> virtualWalls = uMapData.getVirtualWalls();
                data = virtualWalls;
                break;
            case UMapConst.READ.ZONES:
                List<Zone> zones = uMapData.getZones();

                data = zones;
                break;
            default:
                LogicMapData logicMapData = new LogicMapData();
                // The map info is null-checked, so a null conversion result leaves the map info
                // unset rather than failing.
                mapInfo = DataConverter.uMapMetaToMapInfo(uMapData.getMetadata());
                if (mapInfo != null) {
                    mapInfo.setMapId(mapId);
                    mapInfo.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
                    mapInfo.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
                    mapInfo.getImageProviderPath();
                    mapInfo.getThumbnailProviderPath();

                    logicMapData.setMapInfo(mapInfo);
                }

                // The combined result gets converted points and QR codes but no routes and no md5,
                // since routes need the json files.
                points = DataConverter.uMapPointsToLogicMapPoints(uMapData.getPoints());
                qrcodePoints = uMapData.getQrCodes();
                tracks = uMapData.getTracks();
                virtualWalls = uMapData.getVirtualWalls();
                zones = uMapData.getZones();
                logicMapData.setPoints(points);
                logicMapData.setQrCodes(DataConverter.uMapQrCodesToQrCodes(qrcodePoints));

                //需要json文件
                List<MapRoute> routes = null;
                logicMapData.setRoutes(routes);
                logicMapData.setTracks(tracks);
                logicMapData.setVirtualWalls(virtualWalls);
                logicMapData.setZones(zones);
                data = logicMapData;
                break;
        }

        return data;
    }

    /**
     * 计算路线的完整点
     * @param routes    路线列表
     * @param points    路线点列表
     * @return  补全点之后的路线列表
     */
    private List<MapRoute> buildFullRoutes(List<MapRoute> routes, List<LogicMapPoint> points) {
        // Returns the routes list it was given, changed in place; the caller ignores the return
        // value. Empty or null routes or points return it untouched.
        if (routes == null || routes.isEmpty()) return routes;
        if (points == null || points.isEmpty()) return routes;

        // Points are indexed by id. Null points and empty ids are skipped, and when two points
        // share an id the later one wins.
        Map<String, LogicMapPoint> maps = new ArrayMap<>(points.size());
        for (LogicMapPoint item : points) {
            if (item == null) continue;
            String pointId = item.getPointId();
            if (TextUtils.isEmpty(pointId)) continue;

            maps.put(pointId, item);
        }

        // The regex matches the literal separator |-|. Example: A|-|B|-|C splits to [A, B, C], and
        // each piece is looked up in the index.
        String splitSlot = "\\|\\-\\|";
        for (MapRoute route : routes) {
            if (route == null) continue;
            String idsStr = route.getPointIds();
            if (TextUtils.isEmpty(idsStr)) continue;

            String[] ids = idsStr.split(splitSlot);
            // A string with no separator gives one element, so such a route keeps its existing
            // point list.
            if (ids == null || ids.length <= 1) continue;

            ArrayList<LogicMapPoint> routeItems = new ArrayList<>(ids.length);
            for (String item : ids) {
                // Empty pieces, such as the middle one in A|-||-|B, are skipped. An id with no
                // matching point still adds a null entry, so A|-|X|-|B with X unknown gives [A,
                // null, B].
                if (TextUtils.isEmpty(item)) continue;
                LogicMapPoint routeItem = maps.get(item);
                routeItems.add(routeItem);
            }
            route.setPoints(routeItems);
        }

        return routes;
    }

    /**
     * 计算路线的完整点
     * @param route    单条路线
     * @param points   路线点列表
     * @return  补全点之后的路线
     */
    private MapRoute buildFullRoute(MapRoute route, List<LogicMapPoint> points) {
        // Single-route form of buildFullRoutes, with the same split and lookup. Here points with
        // an empty id are indexed too, and the index is built before the id string is checked.
        if (route == null) return route;
        if (points == null || points.isEmpty()) return route;

        Map<String, LogicMapPoint> maps = new ArrayMap<>(points.size());
        for (LogicMapPoint item : points) {
            if (item == null) continue;
            maps.put(item.getPointId(), item);
        }

        String splitSlot = "\\|\\-\\|";

        String idsStr = route.getPointIds();
        if (TextUtils.isEmpty(idsStr)) return route;

        String[] ids = idsStr.split(splitSlot);
        // Fewer than two ids returns the route with its point list unchanged.
        if (ids == null || ids.length <= 1) return route;

        ArrayList<LogicMapPoint> routeItems = new ArrayList<>(ids.length);
        // As in buildFullRoutes, empty pieces are skipped and unknown ids add null entries in
        // order.
        for (String item : ids) {
            if (TextUtils.isEmpty(item)) continue;
            LogicMapPoint routeItem = maps.get(item);
            routeItems.add(routeItem);
        }
        route.setPoints(routeItems);

        return route;
    }

    /**
     * 解析json字符串
     * @param jsonStr    json字符串
     * @return    解析失败返回null, 否则解析出的JSONObject
     */
    private JSONObject getUMapDataJsonObj(String jsonStr) {
        // Parses with org.json. Any Throwable during parsing is printed and null is returned, so
        // callers must check for null.
        JSONObject jsonRootObj = null;
        try {
            jsonRootObj = new JSONObject(jsonStr);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return jsonRootObj;
    }

    /**
     * map json中存在的信息过滤信息
     *
     * @param type
     * @param points
     */
    private List<LogicMapPoint> filterPointByType(String type, List<LogicMapPoint> points) {
        // Returns null for an empty type or an empty list, but a new empty list when nothing
        // matches. The target type is the receiver of equals, so a point with a null type never
        // matches.
        if (TextUtils.isEmpty(type)) return null;
        if (points == null || points.isEmpty()) return null;

        // The result holds the same point objects as the input list, so changes to them show in
        // both lists.
        List<LogicMapPoint> newPoints = new ArrayList<>();
        for (LogicMapPoint item : points) {
            if (item == null || !type.equals(item.getPointType())) continue;
            newPoints.add(item);
        }

        return newPoints;
    }

    /**
     * map json中存在的信息过滤信息
     *
     * @param id
     * @param points
     */
    private LogicMapPoint filterPointById(String id, List<LogicMapPoint> points) {
        // Returns the first point whose id equals id, so later points with the same id are never
        // returned; null when id or the list is empty, or nothing matches.
        if (TextUtils.isEmpty(id)) return null;
        if (points == null || points.isEmpty()) return null;

        for (LogicMapPoint item : points) {
            if (item == null || !id.equals(item.getPointId())) continue;
            return item;
        }
        return null;
    }

    /**
     * map json中存在的信息过滤信息
     *
     * @param id
     * @param points
     */
    private MapRoute filterRouteById(String id, List<MapRoute> points) {
        // Matches on the route's getId, not on its point id string; null when id is empty, the
        // list is empty, or no route matches.
        if (TextUtils.isEmpty(id)) return null;
        if (points == null || points.isEmpty()) return null;

        for (MapRoute item : points) {
            if (item == null || !id.equals(item.getId())) continue;
            return item;
        }
        return null;
    }
}
