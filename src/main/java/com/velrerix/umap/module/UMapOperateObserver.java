/*
 * Fans map-operation events out to any number of registered listeners: the class is itself an
 * IMapOperatedListener, so one instance can be handed to an event source and forward each of its
 * six callbacks to every listener in its list. Listeners are added, removed or cleared through the
 * three public registry methods, which share one lazily created copy-on-write list. Every callback
 * first moves onto the thread ThreadUtils treats as main, logs the event, then calls each listener
 * in turn, catching and logging any throwable so one failing listener cannot stop delivery to the
 * rest.
 */
package com.velrerix.umap.module;

import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.ThreadUtils;
import com.velrerix.umap.listener.IMapOperatedListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds no state besides the listener list, so separate instances keep separate registries; the
 * lock used to create that list is on the class object, though, and so is shared by all instances.
 */
public class UMapOperateObserver implements IMapOperatedListener {

    private static final String TAG = "UMapOperateObserver";

    /**
     * Stays null until the first non-null listener is added; a copy-on-write list lets dispatch
     * loops iterate a snapshot while other threads add or remove listeners, without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<IMapOperatedListener> listeners;

    /**
     * Creates the list at most once: the second null check inside the lock stops two threads that
     * both saw null from each creating a list, which would lose the listener added to the list
     * that gets replaced.
     */
    private void initListeners() {
        if (this.listeners == null) {
            synchronized (UMapOperateObserver.class) {
                if (this.listeners == null) {
                    listeners = new CopyOnWriteArrayList<>();
                }
            }
        }
    }

    /**
     * Treats a never-created list the same as an empty one, which lets remove, clear and every
     * dispatch method return early without touching a null field.
     */
    private boolean hasListener() {
        return listeners == null ? false : !listeners.isEmpty();
    }

