package com.velrerix.umap.task.write;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.data.PwFileData;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.request.WriteRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes map.pw as pretty-printed JSON generated from the request's UMapData. The map directory is
 * created when it is missing.
 */
public class MapPwFileWriter implements IMapFileWriter {
	final static String TAG = "MapPwFileWriter";

	public MapPwFileWriter() {
		super();
	}

	@Override
	public boolean write(File mapDir, WriteRequest request) {
		if (mapDir == null || request == null) {
			LogUtils.d("UMapManager", " " + TAG + " write: map dir is null or request is null");
			return false;
		}

		UMapData uMapData = request.getUMapData();
		if (uMapData == null) {
			LogUtils.d("UMapManager", " " + TAG + " write: umapdata is null");
			return false;
		}

		String mapId = request.getMapId();
		if (TextUtils.isEmpty(mapId)) {
			LogUtils.d("UMapManager", " " + TAG + " write: mapId is null");
			return false;
		}
		if (!mapDir.exists()) {
			mapDir.mkdirs();
		}

		File mapPwFile = new File(mapDir, "map.pw");
		if (!mapPwFile.exists()) {
			try {
				mapPwFile.createNewFile();
			} catch (IOException e) {
				LogUtils.d("UMapManager", " " + TAG + " write: create image file fail");
				return false;
			}
		}

		FileWriter fw = null;
		BufferedWriter writer = null;
		// Null fields are written as explicit JSON nulls.
		Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
		boolean result = false;

		PwFileData pwFileData = PwFileData.generateByUMapData(uMapData);
		try {
			// Opening the FileWriter truncates map.pw, so the file holds only this serialization;
			// it is serialized first, so a failure there leaves the file as it was.
			String jsonStr = gson.toJson(pwFileData);
			fw = new FileWriter(mapPwFile);
			writer = new BufferedWriter(fw);
			writer.write(jsonStr);
			writer.flush();
			result = true;
			LogUtils.d("UMapManager", " " + TAG + " write: write success");
		} catch (Throwable e) {
			// Any Throwable ends in a false return. After a write error the file may be empty or
			// hold partial JSON.
			e.printStackTrace();
			LogUtils.d("UMapManager", " " + TAG + " write: write fail with exception: " + e.getMessage());
		} finally {
			// Closing the BufferedWriter first flushes it into fw.
			StreamUtils.closeStream(writer);
			StreamUtils.closeStream(fw);
		}
		return result;
	}
}
