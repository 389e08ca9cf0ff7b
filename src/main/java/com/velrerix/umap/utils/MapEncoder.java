/*
 * Converts a bitmap into a grid of 2-bit cell codes, with one int array per bitmap row. Each
 * pixel's alpha is dropped and its red, green and blue are averaged to a gray level that selects
 * code 0, 1 or 2. Codes for 16 neighboring columns are packed into one int.
 */
package com.velrerix.umap.utils;

import android.graphics.Bitmap;

public class MapEncoder {

    /**
     * 将地图位图编码为每像素2位的地图数据，每个int存放16个像素
     *
     * @param bitmap
     */
    public static int[][] bitmapToMapData(Bitmap bitmap) {

        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        int color;
        int gray;

        int maxRowIndex = bitmap.getHeight();
        int maxColIndex = bitmap.getWidth();

        int[][] mapData = new int[maxRowIndex][];

        // Each row holds width / 16 ints, rounded up; for example, a width of 64 gives 4 ints per
        // row and a width of 100 gives 7, the last one partly filled.
        int maxRawDataIndex = (maxColIndex + 15) / 16;

        for (int rawIndex = 0; rawIndex < maxRowIndex; rawIndex++) {

            int[] mapDataResult = new int[maxRawDataIndex];
            for (int rawDataIndex = 0; rawDataIndex < maxRawDataIndex; rawDataIndex++) {

                int pixels = 0;

                // 每16个像素打包为一个int
                for (int colOffsetIndex = 0; colOffsetIndex < 16; colOffsetIndex++) {

                    // 当前列
                    int colIndex = colOffsetIndex + 16 * rawDataIndex;

                    if (colIndex < maxColIndex) {

                        // 获取像素
                        color = bitmap.getPixel(colIndex, rawIndex);

                        // 去掉透明度
                        color = color & 0xFFFFFF;

                        // 获取灰色
                        gray = (color & 0xFF) + ((color & 0xFF00) >>> 8) + ((color & 0xFF0000) >>> 16);
                        gray = gray / 3;

                        int status = 0;
                        // Order matters: gray 186 to 224 gives 2 before other tests, below 50
                        // gives 0, and every other level gives 1; gray 210 gives 2, gray 80 gives
                        // 1.
                        if (Math.abs(gray - 205) < 20) {

                            // 未知
                            status = 2;
                        } else if (gray < 50) {

                            // 障碍物
                            status = 0;
                        } else if (gray > 100) {

                            // 可通行
                            status = 1;
                        } else {

                            status = 1;
                        }
                        // Offset k fills bits 2k and 2k+1, so offset 15 sets the sign bit; columns
                        // past the width stay 0.
                        pixels |= ((status & 0x03) << colOffsetIndex * 2);
                    }
                }

                mapDataResult[rawDataIndex] = pixels;
            }

            mapData[rawIndex] = mapDataResult;
        }

        return mapData;
    }
}