    /**
     * Ignores null, so no null is ever stored through this method; the list is created here, on
     * the first real registration.
     */
    public void addMapOperateListener(IMapOperatedListener listener) {
        if (listener == null) {
            return;
        }
        initListeners();
        // Keeps registration idempotent: adding the same listener twice still yields one delivery
        // per event, since contains compares with equals.
        if (this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
    }

    /**
     * A null listener or an uncreated or empty list makes this a no-op; removal matches by equals,
     * so an equal but distinct instance is removed too.
     */
    public void removeMapOperateListener(IMapOperatedListener listener) {
        if (listener == null) {
            return;
        }
        if (!hasListener()) {
            return;
        }
        this.listeners.remove(listener);
    }

    /**
     * Empties the list but keeps the list object, so later adds find it already created.
     */
    public void clearMapOperateListener() {
        if (!hasListener()) {
            return;
        }
        this.listeners.clear();
    }

    /**
     * Delivers a change of the map in use. Called off the main thread, it re-submits itself
     * through runInMain with the same arguments and returns at once, so the logging and listener
     * calls below run only in the re-entered call where isInMain is true; the caller gets no
     * signal of when delivery happens.
     */
    @Override
    public void onUsingMapChanged(String mapId, boolean byRemoteClient) {
        if (!ThreadUtils.INSTANCE.isInMain()) {
            //将事件放到主线程发送
            ThreadUtils.INSTANCE.runInMain(() -> onUsingMapChanged(mapId, byRemoteClient));
            return;
        }
        LogUtils.d("UMapManager", " UMapOperateObserver onUsingMapChanged mapId: " + mapId);
        if (!hasListener()) {
            LogUtils.d("UMapManager", " UMapOperateObserver onUsingMapChanged mapId: " + mapId + "; no listeners");
            return;
        }
        try {
            // Iterates a snapshot taken when the loop starts: a listener added or removed during
            // this pass, even by another listener, only affects later events.
            for (IMapOperatedListener listener : this.listeners) {
                if (listener == null) {
                    continue;
                }
                // Guards each listener on its own, so if the second of three listeners throws, the
                // third is still called; only the message is logged, not the stack trace.
                try {
                    listener.onUsingMapChanged(mapId, byRemoteClient);
                } catch (Throwable th) {
                    LogUtils.d("UMapManager", " UMapOperateObserver onUsingMapChanged mapId: " + mapId + "; inner exception: " + th.getMessage());
                }
            }
        } catch (Throwable throwable) {
            // Reached only for a throwable raised outside a single listener call, such as by the
            // iteration itself; unlike the inner catch, it prints the stack trace before logging.
            throwable.printStackTrace();
            LogUtils.d("UMapManager", " UMapOperateObserver onUsingMapChanged mapId: " + mapId + "; outer exception: " + throwable.getMessage());
        }
    }

    /**
     * Same dispatch steps as onUsingMapChanged for a relocated pose; x, y and theta are captured
     * by the lambda, so the re-posted main-thread call delivers the same pose unchanged.
     */
    @Override
    public void onRelocationChanged(float x, float y, float theta, boolean byRemoteClient) {
        if (!ThreadUtils.INSTANCE.isInMain()) {
            //将事件放到主线程发送
            ThreadUtils.INSTANCE.runInMain(() -> onRelocationChanged(x, y, theta, byRemoteClient));
            return;
        }
        LogUtils.d("UMapManager", " UMapOperateObserver onRelocationChanged x: " + x + "; y: " + y + "; theta: " + theta);
        if (!hasListener()) {
            LogUtils.d("UMapManager", " UMapOperateObserver onRelocationChanged " + " x: " + x + "; y: " + y + "; theta: " + theta + "; no listeners");
            return;
        }
        try {
            for (IMapOperatedListener listener : this.listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onRelocationChanged(x, y, theta, byRemoteClient);
                } catch (Throwable th) {
                    LogUtils.d("UMapManager", " UMapOperateObserver onRelocationChanged " + " x: " + x + "; y: " + y + "; theta: " + theta + "; inner exception: " + th.getMessage());
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtils.d("UMapManager", " UMapOperateObserver onRelocationChanged " + " x: " + x + "; y: " + y + "; theta: " + theta + "; outer exception: " + throwable.getMessage());
        }
    }

    /**
     * Forwards a rename together with the previous MD5 value; the entry log records the new name
     * and MD5, while the no-listener log line records only the map id.
     */
    @Override
    public void onMapNameChanged(String mapId, String newMapName, String lastMd5, boolean byRemoteClient) {
        if (!ThreadUtils.INSTANCE.isInMain()) {
            //将事件放到主线程发送
            ThreadUtils.INSTANCE.runInMain(() -> onMapNameChanged(mapId, newMapName, lastMd5, byRemoteClient));
            return;
        }
        LogUtils.d("UMapManager", " UMapOperateObserver onMapNameChanged mapId: " + mapId + "; newMapName: " + newMapName + "; md5: " + lastMd5);
        if (!hasListener()) {
            LogUtils.d("UMapManager", " UMapOperateObserver onMapNameChanged mapId: " + mapId + "; no listeners");
            return;
        }
        try {
            for (IMapOperatedListener listener : this.listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onMapNameChanged(mapId, newMapName, lastMd5, byRemoteClient);
                } catch (Throwable th) {
                    LogUtils.d("UMapManager", " UMapOperateObserver onMapNameChanged mapId: " + mapId + "; inner exception: " + th.getMessage());
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtils.d("UMapManager", " UMapOperateObserver onMapNameChanged mapId: " + mapId + "; outer exception: " + throwable.getMessage());
        }
    }

    /**
     * Forwards a deletion of mapId to every listener on the main thread, following the same thread
     * switch, snapshot and per-listener catch steps as the other callbacks.
     */
    @Override
    public void onMapDeleted(String mapId, boolean byRemoteClient) {
        if (!ThreadUtils.INSTANCE.isInMain()) {
            //将事件放到主线程发送
            ThreadUtils.INSTANCE.runInMain(() -> onMapDeleted(mapId, byRemoteClient));
            return;
        }
        LogUtils.d("UMapManager", " UMapOperateObserver onMapDeleted mapId: " + mapId);
        if (!hasListener()) {
            LogUtils.d("UMapManager", " UMapOperateObserver onMapDeleted mapId: " + mapId + "; no listeners");
            return;
        }
        try {
            for (IMapOperatedListener listener : this.listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onMapDeleted(mapId, byRemoteClient);
                } catch (Throwable th) {
                    LogUtils.d("UMapManager", " UMapOperateObserver onMapDeleted mapId: " + mapId + "; inner exception: " + th.getMessage());
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtils.d("UMapManager", " UMapOperateObserver onMapDeleted mapId: " + mapId + "; outer exception: " + throwable.getMessage());
        }
    }

    /**
     * Forwards a write of map data with its MD5 value; the caller's arguments are captured
     * unchanged when the call is re-posted to the main thread.
     */
    @Override
    public void onMapWrited(String mapId, String lastMd5, boolean byRemoteClient) {
        if (!ThreadUtils.INSTANCE.isInMain()) {
            //将事件放到主线程发送
            ThreadUtils.INSTANCE.runInMain(() -> onMapWrited(mapId, lastMd5, byRemoteClient));
            return;
        }
        LogUtils.d("UMapManager", " UMapOperateObserver onMapWrited mapId: " + mapId + "; md5: " + lastMd5);
        if (!hasListener()) {
            LogUtils.d("UMapManager", " UMapOperateObserver onMapWrited mapId: " + mapId + "; no listeners");
            return;
        }
        try {
            for (IMapOperatedListener listener : this.listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onMapWrited(mapId, lastMd5, byRemoteClient);
                } catch (Throwable th) {
                    LogUtils.d("UMapManager", " UMapOperateObserver onMapWrited mapId: " + mapId + "; inner exception: " + th.getMessage());
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtils.d("UMapManager", " UMapOperateObserver onMapWrited mapId: " + mapId + "; outer exception: " + throwable.getMessage());
        }
    }

    /**
     * Forwards notice of a map upload to the robot with the same dispatch steps; like every
     * callback here it returns nothing, so a listener's failure shows only in the log.
     */
    @Override
    public void onMapUploadedToRobot(String mapId, String lastMd5, boolean byRemoteClient) {
        if (!ThreadUtils.INSTANCE.isInMain()) {
            //将事件放到主线程发送
            ThreadUtils.INSTANCE.runInMain(() -> onMapUploadedToRobot(mapId, lastMd5, byRemoteClient));
            return;
        }
        LogUtils.d("UMapManager", " UMapOperateObserver onMapUploadedToRobot mapId: " + mapId + "; md5: " + lastMd5);
        if (!hasListener()) {
            LogUtils.d("UMapManager", " UMapOperateObserver onMapUploadedToRobot mapId: " + mapId + "; no listeners");
            return;
        }
        try {
            for (IMapOperatedListener listener : this.listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onMapUploadedToRobot(mapId, lastMd5, byRemoteClient);
                } catch (Throwable th) {
                    LogUtils.d("UMapManager", " UMapOperateObserver onMapUploadedToRobot mapId: " + mapId + "; inner exception: " + th.getMessage());
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtils.d("UMapManager", " UMapOperateObserver onMapUploadedToRobot mapId: " + mapId + "; outer exception: " + throwable.getMessage());
        }
    }
}
