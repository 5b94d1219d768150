package com.msprintsdk;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for a USB printer's driver: it keeps the bytes it is sent, and a run sets its status
 * (0x0 or 0x08 ready, anything else no paper).
 */
public class UsbDriver {
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public int status = 0x0;

    public int write(byte[] data) {
        received.write(data, 0, data.length);
        return data.length;
    }

    public int PrintStatus() {
        return status;
    }
}
