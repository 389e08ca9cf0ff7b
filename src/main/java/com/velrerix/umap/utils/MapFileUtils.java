/*
 * Builds paths for map data under one subfolder of the app's external files directory. It also
 * hands those files to other packages as FileProvider content URIs with granted access, and copies
 * files, folder trees and bundled assets to disk. Path helpers first check that external storage
 * is mounted and create the base folders on the way, returning null instead of a path when storage
 * or input is missing. The URI helpers resolve a map id to a folder inside that same maps
 * directory before asking FileProvider for a URI. Copy helpers report failure as false and log the
 * exception, except the stream overload of copyFile, which lets IOException reach its callers.
 */
package com.velrerix.umap.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.velrerix.coreservice.robotcontrolsdk.utils.Closer;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.UMapConst;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MapFileUtils {


    /**
     * Buffer length of 4096 bytes used by copyFile(File, File); the asset copy paths allocate
     * their own 1024-byte buffers.
     */
    public static final int CPY_BUFFER_SIZE = 1024*4;

    private static int modelTotalCount;
    private static int modelCurrentCount;

    /**
     * SD卡是否可用
     *
     * @return true : 可用<br>false : 不可用
     */
    public static boolean isSdEnable() {
        // Only the fully mounted state counts; read-only mounts and every other storage state give
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 生成对应的zip文件名称
     * @param id
     * @return
     */
    public static String getMapZipFileName(String id) {
        // Archive names are the id plus a double extension, so id "12" gives "12.tar.gz"; a null
        // id becomes "null.tar.gz" through string concatenation.
        return id + ".tar.gz";
    }

    /**
     * 获取地图数据的存储路径
     * @param context
     * @return
     */
    public static File getMapsDir(Context context){
        // Returns null for a null context or unmounted storage; otherwise mkdirs is attempted on
        // the base folder and the maps folder so later writes have a parent.
        if(context == null){
            return null;
        }
        if (!MapFileUtils.isSdEnable()) {
            return null;
        }
        // The base directory is taken from the context held by the UMapManager singleton; the
        // context argument is only tested for null.
        File externalFilesDir = UMapManager.getInstance().getContext().getExternalFilesDir(null);
        if(!externalFilesDir.exists()){
            externalFilesDir.mkdirs();
        }

        // Map folders, archives and temporary downloads all share this one subfolder, so ids and
        // temporary names share a single namespace.
        File mapsDir = new File(externalFilesDir,"ubtmaps");

        if(!mapsDir.exists()){
            mapsDir.mkdirs();
        }
        return mapsDir;
    }


    /**
     * 生成地图备份文件路径
     *
     * @param mapDataPath 地图数据路径
     * @return
     */
    public static String generateMapBakPalletPath(String mapDataPath) {
        // Null or empty input gives null; otherwise a fixed suffix is appended, so "/maps/7"
        // becomes "/maps/7-bak-pallet".
        if (TextUtils.isEmpty(mapDataPath)) {
            return null;
        }
        return mapDataPath + "-bak-pallet";
    }

    /**
     * 生成地图地址对应的压缩文件地址
     *
     * @param context 上下文
     * @param id      地图id
     * @return 生成的路径, 获取失败返回null
     */
    public static String generateMapZipPath(Context context, String id) {
        File folderDir = MapFileUtils.getMapsDir(context);
        if (folderDir == null) {
            return null;
        }
        // Covers a maps folder whose creation did not succeed, so no path is built under a folder
        // that is absent.
        if (!folderDir.exists()) {
            return null;
        }

        String basePath = folderDir.getAbsolutePath();
        String fileName = getMapZipFileName(id);
        // No default name is passed, and basePath is non-empty, so the result is the maps folder
        // joined with "<id>.tar.gz" and then passed through separator fixing.
        return fixLocalFilePath(context, basePath, fileName, null);
    }


    /**
     * 生成地图对应的数据路径
     * @param context
     * @param id
     * @return
     */
    public static String generateMapImagePath(Context context,String id) {
        // Repeats the storage and folder steps of getMapsDir inline; only the path
        // "<mapsDir>/<id>/map.png" is built, and neither the map folder nor the image is created.
        if(context == null){
            return null;
        }
        if (!MapFileUtils.isSdEnable()) {
            return null;
        }
        File externalFilesDir = UMapManager.getInstance().getContext().getExternalFilesDir(null);
        if(!externalFilesDir.exists()){
            externalFilesDir.mkdirs();
        }

        File mapsDir = new File(externalFilesDir,"ubtmaps");
        if(!mapsDir.exists()){
            mapsDir.mkdirs();
        }


        String path = FileUtils.fixFileSeparator(
                mapsDir.getAbsolutePath() + File.separator + id + File.separator + "map.png");
        return path;
    }

    /**
     * 生成地图对应的数据路径
     * @param context
     * @param id
     * @return
     */
    public static String generateMapThumbnailPath(Context context,String id) {
        // Same steps as the image path, ending in "map_thumbnail.png" inside the map's folder; the
        // file is not created.
        if(context == null){
            return null;
        }
        if (!MapFileUtils.isSdEnable()) {
            return null;
        }
        File externalFilesDir = UMapManager.getInstance().getContext().getExternalFilesDir(null);
        if(!externalFilesDir.exists()){
            externalFilesDir.mkdirs();
        }

        File mapsDir = new File(externalFilesDir,"ubtmaps");
        if(!mapsDir.exists()){
            mapsDir.mkdirs();
        }


        String path = FileUtils.fixFileSeparator(
                mapsDir.getAbsolutePath() + File.separator + id + File.separator + "map_thumbnail.png");
        return path;
    }

    /**
     * 生成对应的下载临时文件名字
     * @param context
     * @return
     */
    public static File getMapDownloadTempName(Context context, String name) {
        // Returns a File object under the maps folder without creating anything on disk, or null
        // when the maps folder is unavailable.
        File mapsDir = getMapsDir(context);
        if(mapsDir == null){
            return null;
        }
        if(TextUtils.isEmpty(name)){
            // The fallback name is the current milliseconds followed by a random 0 to 9999 with no
            // separator, so millis 123456 and random 42 give "12345642".
            name = System.currentTimeMillis() + "" + (int) (Math.random() * 10000);
        }
        File file = new File(mapsDir, name);
        return file;
    }

    /**
     * 获取SD卡剩余空间
     * @return
     */
    public static long getSdAvailableSize() {
        // Free space is block size times the blocks available to the app on the primary external
        // storage; 4096-byte blocks with 250000 available give 1,024,000,000 bytes.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        long availableSpare = blockSize * availableBlocks;
        return availableSpare;
    }

    /**
     * 判断SD卡空间大小是否足够
     * @return
     */
    public static boolean isSdStorageSpaceEnough() {

        // Uses the library's MIN_AVAILABLE_SIZE constant as the threshold.
        return isSdStorageSpaceEnough(UMapConst.MIN_AVAILABLE_SIZE);
    }



    /**
     * 判断SD卡空间大小是否足够
     * @return
     */
    public static boolean isSdStorageSpaceEnough(long minAvailableSpare) {
        long availableSize = getSdAvailableSize();
        // The threshold is inclusive: free space exactly equal to the minimum counts as enough.
        if (availableSize >= minAvailableSpare) {
            return true;
        }
        return false;
    }


    /**
     * 获取当前设备的本地路径
     *
     * @param localFileDir  文件夹路径
     * @param localFileName 文件路径
     * @return
     */
    public static String fixLocalFilePath(Context context, String localFileDir, String localFileName,
                                          String defaultFileName) {
        // The maps folder only serves as a fallback when localFileDir is empty; with storage
        // unavailable the fallback is null, so an empty directory then yields null.
        File mapsDir = getMapsDir(context);
        String defaultBasePath = null;
        if(mapsDir != null){
            defaultBasePath = mapsDir.getAbsolutePath();
        }
        return fixFilePath(context, localFileDir, localFileName, defaultBasePath, defaultFileName);
    }

    /**
     * /home/linaro/ftpDownload/
     * 获取地图路径
     *
     * @param fileDir  文件夹路径
     * @param fileName 文件路径
     * @return
     */
    public static String fixRemoteFilePath(Context context, String fileDir, String fileName,
                                           String defaultFileName) {
        // Falls back to a fixed absolute directory string rather than the local maps folder, so no
        // storage check happens on this path.
        return fixFilePath(context, fileDir, fileName, "/home/linaro/ftpDownload",
                defaultFileName);
    }

    /**
     * 获取地图路径
     *
     * @param fileDir  文件夹路径
     * @param fileName 文件路径
     * @return
     */
    public static String fixFilePath(Context context, String fileDir, String fileName,
                                     String defaultBasePath,
                                     String defaultFileName) {
        // Resolution order is explicit dir, else default base, then explicit name, else default
        // name; e.g. fileDir "", defaultBasePath "/d", fileName null, defaultFileName "a.bin"
        // gives "/d/a.bin" before separator fixing.
        if (TextUtils.isEmpty(fileDir)) {
            fileDir = defaultBasePath;
        }

        // A directory still empty after the fallback means there is no base to join, so null is
        // returned.
        if (TextUtils.isEmpty(fileDir)) {
            return null;
        }
        String localFileName = fileName;

        if (TextUtils.isEmpty(localFileName)) {
            localFileName = defaultFileName;
        }
        // Same rule for the name: with neither an explicit nor a default name the method returns
        // null rather than a bare directory.
        if (TextUtils.isEmpty(localFileName)) {

            return null;
        }
        // One separator is always inserted between the parts whatever fileDir ends with; the
        // joined string is then handed to FileUtils.fixFileSeparator.
        String filePath = fileDir + File.separator + localFileName;
        filePath = FileUtils.fixFileSeparator(filePath);//修复目录
        return filePath;
    }


    /**
     * 根据文件夹名字生成对应的私有文件路径
     * @param context 上下文
     * @param id 地图id
     * @param authority authority
     * @return
     */
    public static String getMapProviderDir(Context context, String id, String authority){
        // Builds a URI for the map folder itself and grants no permission;
        // FileProvider.getUriForFile throws IllegalArgumentException when the path lies outside
        // the provider's configured roots, and nothing here catches it.
        File mapsDir = getMapsDir(context);
        File mapDir = new File(mapsDir,id);
        Uri uri = FileProvider.getUriForFile(context, authority, mapDir);
        String strUri = uri.toString();
        return strUri;
    }

    /**
     * 根据文件夹名字生成对应的私有文件路径
     * @param context 上下文
     * @param id 地图id
     * @param authority authority
     * @return
     */
    public static String getMapImageProviderUri(Context context, String id, String toPackage,
                                                String authority){
        File mapsDir = getMapsDir(context);
        File mapDir = new File(mapsDir,id);
        File mapFile = new File(mapDir, "map.png");
        Uri uri = FileProvider.getUriForFile(context, authority, mapFile);
        // Only the grant is guarded: a failed grant is printed and the URI is still returned, so
        // the caller cannot tell whether the target package has access.
        try{
            context.grantUriPermission(toPackage, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }catch (Throwable e){
            e.printStackTrace();
        }
        String strUri = uri.toString();
        return strUri;
    }

    /**
     * 根据文件夹名字生成对应的私有文件路径
     * @param context 上下文
     * @param id 地图id
     * @param authority authority
     * @return
     */
    public static boolean generateMapFolderPermission(Context context, String id,
                                                      String toPackage,
                                                      String authority){
        // Defaults to granting both read and write access.
        return generateMapFolderPermission(context, id, toPackage, authority,true, true);
    }
    /**
     * 根据文件夹名字生成对应的私有文件路径
     * @param context 上下文
     * @param id 地图id
     * @param authority authority
     * @return
     */
    public static boolean generateMapFolderPermission(Context context, String id,
                                                      String toPackage,
                                                      String authority,
                                                      boolean readable,
                                                      boolean writable){
        // The id resolves to a folder inside the maps directory; if that folder does not exist,
        // generateFolderPermission returns true without granting anything.
        File mapsDir = getMapsDir(context);
        File mapDir = new File(mapsDir,id);

        return generateFolderPermission(context, mapDir, toPackage, authority, readable, writable);

    }
    /**
     * Walks the folder tree and grants every regular file its own content URI, read and/or write
     * as readable and writable ask. A missing or empty folder returns true. An exception from
     * getUriForFile or grantUriPermission is not caught here and reaches the caller.
     */
    public static boolean generateFolderPermission(Context context, File mapDir,
                                                      String toPackage,
                                                      String authority,
                                                      boolean readable,
                                                      boolean writable){
        if(mapDir == null || !mapDir.exists()){
            return true;
        }
        File[] files = mapDir.listFiles();
        if(files == null|| files.length <= 0){
            return true;
        }
        for(File file : files){
            if(file == null || !file.exists()){
                continue;
            }
            if(file.isFile()){
                Uri uri = FileProvider.getUriForFile(context, authority, file);
                // With both flags false the mode is 0. Each file receives its own grant and
                // folders receive none, so files added after this call are not covered.
                context.grantUriPermission(toPackage, uri,
                        (readable ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)|(writable ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
            }else{
                //递归
                boolean generateFolderPermission =
                        generateFolderPermission(context, file, toPackage, authority, readable, writable);
                // Subfolders are walked depth-first; a false from a subtree stops the walk, and
                // grants already made stay in place.
                if(!generateFolderPermission){
                    return false;
                }
            }

        }
        return true;
    }
    /**
     * 根据文件夹名字生成对应的私有文件路径
     * @param context 上下文
     * @param id 地图id
     * @param authority authority
     * @return
     */
    public static String getMapThumbnailProviderUri(Context context, String id,
                                                      String toPackage,
                                                      String authority){
        File mapsDir = getMapsDir(context);
        File mapDir = new File(mapsDir,id);
        File mapFile = new File(mapDir, "map_thumbnail.png");
        // Same pattern as the image URI but for the thumbnail file; getUriForFile can still throw
        // outside the try block.
        Uri uri = FileProvider.getUriForFile(context, authority, mapFile);
        try{
            context.grantUriPermission(toPackage, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }catch (Throwable e){
            e.printStackTrace();
        }
        String strUri = uri.toString();
        return strUri;
    }

    /**
     * 根据文件夹名字生成对应的私有文件路径
     * @param context 上下文
     * @param id 地图id
     * @param fileName 文件名
     * @param authority authority
     * @return
     */
    public static String getMapProviderUri(Context context, String id, String fileName,
                                           String toPackage,
                                           String authority){
        File mapsDir = getMapsDir(context);
        File mapDir = new File(mapsDir,id);
        // The file name is joined without checks, so it may also name a path nested inside the map
        // folder.
        File mapFile = new File(mapDir, fileName);
        Uri uri = FileProvider.getUriForFile(context, authority, mapFile);
        try{
            context.grantUriPermission(toPackage, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }catch (Throwable e){
            e.printStackTrace();
        }
        String strUri = uri.toString();
        return strUri;
    }

    /**
     * 生成对应的url
     * @param authority
     * @param id
     * @param fileName
     * @return
     */
    public static String generateServerProviderUri(String authority, String id, String fileName){
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append("content://");

        if(TextUtils.isEmpty(authority)){
            // A null or empty authority is replaced by a fixed default provider authority.
            authority = "com.velrerix.delivery.settings.umap.fileprovider";//默认为serveice的私有provider
        }
        uriBuilder.append(authority).append(File.separator);
        uriBuilder.append("maps").append(File.separator).append(id).append(File.separator);
        uriBuilder.append(fileName);

        String uri = uriBuilder.toString();
        uri = FileUtils.fixFileSeparator(uri);

        return uri;
    }

    /**
     * Mirrors a tree recursively: directories are created in the target and files go through
     * copyFile; the first failure returns false and leaves the partial copy in place.
     */
    public static boolean copyFolder(File sourceLocation , File targetLocation)  {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // An existing target directory is reused, and files already in it with matching
                // names are overwritten by copyFile.
                boolean mkdirs = targetLocation.mkdirs();
                if(!mkdirs){
                    return false;
                }
            }

            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                boolean isSuccess = copyFolder(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
                if(!isSuccess){
                    return false;
                }
            }
            return true;
        } else {
            // For a single file only its parent folder is created when missing.
            File child = targetLocation.getParentFile();
            if(child != null && !child.exists()){
                boolean mkdirs = child.mkdirs();
                if(!mkdirs){
                    return false;
                }
            }
            return copyFile(sourceLocation, targetLocation);
        }
    }


    /***
     * 复制单个文件
     * @param srcFile  要复制的文件对象
     * @param dstFile  复制后由该复制文件得到新文件对象
     * @return  文件复制成功返回true，否则返回false
     */
    public static boolean copyFile(File srcFile, File dstFile) {
        // The result turns true only after the whole source has been written and flushed; any
        // IOException, including a missing source, leaves it false.
        boolean resu = false;
        FileInputStream fis = null;
        BufferedOutputStream fos = null;

        try {
            // 创建输入流 obj
            fis = new FileInputStream(srcFile);

            // 创建输出流 obj
            fos = new BufferedOutputStream(new FileOutputStream(dstFile));

            // 创建并初始化临时数据缓冲区
            byte[] tmpBuf = new byte[CPY_BUFFER_SIZE];
            int readLen = 0;

            // 源文件读取并写入到目标文件
            while (-1 != (readLen = fis.read(tmpBuf))) {
                fos.write(tmpBuf, 0, readLen);
            }
            // Flushing pushes the last buffered bytes to the file before success is recorded, so a
            // write error there still counts as a failure.
            fos.flush();
            resu = true;
        } catch (IOException e) {
            resu = false;
            e.printStackTrace();
        } finally {
            // 最后，无论如何要记得将输入留、输出流关掉
            Closer.close(fos);
            // Both streams are closed through Closer in the finally block whether or not the copy
            // succeeded.
            Closer.close(fis);
        }
        return resu;
    }


    /**
     * Copies an asset path recursively: a non-empty listing is treated as a directory, anything
     * else is opened and copied as a single asset file.
     */
    public static boolean copyAssetsToDst(Context context, String srcPath, String dstPath) {
        try {
            String[] fileNames = context.getAssets().list(srcPath);//获取assets目录下的所有文件及目录名
            if (fileNames.length > 0) {
                android.util.Log.e("UMapManager","models length="+fileNames.length);

                File file = new File(dstPath);
                //判断文件夹是否存在,如果不存在则创建文件夹
                if (!file.exists()) {
                    file.mkdirs();//创建文件夹
                }
                for (String fileName : fileNames) {
                    // An empty srcPath is the asset root, so child paths are just the entry name
                    // and get no leading separator.
                    if (!srcPath.equals("")) {
                        String subSrcPath = srcPath + File.separator + fileName;
                        String subDstPath = dstPath + File.separator + fileName;
                        boolean copyAssetsToDst = copyAssetsToDst(context, subSrcPath, subDstPath);//递归
                        if(!copyAssetsToDst){
                            return false;
                        }
                    } else {
                        boolean copyAssetsToDst = copyAssetsToDst(context, fileName, dstPath + File.separator + fileName);//递归
                        if(!copyAssetsToDst){
                            return false;
                        }
                    }
                }

                return true;
            } else {
                // The leaf branch overwrites dstPath; its parent folder comes from the mkdirs done
                // one recursion level up.
                File outFile = new File(dstPath);
                InputStream is = context.getAssets().open(srcPath);
                FileOutputStream fos = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }
                fos.flush();//刷新缓冲区
                is.close();
                fos.close();
                return true;
            }
        } catch (Exception e) {
            Log.i("UMapManager", "复制 face model 失败");
            e.printStackTrace();
            // Any exception ends the copy with false; files already copied are kept.
            return false;
        }
    }

    /**
     * Copy the asset files to an outside directory.
     * @param context Context (e.g. Activity)
     * @param targetDir The target directory.
     */
    public static boolean copyAssets(Context context, String filterFileName, File targetDir) {
        // Only root-level asset names are listed, so a filter can only match entries at the asset
        // root.
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("UMapManager", "Failed to get asset file list.", e);
            return false;
        }


        if(targetDir == null){
            Log.e("UMapManager", "Failed targetDir is null.");
            return false;
        }

        if(!targetDir.exists()){
            boolean mkdirs = targetDir.mkdirs();
            if(!mkdirs){
                Log.e("UMapManager", "Failed targetDir is not exists.");
                return false;
            }
        }

        // Filter naming, traced: "m.tar.gz" keeps tarName "m.tar.gz" and sets tempName "m.tar", so
        // assets "m.tar.gz" or "m.tar" are both written as "m.tar.gz"; "m.tar" gives tarName
        // "m.tar.gz" and matches only asset "m.tar"; "m" gives tarName "m.tar.gz" and matches only
        // asset "m".
        boolean enableFilter = !TextUtils.isEmpty(filterFileName);
        String tarName = filterFileName;
        String tempName = null;
        if(enableFilter){
            if(filterFileName.endsWith(".tar.gz")){
                tempName = filterFileName.substring(0, filterFileName.lastIndexOf("."));
            }else if(tarName.endsWith(".tar")){
                tarName = tarName + ".gz";
            }else{
                tarName = tarName + ".tar.gz";
            }
        }
        for(String filename : files) {
            InputStream in = null;
            OutputStream out = null;

            if(enableFilter){
                // tempName stays null unless the filter ends in ".tar.gz", and comparing null with
                // a listed name is false, so in the other cases only the exact filter name
                // matches.
                if(!TextUtils.equals(filterFileName, filename) && !TextUtils.equals(filename, tempName)) {
                    continue;
                }
            }else{
                // Without a filter every root entry is copied under its own name.
                tarName = filename;
            }
            //未得到目标名字时按原名字保存
            if(TextUtils.isEmpty(tarName)){
                tarName = filename;
            }
            // The first entry that fails to open or copy ends the method with false; files already
            // written stay on disk.
            try {
                in = assetManager.open(filename);
                File outFile = new File(targetDir, tarName);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                out.flush();
            } catch(IOException e) {
                Log.e("UMapManager", "Failed to copy asset file: " + filename, e);
                return false;
            }finally {
                // Both streams are closed through Closer in the finally block on success and on
                // failure.
                Closer.close(in);
                Closer.close(out);
            }
        }

        return true;
    }



    /**
     * Copy the asset files to an outside directory.
     * @param context Context (e.g. Activity)
     * @param targetDir The target directory.
     */
    public static boolean copyAssets(Context context,
                                     String filterFileName, String targetFileName,File targetDir) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("UMapManager", "Failed to get asset file list.", e);
            return false;
        }


        if(targetDir == null){
            Log.e("UMapManager", "Failed targetDir is null.");
            return false;
        }

        if(!targetDir.exists()){
            boolean mkdirs = targetDir.mkdirs();
            if(!mkdirs){
                Log.e("UMapManager", "Failed targetDir is not exists.");
                return false;
            }
        }

        // Here the filter is an exact-name match only, with no archive-extension handling.
        boolean isFilter = !TextUtils.isEmpty(filterFileName);
        boolean enableTargetFileName = !TextUtils.isEmpty(targetFileName);
        String target = targetFileName;
        for(String filename : files) {
            InputStream in = null;
            OutputStream out = null;

            if(isFilter){
                if(!TextUtils.equals(filterFileName, filename)) {
                    continue;
                }
            }
            //如果没有指定名字则按照原名字不动
            if(enableTargetFileName){
                target = targetFileName;
            }else{
                target = filename;
            }
            try {
                in = assetManager.open(filename);
                File outFile = new File(targetDir, target);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                out.flush();
            } catch(IOException e) {
                Log.e("UMapManager", "Failed to copy asset file: " + filename, e);
                return false;
            }finally {
                Closer.close(in);
                Closer.close(out);
            }
        }

        return true;
    }

    /**
     * Copies until end of stream with a 1024-byte buffer; it neither flushes nor closes either
     * stream, leaving that and any IOException to the caller.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }



}
