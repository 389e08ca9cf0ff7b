/*
 * Computes MD5 hex digests for files, whole directories and strings. File digests stream the bytes
 * through MessageDigest. A directory digest joins the hex digests of its matching files, recursing
 * into subfolders if asked, and then hashes that joined string again. The file, directory and
 * string paths all use the hex encoders, whose autoAppend0 flag decides whether bytes below 0x10
 * keep a leading zero.
 */
package com.velrerix.umap.utils;

import android.text.TextUtils;

import com.velrerix.delivery.common.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Md5Utils {
	
	public static String getFileMD5(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return null;
		}
		return getFileMD5(new File(filePath), true);
	}
	
	public static String getFileMD5(String filePath, boolean autoAppend0) {
		if (TextUtils.isEmpty(filePath)) {
			return null;
		}
		return getFileMD5(new File(filePath), autoAppend0);
	}

	public static String getFileMD5(File file) {
		return getFileMD5(file, true);
	}

    /**
     * 获取文件MD5
     * 
     * @param file
     * @return 返回null表示没有文件或文件不存在或转换出错
     */
	public static String getFileMD5(File file, boolean autoAppend0) {
		if (file == null || !file.exists() || !file.isFile()) {
			return null;
		}
		StringBuilder sb = null;
		FileInputStream fis = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int length = -1;
			// Reads in 1 KB chunks so large files are hashed without being loaded whole; only the
			// bytes actually read are fed in.
			while ((length = fis.read(buffer)) != -1) {
				md5.update(buffer, 0, length);
			}
			fis.close();

			byte[] md5Bytes = md5.digest();
			sb = Md5Utils.bytesToHexString(md5Bytes, sb, autoAppend0);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.closeStream(fis);
		}

		return sb == null ? null : sb.toString();
	}
	
	/**
	 * The digests are joined in listFiles order before hashing, so the result depends on that
	 * order and on which files match. When nothing matches, calcStringMd5 returns the empty joined
	 * string unchanged.
	 */
	public static String getDirMD5(File folder, boolean listChild, boolean autoAppend0, List<String> onlyMatchFileNames) {
		StringBuilder sb = getDirMD5StringBuilder(folder, null, listChild, autoAppend0, onlyMatchFileNames);
		if (sb != null) {
			return Md5Utils.calcStringMd5(sb.toString());
		}
		return null;
	}
	
	public static StringBuilder getDirMD5StringBuilder(File folder, StringBuilder sb, boolean listChild, boolean autoAppend0, List<String> onlyMatchFileNames) {
		if (folder == null || !folder.exists() || !folder.isDirectory()) {
			return null;
		}
		
		String md5 = null;
		File[] files = folder.listFiles();
		if (sb == null) {
			sb = new StringBuilder();
		}
		for (File file : files) {
			if (file == null || !file.exists()) {
				continue;
			}
			
			if (file.isDirectory()) {
				if (!listChild) {
					continue;
				}
				// Subfolders append into the same builder depth-first, so their digests sit where
				// the folder appears in the listing.
				sb = getDirMD5StringBuilder(file, sb, listChild, autoAppend0, onlyMatchFileNames);
				continue;
			}
			
			if (!isFileInFileNameList(file, onlyMatchFileNames)) {
				continue;
			}
			
			md5 = getFileMD5(file, autoAppend0);
			if (!TextUtils.isEmpty(md5)) {
				sb.append(md5);
			}
		}
		
		return sb;
	}
	
	private static boolean isFileInFileNameList(File file, List<String> fileNames) {
		if (file == null || !file.exists()) {
			return false;
		}
		
		// 没有要判断的或不限制
		if (fileNames == null || fileNames.isEmpty()) {
			return true;
		}
		
		for (String fileName : fileNames) {
			if (TextUtils.isEmpty(fileName)) {
				continue;
			}
			// Only the bare file name is compared, exactly and case-sensitively, so a listed name
			// matches in any subfolder.
			if (fileName.equals(file.getName())) {
				return true;
			}
		}
		
		return false;
	}
	
	public static String calcStringMd5(String str) {
		return calcStringMd5(str, true);
	}

	public static String calcStringMd5(String str, boolean autoAppend0) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}

		String result = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			// getBytes() uses the default charset, which is UTF-8 on Android.
			md5.update(str.getBytes());
			byte[] messageDigest = md5.digest();
			result = Md5Utils.bytesToHexString(messageDigest, autoAppend0);

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

    /*
        将byte转为16进制  
     */   
	public static String bytesToHexString(byte[] md5Bytes, boolean autoAppend0) {
		if (md5Bytes == null || md5Bytes.length < 1) {
			return null;
		}

		String tmp;
		StringBuilder sb = new StringBuilder();
		try {
			for (byte byt : md5Bytes) {
				// The 0xFF mask turns the signed byte into 0..255, so byte -1 gives "ff" instead
				// of "ffffffff". Byte 10 gives "a", which is padded to "0a" only when autoAppend0
				// is set, so without it a digest can be shorter than 32 characters.
				tmp = Integer.toHexString(0xFF & byt);
				if (autoAppend0 && tmp.length() == 1) {
					sb.append('0');
				}
				sb.append(tmp);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Appends the same hex form as the overload above to sb, creating sb if it is null; null or
	 * empty bytes return sb as given.
	 */
	public static StringBuilder bytesToHexString(byte[] md5Bytes,
			StringBuilder sb, boolean autoAppend0) {
		if (md5Bytes == null || md5Bytes.length < 1) {
			return sb;
		}

		if (sb == null) {
			sb = new StringBuilder();
		}

		String tmp;
		try {
			for (byte byt : md5Bytes) {
				tmp = Integer.toHexString(0xFF & byt);
				if (autoAppend0 && tmp.length() == 1) {
					sb.append('0');
				}
				sb.append(tmp);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

		return sb;
	}
}
