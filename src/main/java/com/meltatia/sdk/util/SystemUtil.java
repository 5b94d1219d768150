package com.meltatia.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

public class SystemUtil {

    /**
     * Reads a system property through the hidden android.os.SystemProperties; "" when it is absent
     * or cannot be read.
     */
    public static String getProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads a numeric system property; def when it is absent or not a number, as on a device.
     */
    public static long getProperty(String key, long def) {
        try {
            Method getLong = Class.forName("android.os.SystemProperties").getMethod("getLong", String.class, long.class);
            return (Long) getLong.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The version code of an installed package, -1 when it is not installed.
     */
    public static int getAPPVersionCodeFromAPP(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
