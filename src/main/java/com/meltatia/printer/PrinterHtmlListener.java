package com.meltatia.printer;

import android.graphics.Bitmap;

/**
 * States: 0 printing failed, 1 printed, 2 conversion failed, 3 converted.
 */
public interface PrinterHtmlListener {
    void onFinishPrinting(int state);

    void onGet(Bitmap bitmap, int state);
}
