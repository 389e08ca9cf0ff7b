/*
 * Returns the MD5 text stored in a map's md5.txt, from the map directory when this process owns
 * the file provider and through a provider URI otherwise. On the local path, a missing md5.txt is
 * created there and then by MapMd5FileWriter, and the value it wrote is returned, so a call to
 * read can write to disk. The file's lines are joined with no separator, and an empty or
 * unreadable file yields null.
 */
package com.velrerix.umap.task.read;

import android.text.TextUtils;

import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.task.write.MapMd5FileWriter;
import com.velrerix.umap.utils.MapFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;

public class MapMd5Reader implements IMapFileReader<String> {

    final static String TAG = "MapMd5Reader";

    @Override
    public String read(File mapDir, String mapID) {
        // The provider path never generates a missing file; without a descriptor it returns null.
        if (!UMapManager.getInstance().isFileProviderOwner()) {
            LogUtils.d("UMapManager", " MapMd5Reader read: by provider");
            return readByProvider(mapID);
        }
        // Both values are required here, and mapID also goes into the WriteRequest if the file has
        // to be generated.
        if (mapDir == null || TextUtils.isEmpty(mapID)) {
            LogUtils.d("UMapManager", " MapMd5Reader read: map dir is null or request is null");
            return null;
        }
        File file = new File(mapDir, "md5.txt");
        if (!file.exists()) {
            LogUtils.d("UMapManager", " MapMd5Reader read: file is not exists");
            // No md5 file yet: generate it and return the written value
            String md5 = null;
            MapMd5FileWriter md5FileWriter = new MapMd5FileWriter();
            WriteRequest writeRequest = new WriteRequest.Builder().setMapId(mapID).build();
            // If the writer reports failure, null is returned; on success the value comes from the
            // writer, not from reading the new file.
            if (md5FileWriter.write(mapDir, writeRequest)) {
                md5 = md5FileWriter.getWritedMd5();
            }
            return md5;
        }
        String md5 = null;
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        try {
            freader = new FileReader(file);
            bufferedReader = new BufferedReader(freader);
            sb = new StringBuilder();
            String line = null;
            // Lines are joined without a separator, so "ab" and "cd" on two lines give "abcd", and
            // a trailing newline adds nothing.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            // An empty file returns null, not an empty string.
            if (sb.length() > 0) {
                md5 = sb.toString();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " MapMd5Reader read: read fail with exception: " + e.getMessage());
        } finally {
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return md5;
    }

    @Override
    public String readByProvider(String mapID) {
        // The URI is built from the provider authority, the map ID, and the fixed file name
        // "md5.txt".
        return readByfileDescriptor(FileUtils.getFileProviderDescriptor(UMapManager.getInstance().getContext(),
                MapFileUtils.generateServerProviderUri(UMapManager.getInstance().getProviderAuth(), mapID, "md5.txt")));
    }

    /**
     * Follows the same joining rule as read: line breaks are dropped, and an empty result is null.
     */
    private String readByfileDescriptor(FileDescriptor fileDescriptor) {
        if (fileDescriptor == null) {
            LogUtils.d("UMapManager", " MapMd5Reader readByProvider: fileDescriptor is null");
            return null;
        }
        String md5 = null;
        FileReader freader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        try {
            freader = new FileReader(fileDescriptor);
            bufferedReader = new BufferedReader(freader);
            sb = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            if (sb.length() > 0) {
                md5 = sb.toString();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " MapMd5Reader readByProvider: read fail with exception: " + e.getMessage());
        } finally {
            StreamUtils.closeStream(bufferedReader);
            StreamUtils.closeStream(freader);
        }
        return md5;
    }
}
