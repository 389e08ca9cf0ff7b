/*
 * Switches the robot to a requested map, choosing a path by map area so that a change between two
 * large maps first passes through a small transitional map. run reads the target's map info to get
 * its area and derives a setMap timeout from that area. It then asks the robot which map is in
 * use. Only when both the target and the current map are at least SUPPORT_MAX_SIZE does it make
 * sure the small map is on the robot, uploading it from app assets if needed, and switch to it
 * before the target. Each robot call is asynchronous: the calling thread blocks on lock until the
 * done or fail callback sets the shared flags, or the wait runs out, so these helpers must run one
 * at a time on the task's thread. Before setting the target, setUseMap compares the local and
 * robot md5 of the map json and uploads the local map when they differ.
 */
package com.velrerix.umap.task.write;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velrerix.coreservice.robotcontrol.message.ExtraParams;
import com.velrerix.coreservice.robotcontrolsdk.service.map.MapService;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.request.UpgradeSingleRequest;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.task.read.MapReadTask;
import com.velrerix.umap.task.upgrade.UpgradeMapFileTask;
import com.velrerix.umap.task.upload.UMapUploadTask;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.Md5Utils;
import com.velrerix.umap.utils.UMapCodeUtils;

import java.io.File;

/**
 * run returns null when already canceled; otherwise it returns a BaseResponse whose data is set to
 * true only once the target map is confirmed in use.
 */
public class UseMapTask extends BaseUMapTask<WriteRequest, BaseResponse<WriteRequest, Boolean>> {
    // 用于过渡的小地图id
    private static final String SMALL_MAP_ID = "945fdce9060d43f99511687a3346e016-1705112298336-19127";
    // 地图面积（平方）阈值
    private static final double SUPPORT_MAX_SIZE = 10000.0;
    /**
     * Used when map info reports a resolution of 0, so a zero resolution does not collapse the
     * area to 0.
     */
    private static final double DEFAULT_RESOLUTION = 0.05;

    final String TAG = "UseMapTask";

    Gson gson = new Gson();

    /**
     * Monitor shared by every asynchronous service call. Callbacks set the flags below inside
     * synchronized(lock) and call notifyAll, and the waiting thread reads them under the same
     * lock.
     */
    Object lock = new Object();
    /**
     * Last result of getMapList, read only by checkRobotHasSmallMap.
     */
    String[] mapList;
    /**
     * Map the robot reports as in use. run clears it before the query, and it stays null when the
     * query fails or times out, which run treats like an empty id and so sets the target directly.
     */
    String currentUseMapId;
    /**
     * Target map id of the current run. setUseMap runs the md5 check only for this id, so the
     * transitional switch skips it.
     */
    String currRequestSetMapId;
    /**
     * Owner id from the most recent successful calcMapSize. After run measures the current map it
     * holds that map's owner, and uploadMap reuses it only when uploading currentUseMapId.
     */
    int currRequestSetMapIdOwnerId = -1;
    /**
     * Success and completion flags of the one async call in flight. Each helper resets both before
     * starting its call, and a timeout leaves asyncTaskDone false and asyncTaskSuccess false.
     */
    boolean asyncTaskSuccess;
    boolean asyncTaskDone;
    /**
     * Failure from the latest fail callback, handed to UMapCodeUtils.convertCodeByTcp by setUseMap
     * and the md5 check.
     */
    CodeException exception;
    /**
     * Robot-side md5 of the map json, filled by the done callback in
     * checkMapMd5AndAutoUploadWhileMd5NotEqual.
     */
    String remoteMapMd5;


    @Override
    public int getTaskType() {
        return UMapConst.TASK_USE_MAP;
    }

    /**
     * Delegates to the base class and always reports true. run checks isCanceled only at its
     * start, so a task already running carries on through all its steps.
     */
    @Override
    public boolean cancel() {
        super.cancel();
        return true;
    }

