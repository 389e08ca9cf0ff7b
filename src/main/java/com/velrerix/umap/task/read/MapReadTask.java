/*
 * Answers a read request for one stored map, returning the requested slice of its data on a
 * BaseResponse. run() checks the map id and storage first. It then makes sure the map's folder
 * exists, extracting a local archive or first downloading it with a nested task that runs on the
 * same thread. With the read-only flag, the parsed UMap data is turned into a LogicMapData by
 * readUMap. Otherwise the map-id JSON is parsed, upgraded through a nested UpgradeMapFileTask when
 * its version is below V_2, and readMapIdJsonFirst picks what to return from the read type.
 * Failures come back as result codes rather than exceptions, and the folder check and extraction
 * lock on a monitor shared with LogicMapDataReadTask.
 */
package com.velrerix.umap.task.read;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.velrerix.coreservice.robotcontrol.message.map.LogicMapPoint;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.coreservice.robotcontrol.message.map.Zone;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.Element;
import com.velrerix.umap.data.ElementContent;
import com.velrerix.umap.data.Line;
import com.velrerix.umap.data.LogicMapData;
import com.velrerix.umap.data.LogicMapDataInfo;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.MapJsonFileData;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.request.UpgradeSingleRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.task.download.UMapDownloadTask;
import com.velrerix.umap.task.upgrade.UpgradeMapFileTask;
import com.velrerix.umap.utils.DataConverter;
import com.velrerix.umap.utils.MapDataUtils;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.Md5Utils;
import com.velrerix.umap.utils.UMapUtils;
import com.velrerix.umap.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @desc 处理 ReadRequest 请求,读取地图数据并返回
 */
public class MapReadTask extends BaseUMapTask<ReadRequest, BaseResponse> {

    final String TAG = "MapReadTask";

    private int requestTimes = 0;

    /**
     * Reports this task's kind as the UMapConst.TASK_READ constant.
     */
    @Override
    public int getTaskType() {
        return UMapConst.TASK_READ;
    }

    /**
     * Checks the request first, then storage, so a null request yields ERR_PARAM even when storage
     * is unmounted; ERR_FILE_SYS_UN_MOUNTED comes only with a request present, and SUCCESS only
     * when both checks pass.
     */
    private int checkLocalFileSysValid() {
        if (request == null)
            return UMapCode.ERR_PARAM;

        if (!MapFileUtils.isSdEnable()) {
            return UMapCode.ERR_FILE_SYS_UN_MOUNTED;
        }
        return UMapCode.SUCCESS;
    }

