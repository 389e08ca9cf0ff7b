/*
 * Builds remote map read tasks: a non-null ReadRequest is wrapped in a UMapRemoteReaderTask and a
 * RunTask.
 */
package com.velrerix.umap.module;

import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.RunTask;
import com.velrerix.umap.task.read.UMapRemoteReaderTask;

public class UMapRemoteReader extends UMapReader {

    @Override
    public <T> RunTask newReadMapTask(ReadRequest request, IUMapCallback<BaseResponse<ReadRequest, T>> callback) {
        // A null request yields null, and the callback is never told.
        if (request == null) {
            return null;
        }

        UMapRemoteReaderTask task = new UMapRemoteReaderTask();
        task.setRequest(request);
        // Returned unstarted; the caller must call execute().
        return new RunTask<>(task, callback);
    }
}
