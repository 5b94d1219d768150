/*
 * Classifies the terminal from the prefix of the Build model and from the ro.wp.terminal.type
 * property.
 */
package com.meltatia.sdk.helper;

import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.util.SystemUtil;

public class TerminalHelper {

    public static boolean isQ3Series() {
        // A prefix test, so a model such as Q3A counts as Q3.
        return Common.getType().startsWith("Q3");
    }

    public static boolean isQ2Series() {
        return Common.getType().startsWith("Q2");
    }

    /**
     * The system property ro.wp.terminal.type; -1 when it is absent.
     */
    public static int getTerminalType() {
        // The property's long is narrowed to int.
        return (int) SystemUtil.getProperty("ro.wp.terminal.type", -1);
    }
}
