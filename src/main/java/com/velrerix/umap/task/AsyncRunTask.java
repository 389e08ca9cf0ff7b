/*
 * Runs one real task on a dispatcher thread and reports a single outcome to the callback.
 * TaskDispathcer calls executeOn, which submits this runnable and starts a main-thread timeout.
 * run renames the worker thread and calls execute, which runs the task through RetryTask and
 * reports success or failure. If the timeout fires while the task is still running, it reports
 * TIMEOUT instead. Both report paths cancel the timeout, move to the main thread when the request
 * asks for it, and check and mark completion under the real task's lock. Both the worker path and
 * the timeout path end in TaskDispathcer.finished.
 */
package com.velrerix.umap.task;

import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.ThreadUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.module.upgrade.MapUpgradeManager;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.utils.UMapCodeUtils;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class AsyncRunTask implements Runnable{
    final String TAG="AsyncRunTask";
    /**
     * Worker-thread name used while run is active, for example "UMap abc" for task id abc.
     */
    protected final String name;
    protected RunTask iuMapTask;
    protected IUMapCallback responseCallback;
    /**
     * Built once and reused, so removeRunnable can take back the exact instance that was posted.
     */
    protected Runnable timeoutRunnable;
    /**
     * Kept across executions; a later execute points it at the current real task instead of
     * creating a new one.
     */
    private RetryTask retryTask;

    public AsyncRunTask(String format, Object... args) {
        // Locale.US keeps the formatted name the same whatever the device locale is.
        this.name = String.format(Locale.US, format, args);
    }

    public AsyncRunTask(RunTask iuMapTask, IUMapCallback responseCallback) {
        // A null task gives the name "UMap unkown".
        this("UMap %s", iuMapTask == null ? "unkown": iuMapTask.getTaskId());
        this.iuMapTask=iuMapTask;
        this.responseCallback=responseCallback;
    }

    public IRealRunTask getRealTask(){
        return iuMapTask.getRealRunTask();
    }


    /**
     * The timeout is removed first so it cannot report TIMEOUT after a cancel. The real task's own
     * cancel result is returned. A worker that is already running sees the canceled state in
     * RetryTask or execute and delivers no callback.
     */
    public boolean cancel() {
        cancelTimeout();
        return iuMapTask.getRealRunTask().cancel();
    }

    @Override
    public final void run() {
        // Pool threads are reused, so the finally block puts the original name back even if
        // execute throws.
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(name);
        try {
            execute();
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }

    private void cancelTimeout(){
        if(timeoutRunnable!= null){
            ThreadUtils.INSTANCE.removeRunnable(timeoutRunnable);
        }
    }

    private void startTimeout(long timeout){
        // A timeout of zero or less means no timer is set.
        if(timeout <=0){
            return;
        }
        // Clears any earlier posting so only one timer is pending at a time.
        cancelTimeout();
        if(timeoutRunnable== null){
            timeoutRunnable= new Runnable() {
                @Override
                public void run() {
                    TaskDispathcer taskDispathcer= UMapManager.getInstance().getTaskDispathcer();
                    IRealRunTask realRunTask = iuMapTask.getRealRunTask();
                    // Only a task still in the running state is failed. A finished or canceled
                    // task just gives up its dispatcher slot.
                    if (iuMapTask.isRunning()) {
                        CodeException codeException = new CodeException(UMapCode.TIMEOUT, "executor timeout");
                        LogUtils.d("UMapManager"," AsyncRunTask; executeOn : taskId: "+ realRunTask.getTaskId()+"; future timeoutException");
                        doOnFail(codeException);
                    }
                    taskDispathcer.finished(AsyncRunTask.this);
                }
            };
        }
        ThreadUtils.INSTANCE.runInMainDelay(timeoutRunnable, timeout);

    }

    public void executeOn(ExecutorService executorService) {
        TaskDispathcer taskDispathcer= UMapManager.getInstance().getTaskDispathcer();
        // Must not be called while holding the dispatcher lock, because the rejection path calls
        // finished, which locks and promotes again.
        assert (!Thread.holdsLock(taskDispathcer));
        boolean success = false;
        IRealRunTask realRunTask = iuMapTask.getRealRunTask();
        LogUtils.d("UMapManager"," AsyncRunTask; executeOn : taskId: "+ realRunTask.getTaskId()+" start");
        try {
           long timeout=realRunTask.getTimeout();
            executorService.execute(this);
            // The timer is started only after a successful submit. A rejected submit skips it and
            // goes straight to the catch block.
            startTimeout(timeout);
            success = true;
        } catch (RejectedExecutionException e) {
            CodeException codeException =
                new CodeException(UMapCode.ERR_DISPATCH, "executor rejected");
            codeException.initCause(e);
            doOnFail(codeException);
        } finally {
            // On rejection the slot is released here, since execute will never run to release it.
            if (!success) {
                taskDispathcer.finished(this);
            }
        }
    }

    protected void execute() {
        boolean signalledCallback = false;
        TaskDispathcer taskDispathcer= UMapManager.getInstance().getTaskDispathcer();
        long startTime=System.currentTimeMillis();
        IRealRunTask realRunTask = iuMapTask.getRealRunTask();
        // The start time is stamped before any attempt, so it covers all retries.
        realRunTask.setStartTime(startTime);
        try {
            LogUtils.d("UMapManager"," AsyncRunTask execute:");
            if(retryTask== null){
                retryTask=new RetryTask(realRunTask);
            }else{
                retryTask.setRealRunTask(realRunTask);
            }
            BaseResponse response= retryTask.run();
            // A canceled task gets no callback. The CANCELED response from RetryTask is dropped
            // here.
            if(iuMapTask.isCanceled()){
                LogUtils.d("UMapManager"," AsyncRunTask execute task canceled taskId: "+ iuMapTask.getTaskId());
                signalledCallback=true;
                return;
            }
            // If the timeout has already delivered a failure, the late result is only logged.
            if (!realRunTask.isFinished()) {
                signalledCallback = true;
                // A null response counts as success, so doOnSuccess(null) is called.
                if(response != null && !response.isSuccess()){
                    CodeException exception = new CodeException(response.getCode(), "Err: "+ response.getCode());
                    exception.setOriginCode(response.getOriginCode());
                    doOnFail(exception);
                }else{
                    doOnSuccess(response);

                }
            }else{
                signalledCallback = true;
                LogUtils.d("UMapManager"," AsyncRunTask; execute isFinished");
            }
        } catch (Exception e) {

            // Once the flag is set, an exception came from a callback and is only logged. Before
            // that, it came from the task itself and is reported as ERROR.
            if (signalledCallback) {
                LogUtils.d("AsyncRunTask Callback failure for "+e.getMessage());
            } else {

                CodeException codeException =
                    new CodeException(UMapCode.ERROR, "execute exception");
                codeException.initCause(e);
                doOnFail(codeException);
            }
        } finally {
            long endTime=System.currentTimeMillis();
            LogUtils.d("AsyncRunTask task-id: "+iuMapTask.getTaskId()+"; use time: "+ (endTime-startTime));
            // Every execution releases its dispatcher slot, whatever the outcome.
            taskDispathcer.finished(this);
        }
    }

    private void doOnSuccess(BaseResponse response){
        cancelTimeout();
        IRealRunTask realRunTask = iuMapTask.getRealRunTask();
        BaseRequest baseRequest = realRunTask.getRequest();
        // Posts the same call to the main thread when the request wants UI-thread responses. The
        // re-entered call passes this check because it is already on the main thread.
        if (baseRequest.isResponseOnUiThread() && !ThreadUtils.INSTANCE.isInMain()) {
            ThreadUtils.INSTANCE.runInMain(()->{
                doOnSuccess(response);
            });
            return;
        }
        LogUtils.d("UMapManager"," AsyncRunTask; doOnSuccess : taskId: "+ iuMapTask.getTaskId());
        // Checked and marked under one lock, so a timeout on another thread cannot also deliver.
        synchronized (realRunTask) {
            if (realRunTask.isFinished()) {
                LogUtils.d("UMapManager"," AsyncRunTask; doOnSuccess isFinished");
                return;
            }
            realRunTask.onSuccess();
        }
        if(responseCallback != null){
            responseCallback.onSuccess(response);
        }

        // After the callback, a new response is built from the origin request, upgrade flag, zip
        // md5 and code. It is forwarded to MapUpgradeManager.
        if(response != null && response.isHadAutoUpgraded()) {
            BaseResponse<BaseRequest, Object> upgradeResponse = new BaseResponse<BaseRequest, Object>();
            upgradeResponse.setOriginRequest(response.getOriginRequest());
            upgradeResponse.setHadAutoUpgraded(response.isHadAutoUpgraded());
            upgradeResponse.setMapZipMd5(response.getMapZipMd5());
            upgradeResponse.setCode(response.getCode());
            MapUpgradeManager.getInstance().notifyMapUpgradeResult(upgradeResponse);
        }
    }

    private void doOnFail(CodeException codeException){
        cancelTimeout();
        IRealRunTask realRunTask = iuMapTask.getRealRunTask();
        BaseRequest baseRequest = realRunTask.getRequest();
        // Moves to the main thread in the same way as doOnSuccess.
        if (baseRequest.isResponseOnUiThread() && !ThreadUtils.INSTANCE.isInMain()) {
            ThreadUtils.INSTANCE.runInMain(()->{
                doOnFail(codeException);
            });
            return;
        }
        LogUtils.d("UMapManager"," AsyncRunTask; doOnFail : CodeException: "
            +codeException.getStateMsg()+" " +codeException.getStateMsg());
        synchronized (realRunTask) {
            if (realRunTask.isFinished()) {
                LogUtils.d("UMapManager"," AsyncRunTask; doOnFail isFinished");
                return;
            }
            if(codeException!= null){
                // The user-facing message comes from the code and origin code, using the app
                // context. It is set before the task is marked failed and the callback sees it.
                codeException.setStateMsg(UMapCodeUtils.getCodeMsg(UMapManager.getInstance().getContext(),codeException.getCode(),codeException.getOriginCode()));
            }
            realRunTask.onFail(codeException);
        }
        if(responseCallback != null){
            responseCallback.onFail(codeException);
        }
    }


}
