/*
 * Singleton that fans map upgrade results out to registered listeners. The listener list is
 * created lazily by the synchronized addListener, which also skips listeners already present by
 * equals. Remove, clear and notify do nothing until the first add has created the list. A null
 * response is dropped before any listener is called.
 */
package com.velrerix.umap.module.upgrade;

import com.velrerix.umap.response.BaseResponse;

import java.util.concurrent.CopyOnWriteArrayList;

public class MapUpgradeManager {
    private CopyOnWriteArrayList<IMapUpgradeListener> listeners;
    /**
     * Holder class: the JVM initializes it on the first getInstance() call, so the single instance
     * is created lazily and thread-safely without locking.
     */
    private static class INSTANCE {
        static MapUpgradeManager sInstance = new MapUpgradeManager();
    }

    private MapUpgradeManager() {
    }

    public static MapUpgradeManager getInstance() {
        return INSTANCE.sInstance;
    }

    public synchronized void addListener(IMapUpgradeListener listener) {
        if (listener == null) {
            return;
        }

        // Created only here, under the method lock, so two concurrent first adds cannot create two
        // lists.
        if (null == listeners) {
            listeners = new CopyOnWriteArrayList<>();
        }

        // The contains check and the add run under the same lock, so concurrent calls to
        // addListener cannot register one listener twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IMapUpgradeListener listener) {
        if (listener == null) {
            return;
        }

        // Before the first add, or once the list is empty, there is nothing to remove.
        if (null == listeners || listeners.isEmpty()) {
            return;
        }

        listeners.remove(listener);
    }

    public void clearListener() {
        if (null == listeners || listeners.isEmpty()) {
            return;
        }

        listeners.clear();
    }

    public void notifyMapUpgradeResult(BaseResponse response) {
        if (response == null) {
            return;
        }

        if (null == listeners || listeners.isEmpty()) {
            return;
        }

        // Iterating a CopyOnWriteArrayList uses a snapshot, so listeners may add or remove
        // themselves inside the callback. The catch sits inside the loop, so one throwing
        // listener does not stop delivery to those after it.
        for (IMapUpgradeListener next : listeners) {
            if (next == null) {
                continue;
            }

            try {
                next.onMapUpgradeResult(response);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
