/*
 * Saves a map as Gson JSON text in mapDir/<mapId>.map. write checks the directory, request,
 * UMapData and id, creates the directory and file if they are missing, serializes the whole
 * UMapData with Gson, and writes the string in one pass. Any failure returns false and is logged.
 */
package com.velrerix.umap.task.write;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.request.WriteRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 基于地图id保存.map格式地图文件（地图文件名：mapId.map）
 */

public class MapIdMapFileWriter implements IMapFileWriter {

    static final String TAG = "MapIdMapFileWriter";

    @Override
    public boolean write(File mapDir, WriteRequest request) {
        if (mapDir == null || request == null) {
            LogUtils.d("UMapManager", " MapIdMapFileWriter write: map dir is null or request is null");
            return false;
        }

        // This writer reads getUMapData, not getMapFileData, so a request that only carries
        // MapFileData fails here.
        UMapData uMapData = request.getUMapData();
        if (uMapData == null) {
            LogUtils.d("UMapManager", " MapIdMapFileWriter write: uMapData is null");
            return false;
        }

        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            LogUtils.d("UMapManager", " MapIdMapFileWriter write: mapId is null");
            return false;
        }

        if (!mapDir.exists()) {
            mapDir.mkdirs();
        }

        // Uses the same naming rule with a ".map" extension, so id "floor3" gives floor3.map,
        // replacing any existing file.
        File file = new File(mapDir, mapId + ".map");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                LogUtils.d("UMapManager", " MapIdMapFileWriter write: create file fail");
                return false;
            }
        }

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        // serializeNulls writes null fields as JSON null instead of leaving them out, and pretty
        // printing indents the output.
        Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
        try {
            // Opening truncates the file, so the data is serialized first; if that throws, the file
            // is left as it was.
            String jsonStr = gson.toJson(uMapData);
            fileWriter = new FileWriter(file);
            bufferedWriter =  new BufferedWriter(fileWriter);
            bufferedWriter.write(jsonStr);
            bufferedWriter.flush();
            LogUtils.d("UMapManager", " MapIdMapFileWriter write: write success");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " MapIdMapFileWriter write: write fail with exception: " + e.getMessage());
            return false;
        } finally {
            StreamUtils.closeStream(bufferedWriter);
            StreamUtils.closeStream(fileWriter);
        }
    }
}
