/*
 * Contract for the work the dispatcher runs. On top of IUMapTask identity and state, it carries
 * retry count, timeout, enqueue and start times, a synchronous run that returns a response, and
 * onSuccess and onFail hooks that mark completion.
 */
package com.velrerix.umap.task;

import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.response.BaseResponse;

public interface IRealRunTask<R extends BaseRequest,T extends BaseResponse> extends IUMapTask<R> {
    int getRetryTimes();

    void setRetryTimes(int retryTimes);

    long getTimeout();

    void setTimeout(long timeout);

    long getEnqueueTime();

    void setEnqueueTime(long time);

    long getStartTime();

    void setStartTime(long time);

    void setRequest(R request);

    T run();

    void onSuccess();

    void onFail(CodeException codeException);

    boolean isRunningConflictTask();
    void setRunningConflictTask(boolean runningConflictTask);

}
