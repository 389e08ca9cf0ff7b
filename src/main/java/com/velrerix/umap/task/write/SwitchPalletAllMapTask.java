/*
 * Applies one pallet size to a list of maps by running a SwitchPalletMapTask synchronously for
 * each map id and collecting each map's outcome. The ids come from the request's extra value, and
 * the target size comes from the request's map data metadata. The response data maps each
 * non-empty id to whether its switch succeeded. Unless every listed id succeeded, the overall code
 * becomes ERR_SWITCH_PALLET and the message carries the success count.
 */
package com.velrerix.umap.task.write;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;

import java.util.List;
import java.util.Map;

/**
 * 同步地图的板子尺寸标识
 */
public class SwitchPalletAllMapTask extends BaseUMapTask<WriteRequest, BaseResponse<WriteRequest, Map<String, Boolean>>> {
    final String TAG = "SwitchPalletAllMapTask";
    Gson gson = new Gson()  ;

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
    public BaseResponse<WriteRequest, Map<String, Boolean>> run() {
        if (isCanceled()) {
            LogUtils.d("UMapManager"," SwitchPalletAllMapTask run task canceled");
            return null;
        }
        setState(UMapConst.STATE_ING);

        BaseResponse<WriteRequest, Map<String, Boolean>> response = new BaseResponse<WriteRequest, Map<String, Boolean>>();
        response.setOriginRequest(request);

        List<String> mapIds = null;
        try {
            // The cast is unchecked. A value that is not a List throws ClassCastException, which
            // is caught here and leaves mapIds null, so the task ends with ERR_PARAM.
            mapIds = (List<String>) request.getExtraValue();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if(mapIds == null || mapIds.isEmpty() ){
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager"," SwitchPalletAllMapTask run mapIds is null or empty");
            return response;
        }

        // The results map is keyed by map id, so a repeated id runs again and its later result
        // overwrites the earlier one.
        Map<String, Boolean> resultMap = new ArrayMap<>();
        // One request object is shared by every per-map run, carrying the requested pallet size;
        // only its map id changes between iterations.
        WriteRequest singleRequest = new WriteRequest.Builder().setExtraValue(request.getMapData().getMetaData().getPalletSize())
                .setTimeout( UMapConst.Timeout.SWITCH_PALLET ).setRetryTimes(UMapConst.RETRY_TIMES).build();
        boolean result = false;
        // The total includes empty ids, which are skipped and never counted as successes. For
        // example, with ["a", "", "b"] where both real ids succeed, successCount is 2 and
        // totalCount is 3, so the task returns ERR_SWITCH_PALLET with "successCode:2".
        int totalCount = mapIds.size();
        int successCount = 0;
        for (String mapId : mapIds) {
            if (TextUtils.isEmpty(mapId)) continue;

            // Reusing one request object works because each run returns before the next map id is
            // set.
            singleRequest.setMapId(mapId);
            SwitchPalletMapTask singleTask = new SwitchPalletMapTask();
            singleTask.setRequest(singleRequest);
            BaseResponse<WriteRequest, Boolean> taskResponse = singleTask.run();//同步方式
            // A null response, such as from a canceled task, counts as a failure.
            if (taskResponse != null && taskResponse.isSuccess()) {
                result = true;
                successCount++;
            } else {
                result = false;
            }
            resultMap.put(mapId, result);
        }
        // The per-map results are set as data even when the overall code reports failure.
        if(successCount != totalCount){
            response.setCode(UMapCode.ERR_SWITCH_PALLET);
            response.setMessage( "successCode:"+successCount );
        }
        response.setData(resultMap);
        return response;
    }



}
