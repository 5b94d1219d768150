/*
 * Builds device-name arrays for the Q3 and Q2 series from one short list, in both the
 * "meltatia.device." and "com.meltatia.device." forms.
 */
package com.meltatia.sdk.util;

import java.util.Arrays;

/**
 * The devices of the Q3 and Q2 series; Q2 has no printer.
 */
public class PosSeriesHelper {
    private static final String[] Q3_DEVICES = {
            "printer", "msr", "smartcardreader", "rfcardreader", "pinpad", "hsm", "led"
    };
    /**
     * Q2's list is Q3's without index 0, so "printer" must stay first in Q3_DEVICES.
     */
    private static final String[] Q2_DEVICES = Arrays.copyOfRange(Q3_DEVICES, 1, Q3_DEVICES.length);

    public static String[] q3SeriesDevicesName() {
        return names("meltatia.device.", Q3_DEVICES);
    }

    public static String[] q3SeriesDevicesComName() {
        return names("com.meltatia.device.", Q3_DEVICES);
    }

    public static String[] q2SeriesDevicesName() {
        return names("meltatia.device.", Q2_DEVICES);
    }

    public static String[] q2SeriesDevicesComName() {
        return names("com.meltatia.device.", Q2_DEVICES);
    }

    /**
     * Returns a new array on each call, with the prefix joined to each name in list order, for
     * example "com.meltatia.device.msr".
     */
    private static String[] names(String prefix, String[] devices) {
        String[] names = new String[devices.length];
        for (int i = 0; i < devices.length; i++) {
            names[i] = prefix + devices[i];
        }
        return names;
    }
}
