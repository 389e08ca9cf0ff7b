/*
 * Works out millisecond timeouts for map build, edit, expand, download and upload steps, mostly
 * from the map's area in square meters, and provides helpers for a map archive's MD5 and for
 * checking whether a point lies on a line. getMapMeterSize turns grid size and resolution into
 * that area, getTimeoutByMapSize maps the area to a tier, and the whole-flow methods add up the
 * per-step values.
 */
package com.velrerix.umap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.Line;

import java.io.File;
import java.util.List;

public class UMapUtils {

	//暂定60秒
	public static int getRequestBuildMapTimeout(){
		return 60000;
	}
	//地图建图融合全流程超时
	public static int getBuildSaveTotalTimeout(double mapMetersSize){
		// Sums five per-step timeouts for the same area: 500 m² gives 60000 + 60000 + 16000 +
		// 30000 + 60000 = 226000 ms, while at 1500 m² every step is in the 120000 tier, for 600000
		// ms.
		int buildTimeout = getRequestStopAndSaveBuildMapTimeout(mapMetersSize);
		int downloadToRobotTimeout = getDownloadMapToRobotTimeout(mapMetersSize);
		int updateTimeout = getUpdateMapDataTimeout(mapMetersSize);
		int writeMapTimeout = getWriteMapTimeout(mapMetersSize);
		int uploadToRobotTimeout = getUploadMapToRobotTimeout(mapMetersSize);
		return buildTimeout + downloadToRobotTimeout + updateTimeout + writeMapTimeout + uploadToRobotTimeout;
	}
	//地图编辑保存融合全流程超时
	public static int getEditSaveTotalTimeout(double mapMetersSize){
		int updateTimeout = getUpdateMapDataTimeout(mapMetersSize);
		int writeMapTimeout = getWriteMapTimeout(mapMetersSize);
		int uploadToRobotTimeout = getUploadMapToRobotTimeout(mapMetersSize);
		return updateTimeout + writeMapTimeout + uploadToRobotTimeout;
	}
	public static int getSetMapTotalTimeout(){
		int connectTimeout = 10 * 1000;//创建新连接的超时时间为10秒
		// Independent of map size: getReadMapTimeout(0) is 300000, so the sum is 300000 + 10000 +
		// 90000 + 300000 + 16000 + 10000 + 600000 = 1326000 ms.
		return getReadMapTimeout(0) + connectTimeout + 90 * 1000 + getReadMapTimeout(0) + 16000 + 10000 + 10 * 60 * 1000;
	}
	//下载地图timeout
	public static int getReadMapTimeout(double mapMetersSize){
		// Areas below 1 m², including 0, get a fixed 300000 ms; from 1 m² up, the tier table
		// applies with 60000 ms as the small-map value.
		if (mapMetersSize < 1.0) {
			return 120000 + 60000 * 3;
		}
		return getTimeoutByMapSize(mapMetersSize, 60 * 1000);
	}
	//暂定60秒
	public static int getRequestExpandMapTimeout(double mapMetersSize){
		return getTimeoutByMapSize(mapMetersSize, 60 * 1000);
	}
	//扩图融合全流程超时与建图融合全流程相同
	public static int getExpandSaveTotalTimeout(double mapMetersSize){
		return getBuildSaveTotalTimeout(mapMetersSize);
	}
	//完整的地图上传全流程超时
	public static int getFullUploadTotalTimeout(){
		int connectTimeout = 10 * 1000;//创建新连接的超时时间为10秒
		int setRouteTimeout = 10 * 1000;
		int transferTimeout = 10 * 1000;
		int setMapTimeout = 3 * 60 * 1000;
		int getMapIdTimeout = 5 * 60 * 1000;
		// Fixed total of 510000 ms.
		return connectTimeout + setRouteTimeout + transferTimeout + setMapTimeout + getMapIdTimeout;
	}
	//暂定60秒
	public static int getRequestStopAndSaveBuildMapTimeout(double mapMetersSize){
		return getTimeoutByMapSize(mapMetersSize, 60 * 1000);
	}
	//暂定30秒
	public static int getWriteMapTimeout(double mapMetersSize){
		return getTimeoutByMapSize(mapMetersSize, 30 * 1000);
	}
	//暂定60秒
	public static int getUploadMapToRobotTimeout(double mapMetersSize){
		return getTimeoutByMapSize(mapMetersSize, 60 * 1000);
	}
	//暂定60秒
	public static int getDownloadMapToRobotTimeout(double mapMetersSize){
		return getTimeoutByMapSize(mapMetersSize, 60 * 1000);
	}
	//暂定16秒
	public static int getUpdateMapDataTimeout(double mapMetersSize){
		return getTimeoutByMapSize(mapMetersSize, 16 * 1000);
	}
	//统一使用默认超时 30秒
	public static int getTimeoutByMapSize(double mapMetersSize){
		return getTimeoutByMapSize(mapMetersSize,30 * 1000);
	}
	
