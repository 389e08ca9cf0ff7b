/*
 * Loads mapId.json into a MapIdJsonFileData. When this process owns the map files it reads
 * straight from a directory, and otherwise it reads through a file descriptor for that file's
 * provider URI. Both paths read the whole text line by line and parse it with Gson. A missing
 * file, a null descriptor, empty content or any read or parse error returns null after logging,
 * and the readers are closed in finally.
 */
package com.velrerix.umap.task.read;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.MapIdJsonFileData;
import com.velrerix.umap.utils.MapFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;

/**
 * map id json 文件读取类
 */

public class MapIdJsonFileReader implements IMapFileReader<MapIdJsonFileData> {
    static final String TAG = "MapIdJsonFileReader";


    @Override
    public MapIdJsonFileData read(File requestFile, String mapId) {
        // A process that does not own the map files reads through the provider, and requestFile is
        // ignored in that case.
        if (!UMapManager.getInstance().isFileProviderOwner()) {
            LogUtils.d("UMapManager"," MapIdJsonFileReader read: by provider");
            return readByProvider(mapId);
        }
        // Checked only on the direct path; the provider path passes mapId on without this check.
        if (requestFile == null || TextUtils.isEmpty(mapId)) {
            LogUtils.d("UMapManager"," MapIdJsonFileReader read: map dir is null or request is null");
            return null;
        }
        // For example, requestFile /maps and mapId floor1 give /maps/floor1.json.
        File file = new File(requestFile, mapId + ".json");
        if (!file.exists()) {
            LogUtils.d("UMapManager"," MapIdJsonFileReader read: file is not exists");
            return null;
        }
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        MapIdJsonFileData fileData = null;
        StringBuilder sb = null;
        try {
            freader = new FileReader(file);
            bufferedReader = new BufferedReader(freader);
            sb = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops the line terminators, so a newline is put back after each line,
                // which Gson skips as whitespace.
                sb.append(line).append("\n");
            }
            // An empty file leaves sb empty, so parsing is skipped and null is returned.
            if (sb.length() > 0) {
                Gson gson = new Gson();
                // The inner catch logs a parse error separately from an I/O error caught by the
                // outer one, and both leave fileData null.
                try {
                    fileData = gson.fromJson(sb.toString(), MapIdJsonFileData.class);
                    LogUtils.d("UMapManager"," MapIdJsonFileReader read: read success");
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtils.d("UMapManager"," MapIdJsonFileReader read: gson parse to obj with exception: "+e.getMessage());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager"," MapIdJsonFileReader read: read fail with exception: "+e.getMessage());
        } finally {
            // The buffered reader is closed before the FileReader it wraps.
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return fileData;
    }

    @Override
    public MapIdJsonFileData readByProvider(String mapId) {
        // The provider URI is built from the manager's provider authority, the map id and the file
        // name mapId.json; a null descriptor makes readByfileDescriptor return null.
        FileDescriptor fd = FileUtils.getFileProviderDescriptor(UMapManager.getInstance().getContext(),
                MapFileUtils.generateServerProviderUri(UMapManager.getInstance().getProviderAuth(), mapId, mapId + ".json"));
        return readByfileDescriptor(fd);
    }

    /**
     * Same reading and parsing steps as read, but over a descriptor obtained from the provider
     * instead of a File.
     */
    private MapIdJsonFileData readByfileDescriptor(FileDescriptor fileDescriptor) {

        if (fileDescriptor == null) {
            LogUtils.d("UMapManager"," MapIdJsonFileReader readByProvider: fileDescriptor is null");
            return null;
        }
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        MapIdJsonFileData fileData = null;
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
                    fileData = gson.fromJson(sb.toString(), MapIdJsonFileData.class);
                    LogUtils.d("UMapManager"," MapIdJsonFileReader readByProvider: read success");
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtils.d("UMapManager"," MapIdJsonFileReader readByProvider: gson parse to obj with exception: "+e.getMessage());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager"," MapIdJsonFileReader readByProvider: read fail with exception: "+e.getMessage());
        } finally {
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return fileData;
    }
}
