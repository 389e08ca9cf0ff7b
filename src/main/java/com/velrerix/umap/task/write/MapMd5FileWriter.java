/*
 * Packs the map directory with ZipUtils.tarGz, hashes the archive found at
 * MapFileUtils.generateMapZipPath, and writes the hash text to md5.txt in that directory. The
 * directory must already exist, because this writer never creates it. After a successful write,
 * the hash is kept in writedMd5 so callers can read it back.
 */
package com.velrerix.umap.task.write;

import android.text.TextUtils;

import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.Md5Utils;
import com.velrerix.umap.utils.ZipUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MapMd5FileWriter implements IMapFileWriter {
	final static String TAG = "MapMd5FileWriter";
	
	// 写入到文件中的md5
	private String writedMd5;
	
	public MapMd5FileWriter() {
		super();
	}

	@Override
	public boolean write(File mapDir, WriteRequest request) {
		if (mapDir == null || request == null) {
			LogUtils.d("UMapManager", " " + TAG + " write: map dir is null or request is null");
			return false;
		}
		
		String mapId = request.getMapId();
		if (TextUtils.isEmpty(mapId)) {
			LogUtils.d("UMapManager", " " + TAG + " write: mapId is null");
			return false;
		}
		// A missing path, or a path that is a plain file, fails here because there is nothing to
		// pack.
		if (!mapDir.exists() || !mapDir.isDirectory()) {
			LogUtils.d("UMapManager", " " + TAG + " write: dir is not exists or is not directory");
			return false;
		}
		File mapFile = null;
		
		FileWriter fw = null;
		BufferedWriter writer = null;
		boolean result = false;
		try {
			String md5 = null;
			// If tarGz fails, md5 stays null, nothing is written, and result stays false.
			if (ZipUtils.tarGz(mapDir.getAbsolutePath(), null)) {
				String mapzipfile = MapFileUtils.generateMapZipPath(UMapManager.getInstance().getContext(), mapId);
				md5 = Md5Utils.getFileMD5(mapzipfile, true);
			}
			LogUtils.d("UMapManager", " " + TAG + " write: md5: " + md5);
			if (!TextUtils.isEmpty(md5)) {
				// The hash is taken before md5.txt is written. The archive therefore holds any
				// earlier md5.txt, not the one written now.
				mapFile = new File(mapDir, "md5.txt");
				if (!mapFile.exists()) {
					try {
						mapFile.createNewFile();
					} catch (IOException e) {
						return false;
					}
				}
				fw = new FileWriter(mapFile);
				writer = new BufferedWriter(fw);
				writer.write(md5);
				result = true;
				// writedMd5 is set only on this success path. After a failed call it still holds
				// the hash from an earlier successful call on the same instance.
				writedMd5 = md5;
				LogUtils.d("UMapManager", " " + TAG + " write: write success");
			}
    	} catch (Throwable e) {
    		e.printStackTrace();
    		LogUtils.d("UMapManager", " " + TAG + " write: write fail with exception: " + e.getMessage());
    	} finally {
    		StreamUtils.closeStream(writer);
    		StreamUtils.closeStream(fw);
    	}
		
		return result;
	}

	public String getWritedMd5() {
		return writedMd5;
	}

	public void setWritedMd5(String md5) {
		this.writedMd5 = md5;
	}
}
