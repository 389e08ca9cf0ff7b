/*
 * Packs a file or directory tree into a .tar.gz and unpacks one into a folder, using Apache
 * Commons Compress. tarGz first writes a plain .tar through the recursive tar method and closes
 * it. It then gzips that tar into a second file and deletes the intermediate tar. unTarGz streams
 * the archive back through gzip and tar readers and rejects any entry whose path resolves outside
 * the target folder.
 */
package com.velrerix.umap.utils;

import android.text.TextUtils;

import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class ZipUtils {

	static final int BUFFER_SIZE = 8192;

	/**
	 * 压缩文件到tar流的指定路径(类似zip文件的目录)
	 * 
	 * @param srcFile 待压缩文件
	 * @param taros tar输出流
	 * @param baseDir 压缩文件的目录,如a.txt在tar中存放的路径为"aaa/bbb/a.txt"
	 * @return 成功或失败
	 */
	public static Boolean tar(File srcFile, TarArchiveOutputStream taros, String baseDir) {
		// A missing source or a null stream counts as success, so an absent child does not stop a
		// recursive archive.
		if (srcFile == null || !srcFile.exists()) {
			return true;
		}
		if (taros == null) {
			return true;
		}
		if (srcFile.isFile()) {// 文件
			FileInputStream fis = null;
			TarArchiveEntry tarArchiveEntry = null;
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			try {
				// POSIX long-file mode lets entry names go beyond the 100-character limit of the
				// classic tar header.
				taros.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
				fis = new FileInputStream(srcFile);
				tarArchiveEntry = new TarArchiveEntry(baseDir + srcFile.getName());
				// The size goes into the entry header before any data is written, so it must match
				// the bytes copied below or closing the entry fails.
				tarArchiveEntry.setSize(srcFile.length());
				tarArchiveEntry.setModTime(srcFile.lastModified());
				taros.putArchiveEntry(tarArchiveEntry);
				while ((len = fis.read(buffer)) != -1) {
					taros.write(buffer, 0, len);
				}
				taros.flush();
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			} finally {
				StreamUtils.closeStream(fis);
				// The entry is closed only if it was created; an IOException here escapes as a
				// RuntimeException, which tarGz catches as a failure.
				if (tarArchiveEntry != null) {
					try {
						taros.closeArchiveEntry();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
		} else {
			File[] files = srcFile.listFiles();
			for (File file : files) {
				// 递归处理
				if (!tar(file, taros, (baseDir + srcFile.getName() + File.separator))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 根据原目录压缩成tar.gz
	 * 
	 * @param sourcePath 所要压缩的源文件/文件夹
	 * @param targetDir 压缩包完整路径(不含".tar.gz"后缀)，若无此参数，默认为sourcePath(压缩包名称为sourcePath+".tar.gz")
	 * @return 成功或失败
	 */
	public static Boolean tarGz(String sourcePath, String targetDir) {
		if(TextUtils.isEmpty(sourcePath)){
			LogUtils.d("UMapManager", "tarGz sourcePath is null or empty");
			return false;
		}
		sourcePath = FileUtils.fixFileSeparator(sourcePath);
		File sourceFile = new File(sourcePath);
		if(!sourceFile.exists()){
			LogUtils.d("UMapManager", "tarGz sourcePath is not exists");
			return false;
		}
		if(TextUtils.isEmpty(targetDir)){
			// With no target, the archive is named after the source, so /maps/m1 becomes
			// /maps/m1.tar.gz; a source already ending in .tar.gz loses that suffix first, so the
			// suffix is not doubled.
			targetDir = sourcePath;
			if(targetDir.endsWith(".tar.gz")){
				int index = targetDir.lastIndexOf(".tar.gz");
				if(index > 0){
					targetDir = targetDir.substring(0,index);
				}
			}
		}
		targetDir = FileUtils.fixFileSeparator(targetDir);
		LogUtils.d("UMapManager", "tarGz sourcePath\uff1a"+sourcePath+"; targetDir: "+targetDir);
		//判断压缩包存放目录路径
		if(TextUtils.isEmpty(targetDir)){
			LogUtils.d("UMapManager", "tarGz targetDir is null or empty");
			return false;
		}
		// 判断目录是否存在
		File targetFolder = new File(targetDir);
		// A missing target path is created as a directory, and the archive files are written
		// beside it as targetDir.tar and targetDir.tar.gz.
		if(!targetFolder.exists() || !targetFolder.isDirectory()){
			targetFolder.mkdirs();
		}
		
		String tarPath = targetDir+".tar";
		String gzPath = tarPath+".gz";
		Boolean result = false;
		FileOutputStream fos = null;
		TarArchiveOutputStream tarOs = null;
		try {
			fos = new FileOutputStream(tarPath);
			tarOs = new TarArchiveOutputStream(fos);
			if (!tar(sourceFile, tarOs, "") ) {
				return false;
			}
			tarOs.flush();
		} catch (Throwable e) {
			e.printStackTrace();
			LogUtils.d("UMapManager", "tarGz tar Throwable: "+e.getMessage());
			return false;
		}finally{
			// Closing the tar stream before the gzip step writes the end-of-archive records, so
			// gzip reads a complete tar file.
			StreamUtils.closeStream(tarOs);
			StreamUtils.closeStream(fos);
		}
		
		File tarFile = new File(tarPath);
		
		fos = null;
		FileInputStream fis = null;
		GzipCompressorOutputStream gzos = null;
		byte[] buffer = null;
		int len = 0;
		try {
			fos = new FileOutputStream(gzPath);
			gzos = new GzipCompressorOutputStream(fos);
			fis = new FileInputStream(tarFile);
			buffer = new byte[BUFFER_SIZE];
			len = 0;
			while ((len = fis.read(buffer)) != -1) {
				gzos.write(buffer, 0, len);
			}
			gzos.flush();
			result = true;
			LogUtils.d("UMapManager", "tarGz success sourcePath\uff1a"+sourcePath);
		} catch (Throwable e) {
			e.printStackTrace();
			LogUtils.d("UMapManager", "tarGz gz Throwable: "+e.getMessage());
		}finally{
			StreamUtils.closeStream(fis);
			StreamUtils.closeStream(gzos);
			StreamUtils.closeStream(fos);
		}
		// The intermediate .tar is deleted whether or not gzip succeeded.
		if(tarFile.exists()){
			tarFile.delete();
		}
		return result;
	}
	
	/**
	 * 解压Gzip
	 */
	public static Boolean unTarGz(String sourcePath, String targetPath) {
		LogUtils.d("UMapManager", " unTarGz sourcePath: "+sourcePath+"; targetPath: "+targetPath);
		if (TextUtils.isEmpty(sourcePath)) {
			LogUtils.d("UMapManager", " unTarGz sourcePath is empty");
			return false;
		}
		sourcePath = FileUtils.fixFileSeparator(sourcePath);
		File sourceFile = new File(sourcePath);
		if(!sourceFile.exists()){
			LogUtils.d("UMapManager", " unTarGz sourcePath is not exists");
			return false;
		}
		String sourceFileNameNoSuffix = sourceFile.getName();
		int suffixIndex = sourceFileNameNoSuffix.lastIndexOf(".");
		if(suffixIndex > 0){
			sourceFileNameNoSuffix = sourceFileNameNoSuffix.substring(0,suffixIndex);
		}
		
		if (TextUtils.isEmpty(targetPath)) {
			// An empty target falls back to the folder that FileUtils.getFolder derives from the
			// source path.
			targetPath = FileUtils.getFolder(sourcePath);
		}
		
		if (TextUtils.isEmpty(targetPath)) {
			LogUtils.d("UMapManager", " unTarGz targetPath is empty");
			return false;
		}
		targetPath = FileUtils.fixFileSeparator(targetPath);
		// 判断目录是否存在
		File targetFolder = new File(targetPath);
		if(!targetFolder.exists() || !targetFolder.isDirectory()){
			targetFolder.mkdirs();
		}
		Boolean result = false;
		InputStream is = null;
		GzipCompressorInputStream gzis = null;
		TarArchiveInputStream taris = null;
		TarArchiveEntry tarArchiveEntry = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		int len = 0;
		FileOutputStream fos = null;
		try {
			is = new FileInputStream(sourceFile);
			gzis = new GzipCompressorInputStream(is);
			taris = new TarArchiveInputStream(gzis);
			// Entries are read in archive order; names ending with the separator are treated as
			// directories and created, not written.
			while ((tarArchiveEntry = taris.getNextTarEntry()) != null) {
				String name = tarArchiveEntry.getName();
				boolean isFolder = false;
				if (name.endsWith(File.separator)) {
					name = name.substring(0, name.length() - 1);
					isFolder = true;
				}
				File f = new File(targetPath + File.separator + name);
				// An entry such as ../x resolves outside targetFolder and stops extraction with an
				// IOException, so result stays false; files extracted before it stay on disk.
				if (!isInsideFolder(targetFolder, f)) {
					throw new IOException("tar entry is outside of target folder: " + name);
				}
				if (f.isDirectory() || isFolder) {
					f.mkdirs();
				} else {
					File parent = f.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					fos = new FileOutputStream(f);
					// read returns -1 at the end of the current entry, not the archive, so each
					// loop copies exactly one file.
					while ((len = taris.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					f.setLastModified(tarArchiveEntry.getLastModifiedDate().getTime());
					fos.flush();
					fos.close();
				}
			}
			result = true;
		} catch (Throwable e) {
			e.printStackTrace();
			LogUtils.d("UMapManager", " unTarGz Throwable:"+e.getMessage());
		}finally{
			StreamUtils.closeStream(taris);
			StreamUtils.closeStream(gzis);
			StreamUtils.closeStream(is);
			// Closing fos here covers a file left open when an exception interrupts its copy.
			StreamUtils.closeStream(fos);
		}
		return result;
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Canonical paths resolve .. and symbolic links before the comparison. The prefix ending
		// in a separator keeps a sibling such as /data/maps2/x from matching a base of /data/maps.
		String basePath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
}
