package com.meltatia.sdk.util;

import android.util.Log;

/**
 * Debug lines show only with debug logging on: adb shell setprop log.tag.MeltaTiaSDK DEBUG.
 */
public class Debug {
    private static final String TAG = "MeltaTiaSDK";

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    /**
     * Log level 4 (INFO), shown without debug logging.
     */
    public static void level4(String msg) {
        Log.i(TAG, msg);
    }
}
