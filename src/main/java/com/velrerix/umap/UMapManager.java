/*
 * Process-wide singleton that hands out map reader, editor, uploader and downloader
 * implementations, a shared task dispatcher, and an observer that holds operation listeners. init
 * stores the application context and the provider-owner flag. Each of the four get methods checks
 * that flag on every call: owners get the local implementations and others get the remote ones.
 * Every implementation is created on first request and cached, under the instance lock for the
 * getters and under the UMapOperateObserver class lock for the observer.
 */
package com.velrerix.umap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.velrerix.umap.db.UMapDatabase;
import com.velrerix.umap.listener.IMapOperatedListener;
import com.velrerix.umap.module.IUMapDownloader;
import com.velrerix.umap.module.IUMapEditor;
import com.velrerix.umap.module.IUMapReader;
import com.velrerix.umap.module.IUMapUploader;
import com.velrerix.umap.module.UMapDownloader;
import com.velrerix.umap.module.UMapEditor;
import com.velrerix.umap.module.UMapOperateObserver;
import com.velrerix.umap.module.UMapReader;
import com.velrerix.umap.module.UMapRemoteDownloader;
import com.velrerix.umap.module.UMapRemoteEditor;
import com.velrerix.umap.module.UMapRemoteReader;
import com.velrerix.umap.module.UMapRemoteUploader;
import com.velrerix.umap.module.UMapUploader;
import com.velrerix.umap.task.TaskDispathcer;
import com.velrerix.umap.utils.MapFileUtils;

import java.io.File;

public class UMapManager {

    /**
     * Application context stored by init; it stays null until init is called with a non-null
     * context.
     */
    Context context;

    /**
     * For non-owners this is the value given to init; for owners getProviderAuth fills it lazily
     * from manifest meta-data.
     */
    String fileProviderAuth;
    /**
     * Selects the local implementations (true) or the remote ones (false) in getReader, getEditor,
     * getUploader and getDownloader.
     */
    private boolean providerOwner;

    private UMapDatabase db;

    // umap
    private IUMapReader umapRemoteReader;
    /**
     * Remote implementations, created on first use by the get...Client methods and reused
     * afterwards.
     */
    private IUMapEditor umapRemoteEditor;
    private IUMapUploader umapRemoteUploader;
    private IUMapDownloader umapRemoteDownloader;

    UMapReader uMapReader;
    UMapEditor uMapEditor;
    UMapUploader uMapUploader;
    UMapDownloader uMapDownloader;

    TaskDispathcer taskDispathcer;

    /**
     * Volatile so that the double-checked creation in initMapOperateObserver publishes a fully
     * built observer to other threads.
     */
    private volatile UMapOperateObserver mapOperateObserver;

    private UMapManager() {
    }

    /**
     * The JVM initialises this holder on the first getInstance call, which creates the single
     * instance lazily without explicit locking.
     */
    private static class INSTANCE {
        static UMapManager sUMapManager = new UMapManager();
    }

    public static UMapManager getInstance() {
        return INSTANCE.sUMapManager;
    }


    /**
     * A null context is ignored and earlier state is kept. Owners drop pProviderAuth so that
     * getProviderAuth reads it from the manifest. Keeping the application context stops the
     * singleton from holding a shorter-lived context.
     */
    public void init(Context context, String pProviderAuth, boolean providerOwner) {
        if (context == null) {
            return;
        }

        this.context = context.getApplicationContext();
        if (providerOwner) {
            this.providerOwner = true;
        } else {
            this.providerOwner = false;
            this.fileProviderAuth = pProviderAuth;
        }
    }

    public boolean isFileProviderOwner() {
        return providerOwner;
    }

    public boolean isProviderOwner() {
        return providerOwner;
    }

