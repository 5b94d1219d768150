package com.meltatia.sdk.common;

import android.os.Build;

public class Common {

    /**
     * The terminal type is the device model, for example "D3", "W22" or "Q3".
     */
    public static String getType() {
        return Build.MODEL;
    }
}
