/*
 * Renames a stored map and returns the MD5 of its repackaged archive. run first reads the whole
 * map synchronously through a MapReadTask and compares the requested name with the stored one. If
 * they match, it returns the existing archive's MD5 without writing anything. Otherwise it sets
 * the new name on the in-memory MapInfo, checks the SD card and the map directory, rewrites
 * mapid.json through MapIdJsonFileWriter, rebuilds the tar.gz archive and hashes it. The
 * observer's onMapNameChanged is called only when that whole sequence ends with a successful
 * response.
 */
package com.velrerix.umap.task.write;

import android.content.Context;
import android.text.TextUtils;

import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.request.ModifyMapNameRequest;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.task.read.MapReadTask;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.Md5Utils;
import com.velrerix.umap.utils.ZipUtils;

import java.io.File;

/**
 * 修改某地图名称
 */
public class ModifyMapNameTask extends BaseUMapTask<ModifyMapNameRequest, BaseResponse<? extends BaseRequest,String>> {
    final String TAG = "ModifyMapNameTask";
    @Override
    public int getTaskType() {
        return UMapConst.TASK_WRITE;
    }

    @Override
    public boolean cancel() {
        return super.cancel();
    }

    /**
     * Checks the preconditions for touching the filesystem: ERR_PARAM when no request is set,
     * ERR_FILE_SYS_UN_MOUNTED when MapFileUtils reports the SD card unavailable, and SUCCESS
     * otherwise.
     */
    private int checkLocalFileSysValid() {

        int resultCode = UMapCode.SUCCESS;
        if (request == null) {
            resultCode = UMapCode.ERR_PARAM;
            return resultCode;
        }
        //sd卡是否可用
        if (!MapFileUtils.isSdEnable()) {
            resultCode = UMapCode.ERR_FILE_SYS_UN_MOUNTED;
            return resultCode;
        }
        return resultCode;
    }

    @Override
    public BaseResponse run() {

        // A task canceled before it starts returns null instead of a response, so callers must
        // handle null.
        if (isCanceled()) {
            LogUtils.d("UMapManager"," ModifyMapNameTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);

        BaseResponse<ModifyMapNameRequest, String> response = new BaseResponse<ModifyMapNameRequest, String>();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();

        String mapId = request.getMapId();
        String newMapName = request.getNewMapName();
        // Both values must be non-empty, so an empty new name is rejected with ERR_PARAM rather
        // than applied.
        if (TextUtils.isEmpty(mapId) || TextUtils.isEmpty(newMapName)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager"," ModifyMapNameTask run mapId is null or empty");
            return response;
        }

        MapFileData mapData = null;
        // The read runs on the current thread with the read timeout and retry count, and it
        // finishes before any change is made.
        ReadRequest readRequest = new ReadRequest.Builder().setMapId( mapId ).setTimeout( UMapConst.Timeout.READ ).setRetryTimes(UMapConst.RETRY_TIMES).build();
        MapReadTask task = new MapReadTask();
        task.setRequest(readRequest);
        BaseResponse<ReadRequest,MapFileData> readResponse = task.run();//同步方式
        mapData = readResponse.getData();
        // Every read failure, including a successful read with no data, is reported as ERR_PARAM
        // rather than a read-specific code.
        if(readResponse == null || !readResponse.isSuccess() || mapData == null ){
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager"," ModifyMapNameTask run read fail");
            return response;
        }

        MapInfo mapInfo = mapData.getMapInfo();
        if(mapInfo == null){
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager"," ModifyMapNameTask run mapData is null");
            return response;
        }

        // An unchanged name returns early without setting an error code: no file is written, the
        // observer is not notified, and the data is the MD5 of the archive already on disk.
        if(TextUtils.equals(newMapName,mapInfo.getMapName())){
            String mapzipfile = MapFileUtils.generateMapZipPath( UMapManager.getInstance().getContext(),mapId);
            String md5 =  Md5Utils.getFileMD5(mapzipfile,true) ;
            LogUtils.d("UMapManager"," ModifyMapNameTask run mapName not change and return true md5: "+md5);
            response.setData( md5 );
            return response;
        }
        // The name changes only on the MapInfo object held by mapData, and mapData carries that
        // object into the write request below.
        mapInfo.setMapName(request.getNewMapName());
        // This check runs after the in-memory rename, so a failure here leaves the change only in
        // memory and nothing on disk.
        int resultCode = checkLocalFileSysValid();
        if (resultCode != UMapCode.SUCCESS) {
            response.setCode(resultCode);
            LogUtils.d("UMapManager"," ModifyMapNameTask run file sys illegal resultCode: "+resultCode);
            return response;
        }
        File mapsFolder = MapFileUtils.getMapsDir( context );
        File mapFile  = new File( mapsFolder, mapId );
        // The map must already exist as a directory named by its id under the maps directory.
        if (!mapFile.exists()||!mapFile.isDirectory()) {
            response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
            LogUtils.d("UMapManager"," ModifyMapNameTask run mapFile not exists");
            return response;
        }
//写文件
        WriteRequest writeRequest = new WriteRequest.Builder().setMapFileData(mapData).setMapImageData( null ).setRecoverMapImage(false).setTimeout( UMapConst.Timeout.WRITE ).setRetryTimes(UMapConst.RETRY_TIMES).build();
        MapIdJsonFileWriter  mapIdJsonFileWriter = new MapIdJsonFileWriter();
        if(!mapIdJsonFileWriter.write( mapFile,writeRequest  )){
            response.setCode(UMapCode.ERR_WRITE_U_MAP);
            LogUtils.d("UMapManager"," ModifyMapNameTask run write mapid.json file fail");
            return response;
        }

//重打包
        boolean success = false;
        String md5 = null;
        // The MD5 is taken from the path given by generateMapZipPath, so the archive built here is
        // read back from that path.
        success  = ZipUtils.tarGz(mapFile.getAbsolutePath(),null);
        if(success){
            String mapzipfile = MapFileUtils.generateMapZipPath( UMapManager.getInstance().getContext(),mapId);
            md5 =  Md5Utils.getFileMD5(mapzipfile,true) ;
        }
        // When packing fails, md5 stays null, so a packing failure and a hashing failure both end
        // as ERR_WRITE_U_MAP. By this point mapid.json has already been rewritten.
        if(TextUtils.isEmpty(md5)){
            response.setCode(UMapCode.ERR_WRITE_U_MAP);
            LogUtils.d("UMapManager"," ModifyMapNameTask run generate md5 fail");
            return response;
        }
        LogUtils.d("UMapManager"," ModifyMapNameTask run generate md5: "+md5);
        response.setData( md5 );
        // The same hash is stored both as the response data and as the map zip MD5 field.
        response.setMapZipMd5(md5);
        if(response.isSuccess()){
            // The observer also receives isByRemoteClient, which tells it whether the rename came
            // from a remote client.
            UMapManager.getInstance().getMapOperateObserver().onMapNameChanged(mapId,request.getNewMapName(),md5,request.isByRemoteClient() );
        }

        return response;
    }
}
