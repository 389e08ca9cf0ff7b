/*
 * Finds the local folder for a map id, fetching and unpacking an archive when needed. It then
 * parses the folder's map JSON into a LatestMapData holding point and QR-code lists, each also
 * keyed by point id. run() prefers the request's custom path; if that yields no existing folder,
 * it checks storage and looks for a folder named by the map id, then a local archive, and
 * otherwise downloads the archive synchronously before unpacking. Unpacking holds a lock on the
 * LogicMapDataReadTask class object, shared with any other code locking that class. Each failure
 * path shown returns the response with an error code, while a task canceled before starting
 * returns null.
 */
package com.velrerix.umap.task.read;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.LatestMapData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.MapJsonFileData;
import com.velrerix.umap.data.MapJsonPoint;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.task.download.UMapDownloadTask;
import com.velrerix.umap.utils.DataConverter;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 获取最新地图本地路径信息
 *
 */

public class MapReadLatestTask extends BaseUMapTask<ReadRequest, BaseResponse<ReadRequest, LatestMapData>> {
    final String TAG = "MapReadLatestTask";

    Gson gson = new Gson();

    @Override
    public int getTaskType() {
        return UMapConst.TASK_READ;
    }

    @Override
    public boolean cancel() {
        // Reports true whatever the base class's cancel returned.
        super.cancel();
        return true;
    }

    /**
     * 检测本地文件系统是否可用
     */
    private int checkLocalFileSysValid() {
        // ERR_PARAM for a missing request is checked before storage, so a null request never
        // reaches isSdEnable.
        int resultCode = UMapCode.SUCCESS;
        if (request == null) {
            resultCode = UMapCode.ERR_PARAM;
            return resultCode;
        }
        if (!MapFileUtils.isSdEnable()) {
            resultCode = UMapCode.ERR_FILE_SYS_UN_MOUNTED;
            return resultCode;
        }

        return resultCode;
    }

