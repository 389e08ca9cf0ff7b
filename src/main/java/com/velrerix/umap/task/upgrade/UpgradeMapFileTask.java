/*
 * Upgrades one stored map, named by the request's map id, to the current map file format and
 * optionally pushes the result back to the robot. run() first makes sure an unpacked folder for
 * the map exists, downloading and unpacking the archive when needed. It then reads the version
 * field of mapId.json and picks one of three branches. Version DEFAULT is rebuilt from the old
 * format plus the map JSON data. V_1 is parsed as MapFileData and rewritten as both JSON files.
 * Newer data is only id-fixed and rewritten when some external id was missing. The
 * write-and-upload helpers fill the shared response, and the converters append every generated
 * vertex point to one shared point list.
 */
package com.velrerix.umap.task.upgrade;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.velrerix.coreservice.robotcontrol.message.map.LogicMapInfo;
import com.velrerix.coreservice.robotcontrol.message.map.LogicMapPoint;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.Element;
import com.velrerix.umap.data.ElementContent;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.Line;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapIdJsonFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.MapJsonFileData;
import com.velrerix.umap.data.OldMapIdJsonFileData;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.PointContentItem;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.data.Zone;
import com.velrerix.umap.data.ZoneContentItem;
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.request.UpgradeSingleRequest;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.task.download.UMapDownloadTask;
import com.velrerix.umap.task.read.LogicMapDataReadTask;
import com.velrerix.umap.task.read.MapJsonFileReader;
import com.velrerix.umap.task.read.UMapFileReader;
import com.velrerix.umap.task.upload.UMapUploadTask;
import com.velrerix.umap.task.write.MapIdJsonFileWriter;
import com.velrerix.umap.task.write.MapJsonFileWriter;
import com.velrerix.umap.task.write.MapWriteTask;
import com.velrerix.umap.utils.DataConverter;
import com.velrerix.umap.utils.MapDataUtils;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.MapUUID;
import com.velrerix.umap.utils.UMapUtils;
import com.velrerix.umap.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 升级地图数据
 */
public class UpgradeMapFileTask extends BaseUMapTask<UpgradeSingleRequest, BaseResponse<UpgradeSingleRequest, MapFileData>> {
    final String TAG = "UpgradeFileTask";
    /**
     * Shared Gson used by the converters to serialize point and zone content items into
     * ElementContent strings; run() and the parse helpers create their own local instances
     * instead.
     */
    Gson gson = new Gson();

    /**
     * Reports this task as the upgrade task type to whatever dispatches BaseUMapTask instances.
     */
    @Override
    public int getTaskType() {
        return UMapConst.TASK_UPGRADE;
    }

    /**
     * Delegates cancellation to the base class and reports success regardless of the task's state;
     * run() only checks the flag once, at its start.
     */
    @Override
    public boolean cancel() {
        super.cancel();
        return true;
    }

