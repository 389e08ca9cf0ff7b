/*
 * Turns a map's JSON document into app map objects, and its packed grid into an Android bitmap.
 * The string entry point parses the text into a JSONObject and hands it to the object overload.
 * That overload reads the metadata section and six list sections by fixed keys, each through a
 * section decoder that turns the value back into JSON text and lets Gson bind it to a typed list.
 * A shared Gson may be passed in; each step creates its own when given null. The grid path is
 * separate: decodeUMapImgData reads the nested int arrays under mapdata, and umapDataToBitmap
 * unpacks them into pixels.
 */
package com.velrerix.umap.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrerix.coreservice.robotcontrol.message.map.LogicMapInfo;
import com.velrerix.coreservice.robotcontrol.message.map.LogicMapPoint;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.QrcodePoint;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.coreservice.robotcontrol.message.map.Zone;
import com.velrerix.umap.data.LogicMapData;
import com.velrerix.umap.data.LogicMapDataInfo;
import com.velrerix.umap.data.UMapData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings( "unchecked" )
public class MapIdJsonFileDecoder  {

    /**
     * Returns null for null or empty text. JSON that fails to parse is logged and leaves the root
     * null, which the overload then turns into a null result.
     */
    public static LogicMapData decodeMapData(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        JSONObject jsonRootObj = null;
        try {
            jsonRootObj = new JSONObject(jsonStr);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return decodeMapData(jsonRootObj, null);
    }
	
    /**
     * Builds a LogicMapData from the root object. A section whose key is absent stays null in the
     * result; it is not an empty list. A section that fails to parse gives a null result.
     */
    public static LogicMapData decodeMapData(JSONObject jsonRootObj, Gson gson) {
        LogicMapData mapData = null;
        if (jsonRootObj == null) {
            return mapData;
        }
        // Creating one Gson here lets every section decoder below reuse it instead of each making
        // its own.
        if (gson == null) {
            gson = new Gson();
        }

        try {
            mapData = new LogicMapData();
            
            // decodeMapInfo returns null when metadata is absent, and that null goes straight to
            // the converter.
            LogicMapInfo logicMapInfo = decodeMapInfo(jsonRootObj, gson);
            LogicMapDataInfo mapInfo = DataConverter.logicMapInfoToMapInfo(logicMapInfo);
            mapData.setMapInfo(mapInfo);
            
            // The section decoders catch only JSONException, so a Gson syntax error thrown by any
            // of them reaches the catch below and discards the whole result, including sections
            // already set.
            mapData.setPoints(decodeMapPoints(jsonRootObj, gson, "point"));
            mapData.setQrCodes(decodeQrcodes(jsonRootObj, gson, "tag_data"));
            mapData.setRoutes(decodeUMapRoutes(jsonRootObj, gson, "routes"));
            mapData.setTracks(decodeUMapTracks(jsonRootObj, gson, "virtual_path"));
            mapData.setVirtualWalls(decodeUMapVirtualWalls(jsonRootObj, gson, "virtual_wall"));
            mapData.setZones(decodeUMapZones(jsonRootObj, gson, "zone"));
            
        } catch (Exception e) {
            return null;
        }
        if (jsonRootObj == null) {
            return mapData;
        }

        return mapData;
    }
    
    
    /**
     * Binds the metadata object to LogicMapInfo with Gson; returns null when the root or the key
     * is missing.
     */
    public static LogicMapInfo decodeMapInfo(JSONObject jsonRootObj, Gson gson) {
        LogicMapInfo mapInfo = null;
        if (jsonRootObj == null) {
            return mapInfo;
        }

        if (jsonRootObj.has("metadata")) {
            try {
                // get(...).toString() turns the org.json value back into JSON text that Gson can
                // parse; only a JSONException is caught here, so a Gson syntax error propagates to
                // the caller.
                String jsonStr = jsonRootObj.get("metadata").toString();
                if (gson == null) {
                    gson = new Gson();
                }
                mapInfo = gson.fromJson(jsonStr,LogicMapInfo.class);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mapInfo;
    }
	
    /**
     * Reads the mapdata array of arrays into a jagged int matrix, one row per inner array, with
     * each row keeping its own length. Returns null if the root or key is missing, or if any row
     * or cell fails to read as an array or int, so a partly read grid is not returned.
     */
    public static int[][] decodeUMapImgData(JSONObject jsonRootObj) {
        int[][] mapData = null;
        if (jsonRootObj == null) {
            return mapData;
        }

        if (jsonRootObj.has("mapdata")) {
            try {
                JSONArray jsonArray = jsonRootObj.getJSONArray("mapdata");
                int il = jsonArray.length();
                mapData = new int[il][];
                for(int i = 0; i < il; ++i) {
                    JSONArray rowArray = jsonArray.getJSONArray(i);
                    int jl = rowArray.length();

                    int[] rows = new int[jl];
                    for (int j = 0; j < jl; ++j) {
                        rows[j] = rowArray.getInt(j);
                    }

                    mapData[i] = rows;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return mapData;
    }

    

    /**
     * Binds the value under key to an ArrayList of LogicMapPoint. The anonymous TypeToken subclass
     * keeps the generic element type that erasure would lose, so Gson builds LogicMapPoint objects
     * rather than maps. Returns null when the root or key is missing; the section decoders below
     * follow the same steps with their own element type.
     */
    public static List<LogicMapPoint> decodeMapPoints(JSONObject jsonRootObj, Gson gson, String key) {
        List<LogicMapPoint> routes = null;
        if (jsonRootObj == null) {
            return routes;
        }

        if (jsonRootObj.has(key)) {
            try {
                String jsonStr = jsonRootObj.get(key).toString();
                if (gson == null) {
                    gson = new Gson();
                }

                Type listType = new TypeToken<ArrayList<LogicMapPoint>>(){}.getType();
                routes = gson.fromJson(jsonStr, listType);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return routes;
    }

    /**
     * Same steps for QrcodePoint; decodeMapData reads these from "tag_data".
     */
    public static List<QrcodePoint> decodeQrcodes(JSONObject jsonRootObj, Gson gson, String key) {
        List<QrcodePoint> routes = null;
        if (jsonRootObj == null) {
            return routes;
        }

        if (jsonRootObj.has(key)) {
            try {
                String jsonStr = jsonRootObj.get(key).toString();
                if (gson == null) {
                    gson = new Gson();
                }

                Type listType = new TypeToken<ArrayList<QrcodePoint>>(){}.getType();
                routes = gson.fromJson(jsonStr, listType);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return routes;
    }

    public static List<MapRoute> decodeUMapRoutes(JSONObject jsonRootObj, Gson gson, String key) {
        List<MapRoute> routes = null;
        if (jsonRootObj == null) {
            return routes;
        }

        if (jsonRootObj.has(key)) {
            try {
                String jsonStr = jsonRootObj.get(key).toString();
                if (gson == null) {
                    gson = new Gson();
                }

                Type listType = new TypeToken< ArrayList<MapRoute> >(){}.getType();
                routes = gson.fromJson(jsonStr, listType);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return routes;
    }

    public static List<UMapData.Line> decodeUMapLines(JSONObject jsonRootObj, Gson gson, String key) {
        List<UMapData.Line> routes = null;
        if (jsonRootObj == null) {
            return routes;
        }

        if (jsonRootObj.has(key)) {
            try {
                String jsonStr = jsonRootObj.get(key).toString();
                if (gson == null) {
                    gson = new Gson();
                }

                Type listType = new TypeToken< ArrayList<UMapData.Line> >(){}.getType();
                routes = gson.fromJson(jsonStr, listType);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return routes;
    }

    /**
     * Binds virtual path lines, which decodeMapData stores as the map's tracks.
     */
    public static List<VirtualPathLine> decodeUMapTracks(JSONObject jsonRootObj, Gson gson, String key) {
        List<VirtualPathLine> routes = null;
        if (jsonRootObj == null) {
            return routes;
        }

        if (jsonRootObj.has(key)) {
            try {
                String jsonStr = jsonRootObj.get(key).toString();
                if (gson == null) {
                    gson = new Gson();
                }

                Type listType = new TypeToken< ArrayList<VirtualPathLine> >(){}.getType();
                routes = gson.fromJson(jsonStr, listType);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return routes;
    }

    /**
     * Binds virtual wall lines from the caller's key, "virtual_wall" in decodeMapData.
     */
    public static List<VirtualWallLine> decodeUMapVirtualWalls(JSONObject jsonRootObj, Gson gson, String key) {
        List<VirtualWallLine> routes = null;
        if (jsonRootObj == null) {
            return routes;
        }

        if (jsonRootObj.has(key)) {
            try {
                String jsonStr = jsonRootObj.get(key).toString();
                if (gson == null) {
                    gson = new Gson();
                }

                Type listType = new TypeToken< ArrayList<VirtualWallLine> >(){}.getType();
                routes = gson.fromJson(jsonStr, listType);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return routes;
    }

    /**
     * Binds zones from the caller's key, "zone" in decodeMapData.
     */
    public static List<Zone> decodeUMapZones(JSONObject jsonRootObj, Gson gson, String key) {
        List<Zone> routes = null;
        if (jsonRootObj == null) {
            return routes;
        }

        if (jsonRootObj.has(key)) {
            try {
                String jsonStr = jsonRootObj.get(key).toString();
                if (gson == null) {
                    gson = new Gson();
                }

                Type listType = new TypeToken< ArrayList<Zone> >(){}.getType();
                routes = gson.fromJson(jsonStr, listType);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return routes;
    }
    
    /**
     * Draws the packed grid into an RGB_565 bitmap of the given size, with one mapData row per
     * pixel row and 16 pixels per int. Rows past imgHeight are never read, and pixels past
     * imgWidth are dropped. If mapData has fewer rows than imgHeight, the index throws, and the
     * catch returns null.
     */
    public static Bitmap umapDataToBitmap(int[][] mapData, int imgWidth, int imgHeight) {
    	if (mapData == null || mapData.length < 1) {
    		return null;
    	}
    	
        final int COLOR_FREE = 0x000000;
        final int COLOR_OBSTACLE = 0xFFFFFF;
        final int COLOR_UNKNOWN = 0xCDCDCD;

        int color;
        int tmp = 0;
    	Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.RGB_565);
	        int rawDataIndex = 0;
	        for (int i = 0; i < imgHeight; i++) {
	        	
	        	int[] rawData = mapData[i];
	        	
	            int rl = rawData.length;
	            for(rawDataIndex = 0; rawDataIndex < rl; ++rawDataIndex) {
	            	
	                int data = rawData[rawDataIndex];
	                // each int packs 16 pixels, 2 bits per pixel
	                for (int j = 0; j < 16; ++j) {
	                    // Shifts a two-bit mask to slot j and back down. For j = 3 the mask is 0x3
	                    // << 6 = 0xC0, and data 0x40 gives (0x40 & 0xC0) >>> 6 = 1, an obstacle.
	                    // The unsigned shift keeps slot 15 from sign-extending into a negative
	                    // value.
	                    tmp = (data & (0x00000003 << (j * 2))) >>> (j * 2);
	                    switch(tmp) {
	                        case 0:
	                            color = COLOR_FREE;
	                            break;
	                        case 1:
	                            color = COLOR_OBSTACLE;
	                            break;
	                        case 2:
	                            color = COLOR_UNKNOWN;
	                            break;
	                        // Value 3 has no color of its own and is drawn the same as unknown.
	                        default:
	                            color = COLOR_UNKNOWN;
	                            break;
	                    }

	                    // Slot j of the int at rawDataIndex lands in column j + 16 * rawDataIndex;
	                    // for example, int 2, slot 5 gives column 37, so a row of k ints covers
	                    // 16k columns.
	                    int col = j + rawDataIndex * 16;
	                    if (col < imgWidth) {
	                    	bitmap.setPixel(col, i, color);
	                    }
	                }
	            }
	        }
		} catch (Throwable e) {
			e.printStackTrace();
			// Recycling the partly drawn bitmap frees its pixel memory at once, so the method
			// returns only a finished image or null.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bitmap = null;
		}
		
		return bitmap;
    }
}
