package com.msprintsdk;

/**
 * Stand-in for a USB printer SDK's command builder: the raster image command for black and white
 * pixels.
 */
public class PrintCmd {

    /**
     * GS v 0 with one bit a pixel, set where the pixel is black.
     */
    public static byte[] PrintDiskImagefile(int[] pixels, int width, int height) {
        int widthBytes = (width + 7) / 8;
        byte[] data = new byte[8 + widthBytes * height];
        byte[] header = {0x1D, 0x76, 0x30, 0, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(header, 0, data, 0, header.length);
        for (int i = 0; i < width * height; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0) {
                data[8 + (i / width) * widthBytes + (i % width) / 8] |= 1 << (7 - i % width % 8);
            }
        }
        return data;
    }
}