    @Override
    public BaseResponse<WriteRequest, Boolean> run() {
        if(isCanceled()){
            // 任务已经被取消了
            LogUtils.d("UMapManager", " UseMapTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);
        BaseResponse<WriteRequest, Boolean> response = new BaseResponse<>();
        response.setOriginRequest(request);


        String mapId = request.getMapId();
        // Recorded before any service call so setUseMap can tell the target from the transitional
        // map. The owner id is reset so an earlier value is not reused.
        currRequestSetMapId = mapId;
        currRequestSetMapIdOwnerId = -1;
        LogUtils.d("UMapManager", " UseMapTask run mapIds: " + mapId);
        // A null or empty id fails with ERR_PARAM before any robot call.
        if (TextUtils.isEmpty(mapId)) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UseMapTask run mapIds is null or empty");
            return response;
        }

        // 获取目标地图大小
        double targetUseMapSize = calcMapSize(mapId, true, response);
        LogUtils.d("UMapManager", " UseMapTask 目标地图大小: "+targetUseMapSize +" 平方");
        // 若读取地图失败或者读取地图超时，则直接设置地图
        if(targetUseMapSize <= 0 || response == null || !response.isSuccess()) {
            LogUtils.d("UMapManager", " UseMapTask calc map size fail and set map direct");
            // The read error is cleared because setUseMap returns early when response is not
            // successful after the md5 check, so the stale code would fail the switch.
            // UMapConst.Timeout.SET_MAP is used because no area is known.
            response.setCode(UMapCode.SUCCESS);
            return setUseMap(mapId, UMapConst.Timeout.SET_MAP, false, response);
        }

        // The timeout scales with the target's area and is also passed on as the md5 query
        // timeout.
        int setMapTimeout = calcSetMapTimeout(targetUseMapSize);
        // Example: 2000 by 1500 cells at resolution 0.05 give 100 × 75 = 7500, which is below the
        // threshold, so the map is set directly with the 5-minute band for areas up to 8400.
        if(targetUseMapSize < SUPPORT_MAX_SIZE) {
            LogUtils.d("UMapManager", " UseMapTask target  map size < SUPPORT_MAX_SIZE and set map direct");
            return  setUseMap(mapId, setMapTimeout, false, response);
        } else {
            LogUtils.d("UMapManager", " UseMapTask target  map size >= SUPPORT_MAX_SIZE and compare current map size");
        }
        // Cleared so a failed or timed-out query leaves it null rather than holding a value from
        // an earlier call.
        currentUseMapId = null;
        // getCurrentUseMap hands back the same response unchanged, so the success check below
        // still reflects the earlier read. Whether the query worked shows only in currentUseMapId.
        response = getCurrentUseMap(response);
        if(response != null && response.isSuccess()) {
            if(TextUtils.isEmpty(currentUseMapId)) {
                LogUtils.d("UMapManager", " UseMapTask currentUseMapId is empty, and set map direct");
                return  setUseMap(mapId, setMapTimeout, false, response);
            }
            // The robot already uses the target, so no setMap or md5 check is issued.
            if(TextUtils.equals(currentUseMapId, mapId)) {
                LogUtils.d("UMapManager", " UseMapTask currentUseMapId == targetMapId, and return true");
                response.setCode(UMapCode.SUCCESS);
                response.setData(true);
                return response;
            }

        } else {
            LogUtils.d("UMapManager", " UseMapTask get current set map fail, and set map direct");
            response.setCode(UMapCode.SUCCESS);
            return  setUseMap(mapId, setMapTimeout, false, response);
        }
        // Read with updateResponse false so a failure leaves response alone. It returns -1, which
        // is below SUPPORT_MAX_SIZE and leads to a direct set. A successful read here replaces
        // currRequestSetMapIdOwnerId with the current map's owner.
        double currentUseMapSize = calcMapSize(currentUseMapId, false, response);
        LogUtils.d("UMapManager", " UseMapTask 当前设置地图大小: "+currentUseMapSize +" 平方");

        if(currentUseMapSize < SUPPORT_MAX_SIZE) {
            LogUtils.d("UMapManager", " UseMapTask current set  map size < SUPPORT_MAX_SIZE and set map direct");
            response.setCode(UMapCode.SUCCESS);
            return  setUseMap(mapId, setMapTimeout, false, response);

        }
        // Fixed limit for the transitional switch, independent of either map's area.
        int smallUseMapTime = 30*1000;
        LogUtils.d("UMapManager", " UseMapTask target  map size >= SUPPORT_MAX_SIZE and current map size >= SUPPORT_MAX_SIZE, then compare current map size");
        // A failed, interrupted or timed-out list query also returns false, so the small map is
        // uploaded whenever its presence cannot be confirmed.
        if (!checkRobotHasSmallMap()) {
            LogUtils.d("UMapManager", " UseMapTask checkRobotHasMap fail or not exists small map");
            response = uploadSmallMap(response);

            if(response == null || !response.isSuccess()) {
                LogUtils.d("UMapManager", " UseMapTask upload small map fail, and set map direct");
                // Reset to SUCCESS for the same reason as after a failed size read: otherwise
                // setUseMap would stop after its md5 check on the upload error.
                response.setCode(UMapCode.SUCCESS);
                return  setUseMap(mapId, setMapTimeout, false, response);
            } else {
                LogUtils.d("UMapManager", " UseMapTask upload small map success, and set small map");
            }

        } else {
            LogUtils.d("UMapManager", " UseMapTask checkRobotHasMap true or exists small map");
        }
        // 先切换到小地图，再切换到目标地图
        response = setUseMap(SMALL_MAP_ID, smallUseMapTime, false, response);

        // If the transitional switch failed or timed out, the target gets the 15-minute ceiling
        // instead of its area-based timeout. For example, an area of 15000 would otherwise get 7
        // minutes.
        int setOtherMapTimeout = (response != null && response.isSuccess()) ? setMapTimeout : (15 * 60*1000);
        // Cleared so an error from the transitional switch does not stop the target's switch after
        // the md5 step.
        response.setCode(UMapCode.SUCCESS);
        response =  setUseMap(mapId, setOtherMapTimeout, false, response);

        if(response != null && response.isSuccess()) {
            response.setData(true);
        }
        return response;

    }

    /**
     * Asks the robot which map it uses and blocks up to UMapConst.Timeout.GET_MAP ms for the
     * answer. Every path, including interruption and failure, returns the given response without
     * changes. The answer reaches run only through currentUseMapId, which the done callback sets.
     */
    private BaseResponse<WriteRequest, Boolean> getCurrentUseMap(BaseResponse<WriteRequest, Boolean> response) {
        int timeout =UMapConst.Timeout.GET_MAP;
        asyncTaskSuccess = false;
        // Same conflict settings as checkRobotHasSmallMap; setUseMap passes conflictStategy(2)
        // instead.
        ExtraParams extraParams = new ExtraParams()
                .conflictStategy(1)
                .fixConflictTimeout(-2)
                .ignoreConflictFail(false);
        asyncTaskDone = false;
        MapService.Companion.get()
                .getMap(extraParams)
                .timeout(UMapConst.Timeout.GET_MAP)
                .done((result)-> {
                    String currUseMap = (String) result;
                    LogUtils.d("UMapManager", " UseMapTask getCurrentUseMap currUseMap: " + currUseMap);

                    synchronized (lock) {
                        currentUseMapId = currUseMap;
                        asyncTaskSuccess = true;
                        asyncTaskDone = true;
                        lock.notifyAll();
                    }
                })
                .fail((throwable)-> {
                    LogUtils.d("UMapManager", " UseMapTask getCurrentUseMap fail: " + throwable.getMessage());
                    synchronized (lock) {
                        currentUseMapId = null;
                        asyncTaskSuccess = false;
                        exception = (CodeException) throwable;
                        asyncTaskDone = true;
                        lock.notifyAll();
                    }
                })
                .start();

        synchronized (lock) {

            try {
                // the reply may already have arrived before this thread started waiting
                if (!asyncTaskDone) {
                    lock.wait(timeout);
                }
            } catch (InterruptedException e) {
                LogUtils.d("UMapManager", " UseMapTask getCurrentUseMap wait InterruptedException: "+e.getMessage());
                return response;
            }

            if(!asyncTaskSuccess) {
                LogUtils.d("UMapManager", " UseMapTask getCurrentUseMap get current map fail 2222");
                return response;
            }
            LogUtils.d("UMapManager", " UseMapTask getCurrentUseMap get current map  success 2222");
            return response;
        }
    }

    /**
     * 根据mapId计算地图大小
     * @param mapId
     * @param updateResponse
     * @param response
     * @return
     */
    private double calcMapSize(String mapId, boolean updateResponse, BaseResponse<WriteRequest, Boolean> response) {
        // 获取地图信息
        ReadRequest readRequest = new ReadRequest.Builder()
                .setMapId(mapId)
                .setReadType(UMapConst.READ.MAP_INFO)
                .setTimeout(UMapConst.Timeout.READ)
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .build();
        // The map info read runs synchronously through MapReadTask.run with the read timeout and
        // retry count from UMapConst.
        MapReadTask readTask = new MapReadTask();
        readTask.setRequest(readRequest);

        BaseResponse<ReadRequest, MapInfo> readResponse = readTask.run();
        MapInfo mapInfo = null;
        if(readResponse != null && readResponse.isSuccess()) {
            mapInfo = readResponse.getData();
        }

        // 若读取地图信息失败或者读取地图信息超时，则计算地图大小失败
        if(mapInfo == null) {
            // Only the target's read reports its error through response; a null readResponse
            // becomes ERR_FILE_PARSE.
            if(updateResponse) {
                if(readResponse != null ) {
                    response.setCode(readResponse.getCode());
                    response.setMessage(readResponse.getMessage());
                    response.setOriginCode(readResponse.getOriginCode());
                    response.setOriginErrMsg(readResponse.getOriginErrMsg());
                } else {
                    response.setCode(UMapCode.ERR_FILE_PARSE);
                }
            }
            LogUtils.d("UMapManager", " UseMapTask run read fail");
            return -1;
        }

        double resolution = mapInfo.getResolution();
        if(resolution == 0) {
            resolution = DEFAULT_RESOLUTION;
        }
        // Area is width times resolution times height times resolution. For example, 3000 by 4000
        // cells at 0.05 give 150 × 200 = 30000, the last band before the 15-minute timeout.
        double mapSize = mapInfo.getWidth() * resolution * (mapInfo.getHeight() * resolution);
        // Side effect read later by uploadMap: the owner of the map just measured.
        currRequestSetMapIdOwnerId = mapInfo.getOwnerId();
        return  mapSize;
    }


    /**
     * Returns true only when the robot's map list contains SMALL_MAP_ID. A failed query, an
     * interruption or a timeout all return false.
     */
    private boolean checkRobotHasSmallMap(){

        ExtraParams extraParams = new ExtraParams()
                .conflictStategy(1)
                .fixConflictTimeout(-2)
                .ignoreConflictFail(false);
        int timeout =UMapConst.Timeout.GET_MAP_LIST;
        asyncTaskSuccess = false;
        asyncTaskDone = false;
        MapService.Companion.get()
                .getMapList(extraParams)
                .timeout(timeout)
                .done((result)-> {
                    String[] input = (String[]) result;
                    synchronized (lock) {
                        mapList = input;
                        asyncTaskSuccess = true;
                        asyncTaskDone = true;
                        lock.notifyAll();
                    }
                })
                .fail((throwable)-> {
                    synchronized (lock) {
                        asyncTaskSuccess = false;
                        exception = (CodeException) throwable;
                        asyncTaskDone = true;
                        lock.notifyAll();
                    }
                })
                .start();

        synchronized (lock) {
            long startWaitTime = System.currentTimeMillis();
            try {
                // the reply may already have arrived before this thread started waiting, and a
                // wakeup without it waits out the rest of the timeout
                long left;
                // left is recomputed on each pass against the GET_MAP_LIST budget. The loop ends
                // when the callback has run or the budget is spent, and in the latter case
                // asyncTaskSuccess is still false from the reset above.
                while (!asyncTaskDone && (left = timeout - (System.currentTimeMillis() - startWaitTime)) > 0) {
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                LogUtils.d("UMapManager", " UseMapTask run wait InterruptedException: "+e.getMessage());
                return false;
            }


            if(!asyncTaskSuccess) {
                LogUtils.d("UMapManager", " UseMapTask checkRobotHasSmallMap run async fail 2222");
                return false;
            }
            LogUtils.d("UMapManager", " UseMapTask checkRobotHasSmallMap run run success 2222");

            if(mapList != null && mapList.length >= 1) {
                for(String mapId : mapList) {
                    if(SMALL_MAP_ID.equals(mapId)){
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Makes sure the transitional map's zip is in the maps directory, copying it with
     * MapFileUtils.copyAssets when missing, then uploads it through uploadMap. A failed copy, or a
     * file still absent afterwards, sets ERR_FILE_NOT_EXISTS.
     */
    private BaseResponse<WriteRequest, Boolean> uploadSmallMap(BaseResponse<WriteRequest, Boolean> response){


        // 获取UMapManager的Context
        Context context = UMapManager.getInstance().getContext();
        File uMapFolder = MapFileUtils.getMapsDir(context);

        String smallMapZipFileName = MapFileUtils.getMapZipFileName(SMALL_MAP_ID);
        File smallMapZipFile = new File(uMapFolder, smallMapZipFileName);
        if(smallMapZipFile != null && smallMapZipFile.exists()) {
            LogUtils.d("UMapManager", " UseMapTask uploadSmallMap smallMapZipFile in maps folder");
        } else {
            LogUtils.d("UMapManager", " UseMapTask uploadSmallMap smallMapZipFile not in maps folder, and then copy from asset");
            boolean copyResult = MapFileUtils.copyAssets(context, SMALL_MAP_ID, smallMapZipFileName, MapFileUtils.getMapsDir(context));
            if(!copyResult) {
                LogUtils.d("UMapManager", " UseMapTask uploadSmallMap copyAssets small map file fail");
                response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
                return response;
            }
            LogUtils.d("UMapManager", " UseMapTask uploadSmallMap copyAssets small map file success");
            // Rebuilt so the existence check below looks at the copied file at the same path.
            smallMapZipFile = new File(uMapFolder, smallMapZipFileName);
        }
        if(smallMapZipFile != null && smallMapZipFile.exists()) {
            return uploadMap(SMALL_MAP_ID, response);
        } else {
            LogUtils.d("UMapManager", " UseMapTask uploadSmallMap smallMapZipFile not in maps folder");
            response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
            return response;
        }

    }

    /**
     * Switches the robot to mapId and waits up to timeout ms. For the run's target it compares
     * md5s first, and it runs an upgrade before that when asked. Failure codes are ERR_UPGRADE,
     * ERR_SET_MAP (passed through convertCodeByTcp), TIMEOUT, or the md5 or upload error.
     */
    private BaseResponse<WriteRequest, Boolean> setUseMap(String mapId, int timeout, boolean needUpgrade, BaseResponse<WriteRequest, Boolean> response){

        // 首先同步机器人地图，再设置使用地图
        // 再同步机器人地图前，首先要升级版本
        if(needUpgrade) {
            // The upgrade runs synchronously with a fixed 180000 ms limit and auto upload to the
            // robot. Its upgrade flag and zip md5 are copied into response.
            UpgradeMapFileTask upgradeMapFileTask = new UpgradeMapFileTask();
            UpgradeSingleRequest upgradeSingleRequest = new UpgradeSingleRequest.Builder()
                    .setMapId(mapId)
                    .setReadMd5(request.isReadMd5())
                    .setTimeout(180000)
                    .setRetryTimes(UMapConst.RETRY_TIMES)
                    .setAutoUploadToRobot(true)
                    .build();
            upgradeMapFileTask.setRequest(upgradeSingleRequest);

            BaseResponse<UpgradeSingleRequest, MapFileData> upgradeResponse = upgradeMapFileTask.run();
            if (!upgradeResponse.isSuccess()) {
                response.setCode(UMapCode.ERR_UPGRADE);
                LogUtils.d("UMapManager", " UseMapTask setUseMap fail： upgrade fail");
                return response;
            } else {
                response.setHadAutoUpgraded(upgradeResponse.isHadAutoUpgraded());
                response.setMapZipMd5(upgradeResponse.getMapZipMd5());
                LogUtils.d("UMapManager", " UseMapTask setUseMap upgrade success");
            }
        } else {
            LogUtils.d("UMapManager", " UseMapTask setUseMap not need upgrade");
        }

        /**
         * 如果发起的使用地图id和此次地图id相同，则需要比较本地和机器人的地图md5
         * md5不一致时，将本地地图上传到机器人
         */
        if (TextUtils.equals(mapId, currRequestSetMapId)) {
            // The set-map timeout doubles as the md5 query timeout. Any non-success response here,
            // even one carrying a code from before the call, stops the switch.
            response = checkMapMd5AndAutoUploadWhileMd5NotEqual(mapId, timeout, response);
            if (!response.isSuccess()) {
                LogUtils.d("UMapManager", " UseMapTask setUseMap checkMapMd5AndAutoUploadWhileMd5NotEqual is not ok");
                return response;
            } else {
                LogUtils.d("UMapManager", " UseMapTask setUseMap checkMapMd5AndAutoUploadWhileMd5NotEqual is ok");
            }
        }

        // A non-positive timeout falls back to UMapConst.Timeout.SET_MAP.
        if(timeout <= 0){
            timeout = UMapConst.Timeout.SET_MAP;
        }
        asyncTaskSuccess = false;
        ExtraParams extraParams = new ExtraParams()
                .conflictStategy(2)
                .fixConflictTimeout(-2)
                .ignoreConflictFail(false);
        asyncTaskDone = false;
        MapService.Companion.get()
                .setMap(mapId,extraParams)
                .timeout(timeout)
                .done((result)-> {
                    synchronized (lock) {
                        asyncTaskSuccess = true;
                        asyncTaskDone = true;
                        lock.notifyAll();
                    }
                })
                .fail((throwable)-> {
                    synchronized (lock) {
                        asyncTaskSuccess = false;
                        exception = (CodeException) throwable;
                        asyncTaskDone = true;
                        lock.notifyAll();
                    }
                })
                .start();

        LogUtils.d("UMapManager", "UseMapTask setUseMap asyncTaskSuccess: "+asyncTaskSuccess +"; mapId: "+mapId);

        synchronized (lock) {
            long startWaitTime = System.currentTimeMillis();
            try {
                // the reply may already have arrived before this thread started waiting, and a
                // wakeup without it waits out the rest of the timeout
                long left;
                while (!asyncTaskDone && (left = timeout - (System.currentTimeMillis() - startWaitTime)) > 0) {
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                LogUtils.d("UMapManager", " UseMapTask run wait InterruptedException: "+e.getMessage());
                response.setCode(UMapCode.ERR_SET_MAP);
                return response;
            }

            // Timeout is judged by elapsed time and checked before asyncTaskSuccess, so an elapsed
            // time at or over timeout reports TIMEOUT.
            if((System.currentTimeMillis() - startWaitTime) >= timeout) {
                response.setCode(UMapCode.TIMEOUT);
                LogUtils.d("UMapManager", " UseMapTask run async set map timeout");
                return response;
            }
            if(!asyncTaskSuccess) {
                LogUtils.d("UMapManager", " UseMapTask run set map fail 2222");
                response.setCode(UMapCode.ERR_SET_MAP);
                // Hands response and the stored exception to UMapCodeUtils.convertCodeByTcp after
                // setting ERR_SET_MAP.
                UMapCodeUtils.convertCodeByTcp(response, exception);
                return response;
            }
            LogUtils.d("UMapManager", " UseMapTask run set map success 2222");
            if(mapId != SMALL_MAP_ID) {
                response.setData(true);
                if(response.isSuccess()) {
                    // Observers hear of the change only while response is still successful,
                    // together with the request's remote-client flag.
                    UMapManager.getInstance().getMapOperateObserver().onUsingMapChanged(mapId, request.isByRemoteClient());
                }
            }
            return response;
        }

    }

    /**
     * 比较本地和机器人的地图json文件md5，不一致时将本地地图上传到机器人
     *
     * @param mapId
     * @return 本地文件不存在或md5一致时原样返回response；获取机器人md5失败或上传失败时response带错误码
     */
    private BaseResponse<WriteRequest, Boolean> checkMapMd5AndAutoUploadWhileMd5NotEqual(String mapId, long timeout, BaseResponse<WriteRequest, Boolean> response) {
        // A missing maps directory, map folder or json file means there is nothing to compare, and
        // response comes back unchanged.
        LogUtils.d("UMapManager", "UseMapTask setUseMap checkMapMd5AndAutoUploadWhileMd5NotEqual 000 mapId: " + mapId);


        Context context = UMapManager.getInstance().getContext();
        File mapFolderParent = MapFileUtils.getMapsDir(context);
        if (mapFolderParent == null || !mapFolderParent.exists()) {
            return response;
        }

        File mapFolder = new File(mapFolderParent, mapId);
        // 再判断是否存在mapId的子folder
        if (mapFolder == null || !mapFolder.exists()) {
            return response;
        }

        File mapJsonFile = new File(mapFolder, mapId + ".json");
        // 本地地图json文件不存在时不做比较
        if (mapJsonFile == null || !mapJsonFile.exists()) {
            return response;
        }

        // 计算本地地图的md5
        String localMapIdFileMd5 = Md5Utils.getFileMD5(mapJsonFile, true);
        // Resets the shared flags and remoteMapMd5 so a value from an earlier call cannot be read
        // as this call's reply.
        asyncTaskSuccess = false;
        remoteMapMd5 = null;
        // A non-positive timeout falls back to GET_REMOTE_MAP_MD5. For example, a 300000 ms
        // set-map timeout gives a local wait of up to 300500 ms.
        if(timeout <= 0) {
            timeout = UMapConst.Timeout.GET_REMOTE_MAP_MD5;
        }
        asyncTaskDone = false;
        MapService.Companion.get()
                .getMapIdJsonMd5(mapId)
                .timeout(timeout)
                .done((result)-> {
                    String robotMapMd5 = (String) result;
                    LogUtils.d("UMapManager", "UseMapTask checkMapMd5AndAutoUploadWhileMd5NotEqual remouteMapMd5: " + robotMapMd5);
                    synchronized (lock) {
                        asyncTaskSuccess = true;
                        remoteMapMd5 = robotMapMd5;
                        asyncTaskDone = true;
                        lock.notifyAll();
                    }
                })
                .fail((throwable)-> {
                    synchronized (lock) {
                        asyncTaskSuccess = false;
                        exception = (CodeException) throwable;
                        asyncTaskDone = true;
                        lock.notifyAll();
                    }
                })
                .start();

        LogUtils.d("UMapManager", "UseMapTask checkMapMd5AndAutoUploadWhileMd5NotEqual localMapIdFileMd5: " + localMapIdFileMd5 +"; mapId: "+mapId);

        synchronized (lock) {
            long startWaitTime = System.currentTimeMillis();
            try {
                // The wait is 500 ms longer than the timeout given to the service, so the
                // service's own timeout can report through fail before this counts as a local
                // timeout.
                // the reply may already have arrived before this thread started waiting, and a
                // wakeup without it waits out the rest of the timeout
                long left;
                while (!asyncTaskDone && (left = (timeout + 500) - (System.currentTimeMillis() - startWaitTime)) > 0) {
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                LogUtils.d("UMapManager", " UseMapTask checkMapMd5AndAutoUploadWhileMd5NotEqual run wait InterruptedException: "+e.getMessage());
                response.setCode(UMapCode.ERR_SET_MAP);
                return response;
            }

            if((System.currentTimeMillis() - startWaitTime) >= (timeout+500)) {
                response.setCode(UMapCode.TIMEOUT);
                LogUtils.d("UMapManager", " UseMapTask checkMapMd5AndAutoUploadWhileMd5NotEqual run async  timeout");
                return response;
            }
            if(!asyncTaskSuccess) {
                LogUtils.d("UMapManager", " UseMapTask checkMapMd5AndAutoUploadWhileMd5NotEqual run  fail 2222");
                response.setCode(UMapCode.ERR_SET_MAP);
                UMapCodeUtils.convertCodeByTcp(response, exception);
                return response;
            }
            LogUtils.d("UMapManager", " UseMapTask checkMapMd5AndAutoUploadWhileMd5NotEqual run  success 2222");
            // TextUtils.equals treats two nulls as equal, so a null local md5 matches only a null
            // remote md5.
            if(TextUtils.equals(localMapIdFileMd5, remoteMapMd5)) {
                LogUtils.d("UMapManager", " UseMapTask checkMapMd5AndAutoUploadWhileMd5NotEqual run  md5 equal");
                return response;
            }
            LogUtils.d("UMapManager", " UseMapTask checkMapMd5AndAutoUploadWhileMd5NotEqual run  md5 not equal");
            // On a mismatch the local map is uploaded. uploadMap returns response unchanged on
            // success, so the switch then proceeds.
            return uploadMap(mapId, response);
        }



    }

    /**
     * 调用地图上传
     * @param mapId
     */
    private BaseResponse<WriteRequest, Boolean> uploadMap(String mapId,  BaseResponse<WriteRequest, Boolean> response) {
        LogUtils.d("UMapManager", " UseMapTask uploadMap mapId: "+mapId);

        // 当地图id和当前的地图id相等的时候，可以直接使用currRequestSetMapIdOwnerId
        int ownerId = 0;
        // For the robot's current map, the owner cached by calcMapSize is reused instead of
        // reading map info again.
        if (TextUtils.equals(mapId, currentUseMapId)) {
            ownerId = currRequestSetMapIdOwnerId;
        } else {
            // Otherwise the owner comes from a fresh synchronous map info read. If that read
            // fails, ownerId stays 0 and the upload still goes ahead.
            int timeout = UMapConst.Timeout.READ;
            // 获取地图信息
            ReadRequest readRequest = new ReadRequest.Builder()
                    .setMapId(mapId)
                    .setReadType(UMapConst.READ.MAP_INFO)
                    .setTimeout(timeout)
                    .setRetryTimes(UMapConst.RETRY_TIMES)
                    .build();
            MapReadTask readTask = new MapReadTask();
            readTask.setRequest(readRequest);

            BaseResponse<ReadRequest, MapInfo> readResponse = readTask.run();
            MapInfo mapInfo = null;
            if(readResponse!= null && readResponse.isSuccess()) {
                mapInfo = readResponse.getData();
            }

            if(mapInfo != null) {
                ownerId = mapInfo.getOwnerId();
            }
        }

        // 调用上传任务
        UploadRequest uploadRequest = new UploadRequest.Builder()
                .setMapId(mapId)
                .setOwnerId(ownerId)
                .setUsingMap(false)
                .setTimeout(UMapConst.Timeout.UPLOAD)
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .build();
        // The callback only logs; the outcome is taken from the response that uploadTask.run
        // returns.
        UMapUploadTask uploadTask = new UMapUploadTask(new IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager", " UseMapTask uploadMap upload start");
            }

            @Override
            public void onSuccess(BaseResponse<UploadRequest, Boolean> response) {
                LogUtils.d("UMapManager", " UseMapTask uploadMap upload onSuccess");
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager", " UseMapTask uploadMap upload onFail");
            }

            @Override
            public void onProgressChange(UploadRequest request, float progress) {

            }

        });
        uploadTask.setRequest(uploadRequest);
        LogUtils.d("UMapManager", " UseMapTask uploadMap before run");
        BaseResponse<UploadRequest, Boolean> uploadResponse = uploadTask.run();
        // Success leaves response untouched. Failure copies the upload's code and origin code, or
        // sets ERR_FTP_UPLOAD when no response came back.
        if(uploadResponse != null && uploadResponse.isSuccess()) {
            LogUtils.d("UMapManager", " UseMapTask uploadMap upload success");
            return response;
        } else {

            LogUtils.d("UMapManager", " UseMapTask uploadMap fail");
            response.setCode(uploadResponse == null ? UMapCode.ERR_FTP_UPLOAD : uploadResponse.getCode());
            if(uploadResponse != null) {
                response.setOriginCode(uploadResponse.getOriginCode());
            }
            return response;
        }

    }

    /**
     * Maps an area to a setMap timeout in ms using upper-inclusive bands, from 12 s at 480 or less
     * up to 8 minutes at 30000; larger areas get 15 minutes. For example, 5000 falls in the band
     * up to 6400 and gets 240000 ms. run calls this only with a positive area.
     */
    private int calcSetMapTimeout(double mapSize) {
        int setTimeout;
        if(mapSize <= 480) {
            setTimeout = 12*1000;
        } else if(mapSize <= 720) {
            setTimeout = 30*1000;
        } else if(mapSize <= 1024) {
            setTimeout = 60*1000;
        } else if(mapSize <= 2048) {
            setTimeout = 2*60*1000;
        } else if(mapSize <= 4096) {
            setTimeout = 3*60*1000;
        } else if(mapSize <= 6400) {
            setTimeout = 4 * 60*1000;
        } else if(mapSize <= 8400) {
            setTimeout = 5 * 60*1000;
        } else if(mapSize <= 10000) {
            setTimeout = 6 * 60*1000;
        } else if(mapSize <= 20000) {
            setTimeout = 7 * 60*1000;
        } else if(mapSize <= 30000) {
            setTimeout = 8 * 60*1000;
        } else {
            setTimeout = 15 * 60*1000;
        }
        return setTimeout;
    }
}
