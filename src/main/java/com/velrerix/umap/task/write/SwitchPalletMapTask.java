/*
 * Converts one map to the BIG pallet size, but only when the request asks for BIG and the map's
 * stored size differs; every other request is answered as success without changes. run reads the
 * map synchronously and backs up the map folder. It then removes points, group members, paths and
 * lines of the listed default types, records the new size in the map's extras, writes the map with
 * MapWriteTask and uploads it with UMapUploadTask. If the write or the upload fails,
 * restoreMapFolder puts the backup back. The backup and folder paths are stored in fields so
 * restoreMapFolder can reach them, which ties each instance to one run at a time.
 */
package com.velrerix.umap.task.write;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.Element;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.Line;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.task.read.MapReadTask;
import com.velrerix.umap.task.upload.UMapUploadTask;
import com.velrerix.umap.utils.MapFileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 同步地图的板子尺寸标识
 */
public class SwitchPalletMapTask extends BaseUMapTask<WriteRequest, BaseResponse<WriteRequest, Boolean>> {
    final String TAG = "SwitchPalletMapTask";
    Gson gson = new Gson()  ;
    Object lock = new Object();
    boolean asyncTaskSuccess;
    CodeException exception;

    @Override
    public int getTaskType() {
        return UMapConst.TASK_SWITCH_PALLET;
    }

    @Override
    public boolean cancel(){
        super.cancel();
        return true;
    }

