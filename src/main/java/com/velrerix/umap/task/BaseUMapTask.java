/*
 * Default real task: it holds the request, retry count, timing fields and a state value, and its
 * run returns null. State starts as running and becomes finished through onSuccess or onFail, or
 * canceled through cancel. Every read and write of state is synchronized on this object, the same
 * lock AsyncRunTask holds while checking and marking completion.
 */
package com.velrerix.umap.task;

import android.text.TextUtils;

import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.response.BaseResponse;

public class BaseUMapTask<R extends BaseRequest,T extends BaseResponse> implements IRealRunTask<R, T> {

    protected  String taskId;
    // 1 = running, 2 = finished, 3 = canceled
    protected volatile int state=UMapConst.STATE_ING;
    protected volatile boolean runningConflictTask;
    protected R request;
    /**
     * RetryTask takes its retry limit from the request, not from this field.
     */
    protected int retryTimes=UMapConst.RETRY_TIMES;
    protected long enqueueTime;
    protected long startTime;

    public int getTaskType() {
        return UMapConst.TASK_NORMAL;
    }
    public String getTaskId() {
        // Falls back to the request's map id while the id is empty. With no request it stays null
        // and is looked up again on the next call.
        if(TextUtils.isEmpty(taskId)){
            taskId = request==null?null:request.getMapId();
        }
        return taskId;
    }

    public synchronized void setState(int state){
        this.state= state;
    }

    @Override
    public synchronized boolean isRunning() {
        return state == UMapConst.STATE_ING;
    }

    @Override
    public synchronized int getState() {
        return state;
    }

    public int getRetryTimes(){
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes){
        this.retryTimes=retryTimes;
    }
    @Override
    public long getTimeout() {
        // With no request this returns 0, which AsyncRunTask treats as no timeout.
        return request== null?0:request.getTimeout();
    }

    @Override
    public void setTimeout(long timeout) {
        // With no request the timeout is not stored.
        if(request!= null){
            request.setTimeout(timeout);
        }
    }

    @Override
    public long getEnqueueTime() {
        return enqueueTime;
    }

    @Override
    public void setEnqueueTime(long time) {
        this.enqueueTime=time;

    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(long time) {
        this.startTime=time;
    }

    @Override
    public R getRequest() {
        return request;
    }

    public void setRequest(R request){
        this.request=request;
    }

    public T run(){
        // A null result is treated as success by AsyncRunTask.
        return null;
    }

    /**
     * Sets canceled from any state, including finished, and always returns true.
     */
    public boolean cancel(){
        synchronized (this){
            this.state=UMapConst.STATE_CANCELED;
        }
        return true;
    }

    @Override
    public synchronized boolean isCanceled() {
        return state == UMapConst.STATE_CANCELED;
    }
    @Override
    public synchronized boolean isFinished() {
        // Canceled also counts as finished, so no success or failure is delivered after a cancel.
        return isCanceled()|| state == 2;
    }

    @Override
    public void onSuccess() {
        synchronized(this){
            state=2;
        }

    }

    @Override
    public void onFail(CodeException codeException) {
        synchronized(this) {
            state= 2;
        }
    }

    @Override
    public synchronized boolean isRunningConflictTask() {
        return runningConflictTask;
    }

    @Override
    public synchronized void setRunningConflictTask(boolean runningConflictTask) {
        this.runningConflictTask=runningConflictTask;
    }


}
