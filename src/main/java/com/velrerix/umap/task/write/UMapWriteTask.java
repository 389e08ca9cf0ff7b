/*
 * Updates the stored files of an existing map folder from a WriteRequest, returning a BaseResponse
 * whose code reports the first failing step. run checks the inputs, the SD card and free space in
 * that order. It then merges the request's edits into the map read back from disk
 * (getWriteUMapData) and puts the merged data back on the request. Separate writers, each given
 * the folder and the request, then write the umap file, the optional images, mapid.json, map.json
 * and finally the md5 file. Each writer must succeed for the next one to run. The md5 it produces
 * is returned.
 */
package com.velrerix.umap.task.write;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrerix.coreservice.robotcontrolsdk.utils.ImageUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.LogicMapData;
import com.velrerix.umap.data.LogicMapDataInfo;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.task.read.UMapFileReader;
import com.velrerix.umap.utils.DateUtils;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.UMapFileDecoder;

import java.io.File;

import org.json.JSONObject;

public class UMapWriteTask extends BaseUMapTask<WriteRequest, BaseResponse> {
    final String TAG = "UMapWriteTask";

    @Override
    public int getTaskType() {
        return UMapConst.TASK_UPLOAD;
    }

    @Override
    public boolean cancel() {
        return super.cancel();
    }

    /**
     * Returns ERR_PARAM when no request is set and ERR_FILE_SYS_UN_MOUNTED when the SD card is
     * unavailable; otherwise SUCCESS.
     */
    private int checkLocalFileSysValid() {
        int resultCode = UMapCode.SUCCESS;
        if (request == null) {
            resultCode = UMapCode.ERR_PARAM;
            return resultCode;
        }


        if (!MapFileUtils.isSdEnable()) {// 判断sd卡是否可用
            resultCode = UMapCode.ERR_FILE_SYS_UN_MOUNTED;
            return resultCode;
        }


        return resultCode;
    }

    @Override
    public BaseResponse run() {
        // A task canceled before it starts returns null rather than a response, so callers must
        // handle a null result.
        if (isCanceled()) {
            LogUtils.d("UMapManager", " UMapWriteTask run task canceled");
            return null;
        }
        // The state is set to in progress before validation, so it is set even if a parameter
        // check fails right after.
        setState(UMapConst.STATE_ING);
        //1 检查参数
        BaseResponse response = new BaseResponse();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();

        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UMapWriteTask run mapId is null or empty");
            return response;
        }

