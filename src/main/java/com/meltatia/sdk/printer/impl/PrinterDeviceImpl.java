package com.meltatia.sdk.printer.impl;

import com.meltatia.Device;

/**
 * The terminal's one printer.
 */
public class PrinterDeviceImpl implements Device {
    /**
     * True while PrinterHtmlUtil renders or prints a job; written from its worker thread.
     */
    public static volatile boolean htmlWorking = false;
    private static final PrinterDeviceImpl INSTANCE = new PrinterDeviceImpl();

    private PrinterDeviceImpl() {
    }

    public static PrinterDeviceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The terminal has one printer, at logical ID 0.
     */
    public static PrinterDeviceImpl getInstance(int logicalID) {
        if (logicalID != 0) {
            throw new IllegalArgumentException("No printer at logical ID " + logicalID);
        }
        return INSTANCE;
    }
}