    /**
     * For owners, the first call reads U_MAP_PROVIDER_AUTH from the application meta-data and
     * caches it; any error, such as missing meta-data, is printed and swallowed. If the result is
     * still empty, the maps directory's absolute path is returned uncached, so it is recomputed on
     * each call. Non-owners get init's value unchanged.
     */
    public String getProviderAuth() {
        if (providerOwner) {
            if (TextUtils.isEmpty(fileProviderAuth)) {
                try {
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    fileProviderAuth = appInfo.metaData.getString("U_MAP_PROVIDER_AUTH");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            String result = fileProviderAuth;
            if (TextUtils.isEmpty(result)) {
                File file = MapFileUtils.getMapsDir(context);
                if (file != null) {
                    result = file.getAbsolutePath();
                }
            }
            return result;
        }
        return fileProviderAuth;
    }

    public synchronized TaskDispathcer getTaskDispathcer() {
        if (taskDispathcer == null) {
            taskDispathcer = new TaskDispathcer();
        }
        return taskDispathcer;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Both caches persist, so if a later init flips ownership, the implementation returned also
     * switches.
     */
    public synchronized IUMapReader getReader() {
        if (!isProviderOwner()) {
            return getUMapReaderClient();
        }

        return getUMapReaderServer();
    }

    public synchronized IUMapEditor getEditor() {
        if (!isProviderOwner()) {
            return getEditorClient();
        }

        return getEditorServer();
    }

    public synchronized IUMapUploader getUploader() {
        if (!isProviderOwner()) {
            return getUploaderClient();
        }

        return getUploaderServer();
    }

    public synchronized IUMapDownloader getDownloader() {
        if (!isProviderOwner()) {
            return getDownloaderClient();
        }

        return getDownloaderServer();
    }

    public synchronized IUMapReader getUMapReaderServer() {
        if (uMapReader == null) {
            uMapReader = new UMapReader();
        }
        return uMapReader;
    }

    public synchronized UMapEditor getEditorServer() {
        if (uMapEditor == null) {
            uMapEditor = new UMapEditor();
        }
        return uMapEditor;
    }

    public synchronized UMapUploader getUploaderServer() {
        if (uMapUploader == null) {
            uMapUploader = new UMapUploader();
        }
        return uMapUploader;
    }

    public synchronized UMapDownloader getDownloaderServer() {
        if (uMapDownloader == null) {
            uMapDownloader = new UMapDownloader();
        }
        return uMapDownloader;
    }

    public synchronized IUMapReader getUMapReaderClient() {
        if (this.umapRemoteReader == null) {
            umapRemoteReader = new UMapRemoteReader();
        }
        return umapRemoteReader;
    }

    public synchronized IUMapEditor getEditorClient() {
        if (this.umapRemoteEditor == null) {
            umapRemoteEditor = new UMapRemoteEditor();
        }
        return umapRemoteEditor;
    }

    public synchronized IUMapUploader getUploaderClient() {
        if (this.umapRemoteUploader == null) {
            umapRemoteUploader = new UMapRemoteUploader();
        }
        return umapRemoteUploader;
    }

    public synchronized IUMapDownloader getDownloaderClient() {
        if (this.umapRemoteDownloader == null) {
            umapRemoteDownloader = new UMapRemoteDownloader();
        }
        return umapRemoteDownloader;
    }


    public UMapDatabase getDB() {
        return db;
    }

    /**
     * Locks on the UMapOperateObserver class rather than this, so it never waits on the
     * synchronized getters.
     */
    private void initMapOperateObserver() {
        if (mapOperateObserver == null) {
            synchronized (UMapOperateObserver.class) {
                if (mapOperateObserver == null) {
                    mapOperateObserver = new UMapOperateObserver();
                }
            }
        }
    }

    public UMapOperateObserver getMapOperateObserver() {
        initMapOperateObserver();
        return mapOperateObserver;
    }

    /**
     * 添加地图操作的普通监听器
     *
     * @param listener 普通监听器[IMapOperatedListener]
     */
    public void addMapOperateListener(IMapOperatedListener listener) {
        if (listener == null) {
            return;
        }

        // The observer is created on the first add, so listeners can be added before anything else
        // creates it.
        initMapOperateObserver();
        mapOperateObserver.addMapOperateListener(listener);
    }

    /**
     * 移除地图操作的普通监听器
     *
     * @param listener 普通监听器[IMapOperatedListener]
     */
    public void removeMapOperateListener(IMapOperatedListener listener) {
        if (listener == null) {
            return;
        }

        // If no observer exists there is nothing to remove, so return without creating one; the
        // recheck inside the lock covers a creation racing on another thread.
        if (mapOperateObserver == null) {
            synchronized (UMapOperateObserver.class) {
                if (mapOperateObserver == null) {
                    return;
                }
            }
        }

        mapOperateObserver.removeMapOperateListener(listener);
    }

    /**
     * 清空地图的普通监听器
     */
    public void clearMapOperateListener() {
        // Same early return as removal: clearing never creates the observer.
        if (mapOperateObserver == null) {
            synchronized (UMapOperateObserver.class) {
                if (mapOperateObserver == null) {
                    return;
                }
            }
        }
        mapOperateObserver.clearMapOperateListener();
    }
}
