/*
 * Loads a map's JSON description from its "map.umap" file and parses it with Gson into a UMapData.
 * The read method picks the source. When this process owns the file provider, it reads from the
 * given directory on disk. Otherwise it ignores that directory and opens the same file through the
 * provider URI as a file descriptor. Both paths read the text line by line, parse it, and log
 * every failure. They return null rather than throwing.
 */
package com.velrerix.umap.task.read;

import android.net.Uri;

import com.google.gson.Gson;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.utils.MapFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;

public class UMapFileReader implements IMapFileReader<UMapData> {

    final static String TAG = "UMapFileReader";

    @Override
    public UMapData read(File file, String mapId) {
        UMapData fileData = null;
        // The ownership check runs before the null check on file, so a non-owner takes the
        // provider path even when file is null.
        if(!UMapManager.getInstance().isFileProviderOwner()){
            LogUtils.d("UMapManager", " UMapFileReader read: by provider");
            return readByProvider(mapId);
        }
        if (null == file ) {
            LogUtils.d("UMapManager", " UMapFileReader read: map dir is null or request is null");
            return null;
        }
        // The argument is treated as the map's directory, e.g. /maps/m1 becomes /maps/m1/map.umap.
        file = new File(file, "map.umap");
        if (!file.exists()) {
            LogUtils.d("UMapManager", " UMapFileReader read: file is not exists");
            return null;
        }
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        try {
            freader = new FileReader(file);
            bufferedReader = new BufferedReader(freader);
            sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators and each line gets "\n" back, so CRLF input is read
            // as LF-only text, which does not change the JSON.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            // An empty file leaves the builder empty, skips parsing and returns null without a log
            // line.
            if (sb.length() > 0) {
                Gson gson = new Gson();
                // The inner catch keeps parse failures apart from I/O failures in the log. Either
                // way fileData stays null.
                try {
                    fileData
                            = gson.fromJson(sb.toString(), UMapData.class);
                    LogUtils.d("UMapManager", " UMapFileReader read: read success");
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    LogUtils.d("UMapManager", " UMapFileReader read: gson parse to obj with exception: " + throwable.getMessage());
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtils.d("UMapManager", " UMapFileReader read: read fail with exception: " + throwable.getMessage());
        } finally {
            // Runs on every path after the try, closing the buffered reader before the FileReader
            // it wraps.
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return fileData;
    }

    @Override
    public UMapData readByProvider(String mapId) {
        // The URI is built from the provider authority, the mapId and the same fixed "map.umap"
        // name used on disk. mapId is not checked here.
        String providerFileUri = MapFileUtils.generateServerProviderUri(UMapManager.getInstance().getProviderAuth(),
                mapId, "map.umap");
        return readByfileDescriptor(FileUtils.getFileProviderDescriptor(UMapManager.getInstance().getContext(),providerFileUri));
    }

    /**
     * Repeats read's line-by-line read and Gson parse, but from an already opened descriptor. A
     * null descriptor, an empty file or any failure gives null.
     */
    private UMapData readByfileDescriptor(FileDescriptor fileDescriptor) {
        if (fileDescriptor == null) {
            LogUtils.d("UMapManager", " UMapFileReader readByProvider: fileDescriptor is null");
            return null;
        }
        UMapData fileData = null;
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        try {
            freader = new FileReader(fileDescriptor);
            bufferedReader = new BufferedReader(freader);
            sb = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            if (sb.length() > 0) {
                Gson gson = new Gson();
                try {
                    fileData
                            = gson.fromJson(sb.toString(), UMapData.class);
                    LogUtils.d("UMapManager", " UMapFileReader readByProvider: read success");
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    LogUtils.d("UMapManager", " UMapFileReader readByProvider: gson parse to obj with exception: " + throwable.getMessage());
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtils.d("UMapManager", " UMapFileReader readByProvider: read fail with exception: " + throwable.getMessage());
        } finally {
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return fileData;
    }
}