	public static double getMapMeterSize(float width,float height,double resolution){
		// A zero resolution falls back to 0.05. Example: 400 × 300 cells at 0.05 give 20 × 15 =
		// 300 m².
		if(resolution == 0.0){
			resolution = 0.05;
		}
		double m2Size = width * resolution * height * resolution;
		return m2Size;
	}

	/**
	 * 根据地图尺寸计算超时
	 * 
	 * @param mapMetersSize 地图尺寸单位平方米
	 * @param defaultBySmall 地图不大于720平方米时使用的默认超时值
	 */
	public static int getTimeoutByMapSize(double mapMetersSize,int defaultBySmall){
		// Areas up to 720 m² use defaultBySmall, or 30000 ms when it is not positive. Larger areas
		// use fixed tiers that ignore it, with inclusive upper bounds: 1024 m² gives 60000 ms,
		// 1025 m² gives 120000 ms, and anything over 30000 m² gives 900000 ms.
		if(defaultBySmall <= 0){
			defaultBySmall = 30 * 1000;
		}
		int timeout = defaultBySmall;
		if(mapMetersSize <= 480){
			timeout = defaultBySmall;
		}else if(mapMetersSize <= 720){
			timeout = defaultBySmall;
		}else if(mapMetersSize <= 1024){
			timeout = 60 * 1000;
		}else if(mapMetersSize <= 2048){
			timeout = 120 * 1000;
		}else if(mapMetersSize <= 4096){
			timeout = 180 * 1000;
		}else if(mapMetersSize <= 6400){
			timeout = 240 * 1000;
		}else if(mapMetersSize <= 8400){
			timeout = 300 * 1000;
		}else if(mapMetersSize <= 10000){
			timeout = 360 * 1000;
		}else if(mapMetersSize <= 20000){
			timeout = 420 * 1000;
		}else if(mapMetersSize <= 30000){
			timeout = 480 * 1000;
		}else{
			timeout = 15 * 60 * 1000;
		}
		return timeout;
	}
    
	public static String readMapZipMd5(Context ctx,String mapId,boolean isTarGz){
		// The map is looked up as an entry named mapId inside the maps directory; if it is
		// missing, the overload returns null.
		File parentFile = MapFileUtils.getMapsDir(ctx);
		File mapFile = new File(parentFile,mapId);
		return readMapZipMd5(mapId,mapFile,isTarGz);
	}
	/**
	 * When isTarGz is set, mapFile is first packed into a .tar.gz beside it. The MD5 is
	 * then read from the path MapFileUtils.generateMapZipPath builds for mapID. Any failure
	 * returns null.
	 */
	public static String readMapZipMd5(String mapID,File mapFile,boolean isTarGz){
		if(mapFile == null || !mapFile.exists()){
			return null;
		}
		try {
			if(isTarGz){
				// With a null target, tarGz writes mapFile's path plus .tar.gz; a false result
				// stops before any MD5 is read.
				if(!ZipUtils.tarGz(mapFile.getAbsolutePath(), null)){
					return null;
				}
			}
			// The archive path is built with UMapManager's own context, not with a Context passed
			// to the other overload.
			String mapzipfile = MapFileUtils.generateMapZipPath(UMapManager.getInstance().getContext(), mapID);
			String md5 = Md5Utils.getFileMD5(mapzipfile, true);
			return md5;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	public static boolean isPointOnLines(String point,List<Line> lines){
		boolean contains = false;
		if(TextUtils.isEmpty(point)){
			return contains;
		}
		if(lines == null || lines.isEmpty()){
			return contains;
		}	
		// Null entries are skipped, and the loop stops at the first line whose external start or
		// end id equals point; an empty point or list returns false.
		for(Line line:lines){
			if(line == null){
				continue;
			}
			String sp = line.getExternalStartPointId();
			if(point.equals(sp)){
				contains = true;
				break;
			}
			String ep = line.getExternalEndPointId();
			if(point.equals(ep)){
				contains = true;
				break;
			}
		}
		return contains;
	}
}