    /**
     * Runs the whole upgrade synchronously on the calling thread, including any download, unpack,
     * write and upload, so callers should not invoke it on the UI thread.
     */
    @Override
    public BaseResponse<UpgradeSingleRequest, MapFileData> run() {
        // A task canceled before it starts returns null rather than a response, so callers must
        // handle a null result as well as error codes.
        if (isCanceled()) {
            LogUtils.d("UMapManager", " UpgradeFileTask run task canceled");
            return null;
        }
        // The response echoes the original request so that callers can match the result to what
        // they asked for.
        setState(UMapConst.STATE_ING);
        BaseResponse<UpgradeSingleRequest, MapFileData> response = new BaseResponse<>();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();
        String mapId = request.getMapId();
        // An empty or null map id is rejected before any file system access, because every path
        // below is derived from it.
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UpgradeFileTask run mapId is null or empty");
            return response;
        }
        // Fails fast with the storage error code when the request is missing or external storage
        // is not usable.
        int resultCode = checkLocalFileSysValid();
        if (resultCode != UMapCode.SUCCESS) {
            response.setCode(resultCode);
            LogUtils.d("UMapManager", " UpgradeFileTask run file sys illegal resultCode: " + resultCode);
            return response;
        }
        // The map is expected as a folder named after the map id inside the maps directory; if it
        // is absent, it is rebuilt from the archive found beside it.
        File mapsFolder = MapFileUtils.getMapsDir(context);
        File mapFolder = new File(mapsFolder, mapId);
        // A plain file with the map id's name counts as missing, so the archive is unpacked over
        // it.
        if (!mapFolder.exists() || !mapFolder.isDirectory()) {
            File mapZipFile = new File(mapsFolder, MapFileUtils.getMapZipFileName(mapId));
            // With no local archive either, the archive is fetched from the robot first, and the
            // download must succeed before unpacking starts.
            if (!mapZipFile.exists()) {
                // The callback only logs progress; success and failure are decided from the value
                // that run() returns below, not from these callbacks.
                UMapDownloadTask downloadTask = new UMapDownloadTask(new IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>>() {
                    @Override
                    public void onProgressChange(DownloadRequest request, float process) {
                        LogUtils.d("UMapManager", " UpgradeFileTask run download from robot process: " + process);
                    }

                    @Override
                    public void onStart() {
                        LogUtils.d("UMapManager", " UpgradeFileTask run download from robot start");
                    }

                    @Override
                    public void onSuccess(BaseResponse<DownloadRequest, Boolean> response) {
                        LogUtils.d("UMapManager", " UpgradeFileTask run download from robot success");
                    }

                    @Override
                    public void onFail(CodeException exception) {
                        LogUtils.d("UMapManager", " UpgradeFileTask run download from robot fail with exception: " + exception.getStateMsg());
                    }
                });
                DownloadRequest downloadRequest = new DownloadRequest.Builder().setMapId(mapId).setTimeout(UMapConst.Timeout.DOWNLOAD).setRetryTimes(UMapConst.RETRY_TIMES).build();
                downloadTask.setRequest(downloadRequest);
                // The download runs synchronously, with its own timeout and retry count, on this
                // thread.
                BaseResponse<DownloadRequest, Boolean> downloadResponse = downloadTask.run();
                // A null or failed download is reported as a missing file rather than as a network
                // error.
                if (downloadResponse == null || !downloadResponse.isSuccess()) {
                    response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                    LogUtils.d("UMapManager", " UpgradeFileTask run file not exists");
                    return response;
                }
                // Re-checks the archive on disk after a reported success, because the download
                // response alone does not prove the file landed under the expected name.
                mapZipFile = new File(mapsFolder, MapFileUtils.getMapZipFileName(mapId));
                if (!mapZipFile.exists()) {
                    response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                    LogUtils.d("UMapManager", " UpgradeFileTask run file not exists");
                    return response;
                }
                // Unpacking holds the class-level lock of LogicMapDataReadTask, so it cannot
                // interleave with any other code that synchronizes on that same class.
                synchronized (LogicMapDataReadTask.class) {
                    // A failed unpack is reported as a damaged file; the archive path is absolute
                    // so the result does not depend on the working directory.
                    if (!ZipUtils.unTarGz(mapZipFile.getAbsolutePath(), null)) {
                        response.setCode(UMapCode.ERR_FILE_DAMAGED);
                        LogUtils.d("UMapManager", " UpgradeFileTask run after uzip fail");
                        return response;
                    }
                    // Even after a successful unpack, the folder must exist under the map id name;
                    // an archive with a different top-level name ends here as file not found.
                    mapFolder = new File(mapsFolder, mapId);
                    if (!mapFolder.exists()) {
                        response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                        LogUtils.d("UMapManager", " UpgradeFileTask run after uzip file not exists");
                        return response;
                    }
                }
            } else {
                // Same unpack-and-verify sequence as the download branch, used when an archive is
                // already present locally.
                synchronized (LogicMapDataReadTask.class) {
                    if (!ZipUtils.unTarGz(mapZipFile.getAbsolutePath(), null)) {
                        response.setCode(UMapCode.ERR_FILE_DAMAGED);
                        LogUtils.d("UMapManager", " UpgradeFileTask run after uzip fail");
                        return response;
                    }
                    mapFolder = new File(mapsFolder, mapId);
                    if (!mapFolder.exists()) {
                        response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                        LogUtils.d("UMapManager", " UpgradeFileTask run after uzip file not exists");
                        return response;
                    }
                }
            }
        }
        // mapId.json inside the map folder carries the version field that selects the upgrade
        // branch below.
        File file = new File(mapFolder, mapId + ".json");
        if (!file.exists()) {
            LogUtils.d("UMapManager", " UpgradeFileTask upgrade: file is not exists");
            response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
            return response;
        }
        // The readers are declared outside the try block so that the finally block can close them
        // whether reading succeeds or fails.
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        String fileStr = null;
        // Version stays DEFAULT when the file is empty, unreadable or not valid JSON, so such
        // files take the old-format conversion path and fail there with a parse error.
        int version = UMapConst.Version.DEFAULT;
        try {
            freader = new FileReader(file);
            bufferedReader = new BufferedReader(freader);
            sb = new StringBuilder();
            String line = null;
            // Lines are re-joined with a newline, so the text keeps its line breaks; fileStr stays
            // null when the file has no content.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            if (sb.length() > 0) {
                fileStr = sb.toString();
                JSONObject jsonObject = new JSONObject(fileStr);
                // A missing or non-numeric version key also yields DEFAULT, which treats the file
                // as the oldest format.
                version = jsonObject.optInt("version", UMapConst.Version.DEFAULT);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " UpgradeFileTask upgrade: read fail with exception: " + e.getMessage());
        } finally {
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        LogUtils.d("UMapManager", " UpgradeFileTask upgrade：currVersion: " + version);
        // Three branches follow: DEFAULT and V_1 are converted and always written back, while any
        // other version is taken as current and written back only when auto id fixing finds a
        // missing external id.
        if (version == UMapConst.Version.DEFAULT) {
            MapFileData fileData = toNewMapFileData(context, mapId, mapFolder, file, fileStr);
            if (fileData == null) {
                response.setCode(UMapCode.ERR_FILE_PARSE);
                LogUtils.d("UMapManager", " UpgradeFileTask upgrade v0 to new: upgrade from old fail");
                return response;
            }
            // The data is set on the response even when writing or uploading failed, so callers
            // receive the converted map together with the failure code.
            response = writeToFileAndUpload(mapId, mapFolder, fileData, false, response);
            response.setData(fileData);
            boolean isSuccess = response == null ? false : response.isSuccess();
            LogUtils.d("UMapManager", " UpgradeFileTask upgrade  v0 to new: upgrade isSuccess:" + isSuccess);
        } else if (version == UMapConst.Version.V_1) {
            // V_1 files already have the MapFileData shape and only need their ids fixed, paths
            // regenerated and both JSON files rewritten.
            MapFileData fileData = toNewMapFileDataV2(context, mapId, mapFolder, file, fileStr);
            if (fileData == null) {
                response.setCode(UMapCode.ERR_FILE_PARSE);
                LogUtils.d("UMapManager", " UpgradeFileTask upgrade  v1 to new: upgrade from old fail");
                return response;
            }
            response = writeToFileAndUploadV2(mapFolder, mapId, fileData, response);
            response.setData(fileData);
            LogUtils.d("UMapManager", " UpgradeFileTask upgrade  v1 to new: upgrade success");
        } else {
            LogUtils.d("UMapManager", " UpgradeFileTask upgrade: upgrade not need, because is new version");
            Gson gson = new Gson();
            MapFileData fileData = null;
            try {
                // If fileStr is null here, Gson returns null and the next dereference throws,
                // which the catch below turns into ERR_FILE_PARSE.
                fileData = gson.fromJson(fileStr, MapFileData.class);
                // Without auto fixing, the parsed data is returned as stored, with no regenerated
                // image paths and no maps rebuilt.
                if (request.isAutoFixIds()) {
                    // Captured before the map's own id is filled in and before fixIds runs, so it
                    // reflects whether the data on disk lacked an external id.
                    boolean existsExternalIdNull = fileData.externalIdNullExists();
                    if (TextUtils.isEmpty(fileData.getExternalId())) {
                        fileData.setExternalId(mapId);
                    }
                    // The order matters: the map's external id is defaulted to the map id first,
                    // then element ids are fixed, then image paths and lookup maps are rebuilt
                    // from the fixed data.
                    fileData.fixIds();
                    fileData.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
                    fileData.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
                    fileData.getMapImgProviderPath();
                    fileData.getMapThumbnailProviderPath();
                    MapDataUtils.buildMapDataMap(fileData);
                    // 写自动升级后的数据
                    if (existsExternalIdNull) {
                        // Data is rewritten and optionally uploaded only when an id was missing on
                        // disk; otherwise the fixes live only in memory in the returned data.
                        response = writeToFileAndUpload(mapId, mapFolder, fileData, true, response);
                        LogUtils.d("UMapManager", " UpgradeFileTask upgrade: existsExternalIdNull = true and writeToFileAndUpload");
                    } else {
                        LogUtils.d("UMapManager", " UpgradeFileTask upgrade: existsExternalIdNull = false");
                    }
                }
                response.setData(fileData);
                LogUtils.d("UMapManager", " UpgradeFileTask upgrade: read success");
            } catch (Throwable e) {
                e.printStackTrace();
                response.setCode(UMapCode.ERR_FILE_PARSE);
                LogUtils.d("UMapManager", " UpgradeFileTask upgrade: gson parse to obj with exception: " + e.getMessage());
            }
        }
        return response;
    }

    /**
     * 将地图数据写入本地文件,并按需上传到机器人
     */
    private BaseResponse<UpgradeSingleRequest, MapFileData> writeToFileAndUpload(String mapId, File mapFolder, MapFileData fileData, boolean isByNewVersionFixId, BaseResponse<UpgradeSingleRequest, MapFileData> response) {
        // Writes the converted data through MapWriteTask, then optionally uploads it and records
        // the archive MD5; the first failing step sets the code on the shared response and ends
        // the method.
        if (fileData == null)
            return response;
        // MapWriteTask performs the full local write with its own timeout and retry count; its
        // response code, and the origin code when present, are copied onto this task's response on
        // failure.
        MapWriteTask mapWriteFileTask = new MapWriteTask();
        WriteRequest writeRequest = new WriteRequest.Builder().setMapId(mapId).setMapFileData(fileData).setTimeout(UMapConst.Timeout.WRITE).setRetryTimes(UMapConst.RETRY_TIMES)
                .build(false);
        mapWriteFileTask.setRequest(writeRequest);
        BaseResponse writeResponse = mapWriteFileTask.run();
        // A null write response maps to ERR_WRITE_U_MAP, while a failed response passes its own
        // code through, so callers see the write layer's exact reason.
        if (writeResponse == null || !writeResponse.isSuccess()) {
            LogUtils.d("UMapManager", " UpgradeFileTask upgrade: upgrade write file fail");
            response.setCode(writeResponse == null ? UMapCode.ERR_WRITE_U_MAP : writeResponse.getCode());
            if (writeResponse != null) {
                response.setOriginCode(writeResponse.getOriginCode());
            }
            return response;
        }
        MapInfo mapInfo = fileData.getMapInfo();
        // Owner id 0 is sent when the data has no MapInfo, so the upload still carries an owner
        // field.
        final int ownerId = mapInfo == null ? 0 : mapInfo.getOwnerId();
        boolean hadTarGz = false;
        // The upload step is optional and driven by the request; usingMap is false, so the upload
        // is sent with that flag set to false.
        if (request.isAutoUploadToRobot()) {
            UploadRequest uploadRequest = new UploadRequest.Builder().setMapId(mapId).setOwnerId(ownerId).setUsingMap(false).setTimeout(UMapConst.Timeout.UPLOAD).setRetryTimes(UMapConst.RETRY_TIMES).build();
            // Upload callbacks only log; the outcome is taken from the synchronous run() result.
            UMapUploadTask uploadTask = new UMapUploadTask(new IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>>() {
                @Override
                public void onProgressChange(UploadRequest request, float process) {

                }

                @Override
                public void onStart() {
                    LogUtils.d("UMapManager", " UpgradeFileTask upgrade: upgrade upload start");
                }

                @Override
                public void onSuccess(BaseResponse<UploadRequest, Boolean> response) {
                    LogUtils.d("UMapManager", " UpgradeFileTask upgrade: upgrade upload onSuccess");

                }

                @Override
                public void onFail(CodeException exception) {
                    LogUtils.d("UMapManager", " UpgradeFileTask upgrade: upgrade upload onFail");
                }
            });
            uploadTask.setRequest(uploadRequest);
            // A null upload response maps to ERR_FTP_UPLOAD; otherwise the upload's own code and
            // origin code are propagated.
            BaseResponse uploadResponse = uploadTask.run();
            if (uploadResponse == null || !uploadResponse.isSuccess()) {
                LogUtils.d("UMapManager", " UpgradeFileTask upgrade: upgrade write file fail");
                response.setCode(uploadResponse == null ? UMapCode.ERR_FTP_UPLOAD : uploadResponse.getCode());
                if (uploadResponse != null) {
                    response.setOriginCode(uploadResponse.getOriginCode());
                }
                return response;
            }
            // Records that the upload ran in this call, which flips the flag passed to the MD5
            // reader below.
            hadTarGz = true;
        }
        // Marked as upgraded only after the write, and the upload when requested, both succeeded.
        response.setHadAutoUpgraded(true);
        if (request.isReadMd5()) {
            // The third argument is true only when no upload ran in this call; the MD5 is read
            // only when the request asks for it.
            response.setMapZipMd5(UMapUtils.readMapZipMd5(mapId, mapFolder, !hadTarGz));
        }
        return response;
    }

    /**
     * 检查本地文件系统是否合法可用
     *
     * @return code 错误码
     */
    private int checkLocalFileSysValid() {
        // Returns SUCCESS unless the request is absent or the SD storage reported by MapFileUtils
        // is not enabled.
        int result = UMapCode.SUCCESS;
        if (request == null) {
            result = UMapCode.ERR_PARAM;
            return result;
        }
        Context context = UMapManager.getInstance().getContext();
        // An unmounted or unusable external storage gives ERR_FILE_SYS_UN_MOUNTED, since all map
        // folders live there.
        boolean isUseSd = MapFileUtils.isSdEnable();
        if (!isUseSd) {
            result = UMapCode.ERR_FILE_SYS_UN_MOUNTED;
            return result;
        }
        return result;
    }

    /**
     * 从 mapId.json 转为新的MapFileData
     */
    private MapFileData toNewMapFileData(Context context, String mapId, File mapFolder, File mapIdJsonFile, String mapIdJsonFileStr) {
        // Converts the oldest format by merging mapId.json, which supplies point names, types,
        // groups and map info, with the map JSON read from the folder, which supplies metadata,
        // coordinate details, QR codes, tracks, walls and zones, into a V_2 MapFileData; it
        // returns null when either source cannot be read.
        MapFileData fileData = null;
        OldMapIdJsonFileData oldFileData = null;
        Gson gson = new Gson();
        try {
            // Any Gson failure, such as malformed JSON, aborts the conversion with null, and run()
            // reports that as a parse error.
            oldFileData = gson.fromJson(mapIdJsonFileStr, OldMapIdJsonFileData.class);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        // An empty file parses to no data at all
        if (oldFileData == null) {
            return null;
        }
        UMapFileReader mapFileReader = new UMapFileReader();
        MapJsonFileReader mapJsonFileReader = new MapJsonFileReader();
        // Without the map JSON data, geometry and metadata cannot be rebuilt, so the conversion is
        // abandoned.
        MapJsonFileData mapJsonFileData = mapJsonFileReader.read(mapFolder, mapId);
        if (mapJsonFileData == null)
            return null;

        // Id-keyed lookups let the old points and QR codes find their coordinate details; entries
        // with empty ids are skipped, and a repeated id keeps the last entry.
        Map<String, UMapData.Point> uMapPointMap = new ArrayMap<>();
        Map<String, UMapData.QrCode> uMapQrcodeMap = new ArrayMap<>();
        List<UMapData.Point> uMapPoints = mapJsonFileData.getPoints();
        List<UMapData.QrCode> uMapQrcoddes = mapJsonFileData.getQrCodes();
        if (uMapPoints != null) {
            for (UMapData.Point item : uMapPoints) {
                String id = item.getId();
                if (TextUtils.isEmpty(id))
                    continue;
                uMapPointMap.put(id, item);
            }
        }
        if (uMapQrcoddes != null) {
            for (UMapData.QrCode item : uMapQrcoddes) {
                String id = item.getId();
                if (TextUtils.isEmpty(id))
                    continue;
                uMapQrcodeMap.put(id, item);
            }
        }
        // The result is marked V_2 directly, uses the map id as its external id and takes the
        // current time as its modify time.
        fileData = new MapFileData();
        fileData.setVersion(UMapConst.Version.V_2);
        fileData.setExternalId(mapId);
        UMapData.MetaData metaData = mapJsonFileData.getMetadata();
        fileData.setModifyTime(System.currentTimeMillis());
        fileData.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
        fileData.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
        fileData.getMapImgProviderPath();
        fileData.getMapThumbnailProviderPath();
        // Map info starts from the map JSON metadata; floor number, name and owner from the old
        // logic map info then overwrite it when that info exists.
        MapInfo logicMapInfo = DataConverter.uMapInfoToLogicMapInfo(null, metaData);
        logicMapInfo = setMapInfoByOldMapInfo(logicMapInfo, oldFileData.getLogicMapInfo());
        fileData.setMapInfo(logicMapInfo);

        // pointList
        MapIdJsonFileData.PointObj pointObj = oldFileData.getPointObj();
        List<LogicMapPoint> oldPoints = pointObj == null ? null : pointObj.getList();
        // Old points come first in the list, then QR code points, then the vertex points generated
        // for tracks, walls and zones, each appended to this same list object.
        List<Point> points = toPointsByOld(fileData, oldPoints, uMapPointMap);
        if (points == null) {
            points = new ArrayList<>();
        }
        fileData.setPointList(points);

        // QR codes are looked up in a map built from the same list, so each QR code with a
        // non-empty id finds its own coordinate details.
        List<Point> qrcodePoints = toPointsByQrcodes(mapJsonFileData.getQrCodes(), uMapQrcodeMap);
        if (qrcodePoints != null) {
            points.addAll(qrcodePoints);
        }

        // pathList
        List<Path> tracks = toTracksByOldTracks(points, mapJsonFileData.getTracks());
        // Tracks and virtual walls share one path list, tracks first.
        List<Path> paths = new ArrayList<>();
        if (tracks != null)
            paths.addAll(tracks);
        List<Path> virtualWalls = toVirtualWallsByOld(points, mapJsonFileData.getVirtualWalls());
        if (virtualWalls != null)
            paths.addAll(virtualWalls);
        fileData.setPathList(paths);

        // zoneList
        List<Line> lines = new ArrayList<>();
        // The lines list is passed in empty and is not filled by toZonesByOld.
        List<Zone> zones = toZonesByOld(points, lines, mapJsonFileData.getZones());
        fileData.setZoneList(zones);

        // The point map is built only after every converter has appended its points, so zone, wall
        // and track vertices can be found by external id too.
        int size = points == null ? 0 : points.size();
        Map<String, Point> pointMap = new ArrayMap<>(size);
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                Point point = points.get(i);
                if (point == null)
                    continue;
                // Null slots, such as those left by group entries in toPointsByOld, and points
                // without ids are skipped; a duplicate external id keeps the later point.
                String pointId = point.getExternalId();
                if (TextUtils.isEmpty(pointId))
                    continue;
                pointMap.put(pointId, point);
            }
        }
        fileData.setPointMap(pointMap);
        return fileData;
    }

    /**
     * version 1 的数据,直接解析为fileData
     */
    private MapFileData toNewMapFileDataV2(Context context, String mapId, File mapFolder, File mapIdJsonFile, String mapIdJsonFileStr) {
        MapFileData fileData = null;
        OldMapIdJsonFileData oldFileData = null;
        Gson gson = new Gson();
        try {
            // Parses V_1 text straight into MapFileData and applies the same id fixing and path
            // regeneration as the auto-fix branch of run().
            fileData = gson.fromJson(mapIdJsonFileStr, MapFileData.class);
            // If fromJson returns null, this dereference throws and the catch leaves fileData
            // null, which run() reports as a parse error.
            if (TextUtils.isEmpty(fileData.getExternalId())) {
                fileData.setExternalId(mapId);
            }
            // The map's external id is defaulted before fixIds runs, so element id fixing happens
            // after the map id is in place.
            fileData.fixIds();
            fileData.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
            fileData.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
            fileData.getMapImgProviderPath();
            fileData.getMapThumbnailProviderPath();
            MapDataUtils.buildMapDataMap(fileData);
            LogUtils.d("UMapManager", " UpgradeFileTask upgrade: read success");
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " UpgradeFileTask upgrade: gson parse to obj with exception: " + e.getMessage());
        }
        return fileData;
    }

    /**
     * 将地图数据写入map.json和mapId.json,并按需上传到机器人
     */
    private BaseResponse<UpgradeSingleRequest, MapFileData> writeToFileAndUploadV2(File mapFolder, String mapId, MapFileData fileData, BaseResponse<UpgradeSingleRequest, MapFileData> response) {
        // Rewrites both JSON files rather than using MapWriteTask: first map.json from the
        // existing folder data, then mapId.json; upload and MD5 follow the same rules as in
        // writeToFileAndUpload.
        WriteRequest writeRequest = new WriteRequest.Builder().setMapId(mapId).setMapFileData(fileData).setTimeout(UMapConst.Timeout.WRITE).setRetryTimes(UMapConst.RETRY_TIMES)
                .build(false);
        UMapFileReader uMapFileReader = new UMapFileReader();
        // The existing map JSON data is read from the folder and attached to the request, so
        // map.json is written from it together with the upgraded file data.
        UMapData uMapData = uMapFileReader.read(mapFolder, mapId);
        writeRequest.setUMapData(uMapData);
        MapJsonFileWriter mapJsonFileWriter = new MapJsonFileWriter();
        // A map.json write failure returns ERR_WRITE_U_MAP before the version is changed or
        // mapId.json is touched.
        if (!mapJsonFileWriter.write(mapFolder, writeRequest)) {
            response.setCode(UMapCode.ERR_WRITE_U_MAP);
            LogUtils.d("UMapManager", " UpgradeFileTask upgrade writeToFileAndUploadV2: write map.json file fail");
            return response;
        }
        // The version is set to V_2 only after map.json is written and before mapId.json is
        // written.
        fileData.setVersion(UMapConst.Version.V_2);
        MapIdJsonFileWriter mapIdJsonFileWriter = new MapIdJsonFileWriter();
        // A mapId.json write failure also returns ERR_WRITE_U_MAP; at that point map.json has
        // already been rewritten.
        if (!mapIdJsonFileWriter.write(mapFolder, writeRequest)) {
            response.setCode(UMapCode.ERR_WRITE_U_MAP);
            LogUtils.d("UMapManager", " UpgradeFileTask upgrade writeToFileAndUploadV2： write mapid.json file fail");
            return response;
        }
        // Owner id falls back to 0 when map info is absent, as in writeToFileAndUpload.
        MapInfo mapInfo = fileData.getMapInfo();
        final int ownerId = mapInfo == null ? 0 : mapInfo.getOwnerId();
        boolean hadTarGz = false;
        // Upload is optional; a null response maps to ERR_FTP_UPLOAD, otherwise its code and
        // origin code are copied, and any failure skips the upgraded flag and the MD5.
        if (request.isAutoUploadToRobot()) {
            UploadRequest uploadRequest = new UploadRequest.Builder().setMapId(mapId).setOwnerId(ownerId).setUsingMap(false).setTimeout(UMapConst.Timeout.UPLOAD).setRetryTimes(UMapConst.RETRY_TIMES).build();
            UMapUploadTask uploadTask = new UMapUploadTask(new IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>>() {
                @Override
                public void onProgressChange(UploadRequest request, float process) {

                }

                @Override
                public void onStart() {
                    LogUtils.d("UMapManager", " UpgradeFileTask upgrade writeToFileAndUploadV2:  upgrade upload start");
                }

                @Override
                public void onSuccess(BaseResponse<UploadRequest, Boolean> response) {
                    LogUtils.d("UMapManager", " UpgradeFileTask upgrade writeToFileAndUploadV2: upgrade upload onSuccess");

                }

                @Override
                public void onFail(CodeException exception) {
                    LogUtils.d("UMapManager", " UpgradeFileTask upgrade writeToFileAndUploadV2: upgrade upload onFail");
                }
            });
            uploadTask.setRequest(uploadRequest);
            BaseResponse uploadResponse = uploadTask.run();
            if (uploadResponse == null || !uploadResponse.isSuccess()) {
                LogUtils.d("UMapManager", " UpgradeFileTask upgrade writeToFileAndUploadV2: upgrade write file fail");
                response.setCode(uploadResponse == null ? UMapCode.ERR_FTP_UPLOAD : uploadResponse.getCode());
                if (uploadResponse != null) {
                    response.setOriginCode(uploadResponse.getOriginCode());
                }
                return response;
            }
            // After a successful upload, the MD5 reader below is told via false that an upload
            // ran.
            hadTarGz = true;
        }
        response.setHadAutoUpgraded(true);
        // The MD5 is requested only on demand, with true passed when no upload happened in this
        // call.
        if (request.isReadMd5()) {
            response.setMapZipMd5(UMapUtils.readMapZipMd5(mapId, mapFolder, !hadTarGz));
        }
        return response;
    }

    /**
     * Overlays the three fields kept from the old logic map info onto the info built from
     * metadata, creating a MapInfo if none was built; with no old info, the input is returned
     * unchanged, even when it is null.
     */
    private MapInfo setMapInfoByOldMapInfo(MapInfo logicMapInfo, LogicMapInfo oldMapInfo) {
        if (oldMapInfo == null)
            return logicMapInfo;
        if (logicMapInfo == null) {
            logicMapInfo = new MapInfo();
        }
        // The old nickname becomes the map name; floor number and owner id are copied as they are.
        logicMapInfo.setFloorNum(oldMapInfo.getFloorNum());
        logicMapInfo.setMapName(oldMapInfo.getNickname());
        logicMapInfo.setOwnerId(oldMapInfo.getOwnerId());
        return logicMapInfo;
    }

    /**
     * Converts old logic map points into Point elements and builds groups by group name; it stores
     * the groups on fileData and returns one list slot per non-null input entry.
     */
    private List<Point> toPointsByOld(MapFileData fileData, List<LogicMapPoint> oldPoints, Map<String, UMapData.Point> oldPointMap) {
        int size = oldPoints == null ? 0 : oldPoints.size();
        List<Point> points = new ArrayList<>(size);
        // An empty or null input still yields an empty list, so the caller never has to handle
        // null here.
        if (size < 1)
            return points;
        // Groups are keyed by name while they are built, then re-keyed by their generated external
        // id before being stored on fileData.
        Map<String, Group> groupMap = new ArrayMap<>();
        List<Group> groups = new ArrayList<>();
        // Coordinate details are attached only when the map JSON lookup has entries.
        boolean oldPointMapEnable = !(oldPointMap == null || oldPointMap.isEmpty());
        boolean isGroup = false;
        for (LogicMapPoint item : oldPoints) {
            if (item == null)
                continue;
            String type = item.getPointType();
            // An entry typed "group" produces no Point; it can still create its named group, but
            // it adds no element to it.
            isGroup = "group".equals(type);
            Point point = null;
            // Position comes from the old x and y, and the old theta becomes the yaw of the
            // attitude.
            if (!isGroup) {
                point = new Point();
                String pointId = item.getPointId();
                point.setExternalId(pointId);
                point.setName(item.getNickname());
                List<ElementContent> elementContents = new ArrayList<>(1);
                ElementContent elementContent = new ElementContent();
                // When the point id matches a map JSON point, its key frame index and offsets are
                // stored as JSON content; otherwise the content stays unset and only the type code
                // is kept.
                if (oldPointMapEnable) {
                    UMapData.Point uMapPoint = oldPointMap.get(pointId);
                    if (uMapPoint != null) {
                        PointContentItem pointContentItem = new PointContentItem();
                        PointContentItem.OriginCoordinate originCoordinate = new PointContentItem.OriginCoordinate();
                        originCoordinate.setKeyFrame_index(uMapPoint.getKeyFrameIndex());
                        originCoordinate.setOffset_theta(uMapPoint.getOffsetTheta());
                        originCoordinate.setOffset_x(uMapPoint.getOffsetX());
                        originCoordinate.setOffset_y(uMapPoint.getOffestY());
                        pointContentItem.setOriginCoordinate(originCoordinate);
                        elementContent.setContent(gson.toJson(pointContentItem));
                    }
                }
                // The old point type becomes the content code, so each converted point keeps its
                // category.
                elementContent.setCode(type);
                elementContents.add(elementContent);
                point.setContentList(elementContents);
                Point.Position position = new Point.Position();
                position.setX(item.getX());
                position.setY(item.getY());
                point.setPosition(position);
                Point.Attitude attitude = new Point.Attitude();
                attitude.setYaw(item.getTheta());
                point.setAttitude(attitude);
            }
            // Points sharing a group name land in the same group, which gets a fresh UUID the
            // first time that name is seen; group order follows first appearance.
            String groupName = item.getGroupName();
            if (!TextUtils.isEmpty(groupName)) {
                Group group = groupMap.get(groupName);
                if (group == null) {
                    group = new Group();
                    group.setExternalId(MapUUID.generateUUID());
                    group.setName(groupName);
                    groupMap.put(groupName, group);
                    groups.add(group);
                }
                List<Element> elements = group.getPointList();
                if (elements == null) {
                    elements = new ArrayList<>();
                    group.setPointList(elements);
                }
                // Each grouped point records its group's external id, so the group link exists on
                // both sides.
                if (point != null) {
                    point.setExternalGroupId(group.getExternalId());
                    elements.add(point);
                }
            }
            // Group-typed entries append null here, keeping the output aligned one to one with the
            // non-null input entries.
            points.add(point);
        }

        // Re-keys the groups by external id, skipping null entries, to form the group map stored
        // on fileData.
        Map<String, Group> newGroupMap = new ArrayMap<>();
        Iterator<Map.Entry<String, Group>> it = groupMap.entrySet().iterator();
        Map.Entry<String, Group> entry = null;
        while (it.hasNext()) {
            entry = it.next();
            if (entry == null)
                continue;
            Group group = entry.getValue();
            if (group == null)
                continue;
            newGroupMap.put(group.getExternalId(), group);
        }
        // Groups are written to fileData here as a side effect, so this method must run before
        // anything reads the group list.
        fileData.setGroupMap(newGroupMap);
        fileData.setGroupList(groups);
        return points;
    }

    /**
     * 二维码点
     */
    private List<Point> toPointsByQrcodes(List<UMapData.QrCode> oldPoints, Map<String, UMapData.QrCode> oldPointMap) {
        // Turns each QR code into a Point coded "qrcode", whose name equals its id, carrying
        // position, yaw and, when found, coordinate details as JSON content.
        int size = oldPoints == null ? 0 : oldPoints.size();
        List<Point> points = new ArrayList<>(size);
        if (size < 1)
            return points;
        // Only a non-empty lookup enables the coordinate details.
        boolean oldPointMapEnable = !(oldPointMap == null || oldPointMap.isEmpty());
        for (UMapData.QrCode item : oldPoints) {
            if (item == null)
                continue;
            Point point = new Point();
            String id = item.getId();
            // A QR code without an id gets a fresh UUID; that UUID is not in the lookup, so such a
            // point gets no coordinate content.
            if (TextUtils.isEmpty(id))
                id = MapUUID.generateUUID();
            final String pointId = id;
            point.setExternalId(pointId);
            point.setName(id);
            List<ElementContent> elementContents = new ArrayList<>(1);
            ElementContent elementContent = new ElementContent();
            elementContent.setCode("qrcode");
            if (oldPointMapEnable) {
                UMapData.QrCode uMapPoint = oldPointMap.get(id);
                if (uMapPoint != null) {
                    PointContentItem pointContentItem = new PointContentItem();
                    PointContentItem.OriginCoordinate originCoordinate = new PointContentItem.OriginCoordinate();
                    originCoordinate.setKeyFrame_index(uMapPoint.getKeyFrame_index());
                    originCoordinate.setOffset_theta(uMapPoint.getOffset_theta());
                    originCoordinate.setOffset_x(uMapPoint.getOffest_x());
                    originCoordinate.setOffset_y(uMapPoint.getOffest_y());
                    pointContentItem.setOriginCoordinate(originCoordinate);
                    elementContent.setContent(gson.toJson(pointContentItem));
                }
            }
            elementContents.add(elementContent);
            point.setContentList(elementContents);
            Point.Position position = new Point.Position();
            position.setX(item.getX());
            position.setY(item.getY());
            point.setPosition(position);
            Point.Attitude attitude = new Point.Attitude();
            attitude.setYaw(item.getTheta());
            point.setAttitude(attitude);
            points.add(point);
        }
        return points;
    }

    /**
     * Turns each old track into a Path coded "virtual_path_line" whose vertices are new Points
     * built from consecutive x,y pairs, and appends those vertices to the shared points list.
     */
    private List<Path> toTracksByOldTracks(List<Point> points, List<VirtualPathLine> oldPoints) {
        int size = oldPoints == null ? 0 : oldPoints.size();
        List<Path> paths = new ArrayList<>(size);
        if (size < 1)
            return paths;
        List<Point> newPoints = new ArrayList<>();
        for (VirtualPathLine item : oldPoints) {
            if (item == null)
                continue;
            // data is a flat float array of x0,y0,x1,y1,…; null or empty arrays are skipped, but a
            // single value still yields a path with no vertices.
            float[] datas = item.getData();
            if (datas == null || datas.length < 1)
                continue;
            Path path = new Path();
            path.setExternalId(MapUUID.generateUUID());
            List<ElementContent> elementContents = new ArrayList<>(1);
            ElementContent elementContent = new ElementContent();
            elementContent.setCode("virtual_path_line");
            elementContents.add(elementContent);
            path.setContentList(elementContents);
            List<Element> elements = new ArrayList<>();
            // Steps two values at a time and stops when no full pair remains: for length 5,
            // vertices are built at i=0 and i=2, and the last value is dropped.
            for (int i = 0, l = datas.length; i < l && (i + 1) < l; ) {
                Point point = new Point();
                point.setExternalId(MapUUID.generateUUID());
                List<ElementContent> pointContents = new ArrayList<>(1);
                ElementContent pointContent = new ElementContent();
                pointContent.setCode("virtual_path_point");
                pointContents.add(pointContent);
                point.setContentList(pointContents);
                Point.Position position = new Point.Position();
                position.setX(datas[i]);
                position.setY(datas[i + 1]);
                point.setPosition(position);
                i += 2;
                newPoints.add(point);
                elements.add(point);
            }
            path.setPointList(elements);
            paths.add(path);
        }
        // Vertices are appended to the caller's list only after all tracks are converted, keeping
        // them together at the end of the list.
        if (points != null)
            points.addAll(newPoints);
        return paths;
    }

    /**
     * 虚拟墙
     */
    private List<Path> toVirtualWallsByOld(List<Point> points, List<VirtualWallLine> oldPoints) {
        // Same pair-wise conversion as tracks, with paths coded "virtual_wall_line" and vertices
        // coded "virtual_wall_point".
        int size = oldPoints == null ? 0 : oldPoints.size();
        List<Path> paths = new ArrayList<>(size);
        if (size < 1)
            return paths;
        List<Point> newPoints = new ArrayList<>();
        for (VirtualWallLine item : oldPoints) {
            if (item == null)
                continue;
            float[] datas = item.getData();
            if (datas == null || datas.length < 1)
                continue;
            Path path = new Path();
            path.setExternalId(MapUUID.generateUUID());
            List<ElementContent> elementContents = new ArrayList<>(1);
            ElementContent elementContent = new ElementContent();
            elementContent.setCode("virtual_wall_line");
            elementContents.add(elementContent);
            path.setContentList(elementContents);
            List<Element> elements = new ArrayList<>();
            // An odd-length array drops its last value; for example, 7 values give 3 wall
            // vertices.
            for (int i = 0, l = datas.length; i < l && (i + 1) < l; ) {
                Point point = new Point();
                point.setExternalId(MapUUID.generateUUID());
                List<ElementContent> pointContents = new ArrayList<>(1);
                ElementContent pointContent = new ElementContent();
                pointContent.setCode("virtual_wall_point");
                pointContents.add(pointContent);
                point.setContentList(pointContents);
                Point.Position position = new Point.Position();
                position.setX(datas[i]);
                position.setY(datas[i + 1]);
                point.setPosition(position);
                i += 2;
                newPoints.add(point);
                elements.add(point);
            }
            path.setPointList(elements);
            paths.add(path);
        }
        // Wall vertices go into the shared list after any track vertices that were appended
        // earlier.
        if (points != null)
            points.addAll(newPoints);
        return paths;
    }

    /**
     * 区域(安全区,爬坡区,减速区)
     */
    private List<Zone> toZonesByOld(List<Point> points, List<Line> lines, List<com.velrerix.coreservice.robotcontrol.message.map.Zone> oldPoints) {
        // Builds zones from old double arrays of x,y pairs, keeping the old type as the zone code
        // and choosing a matching vertex code; the vertices are appended to the shared points
        // list.
        int size = oldPoints == null ? 0 : oldPoints.size();
        List<Zone> zones = new ArrayList<>(size);
        if (size < 1)
            return zones;
        List<Point> newPoints = new ArrayList<>();
        List<Line> temp = new ArrayList<>();
        for (com.velrerix.coreservice.robotcontrol.message.map.Zone item : oldPoints) {
            if (item == null)
                continue;
            double[] datas = item.getData();
            if (datas == null || datas.length < 8)// a zone needs at least four points
                continue;
            // A zone without a type is dropped, because both its own code and its vertex code
            // depend on the type.
            final String type = item.getType();
            if (TextUtils.isEmpty(type))
                continue;
            Zone zone = new Zone();
            zone.setExternalId(MapUUID.generateUUID());
            List<ElementContent> elementContents = new ArrayList<>(1);
            ElementContent elementContent = new ElementContent();
            elementContent.setCode(type);
            ZoneContentItem zoneContentItem = new ZoneContentItem();
            // Every converted zone gets the same speed limit value, 0.3, serialized as its
            // content, whatever its type.
            zoneContentItem.setLimit_speed(0.3f);
            elementContent.setContent(gson.toJson(zoneContentItem));
            elementContents.add(elementContent);
            zone.setContentList(elementContents);
            List<Element> elements = new ArrayList<>();
            // Pairs are read as in the track converter; for example, 9 values give 4 vertices, and
            // the ninth value is ignored.
            for (int i = 0, l = datas.length; i < l && (i + 1) < l; ) {
                Point point = new Point();
                point.setExternalId(MapUUID.generateUUID());
                List<ElementContent> pointContents = new ArrayList<>(1);
                ElementContent pointContent = new ElementContent();
                // slope_zone_point is the default, so any type other than safe_zone or slow_zone,
                // unknown types included, gets slope vertices.
                String code = "slope_zone_point";
                if ("slope_zone".equals(type))
                    code = "slope_zone_point";
                else if ("safe_zone".equals(type))
                    code = "safe_zone_point";
                else if ("slow_zone".equals(type))
                    code = "slow_zone_point";
                pointContent.setCode(code);
                pointContents.add(pointContent);
                point.setContentList(pointContents);
                Point.Position position = new Point.Position();
                position.setX(datas[i]);
                position.setY(datas[i + 1]);
                point.setPosition(position);
                i += 2;
                newPoints.add(point);
                elements.add(point);
            }
            zone.setPointList(elements);
            zones.add(zone);
        }
        // Zone vertices are appended last, after the QR code, track and wall points.
        if (points != null)
            points.addAll(newPoints);
        return zones;
    }
}
