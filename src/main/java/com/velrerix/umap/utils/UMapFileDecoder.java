/*
 * Turns a map's JSON text into a UMapData and draws its packed grid as a Bitmap. decodeUMapData
 * parses the root object once and passes it, with one shared Gson, to a decoder for each section
 * key. Each decoder returns null when its key is absent; otherwise it turns the section back into
 * JSON text and hands it to Gson as a typed list. umapDataToBitmap takes the int rows from
 * decodeUMapImgData and expands each int into 16 two-bit cells.
 */
package com.velrerix.umap.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.coreservice.robotcontrol.message.map.Zone;
import com.velrerix.umap.data.UMapData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UMapFileDecoder {

	public UMapFileDecoder(){
	}
	
	/**
	 * Malformed text only prints a stack trace and leaves the root null, so the overload below
	 * returns null and no exception reaches the caller.
	 */
	public static UMapData decodeUMapData(String jsonStr){
		if(TextUtils.isEmpty(jsonStr)){
			return null;
		}
		JSONObject jsonRootObj = null;
		try {
			jsonRootObj = new JSONObject(jsonStr);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return decodeUMapData(jsonRootObj,null);
	}
	
	/**
	 * Metadata and mapdata are required, and if either is missing or fails to parse the result is
	 * null. The other sections are optional and stay null when their key is absent; one that is
	 * present but fails to parse also gives null. A null gson is replaced by a new instance.
	 */
	public static UMapData decodeUMapData(JSONObject jsonRootObj,Gson gson){
		UMapData mapData = null;
		if(jsonRootObj == null){
			return mapData;
		}
		if(gson == null){
			gson = new Gson();
		}
		// Gson throws unchecked exceptions when a section's shape does not match, and the section
		// decoders catch only JSONException; this catch turns any such failure into null rather
		// than a half-filled UMapData.
		try{
			mapData = new UMapData();
			UMapData.MetaData metaData = decodeUMapInfo(jsonRootObj,gson);
			if(metaData == null){
				return null;
			}
			mapData.setMetadata(metaData);
			int[][] imgData = decodeUMapImgData(jsonRootObj);
			if(imgData == null){
				return null;
			}
			mapData.setMapdata(imgData);
			// way_path, cliff_data and limit_speed_area all decode to the same Line type through
			// decodeUMapLines; a missing key leaves only that field null.
			mapData.setPoints(decodeUMapPoints(jsonRootObj,gson,"point"));
			mapData.setQrCodes(decodeUMapQrcodes(jsonRootObj,gson,"tag_data"));
			mapData.setTracks(decodeUMapTracks(jsonRootObj,gson,"virtual_path"));
			mapData.setVirtualWalls(decodeUMapVirtualWalls(jsonRootObj,gson,"virtual_wall"));
			mapData.setWayPaths(decodeUMapLines(jsonRootObj,gson,"way_path"));
			mapData.setCliffDatas(decodeUMapLines(jsonRootObj,gson,"cliff_data"));
			mapData.setLimitSpeedAreas(decodeUMapLines(jsonRootObj,gson,"limit_speed_area"));
			mapData.setZones(decodeUMapZones(jsonRootObj,gson,"zone"));
		}catch(Exception e){
			return null;
		}
		return mapData;
	}	
	
	/**
	 * The metadata value is turned back into JSON text with toString and parsed by Gson into
	 * MetaData; a Gson parse error is not caught here and reaches the caller.
	 */
	public static UMapData.MetaData decodeUMapInfo(JSONObject jsonRootObj,Gson gson){
		if(jsonRootObj == null){
			return null;
		}
		if(!jsonRootObj.has("metadata")){
			return null;
		}
		try {
			String jsonStr = jsonRootObj.get("metadata").toString();
			if(gson == null){
				gson = new Gson();
			}
			return gson.fromJson(jsonStr, UMapData.MetaData.class);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Each row is sized from its own JSON array, so rows may differ in length. A row that is not
	 * an array, or a cell that cannot be read as an int, gives null for the whole grid. An empty
	 * mapdata array gives a zero-row array, not null.
	 */
	public static int[][] decodeUMapImgData(JSONObject jsonRootObj){
		if(jsonRootObj == null){
			return null;
		}
		if(!jsonRootObj.has("mapdata")){
			return null;
		}
		try {
			JSONArray jsonArray = jsonRootObj.getJSONArray("mapdata");
			int rowCount = jsonArray.length();
			int[][] mapData = new int[rowCount][];
			JSONArray rowArray;
			for(int i=0;i<rowCount;i++){
				rowArray = jsonArray.getJSONArray(i);
				int rowLength = rowArray.length();
				int[] rowValues = new int[rowLength];
				for(int j=0;j < rowLength;j++){
					rowValues[j] = rowArray.getInt(j);
				}
				mapData[i] = rowValues;
			}
			
			return mapData;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The anonymous TypeToken subclass keeps ArrayList<Point> as the runtime type, so Gson builds
	 * Point elements instead of generic maps; every list decoder below repeats this pattern.
	 */
	public static List<UMapData.Point> decodeUMapPoints(JSONObject jsonRootObj,Gson gson,String key){
		if(jsonRootObj == null){
			return null;
		}
		if(!jsonRootObj.has(key)){
			return null;
		}
		try {
			String jsonStr = jsonRootObj.get(key).toString();
			if(gson == null){
				gson = new Gson();
			}
			Type listType = new TypeToken<ArrayList<UMapData.Point>>() {}.getType();   
			return gson.fromJson(jsonStr, listType);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same steps with QrCode elements; decodeUMapData reads them from tag_data.
	 */
	public static List<UMapData.QrCode> decodeUMapQrcodes(JSONObject jsonRootObj,Gson gson,String key){
		if(jsonRootObj == null){
			return null;
		}
		if(!jsonRootObj.has(key)){
			return null;
		}
		try {
			String jsonStr = jsonRootObj.get(key).toString();
			if(gson == null){
				gson = new Gson();
			}
			Type listType = new TypeToken<ArrayList<UMapData.QrCode>>() {}.getType();   
			return gson.fromJson(jsonStr, listType);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same steps with MapRoute elements, under a key the caller chooses.
	 */
	public static List<MapRoute> decodeUMapRoutes(JSONObject jsonRootObj,Gson gson,String key){
		if(jsonRootObj == null){
			return null;
		}
		if(!jsonRootObj.has(key)){
			return null;
		}
		try {
			String jsonStr = jsonRootObj.get(key).toString();
			if(gson == null){
				gson = new Gson();
			}
			Type listType = new TypeToken<ArrayList<MapRoute>>() {}.getType();   
			return gson.fromJson(jsonStr, listType);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Serves three sections of decodeUMapData, each decoded into Line elements on its own.
	 */
	public static List<UMapData.Line> decodeUMapLines(JSONObject jsonRootObj,Gson gson,String key){
		if(jsonRootObj == null){
			return null;
		}
		if(!jsonRootObj.has(key)){
			return null;
		}
		try {
			String jsonStr = jsonRootObj.get(key).toString();
			if(gson == null){
				gson = new Gson();
			}
			Type listType = new TypeToken<ArrayList<UMapData.Line>>() {}.getType();   
			return gson.fromJson(jsonStr, listType);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * decodeUMapData stores these VirtualPathLine elements as tracks, read from virtual_path.
	 */
	public static List<VirtualPathLine> decodeUMapTracks(JSONObject jsonRootObj,Gson gson,String key){
		if(jsonRootObj == null){
			return null;
		}
		if(!jsonRootObj.has(key)){
			return null;
		}
		try {
			String jsonStr = jsonRootObj.get(key).toString();
			if(gson == null){
				gson = new Gson();
			}
			Type listType = new TypeToken<ArrayList<VirtualPathLine>>() {}.getType();   
			return gson.fromJson(jsonStr, listType);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static List<VirtualWallLine> decodeUMapVirtualWalls(JSONObject jsonRootObj,Gson gson,String key){
		if(jsonRootObj == null){
			return null;
		}
		if(!jsonRootObj.has(key)){
			return null;
		}
		try {
			String jsonStr = jsonRootObj.get(key).toString();
			if(gson == null){
				gson = new Gson();
			}
			Type listType = new TypeToken<ArrayList<VirtualWallLine>>() {}.getType();   
			return gson.fromJson(jsonStr, listType);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static List<Zone> decodeUMapZones(JSONObject jsonRootObj,Gson gson,String key){
		if(jsonRootObj == null){
			return null;
		}
		if(!jsonRootObj.has(key)){
			return null;
		}
		try {
			String jsonStr = jsonRootObj.get(key).toString();
			if(gson == null){
				gson = new Gson();
			}
			Type listType = new TypeToken<ArrayList<Zone>>() {}.getType();   
			return gson.fromJson(jsonStr, listType);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * <pre>栅格地图概率值:</pre>
	 * 	
	 * Java源码文本数据0表示：unknown未知区域
	 * Java源码文本数据1表示：obstacle障碍物区域
	 * Java源码文本数据2表示：free空闲区域
	 * Java源码文本数据3表示：virtual virtualwall虚拟墙
	 * 
	 * <pre>灰度图像素颜色:</pre>
	 * 	
	 * 处于待扩展区域(unknown)的格栅
	 * 黑色(灰度值=0x00)
	 * 处于障碍物区域(obstacle)的格栅
	 * 白色(灰度值=0xFF)
	 * 处于室外(free 或 virtualwall)区域的格栅
	 * 灰色(灰度值=0xCD)
	 * 
	 * @param mapData 压缩过的像素数据
	 */
	public static Bitmap umapDataToBitmap(int[][] mapData,int imgWidth,int imgHeight){
		// A null or empty grid gives no bitmap. The loop reads mapData by row up to imgHeight and
		// draws at most imgWidth pixels per row, so mapData needs at least imgHeight rows of at
		// least ceil(imgWidth / 16) ints.
		if(mapData == null || mapData.length < 1){
			return null;
		}
		Bitmap bitmap = null;
		/**
		 * 处于待扩展区域(unknown)的格栅
		   黑色(灰度值=0x00)
		   处于障碍物区域(obstacle)的格栅
		   白色(灰度值=0xFF)
		   处于室外(free 或 virtualwall)区域的格栅
		   灰色(灰度值=0xCD)
		 */
		int COLOR_FREE = 0;
		int COLOR_OBSTACLE = 0x00FFFFFF;
		int COLOR_UNKNOWN = 0x00CDCDCD;
		int color;
		int value;
		try {
			// The bitmap is allocated at full size before any decoding, so a failure inside the
			// loop leaves a partly drawn bitmap for the catch below.
			bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.RGB_565);
			int col;
			int rowLength;
			for(int row = 0; row < imgHeight; row++){
				int[] rowData = mapData[row];
				rowLength = rowData.length;
				for (int rawDataIndex = 0; rawDataIndex < rowLength; rawDataIndex++) {
					value = rowData[rawDataIndex];
					//每个int压缩了16个像素点，每2位对应一个像素点概率值
					for (int i = 0; i < 16; i++) {
						// Cell i sits in bits 2i and 2i+1, low bits first. The >>> shift keeps i =
						// 15, whose mask 3 << 30 is negative, in the range 0 to 3. Example: value
						// 0b0110 gives cell 0 = 2 and cell 1 = 1.
						int c = (value & (3 << i * 2)) >>> (i * 2);
						// Codes 2 and 3 both draw COLOR_UNKNOWN.
						switch (c) {
						case 0:
							color = COLOR_FREE;
							break;
						case 1:
							color = COLOR_OBSTACLE;
							break;
						case 2:
							color = COLOR_UNKNOWN;
							break;
						default:
							color = COLOR_UNKNOWN;
							break;
						}
						// Int k of a row covers columns 16k to 16k+15, so rawDataIndex 2 with i 3
						// gives column 35; columns at or past imgWidth are not drawn.
						col = i + rawDataIndex * 16;
						if (col < imgWidth) {
							bitmap.setPixel(col, row, color);
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Recycling frees the pixel memory at once, and the caller gets null instead of a
			// partial image.
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
			}
			bitmap = null;
		}
		return bitmap;
	}
}
