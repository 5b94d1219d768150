/*
 * Drives PrinterHtmlUtil through its rendering and printing paths and checks what reaches each
 * printer interface. Each test starts printHTML or convert2Image, then waits on a Recorder that
 * keeps the listener's first state while the main looper is idled. Raster sizes follow from the
 * page height: two lines give 48 rows, four give 96. The model set through ShadowBuild and the
 * object passed as the fourth argument choose the path: the terminal printer, an
 * IApiAdapterService, a UsbDriver or a UsbPrinter.
 */
package com.meltatia.sdk.printer.html;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.PrinterHtmlListener;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.msprintsdk.PrintCmd;
import com.msprintsdk.UsbDriver;
import com.msprintsdk.UtilsTools;
import com.tx.printlib.UsbPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterHtmlUtilTest {
    /** Two lines of text: the renderer stand-in lays them out 48 dots high. */
    private static final String RECEIPT = "<p>Coffee 2.50</p><p>Total 2.50</p>";
    /** Four lines: at 576 dots wide its raster is more than one 5400-byte part. */
    private static final String LONG_RECEIPT = RECEIPT + "<p>Cash 5.00</p><p>Change 2.50</p>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // received and paperPresent are static and shared by all tests, so each test starts with
        // no bytes and with paper loaded.
        PrinterInterface.received.reset();
        PrinterInterface.paperPresent = true;
    }

    @Test
    public void printHtmlPrintsTheRenderedPageOnTheTerminalsPrinter() {
        new PrinterHtmlUtil().printHTML(app, RECEIPT, recorder);
        // htmlWorking is already true when printHTML returns, before the job has finished.
        assertTrue(PrinterDeviceImpl.htmlWorking);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        assertEquals("finish 1", recorder.await());
        assertFalse(PrinterDeviceImpl.htmlWorking);
        assertFalse(dialog.isShowing());
        byte[] sent = PrinterInterface.received.toByteArray();
        // Byte 4 is the low byte of the bytes per row: 48 means a 384-dot page on this default
        // model, and byte 6 gives 48 rows.
        assertEquals(384 / 8, sent[4]);
        assertEquals(48, sent[6]);
        // 8 header bytes, 48 rows of 48 bytes, then the 3-byte ESC J feed: 2315 bytes in all.
        assertEquals(8 + 48 * 48 + 3, sent.length);
    }

    @Test
    public void printHtmlFromAWorkerThreadPrints() throws InterruptedException {
        Thread worker = new Thread(() -> new PrinterHtmlUtil().printHTML(app, RECEIPT, recorder));
        worker.start();
        worker.join();
        assertEquals("finish 1", recorder.await());
        // Called off the main thread, the job still prints, and the dialog it shows has a window
        // alpha of 0.
        assertEquals(0f, ShadowDialog.getLatestDialog().getWindow().getAttributes().alpha, 0f);
        assertEquals(8 + 48 * 48 + 3, PrinterInterface.received.size());
    }

    @Test
    public void anActivityWithoutOverlayPermissionIsAskedForIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An Activity context without overlay permission gets the settings screen started for
        // result, yet the conversion still reports state 3.
        new PrinterHtmlUtil().convert2Image(activity, RECEIPT, recorder);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("get 3", recorder.await());
    }

    @Test
    public void printHtmlReportsNoPaperAndEmptyPages() {
        PrinterInterface.paperPresent = false;
        new PrinterHtmlUtil().printHTML(app, RECEIPT, recorder);
        // With no paper the listener gets 0.
        assertEquals("finish 0", recorder.await());

        PrinterInterface.paperPresent = true;
        PrinterInterface.received.reset();
        Recorder empty = new Recorder();
        // An empty page also reports 0, sends no bytes and leaves no dialog showing.
        new PrinterHtmlUtil().printHTML(app, "", empty);
        assertEquals("finish 0", empty.await());
        assertEquals(0, PrinterInterface.received.size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void convert2ImageHandsBackAReadableBitmap() {
        ShadowBuild.setModel("D22");
        // On a D22 model the page is 576 dots wide; the bitmap handed back is not recycled, so the
        // caller can still read it, and nothing is printed.
        new PrinterHtmlUtil().convert2Image(app, RECEIPT, recorder);
        assertEquals("get 3", recorder.await());
        assertFalse(recorder.bitmap.isRecycled());
        assertEquals(576, recorder.bitmap.getWidth());
        assertEquals(48, recorder.bitmap.getHeight());
        assertEquals(0, PrinterInterface.received.size());
    }

    @Test
    public void apiAdapterServiceGetsTheRasterInParts() {
        ShadowBuild.setModel("W22");
        AdapterService service = new AdapterService();
        // The fourth argument sends the job to the adapter service instead of the terminal
        // printer.
        new PrinterHtmlUtil().printHTML(app, LONG_RECEIPT, recorder, service);
        assertEquals("finish 1", recorder.await());

        byte[] expected = PrinterBitmapUtil.getImageBytes(Bitmap.createBitmap(576, 96, Bitmap.Config.ARGB_8888));
        // Four lines give 96 rows of 72 bytes, a raster of 8 + 6912 = 6920 bytes. It is written as
        // a 5400-byte part and a 1520-byte rest, with no feed after it. The bytes match the raster
        // of a blank 576 x 96 bitmap.
        assertEquals(List.of(5400, expected.length - 5400), service.parts);
        assertArrayEquals(expected, service.written.toByteArray());

        // A non-zero queryStatus counts as no paper, so the job reports 0.
        service.status = 1;
        Recorder noPaper = new Recorder();
        new PrinterHtmlUtil().printHTML(app, RECEIPT, noPaper, service);
        assertEquals("finish 0", noPaper.await());
    }

    @Test
    public void usbDriverGetsTheBlackAndWhiteRaster() {
        // On model 03H1 the UsbDriver path is taken; status 0x08 lets the job print, while 0x01
        // makes it report 0.
        ShadowBuild.setModel("03H1");
        UsbDriver driver = new UsbDriver();
        driver.status = 0x08;
        new PrinterHtmlUtil().printHTML(app, RECEIPT, recorder, driver);
        assertEquals("finish 1", recorder.await());

        Bitmap blackWhite = UtilsTools.convertToBlackWhite(Bitmap.createBitmap(576, 48, Bitmap.Config.ARGB_8888));
        int[] pixels = new int[576 * 48];
        blackWhite.getPixels(pixels, 0, 576, 0, 0, 576, 48);
        // The driver gets PrintCmd.PrintDiskImagefile of the pixels after
        // UtilsTools.convertToBlackWhite, built here from a blank 576 x 48 bitmap.
        assertArrayEquals(PrintCmd.PrintDiskImagefile(pixels, 576, 48), driver.received.toByteArray());

        driver.status = 0x01;
        Recorder noPaper = new Recorder();
        new PrinterHtmlUtil().printHTML(app, RECEIPT, noPaper, driver);
        assertEquals("finish 0", noPaper.await());
    }

    @Test
    public void usbPrinterGetsTheSavedImageOnOlderSystems() throws Exception {
        ShadowBuild.setModel("D22");
        // With SDK_INT 25 the page is saved as printimg.png in the files directory, and that
        // file's bytes go to UsbPrinter.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        UsbPrinter printer = new UsbPrinter();
        new PrinterHtmlUtil().printHTML(app, RECEIPT, recorder, printer);
        assertEquals("finish 1", recorder.await());

        File saved = new File(app.getFilesDir(), "printimg.png");
        assertArrayEquals(Files.readAllBytes(saved.toPath()), printer.printedImage);
        // The saved PNG decodes to the 576 x 48 page.
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(576, image.getWidth());
        assertEquals(48, image.getHeight());

        // Status 0x18 makes the UsbPrinter job report 0.
        printer.status = 0x18;
        Recorder noPaper = new Recorder();
        new PrinterHtmlUtil().printHTML(app, RECEIPT, noPaper, printer);
        assertEquals("finish 0", noPaper.await());
    }

    /** Keeps the first call the listener gets. */
    private static class Recorder implements PrinterHtmlListener {
        String state;
        Bitmap bitmap;

        @Override
        public void onFinishPrinting(int state) {
            record("finish " + state);
        }

        @Override
        public void onGet(Bitmap bitmap, int state) {
            this.bitmap = bitmap;
            record("get " + state);
        }

        private void record(String call) {
            // Only the first call is kept, so a later callback cannot overwrite the state a test
            // waits for.
            if (state == null) {
                state = call;
            }
        }

        /** Runs the main looper until the listener was called, since the bitmap work runs on a worker. */
        String await() {
            // Up to 500 rounds of idling plus a 10 ms sleep, about 5 seconds; state stays null if
            // the listener never fires.
            for (int i = 0; i < 500 && state == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // One more idle runs whatever the main looper still holds, before the test checks the
            // dialog and flags.
            shadowOf(Looper.getMainLooper()).idle();
            return state;
        }
    }

    /**
     * Records each write's length in parts and its bytes in written; queryStatus returns status,
     * where 0 means paper is present.
     */
    private static class AdapterService implements IApiAdapterService {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final List<Integer> parts = new ArrayList<>();
        int status = 0;

        @Override
        public void write(byte[] data, int length) {
            parts.add(length);
            // Only the first length bytes of data are kept.
            written.write(data, 0, length);
        }

        @Override
        public int queryStatus() {
            return status;
        }
    }
}
