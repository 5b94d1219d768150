/*
 * Logs messages built with String.format under the MeltaTiaSDK tag.
 */
package com.meltatia.sdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "MeltaTiaSDK";

    public static void debug(String format, Object... args) {
        // Unlike Debug.debug, this makes no isLoggable check; a bad format throws from
        // String.format.
        Log.d(TAG, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
