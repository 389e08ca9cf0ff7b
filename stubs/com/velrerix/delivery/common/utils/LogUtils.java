/*
 * Stand-in for the maker's common library (LogUtils): logs through android.util.Log.
 */
package com.velrerix.delivery.common.utils;

import android.util.Log;

public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d("UMapManager", msg);
    }
}
