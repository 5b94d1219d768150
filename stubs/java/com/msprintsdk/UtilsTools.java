package com.msprintsdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for a USB printer SDK's image tools.
 */
public class UtilsTools {

    /**
     * A new bitmap in which each pixel, laid over white paper, is black when darker than middle
     * grey and white otherwise.
     */
    public static Bitmap convertToBlackWhite(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int alpha = Color.alpha(pixels[i]);
            int grey = (Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i])) / 3;
            int onPaper = (grey * alpha + 255 * (255 - alpha)) / 255;
            pixels[i] = onPaper < 128 ? Color.BLACK : Color.WHITE;
        }
        Bitmap blackWhite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blackWhite.setPixels(pixels, 0, width, 0, 0, width, height);
        return blackWhite;
    }
}