    @Override
    public BaseResponse<WriteRequest, Boolean> run() {
        if (isCanceled()) {
            LogUtils.d("UMapManager"," SwitchPalletMapTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);

        BaseResponse<WriteRequest, Boolean> response = new BaseResponse<WriteRequest, Boolean>();
        response.setOriginRequest(request);
        Context context = UMapManager.getInstance().getContext();

        String mapId = request.getMapId();
        Object extraValue = request.getExtraValue();
        // The default value survives only into the log line below when the cast fails.
        int palletSize = UMapConst.PalletSize.DEFAULT ;
        boolean paramValid = false;
        try {
            // This is a cast to Integer followed by unboxing. A null extra throws
            // NullPointerException, and a Long extra throws ClassCastException; both are caught,
            // paramValid stays false, and the task returns ERR_PARAM.
            palletSize = (int) extraValue;
            paramValid = true ;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        LogUtils.d("UMapManager"," SwitchPalletMapTask run switchPallet request palletSize: "+palletSize);
        if( !paramValid ){
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager"," SwitchPalletMapTask run paramValid is fail");
            return response;
        }

        if(TextUtils.isEmpty(mapId)  ){
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager"," SwitchPalletMapTask run mapIds is null or empty");
            return response;
        }

        ReadRequest readRequest = new ReadRequest.Builder().setMapId( mapId ).setTimeout( UMapConst.Timeout.READ ).setRetryTimes(UMapConst.RETRY_TIMES).build();
        MapReadTask task = new MapReadTask();
        task.setRequest(readRequest);
        BaseResponse<ReadRequest,MapFileData> readResponse = task.run();//同步方式
        // A null read response yields null data here, so the check below does not dereference it.
        MapFileData mapFileData = readResponse == null ? null : readResponse.getData();
        if(readResponse == null || !readResponse.isSuccess() || mapFileData == null ){
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager"," SwitchPalletMapTask run read fail");
            return response;
        }
        MapFileData.Extras extras = mapFileData.getExtras() ;
        // A map without extras is treated as having the DEFAULT size.
        int mapFilePalletSize = UMapConst.PalletSize.DEFAULT ;
        if(extras != null){
            mapFilePalletSize = extras.getPalletSize();
        }

        boolean needSwitchPalletSize = false ;
        // Only a change to BIG triggers work. A request for BIG on a map stored with another size
        // proceeds. A request for any other size returns success without touching files, even when
        // it differs from the stored size.
        if(palletSize != mapFilePalletSize){
            if(palletSize == UMapConst.PalletSize.BIG){//32-->36
                needSwitchPalletSize = true  ;
            }
        }

        if(!needSwitchPalletSize){//不需要转换
            response.setCode(UMapCode.SUCCESS);
            response.setData(true);
            LogUtils.d("UMapManager"," SwitchPalletMapTask run switchPallet success: not need switch curr mapfile palletSize: "+mapFilePalletSize+"; requestSwitchPalletSize: "+palletSize);
            return response;
        }

        //进行备份
        File mapsFolder = MapFileUtils.getMapsDir( context );
        File mapFolder  = new File( mapsFolder, mapId );
        String currMapFolderPath = mapFolder.getAbsolutePath() ;
        // Both paths are kept in fields, and restoreMapFolder refuses to run until they are set.
        mapBakPalletPath = MapFileUtils.generateMapBakPalletPath(currMapFolderPath);
        mapPath = currMapFolderPath;
        //先整体备份文件
        if(!FileUtils.copyFile( mapPath,mapBakPalletPath,false )){
            response.setCode(UMapCode.ERR_FILE_BAK);
            LogUtils.d("UMapManager"," SwitchPalletMapTask run map folder bak fail");
            return response;
        }

        Map<String, Point> pointMap =  mapFileData.getPointMap() ;
        // A lookup map is pruned only when it is non-null and non-empty; the lists are still
        // filtered either way.
        boolean enablePointMap = pointMap != null && !pointMap.isEmpty();
        Map<String, Group> groupMap =  mapFileData.getGroupMap() ;
        boolean enableGroupMap = groupMap != null && !groupMap.isEmpty();
        Map<String, Line> lineMap =  mapFileData.getLineMap() ;
        boolean enableLineMap = lineMap != null && !lineMap.isEmpty();

        List<Point> pointList =  mapFileData.getPointList() ;
        // Collects the external ids of removed points so the group pass below can drop members
        // that refer to them. The point pass must therefore run first.
        Map<String, Boolean> deletedPointMap = new ArrayMap<>();
        if(pointList != null && !pointList.isEmpty()){
            Iterator<Point> it = pointList.iterator();
            while(it.hasNext()){
                Point point = it.next();
                if(point == null) continue;
                String typeStr = point.getDefaulType();
                if( TextUtils.isEmpty( typeStr ) ) continue;
                //删除32格的点
                switch (typeStr){
                    case "destination" :
                    case "charge" :
                    case "dining" :
                    case "recycle" :
                    case "welcome" :
                    case "anchor_point" :
                    case "road_network_point" :
                    case "virtual_path_point" :
                        String id = point.getExternalId();
                        deletedPointMap.put(id,true);
                        if(enablePointMap)
                            pointMap.remove(id);
                        it.remove();
                        break;
                }
            }
        }

        List<Group> groupList = mapFileData.getGroupList();
        String externalId ;
        if(groupList != null && !groupList.isEmpty()){
            Iterator<Group> it = groupList.iterator();
            while(it.hasNext()){
                Group group = it.next();
                if(group == null) continue;
                externalId = group.getExternalId();
                List<Element> childs = group.getPointList();

                // Each group keeps its remaining members in its own list, while its entry in
                // groupMap is removed for every non-null group, whatever its members.
                deleteElementsByDeletedPoints( childs,deletedPointMap );
                if(enableGroupMap)
                    groupMap.remove(externalId);
            }
        }

        List<Path> pathList =  mapFileData.getPathList() ;
        if(pathList != null && !pathList.isEmpty()){
            Iterator<Path> it = pathList.iterator();
            while(it.hasNext()){
                Path path = it.next();
                if(path == null) continue;
                String typeStr = path.getDefaulType();
                if( TextUtils.isEmpty( typeStr ) ) continue;
                //删除32格的路径
                switch (typeStr){
                    case "road_line" :
                    case "virtual_path_line" :
                        it.remove();
                        break;
                }
            }
        }



        List<Line> lineList =  mapFileData.getLineList() ;
        if(lineList != null && !lineList.isEmpty()){
            Iterator<Line> it = lineList.iterator();
            while(it.hasNext()){
                Line line = it.next();
                if(line == null) continue;
                String typeStr = line.getDefaulType();
                if( TextUtils.isEmpty( typeStr ) ) continue;
                //删除32格的线
                switch (typeStr){
                    case "road_network_line" :
                        String id = line.getExternalId() ;
                        if(enableLineMap)
                            lineMap.remove(id);
                        it.remove();
                        break;
                }
            }
        }


        // Creates extras when they are missing, so the new pallet size is part of the data that
        // gets written.
        if (extras == null) {
            extras = new MapFileData.Extras();
            mapFileData.setExtras(extras);
        }
        extras.setPalletSize(palletSize);

        MapWriteTask mapWriteTask = new MapWriteTask();
        // Writes the modified mapFileData back with image recovery turned off; the task's outcome
        // is judged by the returned response.
        WriteRequest writeRequest = new WriteRequest.Builder().setMapFileData(mapFileData).setRecoverMapImage(false).setTimeout( UMapConst.Timeout.WRITE ).setRetryTimes(UMapConst.RETRY_TIMES).build();
        mapWriteTask.setRequest(writeRequest);
        BaseResponse writeRespont = mapWriteTask.run();
        // A failed write, or none, restores the backup before returning 3200.
        if( writeRespont == null || !writeRespont.isSuccess() ){
            response.setCode(UMapCode.ERR_WRITE_U_MAP);
            LogUtils.d("UMapManager"," SwitchPalletMapTask run write map fail");
            restoreMapFolder();
            return response;
        }

        UploadRequest uploadRequest = new UploadRequest.Builder().setMapId(mapId).setOwnerId(mapFileData.getMapInfo().getOwnerId() ).setUsingMap(false).setTimeout( UMapConst.Timeout.UPLOAD ).setRetryTimes(UMapConst.RETRY_TIMES).build();
        // The callbacks only log, so success or failure is taken from the synchronous return value
        // of run.
        UMapUploadTask uploadTask = new UMapUploadTask(new IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," SwitchPalletMapTask upgrade: upgrade upload start");
            }

            @Override
            public void onProgressChange(UploadRequest request, float process) {

            }

            @Override
            public void onSuccess(BaseResponse<UploadRequest, Boolean> response) {
                LogUtils.d("UMapManager"," SwitchPalletMapTask upgrade: upgrade upload onSuccess");
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," SwitchPalletMapTask upgrade: upgrade upload onFail");

            }
        }  );
        uploadTask.setRequest(uploadRequest);
        BaseResponse uploadResponse = uploadTask.run();//同步方式
        if(uploadResponse == null || !uploadResponse.isSuccess() ){
            LogUtils.d("UMapManager"," SwitchPalletMapTask upgrade: upgrade write file fail");
            // The upload task's own error code is passed on, or ERR_WRITE_U_MAP when it returned
            // nothing. The backup is then restored, and the restore's result does not change the
            // returned code.
            response.setCode( uploadResponse == null ? UMapCode.ERR_WRITE_U_MAP :  uploadResponse.getCode());
            restoreMapFolder();
            return response;
        }
        response.setCode(UMapCode.SUCCESS);
        response.setData(true);
        LogUtils.d("UMapManager"," SwitchPalletMapTask switchPallet Success");
        return response;
    }

    private String mapBakPalletPath;
    private String mapPath;

    /**
     * Deletes the current map folder and copies the backup into its place. It returns false
     * without doing anything when the paths were never recorded. The delete happens before the
     * copy, so a failed copy leaves no folder at mapPath.
     */
    private boolean restoreMapFolder(){
        if(TextUtils.isEmpty(mapPath) || TextUtils.isEmpty(mapBakPalletPath)) return false;
        FileUtils.deleteFile(mapPath);
        if(!FileUtils.copyFile( mapBakPalletPath,mapPath,false ) ){
            LogUtils.d("UMapManager"," SwitchPalletMapTask run restoreMapFolder fail by copy");
            return false;
        }
        return true;
    }

    /**
     * Removes, in place, every element whose external id is in deletedPointMap, skipping null
     * elements, and returns the same list. With an empty or null map it returns the list unchanged
     * without iterating.
     */
    private List<Element> deleteElementsByDeletedPoints(List<Element> elements,Map<String, Boolean> deletedPointMap ){
        if( deletedPointMap == null || deletedPointMap.isEmpty() ){
            return elements;
        }
        Iterator<Element> it = elements.iterator();
        String pointId ;
        while(it.hasNext()){
            Element ele = it.next();
            if(ele == null) continue;
            pointId = ele.getExternalId();
            if (deletedPointMap.containsKey(pointId) ){
                it.remove();
            }
        }
        return elements;
    }
}
