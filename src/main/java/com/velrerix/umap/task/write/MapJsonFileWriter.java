/*
 * Builds map.json for one map directory from the request's UMapData and MapFileData. The base
 * object comes from MapJsonFileData.generateByUMapData and is stamped with version V_2. Any
 * user_makers stored in the map.json already on disk are carried over, and DataConverter then
 * merges in the logic data. Gson pretty-prints the result with nulls kept and writes it over the
 * file. Missing inputs, an empty map id, a failed file creation, or any Throwable while
 * serializing or writing all give false.
 */
package com.velrerix.umap.task.write;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapJsonFileData;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.task.read.MapJsonFileReader;
import com.velrerix.umap.utils.DataConverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 根据UMapData和地图逻辑数据生成map.json文件
 */
public class MapJsonFileWriter implements IMapFileWriter {
	final static String TAG = "MapJsonFileWriter";
	
	public MapJsonFileWriter() {
	}
	
	@Override
	public boolean write(File mapDir, WriteRequest request) {
		if (mapDir == null || request == null) {
			LogUtils.d("UMapManager", " " + TAG + " write: map dir is null or request is null");
			return false;
		}
		
		MapFileData mapLogicData = request.getMapFileData();
		UMapData uMapData = request.getUMapData();
		if (mapLogicData == null || uMapData == null) {
			LogUtils.d("UMapManager", " " + TAG + " write: mapData or umapdata is null");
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
		File mapJsonFile = new File(mapDir, "map.json");
		if (!mapJsonFile.exists()) {
			try {
				mapJsonFile.createNewFile();
			} catch (IOException e) {
				LogUtils.d("UMapManager", " " + TAG + " write: create image file fail");
				return false;
			}
		}
		
		FileWriter fw = null;
		BufferedWriter writer = null;
		// serializeNulls writes null fields as explicit JSON nulls, so every key stays present in
		// the output.
		Gson gson =  new GsonBuilder().serializeNulls().setPrettyPrinting().create();
		boolean result = false;
		MapJsonFileData jsonData = MapJsonFileData.generateByUMapData(uMapData);
		jsonData.setVersion(UMapConst.Version.V_2);
		
		// The existing file must be read before the FileWriter below opens it, because opening
		// truncates the file. Reversing this order would lose the stored user_makers.
		MapJsonFileReader mapJsonFileReader = new MapJsonFileReader();
		MapJsonFileData mapJsonFileData = mapJsonFileReader.read(mapDir, mapId);
		if (mapJsonFileData != null) {
			String[] userMakers = mapJsonFileData.getUser_makers();
			// A missing or empty array on disk leaves whatever generateByUMapData put into
			// jsonData.
			if (userMakers != null && userMakers.length > 0) {
				jsonData.setUser_makers(userMakers);
			}
			mapJsonFileData = null;
		}
		// The merged object returned by DataConverter replaces jsonData, and that returned object
		// is what gets serialized.
		jsonData = DataConverter.mapFileDataToMapJsonFileData(jsonData, mapLogicData);
		try {
			// serialized before opening truncates the file, so a failure leaves it as it was
			String jsonStr = gson.toJson(jsonData);
			fw = new FileWriter(mapJsonFile);
			writer = new BufferedWriter(fw);
			writer.write(jsonStr);
			writer.flush();
			result = true;
			LogUtils.d("UMapManager", " " + TAG + " write: write png success");
    	} catch (Throwable e) {
    		e.printStackTrace();
    		LogUtils.d("UMapManager", " " + TAG + " write: write fail with exception: " + e.getMessage());
    	} finally {
    		StreamUtils.closeStream(writer);
    		StreamUtils.closeStream(fw);
    	}
		return result;
	}
	
}
