/*
 * Stand-in for the maker's common library (FileUtils): path helpers, copy, delete, and opening a
 * content URI through the ContentResolver.
 */
package com.velrerix.delivery.common.utils;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * Collapses doubled separators, keeping the one of a "scheme://".
     */
    public static String fixFileSeparator(String path) {
        if (path == null) {
            return null;
        }
        return path.replaceAll("(?<!:)/{2,}", "/");
    }

    public static String getFileName(String path, String separator) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf(separator) + 1);
    }

    public static String getFolder(String path) {
        return getFolder(path, File.separator);
    }

    /**
     * The parent folder of the path, without a trailing separator; null when there is none.
     */
    public static String getFolder(String path, String separator) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf(separator);
        return index < 0 ? null : path.substring(0, index);
    }

    /**
     * Copies a file or a folder tree. With deleteSource the source is removed after the copy, so
     * the file is moved.
     */
    public static boolean copyFile(String srcPath, String dstPath, boolean deleteSource) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        try {
            copy(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return !deleteSource || deleteFile(src);
    }

    private static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File child : src.listFiles()) {
                copy(child, new File(dst, child.getName()));
            }
        } else {
            makeDirs(dst.getAbsolutePath());
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Creates the parent folders of a file path.
     */
    public static boolean makeDirs(String filePath) {
        File parent = new File(filePath).getParentFile();
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }

    public static FileDescriptor getFileProviderDescriptor(Context context, String uri) {
        return uri == null ? null : getFileProviderDescriptor(context, Uri.parse(uri));
    }

    /**
     * Opens the URI read-only through the ContentResolver; null on failure.
     */
    public static FileDescriptor getFileProviderDescriptor(Context context, Uri uri) {
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            return pfd == null ? null : pfd.getFileDescriptor();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
