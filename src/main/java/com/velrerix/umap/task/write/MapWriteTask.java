/*
 * Runs a map write as a task: it checks inputs and storage, merges the request's data into the
 * map.umap already on disk, then rewrites the map's files. run reads the stored UMapData and
 * overlays the fields chosen by the request's operate type. It puts the merged result back on the
 * request and passes that same request to the umap, image, json and mapid.json writers in turn.
 * The directory is then packed with tarGz, and its MD5 goes into the response and to the map
 * operate observer. The first failing step sets an error code and returns.
 */
package com.velrerix.umap.task.write;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrerix.coreservice.robotcontrolsdk.utils.ImageUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.task.read.UMapFileReader;
import com.velrerix.umap.utils.DataConverter;
import com.velrerix.umap.utils.DateUtils;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.Md5Utils;
import com.velrerix.umap.utils.UMapFileDecoder;
import com.velrerix.umap.utils.ZipUtils;

import java.io.File;

import org.json.JSONObject;

public class MapWriteTask extends BaseUMapTask<WriteRequest, BaseResponse> {
	final String TAG = "WriteMapFileTask";

	@Override
	public int getTaskType() {
		return UMapConst.TASK_WRITE;
	}

	@Override
	public boolean cancel() {
		return super.cancel();
	}

	/**
	 * 检查本地文件系统是否合法
	 * 
	 * @return 结果码，0表示合法
	 */
	private int checkLocalFileSysValid() {
		// request is the task's inherited field. A null request is reported as a parameter error
		// before the storage mount is checked.
		if (request == null) {
			return UMapCode.ERR_PARAM;
		}

		if (!MapFileUtils.isSdEnable()) {
			return UMapCode.ERR_FILE_SYS_UN_MOUNTED;
		}

		return UMapCode.SUCCESS;
	}