        UMapData uMapData = request.getUMapData();
        if (uMapData == null) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UMapWriteTask run uMapData is null");
            return response;
        }

        //2 检查文件系统能否写
        int resultCode = checkLocalFileSysValid();
        if (resultCode != UMapCode.SUCCESS) {
            response.setCode(resultCode);
            LogUtils.d("UMapManager", " UMapWriteTask run file sys illegal resultCode: " + resultCode);
            return response;
        }


        //2  检查写入的sd存储空间大小是否足够
        try {
            // serializeNulls keeps null fields in the JSON, so the size estimate counts their keys
            // too.
            Gson gson = new GsonBuilder().serializeNulls().create();
            LogicMapData logicMapData = request.getMapData();
            // The image data is cleared on the clone's map info before serializing, so the
            // estimate is the JSON size of the map data without the image plus the umap data.
            LogicMapData newLogicData = (LogicMapData) logicMapData.clone();
            LogicMapDataInfo mapInfo = newLogicData.getMapInfo();
            if (mapInfo != null) {
                mapInfo.setMapImgData(null);
            }
            byte[] mapbytes = gson.toJson(newLogicData).getBytes("UTF-8");
            byte[] uMapBytes = gson.toJson(uMapData).getBytes("UTF-8");
            int spaceSize = mapbytes.length + uMapBytes.length;
            // If building this estimate throws, the catch below only logs it and the task goes on
            // to the write step without a space check.
            if (!MapFileUtils.isSdStorageSpaceEnough(spaceSize)) {// 判断空间是否足
                response.setCode(UMapCode.ERR_FILE_NO_ENOUGH_SPACE);
                return response;
            }

        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " UMapWriteTask run check storage space exception: " + resultCode);
        }

        //3 写入文件
        File destUmapXDir = MapFileUtils.getMapsDir(context);
        // 要写入的文件夹
        File destMapFile = new File(destUmapXDir, mapId);
        // 地图文件不存在则不操作
        if (!destMapFile.exists() || !destMapFile.isDirectory()) {
            response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
            LogUtils.d("UMapManager", " UMapWriteTask run mapFile not exists");
            return response;
        }


        //获取记录点, 原始umapdata信息
        UMapData writeUMapData = getWriteUMapData(uMapData, destMapFile);
        if(writeUMapData == null){
            response.setCode(UMapCode.ERR_WRITE_U_MAP);
            LogUtils.d("UMapManager", " UMapWriteTask run writeUMapData is null");
            return response;
        }

        // The writers take the request rather than the data, so the merged data must be on the
        // request before any of them runs.
        request.setUMapData(writeUMapData);

        // 为modifyTime赋值
        String modifyTimeStr = DateUtils.generateMapModifyTime();
        if (!TextUtils.isEmpty(modifyTimeStr)) {
            UMapData.MetaData metaData = writeUMapData.getMetadata();
            if (metaData != null) {
                metaData.setModifyTime(DateUtils.generateMapModifyTime());
            }

        }

        UMapFileWriter uMapFileWriter = new UMapFileWriter();
        boolean writemap = uMapFileWriter.write(destMapFile, request);
        if(!writemap){
            response.setCode(UMapCode.ERR_WRITE_U_MAP);
            LogUtils.d("UMapManager", " UMapWriteTask run write map.umap file fail");
            return response;
        }

        MapImageFileWriter imageFileWriter = new MapImageFileWriter();
        // The images are written only when the request asks to recover them, the same flag that
        // decides whether the grid is replaced in the merge.
        if (request.isRecoverMapImage()) {
            if(!imageFileWriter.write(destMapFile, request)){
                response.setCode(UMapCode.ERR_WRITE_U_MAP);
                LogUtils.d("UMapManager", " UMapWriteTask run write map.png or map_thumbnail file fail");
                return response;
            }
        }else {
            LogUtils.d("UMapManager", " UMapWriteTask run is not recoverMapImage");
        }

        MapIdJsonFileWriter mapIdJsonFileWriter = new MapIdJsonFileWriter();
        if(!mapIdJsonFileWriter.write(destMapFile, request)){
            response.setCode(UMapCode.ERR_WRITE_U_MAP);
            LogUtils.d("UMapManager", " UMapWriteTask run write mapid.json file fail");
            return response;
        }
        MapJsonFileWriter mapJsonFileWriter = new MapJsonFileWriter();
        if(!mapJsonFileWriter.write(destMapFile, request)){
            response.setCode(UMapCode.ERR_WRITE_U_MAP);
            LogUtils.d("UMapManager", " UMapWriteTask run write map.json file fail");
            return response;
        }
        // The md5 writer runs last, after every other file has been written successfully.
        MapMd5FileWriter md5FileWriter = new MapMd5FileWriter();
        if(!md5FileWriter.write(destMapFile, request)){
            response.setCode(UMapCode.ERR_WRITE_U_MAP);
            LogUtils.d("UMapManager", " UMapWriteTask run write md5 file fail");
            return response;
        }

        // The same md5 value is returned as both the response data and the map zip md5.
        response.setData(md5FileWriter.getWritedMd5());
        response.setMapZipMd5(md5FileWriter.getWritedMd5());
        return response;
    }

    private boolean writeUMap(UMapData uMapData, File destMapFile){
        boolean uMapSuccess = writeUMapData(uMapData, destMapFile);
        return uMapSuccess;
    }

    /**
     * 写入地图图片信息
     *
     * @param uMapData
     * @param umapFile
     * @return
     */
    private boolean writeMapImage(UMapData uMapData, File umapFile) {
        // Needs at least one grid row and a nonzero width and height; for example a height of 0
        // returns false before any file is created.
        int[][] mapdata = uMapData.getMapdata();
        if (mapdata == null || mapdata.length < 1) {
            return false;
        }

        UMapData.MetaData metaData = uMapData.getMetadata();
        if (metaData == null || metaData.getWidth() == 0 || metaData.getHeight() == 0) {
            return false;
        }

        // The pngs go next to umapFile, in its parent folder, not inside it.
        String zipParent = umapFile.getParent();
        Log.e("zip path", "" + zipParent);

        File pngfile = new File(zipParent, "map.png");
        File pngthumbnailfile = new File(zipParent, "map_thumbnail.png");

        Bitmap map = UMapFileDecoder.umapDataToBitmap(mapdata, metaData.getWidth(), metaData.getHeight());
        if (map == null) {
            return false;
        }

        try {
            ImageUtils.saveBitmapAsPng(map, pngfile);
            ImageUtils.saveBitmapAsPngThumbnail(map, pngthumbnailfile);
        } catch (Throwable e1) {
            e1.printStackTrace();
            //保存图片失败
            return false;
        } finally {
            // The bitmap is recycled in the finally block, so it is freed whether saving succeeds
            // or throws.
            if (map != null && !map.isRecycled()) {
                map.recycle();
            }
        }
        return true;
    }

    private boolean writeMapPw(UMapData uMapData, File umapFile) {
        return false;
    }

    private boolean writeDotMap() {
        return false;
    }

    /**
     * Returns null when the string is not valid JSON, since the exception is only printed.
     */
    private JSONObject getUMapDataJsonObj(String mapDataJsonStr) {
        JSONObject jsonRootObj = null;
        try {
            jsonRootObj = new JSONObject(mapDataJsonStr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonRootObj;
    }

    private UMapData getOriginUMapData(File destUMapDir) {
        UMapFileReader uMapReader = new UMapFileReader();
        // Reads the map that is currently stored in the folder for the request's map id.
        return uMapReader.read(destUMapDir, request.getMapId());
    }

    private boolean writeUMapData(UMapData uMapData, File mapFile){
        UMapFileWriter uMapWriter = new UMapFileWriter();
        return uMapWriter.write(mapFile, request);
    }

    /**
     * Starts from the map on disk and copies in only the fields the operate type selects. For
     * example, with ZONES only the zones are replaced and the points, walls, tracks, QR codes and
     * grid stay as read from disk. Any type not listed falls into the default branch.
     */
    private UMapData getWriteUMapData(UMapData uMapData, File destUMapDir){
        int operateType = request.getOperateType();
        UMapData writeUMapData = getOriginUMapData(destUMapDir);
        if(writeUMapData == null){
            return null;
        }
        switch (operateType) {
            default:
                writeUMapData.setPoints(uMapData.getPoints());
                writeUMapData.setQrCodes(uMapData.getQrCodes());
                writeUMapData.setTracks(uMapData.getTracks());
                writeUMapData.setVirtualWalls(uMapData.getVirtualWalls());
                writeUMapData.setZones(uMapData.getZones());
                // 恢复地图数据
                if (request.isRecoverMapImage()) {
                    // The occupancy grid is replaced only for the default case or MAP_INFO, and only
                    // when recoverMapImage is set.
                    writeUMapData.setMapdata(uMapData.getMapdata());
                }
                break;
            case UMapConst.WRITE.POINTS:
                writeUMapData.setPoints(uMapData.getPoints());
                break;
            case UMapConst.WRITE.VIRTUAL_WALL:
                writeUMapData.setVirtualWalls(uMapData.getVirtualWalls());
                break;
            case UMapConst.WRITE.ZONES:
                writeUMapData.setZones(uMapData.getZones());
                break;
            case UMapConst.WRITE.TRACKS:
                writeUMapData.setTracks(uMapData.getTracks());
                break;
            case UMapConst.WRITE.QRCODES:
                writeUMapData.setQrCodes(uMapData.getQrCodes());
                break;
            case UMapConst.WRITE.MAP_INFO:
                if (request.isRecoverMapImage()) {
                    writeUMapData.setMapdata(uMapData.getMapdata());
                }
                break;
        }
        return writeUMapData;
    }

}