    /**
     * Returns null only when the task is canceled before it starts; every other exit returns the
     * response carrying the original request, with its code set to tell the outcome.
     */
    @Override
    public BaseResponse run() {
        if (isCanceled()) {
            LogUtils.d("UMapManager", " MapReadTask run task canceled");
            return null;
        }

        // Marks the task as in progress before any validation, so the early failure returns below
        // also happen in this state.
        setState(UMapConst.STATE_ING);
        BaseResponse response = new BaseResponse();
        response.setOriginRequest(request);
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        Context context = UMapManager.getInstance().getContext();
        final String mapId = request.getMapId();
        // TextUtils.isEmpty treats both null and "" as empty, so either fails with ERR_PARAM
        // before the file system is touched.
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " MapReadTask run mapId is null");
            return response;
        }

        int resultCode = checkLocalFileSysValid();

        if (resultCode != UMapCode.SUCCESS) {
            response.setCode(resultCode);
            LogUtils.d("UMapManager", " MapReadTask run checkLocalFileSysValid is fail resultCode: " + resultCode);
            return response;
        }

        // A map is kept as a folder named after its id inside the maps directory, with its archive
        // stored beside it under the name from getMapZipFileName.
        File mapsFolder = MapFileUtils.getMapsDir(context);
        File mapFolder = new File(mapsFolder, mapId);
        // The LogicMapDataReadTask class object is the monitor, so these steps and any other code
        // that locks on that same class object run one at a time across tasks and threads.
        final Object readLock = LogicMapDataReadTask.class;
        // An existing folder is used as it is. Extraction only happens when the folder is missing.
        // The folder is looked at under the extraction lock, so one still being unpacked is not
        // taken as complete.
        final boolean fileFolderExists;
        synchronized (readLock) {
            fileFolderExists = mapFolder.exists() && mapFolder.isDirectory();
        }

        if (!fileFolderExists) {
            File mapZipFile = new File(mapsFolder,
                    MapFileUtils.getMapZipFileName(mapId));
            // With neither folder nor archive on the device, the archive is fetched first and then
            // extracted below.
            if (!mapZipFile.exists()) {
                // The flag is raised before the nested download runs, and nothing in this method
                // clears it afterwards.
                setRunningConflictTask(true);
                // The callback only logs progress; the outcome is taken from the return value of
                // downloadTask.run(), which blocks this task until the download ends.
                UMapDownloadTask downloadTask = new UMapDownloadTask(new IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>>() {
                    @Override
                    public void onProgressChange(DownloadRequest originRequest, float progress) {
                        LogUtils.d("UMapManager", " MapReadTask run download from robot process: " + progress);
                    }

                    @Override
                    public void onStart() {
                        LogUtils.d("UMapManager", " MapReadTask run download from robot start");
                    }

                    @Override
                    public void onSuccess(BaseResponse<DownloadRequest, Boolean> response) {
                        LogUtils.d("UMapManager", " MapReadTask run download from robot success");
                    }

                    @Override
                    public void onFail(CodeException ex) {
                        LogUtils.d("UMapManager", " MapReadTask run download from robot fail with exception: " + ex.getStateMsg());
                    }
                });
                // The download uses its own DOWNLOAD timeout and the shared RETRY_TIMES count, not
                // the limits of this read request.
                DownloadRequest downloadRequest = new DownloadRequest.Builder().setMapId(mapId).setTimeout(UMapConst.Timeout.DOWNLOAD).setRetryTimes(UMapConst.RETRY_TIMES).build();
                downloadTask.setRequest(downloadRequest);
                BaseResponse<DownloadRequest, Boolean> downloadResponse = downloadTask.run();
                // A failed or missing download response is reported as ERR_FILE_NOT_EXISTS; the
                // download's origin code is passed on when a response exists, so the caller can
                // see the underlying cause.
                if (downloadResponse == null || !downloadResponse.isSuccess()) {
                    response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                    if (downloadResponse != null) {
                        response.setOriginCode(downloadResponse.getOriginCode());
                    }
                    LogUtils.d("UMapManager", " MapReadTask run file not exists");
                    return response;
                }
                // The archive path is checked again after download, because a successful download
                // response alone is not taken as proof that the file is on disk.
                mapZipFile = new File(mapsFolder,
                        MapFileUtils.getMapZipFileName(mapId));
                if (!mapZipFile.exists()) {
                    response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                    LogUtils.d("UMapManager", " MapReadTask run file not exists");
                    return response;
                }

                //开始解压
                synchronized (readLock) {
                    // A false result from unpacking is reported as ERR_FILE_DAMAGED; even on
                    // success, the folder named after the map id must exist before reading goes
                    // on.
                    boolean isUnzipOk = ZipUtils.unTarGz(
                            mapZipFile.getAbsolutePath(), null);

                    if (!isUnzipOk) {
                        response.setCode(UMapCode.ERR_FILE_DAMAGED);
                        LogUtils.d("UMapManager", " MapReadTask run after uzip fail");
                        return response;
                    }
                    mapFolder = new File(mapsFolder, mapId);

                    if (!mapFolder.exists()) {
                        response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                        LogUtils.d("UMapManager", " MapReadTask run after uzip file not exists");
                        return response;
                    }
                }
            } else {
                // The archive is already local here, so it is only extracted, under the same lock
                // and with the same two checks as after a download.
                synchronized (readLock) {
                    boolean isUnzipOk = ZipUtils.unTarGz(
                            mapZipFile.getAbsolutePath(), null);
                    if (!isUnzipOk) {
                        response.setCode(UMapCode.ERR_FILE_DAMAGED);
                        LogUtils.d("UMapManager", " MapReadTask run after uzip fail");
                        return response;
                    }
                    mapFolder = new File(mapsFolder, mapId);

                    if (!mapFolder.exists()) {
                        response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                        LogUtils.d("UMapManager", " MapReadTask run after uzip file not exists");
                        return response;
                    }
                }
            }
        }

        // The read-only path skips the map-id JSON and any version upgrade, and it does not look
        // at the read type or the MD5 flag; the whole parsed UMap data is converted by readUMap.
        if (request.isReadOnlyUMapData()) {
            UMapFileReader uMapFileReader = new UMapFileReader();
            UMapData uMapData = uMapFileReader.read(mapFolder, mapId);

            // A null result from the reader means the UMap files could not be parsed, reported as
            // ERR_FILE_PARSE.
            if (uMapData == null) {
                response.setCode(UMapCode.ERR_FILE_PARSE);
                LogUtils.d("UMapManager", " MapReadTask run read UMapData is fail");
                return response;
            }

            Object parseResult = readUMap(context, mapId, uMapData);

            response.setData(parseResult);
            return response;
        }

        Object parseResult = null;//解析结果,类型可能为 MapInfo,List<Point>,List<Path>等多种类型

        MapIdJsonFileReaderV2 mapIdJsonFileReader = new MapIdJsonFileReaderV2();

        UMapFileReader uMapFileReader = null;
        MapJsonFileData mapJsonFileData = null;
        UMapData uMapData = null;
        try {
            // When the update should come from UMap data, that data is parsed before the JSON, so
            // a parse failure stops the read before any upgrade can run.
            if (request.isUpdateByUMap()) {
                uMapFileReader = new UMapFileReader();
                uMapData = uMapFileReader.read(mapFolder, mapId);
                if (uMapData == null) {
                    response.setCode(UMapCode.ERR_FILE_PARSE);
                    LogUtils.d("UMapManager", " MapReadTask run read UMapData is fail");
                    return response;
                }
            }

            MapFileData mapFileData = mapIdJsonFileReader.read(mapFolder, mapId);

            // A null JSON result sets ERR_FILE_PARSE but does not return: the version then stays
            // 0, the upgrade below runs, and if it succeeds its data replaces the null and the
            // code is later overwritten with SUCCESS.
            if (mapFileData == null) {
                response.setCode(UMapCode.ERR_FILE_PARSE);
            } else {
                // A map whose JSON has no external id takes the map id as its external id.
                String uid = mapFileData.getExternalId();
                if (TextUtils.isEmpty(uid)) {
                    mapFileData.setExternalId(mapId);
                }

                mapFileData.fixIds();
                mapFileData.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
                mapFileData.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
                mapFileData.getMapImgProviderPath();
                mapFileData.getMapThumbnailProviderPath();
                // Runs after the id fallback and fixIds, so it works on the data with its ids
                // already settled.
                MapDataUtils.buildMapDataMap(mapFileData);
            }
            int currentVersion = 0;
            if (mapFileData != null) {
                currentVersion = mapFileData.getVersion();
            }
            LogUtils.d("UMapManager", " MapReadTask upgrade：currVersion: " + currentVersion);

            // Any version below V_2 triggers an upgrade; for example, a file at version 1, or
            // missing data read as version 0, is upgraded before the slice is extracted. The
            // upgrade request skips MD5 reading, enables automatic id fixing, and uses its own
            // timeout and retry count.
            if (currentVersion < UMapConst.Version.V_2) {
                LogUtils.d("UMapManager", " MapReadTask run read < 2  and do upgrade: currentVersion: " + currentVersion);
                UpgradeMapFileTask upgradeMapFileTask;

                setRunningConflictTask(true);
                UpgradeSingleRequest upgradeSingleRequest = new UpgradeSingleRequest.Builder().setMapId
                        (mapId).setReadMd5(false).
                        setTimeout(UMapConst.Timeout.UPGRADE_SINGLE_FILE).setRetryTimes(UMapConst.RETRY_TIMES).setAutoFixIds(true).build();
                upgradeSingleRequest.setMapId(mapId);
                upgradeMapFileTask = new UpgradeMapFileTask();

                upgradeMapFileTask.setRequest(upgradeSingleRequest);
                BaseResponse<UpgradeSingleRequest, MapFileData> upgradeResponse = upgradeMapFileTask.run();

                // A failed upgrade ends the read with ERR_UPGRADE, passing on the upgrade's origin
                // code when a response exists.
                if (upgradeResponse == null || !upgradeResponse.isSuccess()) {
                    response.setCode(UMapCode.ERR_UPGRADE);
                    if (upgradeResponse != null) {
                        response.setOriginCode(upgradeResponse.getOriginCode());
                    }
                    LogUtils.d("UMapManager", " MapReadTask run read upgrade is fail");
                    return response;
                }

                // The upgraded data replaces the file data. The auto-upgrade flag and the archive
                // MD5 are copied across, and a non-empty MD5 here stops the MD5 from being worked
                // out again below.
                mapFileData = upgradeResponse.getData();
                response.setHadAutoUpgraded(upgradeResponse.isHadAutoUpgraded());
                response.setMapZipMd5(upgradeResponse.getMapZipMd5());
            }

            LogUtils.d("UMapManager", " MapReadTask run read >  2");
            // UMap data is loaded here only when it was not read up front, reusing the reader if
            // one exists, so every path that reaches readMapIdJsonFirst has non-null UMap data.
            if (uMapData == null) {
                if (uMapFileReader == null) {
                    uMapFileReader = new UMapFileReader();
                }
                uMapData = uMapFileReader.read(mapFolder, mapId);

                if (uMapData == null) {
                    response.setCode(UMapCode.ERR_FILE_PARSE);
                    LogUtils.d("UMapManager", " MapReadTask run read UMapData is fail");
                    return response;
                }
            }
            // Picks what to return from the request's read type; the returned object becomes the
            // response data.
            parseResult = readMapIdJsonFirst(context, mapFolder, mapId, uMapData, mapFileData, request.isUpdateByUMap());

            response.setCode(UMapCode.SUCCESS);


            // For read type MAP_MD5 the parse result is already the archive MD5, so it is reused
            // rather than packing the folder a second time.
            if (request.isReadMd5()) {
                // The MD5 is worked out only when the upgrade did not already supply one.
                if (TextUtils.isEmpty(response.getMapZipMd5())) {
                    // 读取 MD5 类型时解析结果即为地图压缩包的 MD5
                    if (request.getReadType() == UMapConst.READ.MAP_MD5) {
                        response.setMapZipMd5((String) parseResult);
                    } else {
                        // For other read types the folder is packed again to obtain the MD5, with
                        // true passed as the final argument.
                        String md5 = UMapUtils.readMapZipMd5(mapId, mapFolder, true);
                        response.setMapZipMd5(md5);
                    }
                }

            }
            LogUtils.d("UMapManager", " MapReadTask run success");
            response.setData(parseResult);

            return response;
        } catch (Throwable e) {
            e.printStackTrace();
            response.setCode(UMapCode.ERROR);
            LogUtils.d("UMapManager", " MapReadTask run fail with exception: " + e.getMessage());
            return response;
        } finally {
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
    }

    /**
     * Each case takes one slice of the map-id data. Every case except MAP_MD5 reads mapFileData
     * directly, and only MAP_INFO also uses the UMap metadata. An unknown read type falls to the
     * default, which returns the whole MapFileData.
     */
    private Object readMapIdJsonFirst(Context context, File mapFolder, final String mapId, UMapData uMapData, MapFileData mapFileData, boolean isUpdateByUMap) {
        int pallet;
        Object parseResult;
        switch (request.getReadType()) {
            case UMapConst.READ.MAP_INFO:

                // Map info joins the JSON's map info with the UMap metadata; it is the only case
                // that needs both sources.
                parseResult = DataConverter.uMapInfoToLogicMapInfo(mapFileData.getMapInfo(), uMapData.getMetadata());
                break;
            case UMapConst.READ.POINTS:
                parseResult = mapFileData.getPointList();
                break;
            case UMapConst.READ.POINTS_BY_TYPE:
                parseResult = MapDataUtils.getPointByTypes(request.getTargetTypes(), mapFileData.getPointList());
                break;
            case UMapConst.READ.POINT:
                parseResult = MapDataUtils.getPointById(request.getTargetId(), mapFileData.getPointList());
                break;

            case UMapConst.READ.ROUTES:
                // Routes are the paths of type "road_line", expanded through the point map so each
                // carries full point objects instead of bare references.
                List<Path> routes = MapDataUtils.getPathByType("road_line",
                        mapFileData.getPathList());
                parseResult = MapDataUtils.buildFullPaths(routes, mapFileData.getPointMap());
                break;
            case UMapConst.READ.ROUTE:
                {
                    // A single route is looked up by the request's target id before being expanded
                    // through the point map.
                    Path route = MapDataUtils.getPathById(request.getTargetId(), mapFileData.getPathList());
                    parseResult = MapDataUtils.buildFullPath(route, mapFileData.getPointMap());
                }

                break;

            case UMapConst.READ.QRCODES:
                // QR codes are the points of type "qrcode".
                parseResult = MapDataUtils.getPointByType("qrcode",
                        mapFileData.getPointList());
                break;
            case UMapConst.READ.TRACKS:
                {
                    // Tracks are the paths of type "virtual_path_line", expanded through the point
                    // map in the same way as routes.
                    List<Path> trackList = MapDataUtils.getPathByType("virtual_path_line",
                            mapFileData.getPathList());
                    parseResult = MapDataUtils.buildFullPaths(trackList, mapFileData.getPointMap());
                }
                break;
            case UMapConst.READ.VIRTUAL_WALL:
                // Virtual walls are the paths of type "virtual_wall_line", expanded the same way.
                List<Path> virtualWalls = MapDataUtils.getPathByType("virtual_wall_line",
                        mapFileData.getPathList());
                parseResult = MapDataUtils.buildFullPaths(virtualWalls, mapFileData.getPointMap());
                break;
            case UMapConst.READ.ZONES:
                // Zones are resolved against the point map, like the path types above.
                parseResult = MapDataUtils.buildFullZones(mapFileData.getZoneList(), mapFileData.getPointMap());
                break;
            case UMapConst.READ.ROAD_NETWORK:
                // The road network is the lines of type "road_network_line", resolved against the
                // point map.
                List<Line> roads = MapDataUtils.getLinesByType("road_network_line", mapFileData.getLineList(), mapFileData.getPointMap());
                parseResult = roads;
                break;
            case UMapConst.READ.GROUP:
                parseResult = MapDataUtils.getFullGroups(mapFileData.getGroupList(), mapFileData.getPointMap());
                break;
            case UMapConst.READ.MAP_MD5:
                String mapMd5 = null;
                // The map folder is packed into an archive and the MD5 of the file at the
                // generated archive path is taken; if packing fails, the result stays null, and
                // run() then copies that null into the response's MD5.
                if (ZipUtils.tarGz(mapFolder.getAbsolutePath(), null)) {

                    final String mapzipfile = MapFileUtils.generateMapZipPath(UMapManager.getInstance().getContext(), mapId);
                    mapMd5 = Md5Utils.getFileMD5(mapzipfile, true);
                }
                parseResult = mapMd5;
                break;
            case UMapConst.READ.EXTRAS:
                parseResult = mapFileData.getExtras();
                break;
            case UMapConst.READ.VERSION:

                parseResult = mapFileData.getVersion();

                break;
            case UMapConst.READ.PALLET:
                MapFileData.Extras extras = mapFileData.getExtras();
                // The pallet size falls back to UMapConst.PalletSize.DEFAULT when the map has no
                // extras; with extras present, their value is used instead.
                pallet = UMapConst.PalletSize.DEFAULT;
                if (extras != null) {
                    pallet = extras.getPalletSize();
                }
                parseResult = pallet;
                break;
            case UMapConst.READ.IS_POINT_ON_ROAD_NETWORK:
                // Reuses the roads variable declared in the ROAD_NETWORK case, which is in scope
                // across the switch, then tests the target id against those lines.
                roads = MapDataUtils.getLinesByType("road_network_line", mapFileData.getLineList(), mapFileData.getPointMap());

                parseResult = UMapUtils.isPointOnLines(request.getTargetId(), roads);
                break;

            default:
                // When MD5 is requested, the folder is packed and the MD5 is stored on the
                // returned data. run() also sets the response's MD5 on its own when it is still
                // empty.
                if (request.isReadMd5()) {
                    String md5 = null;
                    if (ZipUtils.tarGz(mapFolder.getAbsolutePath(), null)) {

                        final String mapzipfile = MapFileUtils.generateMapZipPath(UMapManager.getInstance().getContext(), mapId);
                        md5 = Md5Utils.getFileMD5(mapzipfile, true);
                        if (mapFileData != null) {
                            mapFileData.setMapMd5(md5);
                        }
                    }
                }

                parseResult = mapFileData;
                break;

        }
        return parseResult;
    }

    /**
     * Turns parsed UMap data into a LogicMapData. The map info is set only when the metadata
     * converts to non-null; it then gets the map id and the image and thumbnail paths. Points and
     * QR codes go through DataConverter, while tracks, virtual walls and zones are set as returned
     * by the UMap data. Routes are always set to null on this path.
     */
    private Object readUMap(Context context, final String mapId, UMapData uMapData) {
        LogicMapData logicMapData = new LogicMapData();

        LogicMapDataInfo mapInfo = DataConverter.uMapMetaToMapInfo(uMapData.getMetadata());
        if (mapInfo != null) {
            mapInfo.setMapId(mapId);
            mapInfo.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
            mapInfo.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
            mapInfo.getImageProviderPath();
            mapInfo.getThumbnailProviderPath();
            logicMapData.setMapInfo(mapInfo);
        }
        List<LogicMapPoint> logicMapPoints = DataConverter.uMapPointsToLogicMapPoints(uMapData.getPoints());
        List<UMapData.QrCode> uMapQrCodes = uMapData.getQrCodes();
        List<VirtualPathLine> virtualPathLines = uMapData.getTracks();
        List<VirtualWallLine> virtualWallLines = uMapData.getVirtualWalls();
        List<Zone> zones = uMapData.getZones();
        logicMapData.setPoints(logicMapPoints);
        logicMapData.setQrCodes(DataConverter.uMapQrCodesToQrCodes(uMapQrCodes));
        List<MapRoute> mapRoutes = null;
        logicMapData.setRoutes(mapRoutes);
        logicMapData.setTracks(virtualPathLines);
        logicMapData.setVirtualWalls(virtualWallLines);
        logicMapData.setZones(zones);
        return logicMapData;
    }

    /**
     * Replaces each route's point references with full Point objects found by external id,
     * changing the given routes in place and returning the same list. Points with an empty id are
     * left out of the lookup, and on a duplicate id the later point wins. Unresolved or null
     * references are dropped, so [A, X, B] with X unknown becomes [A, B]. A route with no points
     * gets a null list, and when either input is null or empty the routes are returned unchanged.
     */
    private List<Path> buildFullRoutes(List<Path> routes,
                                       List<Point> pointList) {
        if (routes == null || routes.isEmpty())
            return routes;
        if (pointList == null || pointList.isEmpty())
            return routes;
        Map<String, Point> pointMap = new ArrayMap<>(pointList.size());
        for (Point item : pointList) {
            if (item == null) {
                continue;
            }
            String id = item.getExternalId();
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            pointMap.put(id, item);
        }
        List<Element> pointsNew = null;
        List<Element> pointListItem;
        String id;
        Point pointItem;
        for (Path routeItem : routes) {
            if (routeItem == null) {
                continue;
            }
            pointListItem = routeItem.getPointList();
            if (pointListItem == null || pointListItem.isEmpty()) {
                pointsNew = null;
            } else {
                pointsNew = new ArrayList<>(pointListItem.size());
                for (Element itemP : pointListItem) {
                    if (itemP == null) {
                        continue;
                    }
                    id = itemP.getExternalId();
                    pointItem = pointMap.get(id);
                    if (pointItem == null) {
                        continue;
                    }
                    pointsNew.add(pointItem);
                }

            }
            routeItem.setPointList(pointsNew);
        }

        return routes;
    }

    /**
     * Does the same as buildFullRoutes for a single path. Unlike it, points without an external id
     * are still put into the lookup, under a null or empty key.
     */
    private Path buildFullRoute(Path path, List<Point> pointList) {
        if (path == null) {
            return path;
        }
        if (pointList == null || pointList.isEmpty())
            return path;
        Map<String, Point> pointMap = new ArrayMap<>(pointList.size());
        for (Point item : pointList) {
            if (item == null) {
                continue;
            }

            pointMap.put(item.getExternalId(), item);
        }
        List<Element> pointsNew = null;
        List<Element> pointListItem;
        String id;
        Point pointItem;

        pointListItem = path.getPointList();
        if (pointListItem == null || pointListItem.isEmpty()) {
            pointsNew = null;
        } else {
            pointsNew = new ArrayList<>(pointListItem.size());
            for (Element item : pointListItem) {
                if (item == null) {
                    continue;
                }
                id = item.getExternalId();
                pointItem = pointMap.get(id);
                if (pointItem == null) {
                    continue;
                }

                pointsNew.add(pointItem);
            }
        }
        path.setPointList(pointsNew);

        return path;
    }

    /**
     * On malformed input the error is printed and null is returned, so callers must check for null
     * rather than catch an exception.
     */
    private JSONObject getUMapDataJsonObj(String jsonStr) {
        JSONObject jsonRootObj = null;
        try {
            jsonRootObj = new JSONObject(jsonStr);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return jsonRootObj;

    }

    /**
     * Returns null, not an empty list, when the type is empty or there are no points. A point is
     * added once for each matching content entry, so a point with two contents of the same code
     * appears twice in the result.
     */
    private List<Point> filterPointByType(String type, List<Point> points) {
        if (TextUtils.isEmpty(type))
            return null;
        if (points == null || points.isEmpty())
            return null;

        List<Point> newPoints = new ArrayList<Point>();
        List<ElementContent> contents;
        for (Point item : points) {
            if (item == null)
                continue;
            contents = item.getContentList();
            if (contents == null)
                continue;

            for (ElementContent itemContent : contents) {

                if (itemContent == null)
                    continue;
                if (type.equals(itemContent.getCode())) {
                    newPoints.add(item);
                }

            }

        }

        return newPoints;
    }

    /**
     * Returns the first point whose external id equals the id, or null when the id is empty or
     * nothing matches.
     */
    private Point filterPointById(String id, List<Point> points) {
        if (TextUtils.isEmpty(id))
            return null;
        if (points == null || points.isEmpty())
            return null;

        for (Point item : points) {
            if (item == null)
                continue;
            if (id.equals(item.getExternalId())) {
                return item;
            }

        }

        return null;
    }

    /**
     * Does the same first-match search over paths, returning null when the id is empty or nothing
     * matches.
     */
    private Path filterRouteById(String id, List<Path> points) {
        if (TextUtils.isEmpty(id))
            return null;
        if (points == null || points.isEmpty())
            return null;

        for (Path item : points) {
            if (item == null)
                continue;
            if (id.equals(item.getExternalId())) {
                return item;
            }

        }

        return null;
    }

    /**
     * Follows the same rules as filterPointByType: null for an empty type or empty input, and a
     * path repeated once for each matching content entry.
     */
    private List<Path> filterPathByType(String type, List<Path> paths) {
        if (TextUtils.isEmpty(type))
            return null;
        if (paths == null || paths.isEmpty())
            return null;

        List<Path> newPoints = new ArrayList<Path>();
        List<ElementContent> contents;

        for (Path item : paths) {
            if (item == null)
                continue;

            contents = item.getContentList();
            if (contents == null)
                continue;

            for (ElementContent itemContent : contents) {

                if (itemContent == null)
                    continue;
                if (type.equals(itemContent.getCode())) {
                    newPoints.add(item);
                }

            }

        }

        return newPoints;
    }


}
