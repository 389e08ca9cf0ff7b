/*
 * Stand-in for the robot SDK's Closer: quiet, null-safe close.
 */
package com.velrerix.coreservice.robotcontrolsdk.utils;

import com.velrerix.delivery.common.utils.StreamUtils;

import java.io.Closeable;

public class Closer {
    public static void close(Closeable closeable) {
        StreamUtils.closeStream(closeable);
    }
}
