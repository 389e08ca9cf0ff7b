/*
 * Loads a map's map.pw file into a PwFileData by parsing its content as JSON. It reads from the
 * map directory when this process owns the file provider, and otherwise from a provider URI built
 * from the map ID. Both paths gather the whole text line by line, pass it to Gson once, and return
 * the result unchanged. A missing or empty file, a null descriptor, or any read or parse error
 * gives null, with a debug log line for each case.
 */
package com.velrerix.umap.task.read;

import com.google.gson.Gson;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.PwFileData;
import com.velrerix.umap.utils.MapFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;

public class MapPwFileReader implements IMapFileReader<PwFileData> {

    /**
     * TAG is not used by the logging below, which passes the literal "UMapManager" as its tag.
     */
    final static String TAG = "MapPwFileReader";

    @Override
    public PwFileData read(File mapDir, String mapID) {
        // Non-owners are routed to the provider before any argument is checked, so mapDir is
        // ignored on that path.
        if (!UMapManager.getInstance().isFileProviderOwner()) {
            LogUtils.d("UMapManager", " MapPwFileReader read: by provider");
            return readByProvider(mapID);
        }
        // Only mapDir is checked; mapID plays no part in the local path, because the name is
        // always map.pw.
        if (mapDir == null) {
            LogUtils.d("UMapManager", " MapPwFileReader read: map dir is null or request is null");
            return null;
        }
        // The .pw extension notwithstanding, the content is parsed as JSON below.
        File file = new File(mapDir, "map.pw");
        if (!file.exists()) {
            LogUtils.d("UMapManager", " MapPwFileReader read: file is not exists");
            return null;
        }
        PwFileData fileData = null;
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        try {
            freader = new FileReader(file);
            bufferedReader = new BufferedReader(freader);
            sb = new StringBuilder();
            String line = null;
            // Each stripped line terminator is put back as "\n", so an empty file leaves sb at
            // length 0.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            // An empty file skips parsing, and null is returned.
            if (sb.length() > 0) {
                Gson gson = new Gson();
                try {
                    fileData = gson.fromJson(sb.toString(), PwFileData.class);
                    LogUtils.d("UMapManager", " MapPwFileReader read: read success");
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtils.d("UMapManager", " MapPwFileReader read: gson parse to obj with exception: " + e.getMessage());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " MapPwFileReader read: read fail with exception: " + e.getMessage());
        } finally {
            // The buffered reader is closed before the FileReader it wraps.
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return fileData;
    }

    @Override
    public PwFileData readByProvider(String mapID) {
        // The URI is built from the provider authority, the map ID, and the fixed file name
        // "map.pw".
        return readByfileDescriptor(FileUtils.getFileProviderDescriptor(UMapManager.getInstance().getContext(),
                MapFileUtils.generateServerProviderUri(UMapManager.getInstance().getProviderAuth(), mapID, "map.pw")));
    }

    /**
     * Repeats read's parsing steps on an open descriptor, logging under "readByProvider"; a null
     * descriptor returns null at once.
     */
    private PwFileData readByfileDescriptor(FileDescriptor fileDescriptor) {
        if (fileDescriptor == null) {
            LogUtils.d("UMapManager", " MapPwFileReader readByProvider: fileDescriptor is null");
            return null;
        }
        PwFileData fileData = null;
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        try {
            // FileReader decodes the bytes with the platform default charset.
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
                    fileData = gson.fromJson(sb.toString(), PwFileData.class);
                    LogUtils.d("UMapManager", " MapPwFileReader readByProvider: read success");
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtils.d("UMapManager", " MapPwFileReader readByProvider: gson parse to obj with exception: " + e.getMessage());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " MapPwFileReader readByProvider: read fail with exception: " + e.getMessage());
        } finally {
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return fileData;
    }

}
