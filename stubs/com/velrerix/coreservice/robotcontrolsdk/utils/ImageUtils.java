/*
 * Stand-in for the robot SDK's ImageUtils: saves map bitmaps as PNG and makes thumbnails.
 */
package com.velrerix.coreservice.robotcontrolsdk.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {
    private static final int THUMBNAIL_SIZE = 200;

    public static boolean saveBitmapAsPng(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scales the bitmap down to fit the thumbnail size; with recycle the source is recycled.
     */
    public static Bitmap createMapThumbnail(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (recycle && thumbnail != bitmap) {
            bitmap.recycle();
        }
        return thumbnail;
    }

    public static boolean saveBitmapAsPngThumbnail(Bitmap bitmap, File file) {
        return saveBitmapAsPng(createMapThumbnail(bitmap, false), file);
    }
}
