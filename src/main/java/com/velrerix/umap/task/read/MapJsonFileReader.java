/*
 * Loads a map's map.json into a MapJsonFileData, from the map directory when this process owns the
 * file provider and through a provider URI otherwise. Both paths read the whole file line by line
 * and parse it once with Gson. A missing file, an empty file, a null descriptor, or any read or
 * parse error returns null, and each case is logged. The file name is fixed, so mapID matters only
 * on the provider path, and the parsed data is returned without changes.
 */
package com.velrerix.umap.task.read;

import com.google.gson.Gson;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.MapJsonFileData;
import com.velrerix.umap.utils.MapFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;

public class MapJsonFileReader implements IMapFileReader<MapJsonFileData> {

    /**
     * TAG is not used by the logging below, which passes the literal "UMapManager" as its tag.
     */
    final static String TAG = "MapJsonFileReader";

    @Override
    public MapJsonFileData read(File mapDir, String mapID) {
        // Non-owners are routed to the provider before any argument is checked, so mapDir is never
        // looked at on that path.
        if (!UMapManager.getInstance().isFileProviderOwner()) {
            LogUtils.d("UMapManager", " MapJsonFileReader read: by provider");
            return readByProvider(mapID);
        }
        // Only mapDir is checked here; mapID plays no part in the local path, because the file is
        // always mapDir/map.json.
        if (mapDir == null) {
            LogUtils.d("UMapManager", " MapJsonFileReader read: map dir is null or request is null");
            return null;
        }
        File file = new File(mapDir, "map.json");
        if (!file.exists()) {
            LogUtils.d("UMapManager", " MapJsonFileReader read: file is not exists");
            return null;
        }
        MapJsonFileData fileData = null;
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        try {
            freader = new FileReader(file);
            bufferedReader = new BufferedReader(freader);
            sb = new StringBuilder();
            String line = null;
            // Each stripped line terminator is put back as "\n", so an empty file leaves sb empty
            // and skips parsing.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            if (sb.length() > 0) {
                Gson gson = new Gson();
                try {
                    fileData = gson.fromJson(sb.toString(), MapJsonFileData.class);
                    LogUtils.d("UMapManager", " MapJsonFileReader read: read success");
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtils.d("UMapManager", " MapJsonFileReader read: gson parse to obj with exception: " + e.getMessage());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " MapJsonFileReader read: read fail with exception: " + e.getMessage());
        } finally {
            StreamUtils.closeStream(bufferedReader);
            // The buffered reader is closed before the FileReader it wraps.
            StreamUtils.closeStream(freader);
        }
        return fileData;
    }

    @Override
    public MapJsonFileData readByProvider(String mapID) {
        // The map ID selects the map in the URI, while the file name stays "map.json".
        return readByfileDescriptor(FileUtils.getFileProviderDescriptor(UMapManager.getInstance().getContext(),
                MapFileUtils.generateServerProviderUri(UMapManager.getInstance().getProviderAuth(), mapID, "map.json")));
    }

    /**
     * Repeats read's parsing steps on an open descriptor; its log lines carry the same text as
     * read's, so the log does not show which path ran.
     */
    private MapJsonFileData readByfileDescriptor(FileDescriptor fileDescriptor) {
        if (fileDescriptor == null) {
            LogUtils.d("UMapManager", " MapJsonFileReader readByProvider: fileDescriptor is null");
            return null;
        }
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        MapJsonFileData fileData = null;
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
                    fileData = gson.fromJson(sb.toString(), MapJsonFileData.class);
                    LogUtils.d("UMapManager", " MapJsonFileReader read: read success");
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtils.d("UMapManager", " MapJsonFileReader read: gson parse to obj with exception: " + e.getMessage());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " MapJsonFileReader read: read fail with exception: " + e.getMessage());
        } finally {
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return fileData;
    }
}
