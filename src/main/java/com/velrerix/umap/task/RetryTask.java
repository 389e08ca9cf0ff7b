/*
 * Runs a real task synchronously and repeats it while it returns a failed response, up to the
 * request's retry count. Cancellation is checked before the first run and after each run, so a
 * canceled task gives back a response coded CANCELED, or null.
 */
package com.velrerix.umap.task;

import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.response.BaseResponse;

public class RetryTask {
    static final String TAG="RetryTask";
    /**
     * Counts the retries this instance has made; run only ever increments it.
     */
    int retryTimes=0;
    private IRealRunTask realRunTask;


    public RetryTask(IRealRunTask realRunTask) {
        this.realRunTask=realRunTask;
    }

    public IRealRunTask getRealRunTask() {
        return realRunTask;
    }

    public void setRealRunTask(IRealRunTask realRunTask) {
        this.realRunTask = realRunTask;
    }

    public BaseResponse run() {
        LogUtils.d("UMapManager"," RetryTask run");
        if (realRunTask == null) {
            return null;
        }
        if (realRunTask.isCanceled()) {
            LogUtils.d("UMapManager"," RetryTask run isCanceled 000");
            // Canceled before starting: a new response is returned and the task is never run.
            BaseResponse response = new BaseResponse();
            response.setCode(UMapCode.CANCELED);
            return response;
        }
        BaseResponse response = realRunTask.run();
        if (realRunTask.isCanceled()) {
            LogUtils.d("UMapManager"," RetryTask run isCanceled 111");
            if (response != null) {
                response.setCode(UMapCode.CANCELED);
            }
            return response;
        }
        if (response != null && !response.isSuccess()) {
            BaseRequest request = realRunTask.getRequest();
            int totalTimes = request.getRetryTimes();
            // With a retry count of 2 and every attempt failing, the task runs three times in
            // total: once at first, then at counts 1 and 2.
            while (retryTimes < totalTimes) {
                retryTimes++;
                LogUtils.d("UMapManager"," RetryTask run requestTimes requestTimes\uff1a "+ retryTimes+"; totalTimes: "+ totalTimes);
                response = realRunTask.run();
                if (realRunTask.isCanceled()) {
                    LogUtils.d("UMapManager"," RetryTask run isCanceled 222");
                    if (response != null) {
                        response.setCode(UMapCode.CANCELED);
                    }
                    break;
                }
                // Retrying stops on a null response as well as on success.
                if (response == null || response.isSuccess()) {
                    break;
                }
            }
        }
        return response;
    }
    public boolean cancel() {
        if(realRunTask!= null){
            return realRunTask.cancel();
        }
        // With no task there is nothing to cancel, so it returns true.
        return true;
    }

}
