/*
 * Renders the request's UMapData grid into map.png and a smaller map_thumbnail.png inside the map
 * directory. write checks its inputs in order: the image recovery flag, the UMapData, the map id,
 * the metadata, the grid, then nonzero width and height. It then converts the grid to a Bitmap
 * with UMapFileDecoder, saves the full image, and derives and saves the thumbnail from it. Any
 * failed check, and any Throwable while saving, yields false. Both bitmaps are recycled before
 * returning.
 */
package com.velrerix.umap.task.write;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velrerix.coreservice.robotcontrolsdk.utils.ImageUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.utils.UMapFileDecoder;

import java.io.File;
import java.io.IOException;

public class MapImageFileWriter implements IMapFileWriter {

	final static String TAG = "MapImageFileWriter";

	@Override
	public boolean write(File mapDir, WriteRequest request) {
		if (mapDir == null || request == null) {
			LogUtils.d("UMapManager", " " + TAG + " write: map dir is null or request is null");
			return false;
		}

		// Skipping is reported as success, so a caller that stops on false keeps going when no
		// image was requested.
		if (!request.isRecoverMapImage()) {
			LogUtils.d("UMapManager", " " + TAG + " write: request not recover map image, and return true");
			return true;
		}
		
		UMapData mapData = request.getUMapData();
		if (mapData == null) {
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
		// map.png is created empty here, before the metadata and grid checks. If it did not exist
		// before, a later false return can leave that empty file behind.
		File umapFile = new File(mapDir, "map.png");
		if (!umapFile.exists()) {
			try {
				umapFile.createNewFile();
			} catch (IOException e) {
				LogUtils.d("UMapManager", " " + TAG + " write: create image file fail");
				return false;
			}
		}
		
		UMapData.MetaData metaData = mapData.getMetadata();
		if (metaData == null) {
			LogUtils.d("UMapManager", " " + TAG + " write: metaData is null");
			return false;
		}
		
		int[][] mapImgData = mapData.getMapdata();
		if (mapImgData == null || mapImgData.length < 1) {
			LogUtils.d("UMapManager", " " + TAG + " write: mapImgData is null");
			return false;
		}
		if (metaData == null || metaData.getWidth() == 0 || metaData.getHeight() == 0) {
			LogUtils.d("UMapManager", " " + TAG + " write: metaData is null or width == 0 or height == 0");
			return false;
		}
		
		File pngMap = new File(mapDir, "map.png");
		File thumbnailPngMap = new File(mapDir, "map_thumbnail.png");
		// Width and height come from the metadata, not from the grid's own dimensions, and both
		// were checked to be nonzero above.
		Bitmap mapBitmap = UMapFileDecoder.umapDataToBitmap(mapImgData, metaData.getWidth(), metaData.getHeight());
		if (mapBitmap == null) {
			LogUtils.d("UMapManager", " " + TAG + " write: to bitmap is fail");
			return false;
		}
		Bitmap mapThumbmailBitmap = null;
		boolean result = false;
		// result becomes true only after both saves run without throwing. Any Throwable is caught
		// and leaves result false, including an Error raised by the bitmap calls.
		try {
			ImageUtils.saveBitmapAsPng(mapBitmap, pngMap);
			mapThumbmailBitmap = ImageUtils.createMapThumbnail(mapBitmap, false);
			LogUtils.d("UMapManager", " " + TAG + " write: saveBitmapAsPngThumbnail bitmap.w = " + mapBitmap.getWidth() + "; bitmap.h = " + mapBitmap.getHeight());
			LogUtils.d("UMapManager", " " + TAG + " write: saveBitmapAsPngThumbnail thumbmailBitmap.w = " + mapThumbmailBitmap.getWidth() + "; thumbmailBitmap.h = " + mapThumbmailBitmap.getHeight());
			boolean compressResult = ImageUtils.saveBitmapAsPngThumbnail(mapThumbmailBitmap, thumbnailPngMap);
			LogUtils.d("UMapManager", " " + TAG + " write: saveBitmapAsPngThumbnail 111 compressResult: " + compressResult);
			result = true;
			LogUtils.d("UMapManager", " " + TAG + " write: write png success");
    	} catch (Throwable e) {
    		LogUtils.d("UMapManager", " " + TAG + " write: write png fail with exception: " + e.getMessage());
    		e.printStackTrace();
    	} finally {
    		// Runs on success and on failure, so neither bitmap's pixel memory outlives this call.
    		// The thumbnail is still null if createMapThumbnail was never reached.
    		if (mapBitmap != null && !mapBitmap.isRecycled()) {
    			mapBitmap.recycle();
    			mapBitmap = null;
    		}
    		
    		if (mapThumbmailBitmap != null && !mapThumbmailBitmap.isRecycled()) {
    			mapThumbmailBitmap.recycle();
    			mapThumbmailBitmap = null;
    		}
    	}
		return result;
	}

}
