/*
 * Public handle that pairs a real task with its callback. State queries pass through to the real
 * task. execute wraps it in a new AsyncRunTask and enqueues it on the global dispatcher. cancel
 * goes through that AsyncRunTask, so its pending timeout is removed along with the task.
 */
package com.velrerix.umap.task;

import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.request.BaseRequest;

public class RunTask<R extends BaseRequest> implements IUMapTask<R> {
    IRealRunTask realRunTask;
    IUMapCallback callback ;
    AsyncRunTask asyncRunTask;

    public RunTask(IRealRunTask realRunTask, IUMapCallback callback) {
        this.realRunTask = realRunTask;
        this.callback = callback;
    }

    @Override
    public int getTaskType() {
        return realRunTask.getTaskType();
    }
    @Override
    public String getTaskId() {
        return realRunTask.getTaskId();
    }

    @Override
    public boolean isRunning() {
        return realRunTask.isRunning();
    }

    @Override
    public int getState() {
        return realRunTask.getState();
    }

    @Override
    public R getRequest() {
        return (R) realRunTask.getRequest();
    }


    @Override
    public boolean cancel() {
        // A finished task reports true and its state is left as it is.
        if(realRunTask.isFinished()){
            return true;
        }
        if(asyncRunTask!= null){
            return asyncRunTask.cancel();
        }
        // Never executed: returns true without marking the task canceled.
        return true;
    }

    public IRealRunTask getRealRunTask() {
        return realRunTask;
    }

    public IUMapCallback getCallback() {
        return callback;
    }

    @Override
    public boolean isCanceled() {
        return realRunTask.isCanceled();
    }

    @Override
    public boolean isFinished() {
        return realRunTask.isFinished();
    }

    public void execute(){
        // A task that is queued or running and not yet finished is not enqueued a second time.
        // Once it finishes, execute creates a fresh AsyncRunTask.
        if(asyncRunTask!= null && !realRunTask.isFinished()){
            LogUtils.d("RunTask task is run ed");
        }else{
            asyncRunTask= new AsyncRunTask(this, callback);
            UMapManager.getInstance().getTaskDispathcer().enqueue(asyncRunTask);
        }
    }


}
