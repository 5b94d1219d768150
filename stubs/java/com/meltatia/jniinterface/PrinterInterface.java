package com.meltatia.jniinterface;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the terminal's printer behind its native driver: it keeps the bytes it is sent,
 * and a run sets whether paper is present.
 */
public class PrinterInterface {
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public static boolean paperPresent = true;
    private static boolean opened;

    public static void open() {
        opened = true;
    }

    public static void write(byte[] data, int length) {
        if (!opened) {
            throw new IllegalStateException("printer is not open");
        }
        received.write(data, 0, length);
    }

    public static void close() {
        opened = false;
    }

    /**
     * Non-zero when paper is present.
     */
    public static int queryStatus() {
        return paperPresent ? 1 : 0;
    }
}
