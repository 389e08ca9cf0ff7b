/*
 * Global queue that controls which AsyncRunTasks get to run. enqueue adds to the waiting deque.
 * promoteAndExecute then moves waiting tasks, in order, into the running deque while they stay
 * under the running limit and free of conflicts, and starts them outside the lock. finished
 * removes a task and promotes again. A conflicting task is skipped but keeps its place in the
 * waiting deque for the next pass. If nothing is running after a finish, the idle callback runs
 * when one is set.
 */
package com.velrerix.umap.task;

import android.text.TextUtils;

import com.velrerix.delivery.common.utils.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import com.velrerix.umap.data.UMapConst;

public class TaskDispathcer {
    final String TAG="UMapTaskDispathcer";
    private ExecutorService executor;
    private int maxTaskCount=UMapConst.MAX_TASK_COUNT;
    private int maxRunningCount=UMapConst.MAX_RUN_COUNT;
    private int runningCount=0;
    Deque<AsyncRunTask> waitingTasks = new ArrayDeque<>();
    Deque<AsyncRunTask> runningTasks = new ArrayDeque<>();
    private Runnable idleCallback;

    public synchronized ExecutorService executorService() {
        if (executor == null) {
            // Cached-style pool: no core threads and no thread limit. The SynchronousQueue hands
            // each task straight to a thread, and idle threads exit after 60 seconds.
            // maxRunningCount, not the pool, limits how many tasks run at once.
            executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), threadFactory("UMap Dispatcher", false));
        }
        return executor;
    }

    public synchronized int getRunningCount() {
        return runningTasks.size();
    }

    public synchronized int queuedCallsCount() {
        return waitingTasks.size();
    }

    public void enqueue(AsyncRunTask task){
        if(task == null){
            return;
        }
        // The enqueue time is stamped before taking the lock.
        task.getRealTask().setEnqueueTime(System.currentTimeMillis());
        synchronized (this) {
            waitingTasks.add(task);
        }
        promoteAndExecute();
    }


    private boolean promoteAndExecute() {
        assert (!Thread.holdsLock(this));
        List<AsyncRunTask> executableTasks = new ArrayList<>();
        boolean isRunning;
        synchronized (this) {
            for (Iterator<AsyncRunTask> i = waitingTasks.iterator(); i.hasNext(); ) {
                AsyncRunTask iuMapTask = i.next();
                // Stops the whole pass once the limit is reached, rather than skipping on to later
                // tasks.
                if (runningTasks.size() >= maxRunningCount) break; // Max capacity.
                // The check also sees tasks admitted earlier in this same pass, so two waiting
                // tasks that conflict are not admitted together.
                if(hasConflictTaskRuning(iuMapTask)) continue; // Conflicts with a running task.
                i.remove();
                executableTasks.add(iuMapTask);
                runningTasks.add(iuMapTask);
            }
            // Taken under the lock, before any of the newly admitted tasks start.
            isRunning =getRunningCount()>0;
        }

        int size=executableTasks.size();
        for (int i = 0; i < size; i++) {
            AsyncRunTask task = executableTasks.get(i);
            // Runs outside the lock, because a rejected submit calls finished, which locks again
            // and promotes.
            task.executeOn(executorService());
        }
        return isRunning;

    }


    /**
     * A conflict is the same task id with a running upgrade or pallet switch task, or anything
     * TaskUtils.isMapTaskConflict reports. A task never conflicts with itself.
     */
    public boolean hasConflictTaskRuning(AsyncRunTask task){
        if(task== null){
            return false;
        }
        IRealRunTask iuMapTask = task.getRealTask();
        if(iuMapTask == null){
            return false;
        }
        synchronized (this) {
            for (Iterator<AsyncRunTask> i = runningTasks.iterator(); i.hasNext(); ) {
                AsyncRunTask runningTask = i.next();
                if(runningTask == null){
                    continue;
                }
                IRealRunTask runningIUmapTask =runningTask.getRealTask();
                // A task never conflicts with itself, whether matched by identity or by equals.
                if(runningIUmapTask == null || runningIUmapTask == iuMapTask || runningIUmapTask.equals(iuMapTask)){
                    continue;
                }
                // If a running upgrade or pallet-switch task has the same id, every other task
                // with that id is blocked.
                if(TextUtils.equals(runningIUmapTask.getTaskId(), iuMapTask.getTaskId())){
                    int taskType = runningIUmapTask.getTaskType();
                    // upgrade task types
                    if(UMapConst.TASK_UPGRADE == taskType || UMapConst.TASK_SWITCH_PALLET== taskType){
                        LogUtils.d("UMapTaskDispathcer hasConflictTaskRuning: upgrade task running");
                        return true;
                    }
                }
                if (TaskUtils.isMapTaskConflict(runningIUmapTask, iuMapTask)) {
                    LogUtils.d("UMapTaskDispathcer hasConflictTaskRuning: "
                        + "running-task-id: "+ runningIUmapTask.getTaskId()
                        +" conflict with request-running-task-id: "+iuMapTask.getTaskId());
                    return true;
                }
            }
        }
        return false;

    }

    public void dequeue(AsyncRunTask task){
        if(task==null){
            return;
        }
        finished(task);

    }

    /**
     * Only the running deque is touched; waiting tasks are not removed here.
     */
    void finished(AsyncRunTask call) {
        finished(runningTasks, call);

    }

    private <T> void finished(Deque<T> tasks, T task) {
        Runnable idleCallback;
        synchronized (this) {
            tasks.remove(task);
            // The idle callback is read under the lock but run outside it.
            idleCallback = this.idleCallback;
        }

        boolean isRunning = promoteAndExecute();

        if (!isRunning && idleCallback != null) {
            idleCallback.run();
        }
    }


    public synchronized List<IRealRunTask> queuedCalls() {
        // Returns an unmodifiable snapshot of the real tasks, in queue order.
        List<IRealRunTask> result = new ArrayList<>();
        for (AsyncRunTask asyncCall : waitingTasks) {
            result.add(asyncCall.getRealTask());
        }
        return Collections.unmodifiableList(result);
    }

    public synchronized List<IRealRunTask> runningCalls() {
        List<IRealRunTask> result = new ArrayList<>();
        for (AsyncRunTask asyncCall : runningTasks) {
            result.add(asyncCall.getRealTask());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Calls each real task's cancel directly, so both deques stay as they are. Canceled tasks
     * still pass through promotion and finished as usual.
     */
    public synchronized void cancelAll() {
        for (AsyncRunTask task : waitingTasks) {
            task.getRealTask().cancel();
        }

        for (AsyncRunTask call : runningTasks) {
            call.getRealTask().cancel();
        }
    }

    synchronized void executed(AsyncRunTask call) {
        // Adds to the running deque without checking the limit or conflicts, and without
        // promoting.
        runningTasks.add(call);
    }

    /**
     * Every thread gets the same name; AsyncRunTask.run renames it for as long as a task is
     * running on it.
     */
    public static ThreadFactory threadFactory(final String name, final boolean daemon) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread result = new Thread(runnable, name);
                result.setDaemon(daemon);
                return result;
            }
        };
    }

}
