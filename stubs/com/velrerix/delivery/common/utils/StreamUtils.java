/*
 * Stand-in for the maker's common library (StreamUtils): quiet, null-safe close.
 */
package com.velrerix.delivery.common.utils;

import java.io.Closeable;

public class StreamUtils {
    public static void closeStream(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
