/*
 * Stand-in for the maker's common library (ThreadUtils): main-Looper posting and worker threads.
 */
package com.velrerix.delivery.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts runnables to the main Looper through one Handler, and runs others on a shared cached
 * thread pool.
 */
public class ThreadUtils {
    public static final ThreadUtils INSTANCE = new ThreadUtils();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newCachedThreadPool();

    public boolean isInMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runInMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void runInMainDelay(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void removeRunnable(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public void runInThread(Runnable runnable) {
        workers.execute(runnable);
    }
}
