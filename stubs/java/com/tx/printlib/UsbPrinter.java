package com.tx.printlib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for a USB printer of older terminals: it keeps the image file it is sent, and a run
 * sets its status (0x18 no paper).
 */
public class UsbPrinter {
    public byte[] printedImage;
    public int status = 0;

    public void printImage(String pngPath) throws IOException {
        printedImage = Files.readAllBytes(Paths.get(pngPath));
    }

    public int getStatus() {
        return status;
    }
}
