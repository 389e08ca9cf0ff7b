/*
 * Serializes a request's UMapData with Gson into the existing map.umap file inside the given
 * folder, keeping null fields and pretty-printing the output. It returns true only after the whole
 * string has been written and flushed.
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

/**
 * umap 文件写入
 */
public class UMapFileWriter implements IMapFileWriter {
    static final String TAG = "UMapFileWriter";

    @Override
    public boolean write(File mapZipFolder, WriteRequest request) {
        // Null arguments, missing UMapData or an empty map id all return false before anything on
        // disk is touched; the map id is checked but not used to build the path.
        if (mapZipFolder == null || request == null) {
            LogUtils.d("UMapManager"," UMapFileWriter write: map dir is null or request is null");
            return false;
        }

        UMapData uMapData = request.getUMapData();
        if (uMapData == null) {
            LogUtils.d("UMapManager"," UMapFileWriter write: umapdata is null");
            return false;
        }

        String mapId = request.getMapId();
        if (TextUtils.isEmpty(mapId)) {
            LogUtils.d("UMapManager"," UMapFileWriter write: mapId is null");
            return false;
        }

        // A missing folder is created, but it then holds no map.umap, so the existence check below
        // still returns false for it.
        if (!mapZipFolder.exists()) {
            mapZipFolder.mkdirs();
        }

        File mapFileJson = new File(mapZipFolder, "map.umap");
        // This writer only overwrites an existing map.umap; it never creates the file.
        if (!mapFileJson.exists() ) {
            LogUtils.d("UMapManager"," UMapFileWriter write: umap file is not exists");
            return false;
        }
        boolean success = false;
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        // serializeNulls writes null fields out as explicit nulls instead of leaving them out of
        // the JSON.
        Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
        try {
            UMapData originUMapData = uMapData ;
            // The data is serialized before FileWriter truncates the existing file, so a failed
            // serialization leaves the file as it was. A write error partway through can leave the
            // file partly written and returns false.
            String jsonStr = gson.toJson(originUMapData);
            fileWriter = new FileWriter(mapFileJson);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(jsonStr);
            bufferedWriter.flush();
            success = true;
            LogUtils.d("UMapManager"," UMapFileWriter write: write success");
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager"," UMapFileWriter write: write fail with exception: "+e.getMessage());
        } finally {
            // Both writers are closed on every path, including after an exception.
            StreamUtils.closeStream(bufferedWriter);
            StreamUtils.closeStream(fileWriter);
        }
        return success;
    }
}
