/*
 * Upgrades a batch of maps by running an UpgradeMapFileTask for each map id in turn, synchronously
 * on the calling thread. Each map gets up to its request's retry count plus one attempts, and the
 * last attempt's response is stored under its map id. A successful upgrade that reports an
 * automatic upgrade is also passed to MapUpgradeManager. The batch response is SUCCESS whenever
 * the id list is non-empty, whatever each map's result. A null or empty list gives ERR_PARAM.
 */
package com.velrerix.umap.task.upgrade;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.module.upgrade.MapUpgradeManager;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.request.UpgradeRequest;
import com.velrerix.umap.request.UpgradeSingleRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;

import java.util.List;
import java.util.Map;

public class UpgradeMapFilesTask extends BaseUMapTask<UpgradeRequest, BaseResponse<UpgradeRequest,
        Map<String, BaseResponse<UpgradeSingleRequest, MapFileData>>>> {

    final String TAG = "UpgradeMapFilesTask";
    Gson gson = new Gson();


    @Override
    public int getTaskType() {
        return UMapConst.TASK_UPGRADE;
    }

    /**
     * Always reports true after the base cancel. run checks isCanceled only at its start, so
     * cancelling mid-batch does not stop the remaining maps.
     */
    @Override
    public boolean cancel() {
        super.cancel();
        return true;
    }

    @Override
    public BaseResponse<UpgradeRequest, Map<String, BaseResponse<UpgradeSingleRequest, MapFileData>>> run() {
        if (isCanceled()) {
            LogUtils.d("UMapManager", " UpgradeMapFilesTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);
        BaseResponse<UpgradeRequest, Map<String, BaseResponse<UpgradeSingleRequest, MapFileData>>> response = new BaseResponse<>();
        response.setOriginRequest(request);
        List<String> mapIds = request.getMapIds();
        if(mapIds != null && !mapIds.isEmpty()){

            // Keyed by mapId. A duplicate id in the list is upgraded again, and its later response
            // replaces the earlier one.
            Map<String, BaseResponse<UpgradeSingleRequest, MapFileData>> resultMap = new ArrayMap<>();
            // One request object is reused for every map, and its per-map fields are overwritten
            // each iteration. The timeout is UPGRADE_ALL, 3,000,000 ms, i.e. 50 minutes.
            UpgradeSingleRequest singleRequest = new UpgradeSingleRequest.Builder()
                    .setTimeout(UMapConst.Timeout.UPGRADE_ALL)
                    .setRetryTimes(UMapConst.RETRY_TIMES)
                    .build();
            boolean result = false;
            int size = mapIds.size();
            int successCount =0;
            int requestTimes = 0;
            UpgradeMapFileTask task = null;
            BaseResponse<UpgradeSingleRequest, MapFileData> upgradeResponseSingle = null;
            for(String mapId : mapIds){
                // Null or empty ids are skipped and get no entry in the result map.
                if(TextUtils.isEmpty(mapId)){
                    continue;
                }
                singleRequest.setMapId(mapId);
                singleRequest.setAutoUploadToRobot(request.isAutoUploadToRobot());
                singleRequest.setAutoFixIds(request.isAutoFixIds());
                singleRequest.setReadMd5(request.isReadMd5());
                // The attempt count is retry times plus one, e.g. retryTimes 2 gives 3 attempts. A
                // negative retryTimes such as -5 gives -4, which the check below raises to 1.
                requestTimes = request.getRetryTimes() + 1;
                if(requestTimes < 1){
                    // upgrade at least once
                    requestTimes = 1;
                }
                result = false;
                while (requestTimes > 0){
                    // Each attempt uses a new UpgradeMapFileTask and calls run directly, so it
                    // blocks this loop until it finishes.
                    task = new UpgradeMapFileTask();
                    task.setRequest(singleRequest);
                    upgradeResponseSingle = task.run();
                    requestTimes--;
                    // A null response counts as a failure, the same as an unsuccessful one, and
                    // the loop retries while attempts remain.
                    if(null == upgradeResponseSingle || !upgradeResponseSingle.isSuccess()){
                        result = false;
                    }else{
                        result = true;
                        successCount ++;
                        break;
                    }
                }
                // The stored value is the last attempt's response. It is null if every attempt
                // returned null.
                resultMap.put(mapId, upgradeResponseSingle);
                // Only a successful upgrade flagged as auto-upgraded is reported. The notification
                // copies the origin request, the flag, the zip MD5 and the code, but no data.
                if(result && upgradeResponseSingle != null && upgradeResponseSingle.isHadAutoUpgraded()){
                    BaseResponse<BaseRequest, Object> upgradeResponse = new BaseResponse<>();
                    upgradeResponse.setOriginRequest(upgradeResponseSingle.getOriginRequest());
                    upgradeResponse.setHadAutoUpgraded(upgradeResponseSingle.isHadAutoUpgraded());
                    upgradeResponse.setMapZipMd5(upgradeResponseSingle.getMapZipMd5());
                    upgradeResponse.setCode(upgradeResponseSingle.getCode());
                    MapUpgradeManager.getInstance().notifyMapUpgradeResult(upgradeResponse);
                }
            }

            // SUCCESS here means the batch ran, not that every map upgraded. Callers must check
            // each entry in the map.
            response.setCode(UMapCode.SUCCESS);
            response.setHadAutoUpgraded(false);
            response.setData(resultMap);
        }else{
            // A null or empty id list returns ERR_PARAM with no data and runs no upgrade.
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " UpgradeMapFilesTask run mapIds is null or empty");
        }
        return response;
    }

}
