/*
 * A Robolectric test that prints its results instead of asserting them. One listener object serves
 * both jobs by writing into outcome. await clears outcome, then idles the main looper until the
 * listener sets it. The serial override has to come before getTerminalSpec, because the serial is
 * read at call time.
 */
package com.meltatia.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.meltatia.Device;
import com.meltatia.POSTerminal;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.PrinterHtmlListener;
import com.meltatia.sdk.printer.html.PrinterHtmlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with the SDK: asks the terminal about its devices, prints a receipt and turns
 * the same receipt into a bitmap. Run it with: mvn -B -q test -Dtest=PrintReceiptExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintReceiptExample {
    private static final String RECEIPT = "<h3>Corner Cafe</h3><p>Coffee 2.50</p><p>Bagel 3.00</p><p>Total 5.50</p>";

    private String outcome;

    @Test
    public void run() {
        // Without this override getSerialNumber would print an empty string.
        ShadowSystemProperties.override("ro.serialno", "WP22401Q30001234");
        Context context = RuntimeEnvironment.getApplication().getApplicationContext();

        // Stores the application context and returns the process's one terminal.
        POSTerminal terminal = POSTerminal.getInstance(context);
        System.out.println("Serial number: " + terminal.getTerminalSpec().getSerialNumber());
        for (String name : terminal.listDevices()) {
            // Each listed name is checked, so the output shows which of the 18 devices this
            // environment reports.
            System.out.println("  " + name + (terminal.isDeviceExist(name) ? " present" : " absent"));
        }
        // For this name the terminal returns the PrinterDeviceImpl singleton.
        Device printer = terminal.getDevice("meltatia.device.printer");
        System.out.println("Printer: " + printer);

        PrinterHtmlListener listener = new PrinterHtmlListener() {
            @Override
            public void onFinishPrinting(int state) {
                // received holds the bytes written to the printer, so its size shows how much of
                // the raster and the feed arrived.
                outcome = "onFinishPrinting(" + state + "), the printer received "
                        + PrinterInterface.received.size() + " bytes";
            }

            @Override
            public void onGet(Bitmap bitmap, int state) {
                outcome = "onGet(" + bitmap.getWidth() + "x" + bitmap.getHeight() + " bitmap, " + state + ")";
            }
        };
        // Each job is awaited before the next one starts, since both share outcome; a job that
        // never calls back prints null.
        new PrinterHtmlUtil().printHTML(context, RECEIPT, listener);
        System.out.println("Print: " + await());
        new PrinterHtmlUtil().convert2Image(context, RECEIPT, listener);
        System.out.println("Convert: " + await());
    }

    /** The app's main looper, run until the listener was called. */
    private String await() {
        // Cleared first, so the previous job's outcome is not returned.
        outcome = null;
        // At most 500 rounds of about 10 ms each, roughly 5 seconds.
        for (int i = 0; i < 500 && outcome == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interruption becomes unchecked, so the test fails.
                throw new IllegalStateException(e);
            }
        }
        return outcome;
    }
}
