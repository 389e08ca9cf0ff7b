/*
 * Shared view of a map task used by RunTask and real tasks: type, id, request, state checks and
 * cancel.
 */
package com.velrerix.umap.task;

import com.velrerix.umap.request.BaseRequest;

public interface IUMapTask<R extends BaseRequest> {
    int getTaskType();

    String getTaskId();

    boolean isRunning();

    int getState();

    R getRequest();

    boolean cancel();

    boolean isCanceled();

    boolean isFinished();


}
