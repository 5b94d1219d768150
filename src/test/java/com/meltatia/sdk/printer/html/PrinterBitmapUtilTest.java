/*
 * Checks the GS v 0 bytes that PrinterBitmapUtil builds from a small sample bitmap. It reads them
 * back from getImageBytes and, for printBitmap's offset, threshold and feed, from
 * PrinterInterface.received.
 */
package com.meltatia.sdk.printer.html;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meltatia.jniinterface.PrinterInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrinterBitmapUtilTest {

    /**
     * 10 x 2: row 0 has opaque black at x 0 and x 9, half-transparent black at x 1, light grey
     * (luminance 210) at x 2 and dark grey (luminance 190) at x 3; row 1 is empty.
     */
    private static Bitmap sample() {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.BLACK);
        bitmap.setPixel(1, 0, Color.argb(127, 0, 0, 0));
        bitmap.setPixel(2, 0, Color.rgb(210, 210, 210));
        bitmap.setPixel(3, 0, Color.rgb(190, 190, 190));
        return bitmap;
    }

    @Test
    public void imageBytesAreTheRasterCommand() {
        // With the default threshold of 200, dots land at x 0, 3 and 9; x 1 is under alpha 128 and
        // x 2 is too light. Ten dots need 2 bytes a row, so byte 0 is 0x80 | 0x10 = 0x90 and dot 9
        // sets 0x40 in byte 1.
        byte[] expected = {0x1D, 0x76, 0x30, 0, 2, 0, 2, 0,
                (byte) 0x90, 0x40,
                0, 0};
        assertArrayEquals(expected, PrinterBitmapUtil.getImageBytes(sample()));
    }

    @Test
    public void printBitmapShiftsFeedsAndUsesTheThreshold() {
        PrinterInterface.received.reset();
        // Left 4 and top 1 give (4 + 10 + 7) / 8 = 2 bytes a row and 3 rows. Threshold 180 drops x
        // 3 (luminance 190), so x 0 and x 9 become dots 4 and 13: 0x08 and 0x04 in the second row.
        PrinterBitmapUtil.printBitmap(sample(), 4, 1, true, 180);
        byte[] sent = PrinterInterface.received.toByteArray();

        byte[] raster = {0x1D, 0x76, 0x30, 0, 2, 0, 3, 0,
                0, 0,
                0x08, 0x04,
                0, 0};
        assertArrayEquals(raster, Arrays.copyOf(sent, raster.length));
        // The feed adds three bytes: ESC J and its dot count.
        assertEquals(raster.length + 3, sent.length);
        assertEquals(0x1B, sent[raster.length]);
        assertEquals(0x4A, sent[raster.length + 1]);
    }
}
