/*
 * Loads the per-map JSON record named after the map ID into a MapFileData. It reads the record
 * straight from the map directory, or through a provider URI when this process does not own the
 * file provider. Both paths read the whole text line by line, parse it once with Gson, then turn
 * pallet size codes 0 and 1 in the extras into the UMapConst sizes. read chooses the path, and
 * readByProvider builds the URI and hands the opened descriptor to readByfileDescriptor. Failures
 * are logged and come back as null instead of being thrown.
 */
package com.velrerix.umap.task.read;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.utils.MapFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;

public class MapIdJsonFileReaderV2 implements IMapFileReader<MapFileData> {

    /**
     * TAG is not used by the logging below, which passes the literal "UMapManager" as its tag.
     */
    final static String TAG = "MapIdJsonFileReaderV2";

    @Override
    public MapFileData read(File mapDir, String mapID) {
        // Ownership is checked before the arguments, so a non-owner takes the provider path even
        // when mapDir is null, and mapDir is then ignored.
        if (!UMapManager.getInstance().isFileProviderOwner()) {
            LogUtils.d("UMapManager", " MapIdJsonFileReaderV2 read: by provider");
            return readByProvider(mapID);
        }
        if (mapDir == null || TextUtils.isEmpty(mapID)) {
            LogUtils.d("UMapManager", " MapIdJsonFileReaderV2 read: map dir is null or request is null");
            return null;
        }
        // The file name is the map ID plus ".json": for mapID "A7" this reads mapDir/A7.json.
        File file = new File(mapDir, mapID + ".json");
        if (!file.exists()) {
            LogUtils.d("UMapManager", " MapIdJsonFileReaderV2 read: file is not exists");
            return null;
        }
        MapFileData fileData = null;
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        try {
            freader = new FileReader(file);
            bufferedReader = new BufferedReader(freader);
            sb = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so each line gets a "\n" back; an empty file
            // therefore leaves sb at length 0.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            // An empty file skips parsing, and null is returned.
            if (sb.length() > 0) {
                Gson gson = new Gson();
                // The inner catch logs a parse error apart from an I/O error; in either case
                // fileData stays null and the pallet step below is skipped.
                try {
                    fileData = gson.fromJson(sb.toString(), MapFileData.class);
                    LogUtils.d("UMapManager", " MapIdJsonFileReaderV2 read: read success");
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtils.d("UMapManager", " MapIdJsonFileReaderV2 read: gson parse to obj with exception: " + e.getMessage());
                }
                // Only a parsed record with non-null extras is adjusted; the change is made on the
                // returned object and is not written back to the file.
                if (null != fileData) {
                    MapFileData.Extras extras = fileData.getExtras();
                    if (null != extras) {
                        // Map legacy pallet size codes to actual sizes
                        int palletSize = extras.getPalletSize();
                        // Codes 0 and 1 become 32 and 36, and any other value is kept as a real
                        // size. readByfileDescriptor converts them the same way.
                        if (palletSize == 0) {
                            palletSize = UMapConst.PalletSize.SMALL;
                            extras.setPalletSize(palletSize);
                        } else if (palletSize == 1) {
                            palletSize = UMapConst.PalletSize.BIG;
                            extras.setPalletSize(palletSize);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " MapIdJsonFileReaderV2 read: read fail with exception: " + e.getMessage());
        } finally {
            // The buffered reader is closed before the FileReader it wraps.
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return fileData;
    }

    @Override
    public MapFileData readByProvider(String mapID) {
        // The URI is built from the provider authority, the map ID, and the file name
        // "<mapID>.json"; mapID is not checked for null or empty on this path.
        return readByfileDescriptor(FileUtils.getFileProviderDescriptor(UMapManager.getInstance().getContext(),
                MapFileUtils.generateServerProviderUri(UMapManager.getInstance().getProviderAuth(), mapID, mapID + ".json")));
    }

    /**
     * Runs the same read, parse and pallet-size steps as read, but from an open descriptor; a null
     * descriptor returns null at once.
     */
    private MapFileData readByfileDescriptor(FileDescriptor fileDescriptor) {
        if (fileDescriptor == null) {
            LogUtils.d("UMapManager", " MapIdJsonFileReaderV2 readByProvider: fileDescriptor is null");
            return null;
        }
        MapFileData fileData = null;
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
                    fileData = gson.fromJson(sb.toString(), MapFileData.class);
                    LogUtils.d("UMapManager", " MapIdJsonFileReaderV2 readByProvider: read success");
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtils.d("UMapManager", " MapIdJsonFileReaderV2 readByProvider: gson parse to obj with exception: " + e.getMessage());
                }
                // Legacy pallet size codes 0 and 1 become 32 and 36, as in read
                if (null != fileData && null != fileData.getExtras()) {
                    int palletSize = fileData.getExtras().getPalletSize();
                    if (palletSize == 0 || palletSize == 1) {
                        fileData.getExtras().setPalletSize(palletSize == 0 ? UMapConst.PalletSize.SMALL : UMapConst.PalletSize.BIG);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " MapIdJsonFileReaderV2 readByProvider: read fail with exception: " + e.getMessage());
        } finally {
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return fileData;
    }

}