    @Override
    public BaseResponse<ReadRequest, LatestMapData> run() {
        // Callers must handle a null result here, since no response is built for a task canceled
        // before it starts.
        if (isCanceled()) {
            LogUtils.d("UMapManager", " MapReadLatestTask run task canceled");
            return null;
        }

        setState(UMapConst.STATE_ING);
        BaseResponse<ReadRequest, LatestMapData> response = new BaseResponse<>();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();
        // 优先用request.getCustomMapFilePath()，最后用mapId拼装
        File mapFolder = null;
        String mapFolderPath = null;
        // A .tar.gz path is unpacked, and the folder that FileUtils.getFolder derives from it is
        // used; any other non-empty path is taken as the map folder itself. If unpacking fails,
        // mapFolderPath stays null and the map-id lookup below takes over.
        String customMapFilePath = request.getCustomMapFilePath();
        if (!TextUtils.isEmpty(customMapFilePath)) {
            if (customMapFilePath.endsWith(".tar.gz")) {
                if (ZipUtils.unTarGz(customMapFilePath,null)) {
                    mapFolderPath = FileUtils.getFolder(customMapFilePath);
                }
            } else {
                mapFolderPath = customMapFilePath;
            }
            if (!TextUtils.isEmpty(mapFolderPath)) {
                mapFolder = new File(mapFolderPath);
            }
        }

        // The map id is required even when a custom folder was resolved, because the JSON read and
        // image paths use it. Since this check follows the custom unpacking, an archive may
        // already be unpacked when ERR_PARAM is returned.
        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " MapReadLatestTask run mapId is null or empty");
            return response;
        }

        // Reached when no custom folder was given, unpacking failed, or the given folder does not
        // exist.
        if (mapFolder == null || !mapFolder.exists()) {
            // 检查本地MapsDir是否有效
            int resultCode = checkLocalFileSysValid();
            if (resultCode != UMapCode.SUCCESS) {
                response.setCode(resultCode);
                LogUtils.d("UMapManager", " MapReadLatestTask run checkLocalFileSysValid is fail resultCode: " + resultCode);
                return response;
            }
            // 下载到的文件路径
            File mapsFolder = MapFileUtils.getMapsDir(context);
            // The folder is named exactly by the map id, and an existing directory there skips
            // both download and unpacking.
            mapFolder = new File(mapsFolder, mapId);
            // 检查目标目录有效性
            if (!mapFolder.exists() || !mapFolder.isDirectory()) {
                // 到本地查询压缩文件是否存在
                File mapZipFile = new File(mapsFolder, MapFileUtils.getMapZipFileName(mapId));
                // Downloading happens only when neither the folder nor its archive is on disk.
                if (!mapZipFile.exists()) {
                    // 设置正在有任务执行标记
                    setRunningConflictTask(true);
                    // 从机器人下载
                    UMapDownloadTask  downloadTask = new UMapDownloadTask(new IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>>() {
                        // The callbacks only log, and the outcome is judged from the response
                        // returned by run() below.
                        @Override
                        public void onProgressChange(DownloadRequest request, float size) {
                            LogUtils.d("UMapManager", " MapReadLatestTask run download from robot process: " + size);
                        }

                        @Override
                        public void onStart() {
                            LogUtils.d("UMapManager", " MapReadLatestTask run download from robot start");

                        }

                        @Override
                        public void onSuccess(BaseResponse<DownloadRequest, Boolean> response) {
                            LogUtils.d("UMapManager", " MapReadLatestTask run download from robot success");

                        }

                        @Override
                        public void onFail(CodeException e) {
                            LogUtils.d("UMapManager", " MapReadLatestTask run download from robot fail with exception: " + e.getStateMsg());

                        }
                    });
                    // Timeout and retry counts come from shared constants rather than from the
                    // read request.
                    DownloadRequest downloadRequest = new DownloadRequest.Builder().setMapId(mapId)
                            .setTimeout(UMapConst.Timeout.DOWNLOAD)
                            .setRetryTimes(UMapConst.RETRY_TIMES)
                            .build();
                    downloadTask.setRequest(downloadRequest);
                    // run() is called directly, so this task blocks on the current thread until
                    // the download ends; a null response counts as failure.
                    BaseResponse<DownloadRequest, Boolean> downloadResponse = downloadTask.run();
                    if (downloadResponse != null && downloadResponse.isSuccess()) {
                        // A successful download is not taken as proof that the archive exists
                        // under the expected name, so it is checked again.
                        mapZipFile = new File(mapsFolder, MapFileUtils.getMapZipFileName(mapId));
                        if (!mapZipFile.exists()) {
                            response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                            LogUtils.d("UMapManager", " MapReadLatestTask run file not exists");
                            return response;
                        }
                        // 解压文件
                        synchronized (LogicMapDataReadTask.class) {
                            // The lock covers both unpacking and the folder check. A failed unpack
                            // gives ERR_FILE_DAMAGED, and an archive that unpacks without
                            // producing a folder named by the map id gives ERR_FILE_NOT_EXISTS.
                            if (!ZipUtils.unTarGz(mapZipFile.getAbsolutePath(),null)) {
                                response.setCode(UMapCode.ERR_FILE_DAMAGED);
                                LogUtils.d("UMapManager", " MapReadLatestTask run after uzip fail");
                                return response;
                            }
                            // 检查目标目录是否存在
                            mapFolder = new File(mapsFolder, mapId);
                            if (!mapFolder.exists()) {
                                response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                                LogUtils.d("UMapManager", " MapReadLatestTask run after uzip file not exists");
                                return response;
                            }
                        }


                    } else {
                        // A failed or null download is reported as ERR_FILE_NOT_EXISTS, not as a
                        // download error code.
                        response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                        LogUtils.d("UMapManager", " MapReadLatestTask run file not exists");
                        return response;
                    }
                } else {
                    // 解压文件
                    synchronized (LogicMapDataReadTask.class) {
                        // Same unpack-and-verify steps as after a download, here for an archive
                        // already on disk.
                        if (!ZipUtils.unTarGz(mapZipFile.getAbsolutePath(),null)) {
                            response.setCode(UMapCode.ERR_FILE_DAMAGED);
                            LogUtils.d("UMapManager", " MapReadLatestTask run after uzip fail");
                            return response;
                        }
                        // 检查目标目录是否存在
                        mapFolder = new File(mapsFolder, mapId);
                        if (!mapFolder.exists()) {
                            response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                            LogUtils.d("UMapManager", " MapReadLatestTask run after uzip file not exists");
                            return response;
                        }
                    }
                }
            }
        }
        // 开始读取map.json文件
        MapJsonFileReader mapJsonFileReader = new MapJsonFileReader();
        // A null result from the reader is reported as ERR_FILE_PARSE.
        MapJsonFileData mapJsonFileData = mapJsonFileReader.read(mapFolder, mapId);
        // 检查数据有效性
        if (mapJsonFileData == null) {
            response.setCode(UMapCode.ERR_FILE_PARSE);
            LogUtils.d("UMapManager", " MapReadLatestTask run read mapJsonFileData is fail");
            return response;
        }

        // 数据拼装
        LatestMapData latestMapData = new LatestMapData();
        latestMapData.setExternalId(mapId);
        // The image and thumbnail paths come from the context and map id alone, independent of the
        // folder resolved above.
        latestMapData.setMapImgPath(MapFileUtils.generateMapImagePath(context, mapId));
        latestMapData.setMapThumbnailPath(MapFileUtils.generateMapThumbnailPath(context, mapId));
        // 封上contentProvider链接
        latestMapData.getMapImgProviderPath();
        latestMapData.getMapThumbnailProviderPath();

        // 地图具体值
        MapInfo mapInfo = DataConverter.uMapInfoToLogicMapInfo(null, mapJsonFileData.getMetadata());
        latestMapData.setMapInfo(mapInfo);
        // 判断使用的是否是新版本的地图
        List<MapJsonPoint> points = mapJsonFileData.getAllPoints();
        List<MapJsonPoint> qrcodes = null;
        boolean isNewVersion = false;
        if (points != null && !points.isEmpty()) {
            isNewVersion = true;
        } else {
            points = DataConverter.uMapPointsToMapJsonPoints(mapJsonFileData.getPoints());
            if (points == null) {
                points = new ArrayList<>();
            }
            qrcodes = DataConverter.uMapQrCodesToMapJsonPoints(mapJsonFileData.getQrCodes());
            if (qrcodes != null && !qrcodes.isEmpty()) {
                points.addAll(qrcodes);
            }
        }
        // 组装全部点位map
        Map<String, MapJsonPoint> pointMap = new ArrayMap<>();
        if (points != null) {
            for (MapJsonPoint item: points) {
                if (item == null) {
                    continue;
                }
                pointMap.put(item.getPoint_id(), item);
            }
        }
        // 如果是新版本的数据，tag_points对应的才是点位信息
        if (isNewVersion) {
            // In the newer format, QR codes are the points whose ids are listed in tag_points.
            // Empty ids and ids missing from pointMap are dropped, so ["a", "", "z"] with only "a"
            // known gives [a]. A null tag_points leaves qrcodes null.
            String[] tag_points = mapJsonFileData.getTag_points();
            if (tag_points != null) {
                qrcodes = new ArrayList<>(tag_points.length);
                for (String item: tag_points) {
                    if (TextUtils.isEmpty(item)) {
                        continue;
                    }
                    MapJsonPoint point = pointMap.get(item);
                    if (point != null) {
                        qrcodes.add(point);
                    }
                }
            }
        }
        // 组装qrcodemap
        Map<String, MapJsonPoint> qrCodeMap = new ArrayMap<>();
        if (qrcodes != null) {
            for (MapJsonPoint item: qrcodes) {
                if (item == null) {
                    continue;
                }
                qrCodeMap.put(item.getPoint_id(), item);
            }
        }
        // 在组装在LatestMapData
        latestMapData.setPoints(points);
        latestMapData.setQrCodes(qrcodes);
        latestMapData.setPointMap(pointMap);
        latestMapData.setQrCodeMap(qrCodeMap);
        response.setData(latestMapData);
        return response;
    }
}
