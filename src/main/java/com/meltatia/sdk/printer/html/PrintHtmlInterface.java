/*
 * Renders HTML for the printer: printHTML prints the page, convert2Image hands its bitmap to the
 * listener.
 */
package com.meltatia.sdk.printer.html;

import android.content.Context;

import com.meltatia.printer.PrinterHtmlListener;

public interface PrintHtmlInterface {
    void printHTML(Context context, String html, PrinterHtmlListener listener);

    void convert2Image(Context context, String htmlString, PrinterHtmlListener listener);
}
