package com.meltatia.sdk.impl;

import android.content.Context;

import com.meltatia.TerminalSpec;
import com.meltatia.sdk.util.SystemUtil;

public class TerminalSpecImpl implements TerminalSpec {

    public TerminalSpecImpl(Context context) {
    }

    /**
     * The system property ro.serialno; "" when it is absent.
     */
    @Override
    public String getSerialNumber() {
        return SystemUtil.getProperty("ro.serialno");
    }
}