	@Override
	public BaseResponse run() {
		// A task canceled before it starts returns null instead of a response, so callers must
		// handle null.
		if (isCanceled()) {
			LogUtils.d("UMapManager", " " + TAG + " run task canceled");
			return null;
		}
		setState(UMapConst.STATE_ING);

		BaseResponse response = new BaseResponse();
		response.setOriginRequest(request);
		Context context = UMapManager.getInstance().getContext();
		String mapId = request.getMapId();

		if (TextUtils.isEmpty(mapId)) {
			response.setCode(UMapCode.ERR_PARAM);
			LogUtils.d("UMapManager", " " + TAG + " run mapId is null or empty");
			return response;
		}

		MapFileData mapData = request.getMapFileData();
		if (mapData == null) {
			response.setCode(UMapCode.ERR_PARAM);
			LogUtils.d("UMapManager", " " + TAG + " run mapData is null");
			return response;
		}

		int resultCode = checkLocalFileSysValid();
		if (resultCode != UMapCode.SUCCESS) {
			response.setCode(resultCode);
			LogUtils.d("UMapManager", " " + TAG + " run file sys illegal resultCode: " + resultCode);
			return response;
		}

		int[][] imgData = null;
		if (request.isRecoverMapImage()) {
			imgData = request.getMapImageData();
		}

		// This Gson only measures size, so pretty printing is off and the byte count reflects
		// compact JSON.
		Gson gson = new GsonBuilder().serializeNulls().create();
		try {
			MapFileData newLogicData = (MapFileData) mapData.clone();
			byte[] mapDataBytes = gson.toJson(newLogicData).getBytes("UTF-8");
			int imgLength = imgData == null ? UMapCode.SUCCESS : imgData.length;
			// The space estimate is twice the JSON byte length plus four bytes per entry of the
			// image array's outer dimension. For example, 1,000 bytes of JSON and 200 outer
			// entries give 2,000 + 800 = 2,800.
			int totalSize = mapDataBytes.length * 2 + imgLength * 4;
			if (!MapFileUtils.isSdStorageSpaceEnough(totalSize)) {
				response.setCode(UMapCode.ERR_FILE_NO_ENOUGH_SPACE);
				return response;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			LogUtils.d("UMapManager", " " + TAG + " run check storage space exception: " + resultCode);
		}

		File mapsFolder = MapFileUtils.getMapsDir(context);
		File mapFile = new File(mapsFolder, mapId);
		// This task only updates an existing map. The map folder must already be present, and it
		// is never created here.
		if (!mapFile.exists() || !mapFile.isDirectory()) {
			response.setCode(UMapCode.ERR_FILE_NOT_EXISTS);
			LogUtils.d("UMapManager", " " + TAG + " run mapFile not exists");
			return response;
		}

		UMapData uMapData = DataConverter.mapFileDataToUMapData(null, mapData, imgData);
		UMapData writeUMapData = getWriteUMapData(uMapData, mapFile);
		if (writeUMapData == null) {
			response.setCode(UMapCode.ERR_WRITE_U_MAP);
			LogUtils.d("UMapManager", " " + TAG + " run writeUMapData is null");
			return response;
		}
		// The writers below read the merged data from the request, so it must be set before any of
		// them runs.
		request.setUMapData(writeUMapData);
		
		String modifyTimeStr = DateUtils.generateMapModifyTime();
		if(!TextUtils.isEmpty(modifyTimeStr)) {
			UMapData.MetaData metaData = writeUMapData.getMetadata();
			if (metaData != null) {
				metaData.setModifyTime(DateUtils.generateMapModifyTime());
			}
		}
		
		// Each failure returns at once. Files rewritten by earlier writers stay updated even when
		// a later writer fails.
		UMapFileWriter uMapFileWriter = new UMapFileWriter();
		if (!uMapFileWriter.write(mapFile, request)) {
			response.setCode(UMapCode.ERR_WRITE_U_MAP);
			LogUtils.d("UMapManager", " " + TAG + " run write map.umap file fail");
			return response;
		}

		MapImageFileWriter imageFileWriter = new MapImageFileWriter();
		if (request.isRecoverMapImage()) {
			if (!imageFileWriter.write(mapFile, request)) {
				response.setCode(UMapCode.ERR_WRITE_U_MAP);
				LogUtils.d("UMapManager", " " + TAG + " run write map.png or map_thumbnail file fail");
				return response;
			}
		} else {
			LogUtils.d("UMapManager", " " + TAG + " run is not recoverMapImage");
		}
		
		MapJsonFileWriter mapJsonFileWriter = new MapJsonFileWriter();
		if (!mapJsonFileWriter.write(mapFile, request)) {
			response.setCode(UMapCode.ERR_WRITE_U_MAP);
			LogUtils.d("UMapManager", " " + TAG + " run write map.json file fail");
			return response;
		}
		
		MapIdJsonFileWriter mapIdJsonFileWriter = new MapIdJsonFileWriter();
		if (!mapIdJsonFileWriter.write(mapFile, request)) {
			response.setCode(UMapCode.ERR_WRITE_U_MAP);
			LogUtils.d("UMapManager", " " + TAG + " run write mapid.json file fail");
			return response;
		}

		String md5 = null;
		// The hash covers the tar.gz of the whole directory after every writer has finished, so it
		// reflects the files just written.
		if (ZipUtils.tarGz(mapFile.getAbsolutePath(), null)) {
			String mapzipfile = MapFileUtils.generateMapZipPath(UMapManager.getInstance().getContext(), mapId);
			md5 = Md5Utils.getFileMD5(mapzipfile, true);
		}
		
		if (TextUtils.isEmpty(md5)) {
			response.setCode(UMapCode.ERR_WRITE_U_MAP);
			LogUtils.d("UMapManager", " " + TAG + " run generate md5 fail");
			return response;
		}
		response.setData(md5);
		response.setMapZipMd5(md5);
		
		// The observer hears of the write only when the response reports success, and it receives
		// the same md5 that was put into the response.
		if (response.isSuccess()) {
			UMapManager.getInstance().getMapOperateObserver().onMapWrited(mapId, md5, request.isByRemoteClient());
		}
		return response;
	}

	private boolean writeUMap(UMapData uMapData, File mapFile) {
		return writeUMapData(uMapData, mapFile);
	}

	/**
	 * The PNGs go into the parent directory of umapFile. Any Throwable gives false, and the bitmap
	 * is recycled either way.
	 */
	private boolean writeMapImage(UMapData uMapData, File umapFile) {
		int[][] mapData = uMapData.getMapdata();
		if (mapData == null || mapData.length < 1) {
			return false;
		}

		UMapData.MetaData metaData = uMapData.getMetadata();
		if (metaData == null || metaData.getWidth() == 0 || metaData.getHeight() == 0) {
			return false;
		}

		String parent;
		parent = umapFile.getParent();
		Log.e("zip path", "" + parent);
		File pngMap = new File(parent, "map.png");
		File thumbnailPngMap = new File(parent, "map_thumbnail.png");
		Bitmap bitmap = UMapFileDecoder.umapDataToBitmap(mapData, metaData.getWidth(), metaData.getHeight());
		if (bitmap == null) {
			return false;
		}
		try {
			ImageUtils.saveBitmapAsPng(bitmap, pngMap);
			ImageUtils.saveBitmapAsPngThumbnail(bitmap, thumbnailPngMap);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	/**
	 * 写入map.pw，未实现，始终返回false
	 */
	@SuppressWarnings("unused")
	private boolean writeMapPw(UMapData uMapData, File umapFile) {
		return false;
	}

	@SuppressWarnings("unused")
	private boolean writeDotMap() {
		return false;
	}

	/**
	 * Returns null when jsonStr cannot be parsed, because the exception is only printed.
	 */
	private JSONObject getUMapDataJsonObj(String jsonStr) {
		JSONObject jsonRootObj = null;
		try {
			jsonRootObj = new JSONObject(jsonStr);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return jsonRootObj;
	}
	
	private UMapData getOriginUMapData(File mapFile) {
		UMapFileReader uMapFileReader = new UMapFileReader();
		// Reads map.umap from the map directory as it is on disk now. getWriteUMapData builds its
		// result on top of this.
		return uMapFileReader.read(mapFile, request.getMapId());
	}

	/**
	 * 把request中的数据写到地图目录下的umap文件
	 */
	private boolean writeUMapData(UMapData uMapData, File mapFile) {
		// The uMapData argument is not passed on; UMapFileWriter takes its data from request.
		return new UMapFileWriter().write(mapFile, request);
	}

	/**
	 * 获得写到文件中的数据
	 */
	private UMapData getWriteUMapData(UMapData uMapData, File mapFile) {
		UMapData writeUMapData = getOriginUMapData(mapFile);

		// A null from the reader makes run fail with ERR_WRITE_U_MAP before any file is written.
		if (writeUMapData == null) {
			return null;
		}
		
		int operateType = request.getOperateType();
		// Only the fields named by the operate type are taken from the request, and everything
		// else keeps its on-disk value. POINTS changes nothing here. MAP_INFO replaces only the
		// image grid, and only when image recovery is requested and the new grid is non-empty.
		switch (operateType) {
		case UMapConst.WRITE.MAP_INFO:
			if (request.isRecoverMapImage()) {
				int[][] imgData = uMapData.getMapdata();
				if (imgData != null && imgData.length > 0) {
					writeUMapData.setMapdata(imgData);
				}
			}
			break;
		case UMapConst.WRITE.POINTS:
			break;

		// Cases QRCODES to ZONES each replace exactly one element with the request's value.
		case UMapConst.WRITE.QRCODES:
			writeUMapData.setQrCodes(uMapData.getQrCodes());
			break;

		case UMapConst.WRITE.TRACKS:
			writeUMapData.setTracks(uMapData.getTracks());
			break;

		case UMapConst.WRITE.VIRTUAL_WALL:
			writeUMapData.setVirtualWalls(uMapData.getVirtualWalls());
			break;

		case UMapConst.WRITE.ZONES:
			writeUMapData.setZones(uMapData.getZones());
			break;

		// Zones are not copied here; only case ZONES replaces them.
		default:// 其他操作，写入二维码、轨道、虚拟墙和地图图像数据
			writeUMapData.setQrCodes(uMapData.getQrCodes());
			writeUMapData.setTracks(uMapData.getTracks());
			writeUMapData.setVirtualWalls(uMapData.getVirtualWalls());
			if (request.isRecoverMapImage()) {
				int[][] imgData = uMapData.getMapdata();
				if (imgData != null && imgData.length > 0) {
					writeUMapData.setMapdata(imgData);
				}
			}
		
			break;
		}
		return writeUMapData;
	}
}
