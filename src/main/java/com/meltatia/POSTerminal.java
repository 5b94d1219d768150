package com.meltatia;

import android.content.Context;

import com.meltatia.sdk.impl.POSTerminalImpl;

/**
 * Entry point of the SDK: one terminal per process, reached through getInstance.
 */
public abstract class POSTerminal {

    /**
     * The application context of the first caller that passed one. A null context keeps what is
     * stored.
     */
    protected static Context androidContext;
    private static POSTerminal instance;

    public static synchronized POSTerminal getInstance(Context context) {
        if (context != null) {
            androidContext = context.getApplicationContext();
        }
        if (instance == null) {
            instance = new POSTerminalImpl();
        }
        return instance;
    }

    public abstract TerminalSpec getTerminalSpec();

    public abstract String[] listDevices();

    public abstract boolean isDeviceExist(String deviceName);

    public abstract Device getDevice(String deviceName);

    public abstract Device getDevice(String deviceName, int logicalID);

    public abstract DeviceSpec getDeviceSpec(String deviceName);

    public abstract LogHelper getLogHelper();

    public abstract long getDeviceLastAccessTime(String name) throws DeviceException;
}
