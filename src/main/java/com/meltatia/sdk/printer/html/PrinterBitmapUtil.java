package com.meltatia.sdk.printer.html;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meltatia.jniinterface.PrinterInterface;

/**
 * Turns a bitmap into the ESC/POS raster command (GS v 0) and prints it on the terminal's printer.
 */
public class PrinterBitmapUtil {
    static final int DEFAULT_THRESHOLD = 200;
    /**
     * ESC J n: feeds the paper n dots, past the tear bar.
     */
    private static final byte[] FEED_PAST_TEAR_BAR = {0x1B, 0x4A, (byte) 160};

    public static byte[] getImageBytes(Bitmap bitmap) {
        return rasterCommand(bitmap, 0, 0, DEFAULT_THRESHOLD);
    }

    /**
     * Prints the bitmap after top blank rows, each row after left blank dots. A dot prints where
     * the pixel is opaque and its luminance is below threshold.
     */
    public static void printBitmap(Bitmap bitmap, int left, int top, boolean feed, int threshold) {
        byte[] raster = rasterCommand(bitmap, left, top, threshold);
        PrinterInterface.open();
        try {
            PrinterInterface.write(raster, raster.length);
            if (feed) {
                PrinterInterface.write(FEED_PAST_TEAR_BAR, FEED_PAST_TEAR_BAR.length);
            }
        } finally {
            PrinterInterface.close();
        }
    }

    /**
     * GS v 0 m xL xH yL yH, then rows of ceil(width / 8) bytes, one bit a dot, MSB first.
     */
    private static byte[] rasterCommand(Bitmap bitmap, int left, int top, int threshold) {
        int imageWidth = bitmap.getWidth();
        int rowBytes = (left + imageWidth + 7) / 8;
        int rows = top + bitmap.getHeight();
        byte[] command = new byte[8 + rowBytes * rows];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[4] = (byte) rowBytes;
        command[5] = (byte) (rowBytes >> 8);
        command[6] = (byte) rows;
        command[7] = (byte) (rows >> 8);
        int[] pixels = new int[imageWidth];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(pixels, 0, imageWidth, 0, y, imageWidth, 1);
            int rowStart = 8 + (top + y) * rowBytes;
            for (int x = 0; x < imageWidth; x++) {
                int pixel = pixels[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < threshold) {
                    int dot = left + x;
                    command[rowStart + dot / 8] |= 0x80 >> (dot % 8);
                }
            }
        }
        return command;
    }
}
