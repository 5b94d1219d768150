/*
 * Renders an HTML string off screen in a WebView and turns the rendered page into a Bitmap, which
 * is then sent to one of several printer back ends or handed to the caller. A public instance only
 * dispatches: each public printHTML or convert2Image call builds a private single-use instance
 * holding the context, the listener and an optional printer handle. That instance creates a hidden
 * overlay dialog hosting the WebView, loads the HTML, waits for picture callbacks, then draws the
 * page on the main thread. The bitmap goes to a single-thread executor for printing. The outcome
 * goes to the listener through listenerState, and releaseResources then tears everything down.
 */
package com.meltatia.sdk.printer.html;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltatia.POSTerminal;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.PrinterHtmlListener;
import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.Logger;
import com.msprintsdk.PrintCmd;
import com.msprintsdk.UsbDriver;
import com.msprintsdk.UtilsTools;
import com.tx.printlib.UsbPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrinterHtmlUtil implements PrintHtmlInterface {
    private static final String TAG = "PrinterHtmlUtil";
    private Context context;
    private WebView mWebView;
    /**
     * Raw image data built for the D3/W22 path; partPrint sends it to the adapter service in
     * chunks.
     */
    private byte[] imageBytes;
    private PrinterHtmlListener listener;
    private IApiAdapterService apiAdapterService;
    private UsbDriver msUsbPrinter;
    private UsbPrinter usbPrinter;
    /**
     * Set when a job starts; used only to log the elapsed time at each stage.
     */
    private long startTime;
    private long firstOnNewPictureTime;
    private AlertDialog dialog;
    /**
     * True for a print job and false for a convert-only job; it decides whether the bitmap is
     * printed and recycled or returned to the listener.
     */
    private boolean andPrint;
    /**
     * Maximum number of bytes per apiAdapterService.write call in partPrint.
     */
    private static final int PART_LENGTH = 5400;
    private static final String APP_VERSION = "PrinterHtmlUtil-V1.0.8";

    /**
     * A single worker thread keeps bitmap encoding and printer I/O off the main thread;
     * releaseResources shuts it down, so each instance processes one bitmap.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper because WebView drawing and the listener callbacks must run there;
     * the draw message carries the WebView in obj, and the bitmap message carries the Bitmap in a
     * Bundle under "bitmap".
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DRAW_WEBVIEW:
                    WebView webView = (WebView) msg.obj;
                    handleWebViewDraw(webView);
                    break;
                case MSG_HANDLE_BITMAP:
                    Bitmap bitmap = msg.getData().getParcelable("bitmap");
                    handleBitmapProcessing(bitmap);
                    break;
            }
        }
    };
    private static final int MSG_DRAW_WEBVIEW = 1001;
    private static final int MSG_HANDLE_BITMAP = 1002;
    /**
     * Ensures a page is drawn only once, even when the delayed timer and the third picture
     * callback both post a draw message.
     */
    private boolean wvDrawing = false;

    /**
     * Used only as a dispatcher; it has no context, WebView or listener, and each public call
     * builds a private instance that does the work.
     */
    public PrinterHtmlUtil() {
        Debug.debug(TAG, "PrinterHtmlUtil()," + "VERSION=" + APP_VERSION);
    }

    /**
     * The order matters: enableSlow must run before the first WebView is created in setDialog, and
     * dialogHide here only has an effect when setDialog created the dialog synchronously on the
     * main thread.
     */
    private PrinterHtmlUtil(Context context, PrinterHtmlListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        checkOverlayPermission(context);
        enableSlow();
        setDialog(context);
        dialogHide();
        Debug.debug(TAG, "PrinterHtmlUtil(Context, Listener)," + "VERSION=" + APP_VERSION);
    }

    private PrinterHtmlUtil(Context context, PrinterHtmlListener listener, IApiAdapterService apiAdapterService) {
        this.apiAdapterService = apiAdapterService;
        this.context = context.getApplicationContext();
        this.listener = listener;
        checkOverlayPermission(context);
        enableSlow();
        setDialog(context);
        dialogHide();
        Debug.debug(TAG, "PrinterHtmlUtil(Context, Listener, IApiAdapterService)," + "VERSION=" + APP_VERSION);
    }

    private PrinterHtmlUtil(Context context, PrinterHtmlListener listener, UsbDriver driver) {
        this.msUsbPrinter = driver;
        this.context = context.getApplicationContext();
        this.listener = listener;
        checkOverlayPermission(context);
        enableSlow();
        setDialog(context);
        dialogHide();
        Debug.debug(TAG, "PrinterHtmlUtil(Context, Listener, UsbDriver)," + "VERSION=" + APP_VERSION);
    }

    private PrinterHtmlUtil(Context context, PrinterHtmlListener listener, UsbPrinter printer) {
        this.usbPrinter = printer;
        this.context = context.getApplicationContext();
        this.listener = listener;
        checkOverlayPermission(context);
        enableSlow();
        setDialog(context);
        dialogHide();
        Debug.debug(TAG, "PrinterHtmlUtil(Context, Listener, UsbPrinter)," + "VERSION=" + APP_VERSION);
    }

    /**
     * Sets the shared htmlWorking flag before the job starts; listenerState clears it when the
     * result is reported.
     */
    @Override
    public void printHTML(final Context context, String html, PrinterHtmlListener listener) {
        PrinterDeviceImpl.htmlWorking = true;
        new PrinterHtmlUtil(context, listener).printHTML(html);
    }

    /**
     * Same flow as printHTML, but the bitmap is returned through listener.onGet instead of being
     * printed.
     */
    @Override
    public void convert2Image(Context context, String htmlString, PrinterHtmlListener listener) {
        PrinterDeviceImpl.htmlWorking = true;
        new PrinterHtmlUtil(context, listener).convert2Image(htmlString);
    }

    public void printHTML(final Context context, String html, PrinterHtmlListener listener, IApiAdapterService apiAdapterService) {
        PrinterDeviceImpl.htmlWorking = true;
        new PrinterHtmlUtil(context, listener, apiAdapterService).printHTML(html);
    }

    public void printHTML(final Context context, String html, PrinterHtmlListener listener, UsbPrinter printer) {
        PrinterDeviceImpl.htmlWorking = true;
        new PrinterHtmlUtil(context, listener, printer).printHTML(html);
    }

    public void printHTML(final Context context, String html, PrinterHtmlListener listener, UsbDriver driver) {
        PrinterDeviceImpl.htmlWorking = true;
        new PrinterHtmlUtil(context, listener, driver).printHTML(html);
    }

    /**
     * On Android M and later, and only for an Activity context, this opens the overlay-permission
     * settings screen; it does not wait for the result, so the overlay dialog is still created
     * right after.
     */
    private void checkOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context instanceof Activity && !Settings.canDrawOverlays(context)) {
                Debug.debug(TAG, "Requesting system alert window permission");
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Activity) context).startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Makes the WebView draw the whole document rather than only the visible part, so
     * handleWebViewDraw can capture pages taller than the screen; Android requires this before any
     * WebView is created.
     */
    private void enableSlow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    /**
     * Marks the job as a print job; all remaining work starts from the WebView callbacks.
     */
    private void printHTML(String htmlString) {
        startTime = System.currentTimeMillis();
        andPrint = true;
        initWebView(htmlString);
    }

    /**
     * Marks the job as convert-only, so handleBitmapProcessing reports state 3 with the bitmap
     * instead of printing.
     */
    private void convert2Image(String htmlString) {
        startTime = System.currentTimeMillis();
        andPrint = false;
        initWebView(htmlString);
    }

    private void initWebView(final String htmlString) {
        // Off the main thread the WebView is still being created by a posted task, so this job
        // is posted after it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initWebView(htmlString);
                }
            });
            return;
        }
        try {
            Debug.debug(TAG, "initWebView on thread: " + Thread.currentThread().getName());
            // Fixes the page width in pixels before loading, so the HTML is laid out at the width
            // the bitmap will have.
            ViewGroup.LayoutParams layoutParams = mWebView.getLayoutParams();
            layoutParams.width = 384;
            String posType = Common.getType();
            String sn = POSTerminal.getInstance(POSTerminalImpl.getAndoridContext()).getTerminalSpec().getSerialNumber();
            // These device types, plus any serial number that contains "02H1", get the wider
            // 576-pixel layout; the same list also picks the USB printing path in
            // handleBitmapProcessing and the status check in existPrinterPage.
            if ("D3".equalsIgnoreCase(posType) || "D22".equalsIgnoreCase(posType) || "rk3288".equalsIgnoreCase(posType)
                    || "W22".equalsIgnoreCase(posType) || "03H1".equalsIgnoreCase(posType) || sn.contains("02H1") || "02H2".equalsIgnoreCase(posType)
                    || "04H2".equalsIgnoreCase(posType) || posType.equalsIgnoreCase("01H2") || posType.equalsIgnoreCase("03H2")) {
                layoutParams.width = 576;
            }
            // WRAP_CONTENT lets the view grow to the full content height, which handleWebViewDraw
            // then reads back through measure.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mWebView.setLayoutParams(layoutParams);
            WebSettings settings = mWebView.getSettings();
            // Fixed 100% text and initial scale with zoom disabled keep the rendered size
            // independent of user or system zoom settings.
            settings.setTextZoom(100);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            mWebView.setInitialScale(100);
            mWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Forces a re-measure with no size constraint once the page has loaded, so the
                    // WebView resizes to its content height.
                    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                }
            });
            // Reset before the listener is installed, so a new load can draw again.
            wvDrawing = false;
            // The second picture schedules a delayed draw; a third picture cancels it and draws at once.
            mWebView.setPictureListener(new WebView.PictureListener() {
                private int actionCount = 0;
                private Timer timer;
                private WebView realtimeWebView = null;

                @Override
                public void onNewPicture(WebView view, Picture picture) {
                    Debug.debug(TAG, "onNewPicture, actionCount=" + actionCount
                            + ", width=" + view.getWidth() + ", contentHeight=" + view.getContentHeight());
                    // The first picture only records a timestamp, which the timer task uses for
                    // its delay log.
                    if (actionCount == 0) {
                        firstOnNewPictureTime = System.currentTimeMillis();
                    }
                    // On the second picture, a draw is scheduled 500 ms later. If no third picture
                    // arrives, for example for a simple page, this timer triggers the capture.
                    if (actionCount == 1) {
                        realtimeWebView = view;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Debug.debug(TAG, "Timer task trigger, delay: " + (System.currentTimeMillis() - firstOnNewPictureTime) + "ms");
                                Message msg = mainHandler.obtainMessage(MSG_DRAW_WEBVIEW, realtimeWebView);
                                mainHandler.sendMessage(msg);
                            }
                        }, 500);
                    }
                    // A third picture cancels the pending timer and requests a draw at once; later
                    // pictures only increment the counter, and wvDrawing blocks a second draw.
                    if (actionCount == 2) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        Debug.debug(TAG, "onNewPicture complete, time: " + (System.currentTimeMillis() - startTime) + "ms");
                        Message msg = mainHandler.obtainMessage(MSG_DRAW_WEBVIEW, view);
                        mainHandler.sendMessage(msg);
                    }
                    actionCount++;
                }
            });
        } catch (Exception e) {
            // Any setup failure, such as a null mWebView or layout params, is reported as state 0
            // (failed print) and the instance is released.
            Debug.level4("initWebView error: " + e.getMessage());
            listenerState(0, null);
            releaseResources();
        }
    }

    private void handleWebViewDraw(WebView webView) {
        // Runs on the main thread from MSG_DRAW_WEBVIEW; the flag is set before drawing, so a
        // later duplicate message is ignored.
        if (!wvDrawing && webView != null) {
            wvDrawing = true;
            long drawStartTime = System.currentTimeMillis();
            int width = webView.getWidth();
            // Measures the WebView without constraints to get the full content height; the width
            // stays at the laid-out width (384 or 576).
            webView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int height = webView.getMeasuredHeight();
            Debug.debug(TAG, "WebView measured height: " + height);
            Bitmap bitmap;
            try {
                // If the measured height or width is 0, createBitmap throws
                // IllegalArgumentException, which ends the job with state 0 here.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                webView.draw(canvas);
                Debug.debug(TAG, "Bitmap created, time: " + (System.currentTimeMillis() - drawStartTime) + "ms");
            } catch (Exception e) {
                Debug.level4("WebView draw error: " + e.getMessage());
                listenerState(0, null);
                releaseResources();
                return;
            }
            // The bitmap goes through another main-thread message, which then hands it to the
            // executor.
            Message msg = mainHandler.obtainMessage(MSG_HANDLE_BITMAP);
            Bundle bundle = new Bundle();
            bundle.putParcelable("bitmap", bitmap);
            msg.setData(bundle);
            mainHandler.sendMessage(msg);
        }
    }

    private void handleBitmapProcessing(Bitmap bitmap) {
        // Printing and PNG or command encoding run on the executor thread; the bitmap is captured
        // by the Runnable, not copied.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null bitmap is treated as a failed print; the finally block then calls
                    // releaseResources again.
                    if (bitmap == null) {
                        listenerState(0, null);
                        releaseResources();
                        return;
                    }
                    Debug.debug(TAG, "Bitmap size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    String posType = Common.getType();
                    String sn = POSTerminal.getInstance(POSTerminalImpl.getAndoridContext()).getTerminalSpec().getSerialNumber();
                    // Chooses a print path by device type: the adapter service in chunks, a USB
                    // printer library, or the default PrinterBitmapUtil output.
                    if (andPrint) {
                        // For D3 and W22, the bitmap is turned into raw bytes and sent over the
                        // AIDL service in PART_LENGTH chunks, so apiAdapterService must be set.
                        if ("D3".equalsIgnoreCase(posType) || "W22".equalsIgnoreCase(posType)) {
                            imageBytes = PrinterBitmapUtil.getImageBytes(bitmap);
                            Debug.debug(TAG, "Image bytes length: " + imageBytes.length);
                            partPrint(imageBytes);
                        } else if ("D22".equalsIgnoreCase(posType) || "rk3288".equalsIgnoreCase(posType) || "03H1".equalsIgnoreCase(posType) || sn.contains("02H1") || "02H2".equalsIgnoreCase(posType)
                                || "04H2".equalsIgnoreCase(posType) || posType.equalsIgnoreCase("01H2") || posType.equalsIgnoreCase("03H2")) {
                            // On Android 7.1 and below, the bitmap is saved as a PNG file and
                            // printed by file path through the UsbPrinter handle.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                                String strSaveBitmap = saveBitmap(bitmap);
                                usbPrinter.printImage(strSaveBitmap);
                            } else {
                                // On newer Android versions, the bitmap is made black and white,
                                // read as an ARGB pixel array, converted into printer command
                                // bytes by PrintCmd, and written through the UsbDriver handle.
                                Bitmap grayBitmap = UtilsTools.convertToBlackWhite(bitmap);
                                int imgWidth = grayBitmap.getWidth();
                                int imgHeight = grayBitmap.getHeight();
                                int[] pixels = new int[imgWidth * imgHeight];
                                grayBitmap.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
                                byte[] databuf = PrintCmd.PrintDiskImagefile(pixels, imgWidth, imgHeight);
                                Logger.debug("Print data length: " + databuf.length);
                                msUsbPrinter.write(databuf);
                                grayBitmap.recycle();
                            }
                        } else {
                            // Every other device type uses PrinterBitmapUtil.printBitmap with
                            // offsets 0, 0 and the default threshold.
                            PrinterBitmapUtil.printBitmap(bitmap, 0, 0, true, PrinterBitmapUtil.DEFAULT_THRESHOLD);
                        }
                        Debug.debug(TAG, "Print completed, total time: " + (System.currentTimeMillis() - startTime) + "ms");
                        // State 1 only means the data was sent; listenerState checks for paper at
                        // callback time and may report 0 instead.
                        listenerState(1, bitmap);
                    } else {
                        Debug.debug(TAG, "Image conversion completed, time: " + (System.currentTimeMillis() - startTime) + "ms");
                        listenerState(3, bitmap);
                    }

                } catch (Exception e) {
                    Debug.level4("Bitmap processing error: " + e.getMessage());
                    // A failure while printing reports 0, and a failure while converting reports 2
                    // with the bitmap.
                    listenerState(andPrint ? 0 : 2, bitmap);
                } finally {
                    // Every path, including early failure, ends in releaseResources, so the
                    // instance is single-use. A converted bitmap is the listener's to keep.
                    if (andPrint && bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    releaseResources();
                }
            }
        });
    }

    // Sends the data to the printer in chunks of PART_LENGTH bytes.
    private void partPrint(byte[] imageBytes) throws RemoteException {
        // Null or empty data sends nothing and does not throw, so the caller still reports
        // success.
        if (imageBytes == null || imageBytes.length == 0) {
            return;
        }
        // Worked example: 12000 bytes gives a remainder of 1200 and a partCount of 3. The writes
        // are 5400, 5400 and 1200 bytes. For exactly 10800 bytes, the remainder is 0 and there are
        // two full parts.
        int remainder = imageBytes.length % PART_LENGTH;
        Debug.debug("Print remainder: " + remainder);
        int partCount = remainder == 0 ? (imageBytes.length / PART_LENGTH) : (imageBytes.length / PART_LENGTH + 1);
        Debug.debug(TAG, "Total print parts: " + partCount);
        // Data of at most PART_LENGTH bytes is written in one call without copying.
        if (imageBytes.length > PART_LENGTH) {
            for (int part = 0; part < partCount; part++) {
                // Only the last part is shortened, and only when the length is not a multiple of
                // PART_LENGTH.
                int length = (part + 1 == partCount && remainder != 0) ? remainder : PART_LENGTH;
                byte[] temp = new byte[length];
                System.arraycopy(imageBytes, part * PART_LENGTH, temp, 0, length);
                apiAdapterService.write(temp, length);
            }
        } else {
            apiAdapterService.write(imageBytes, imageBytes.length);
        }
    }

    /**
     * Clears htmlWorking and posts the callback to the main thread. Callers invoke this before
     * releaseResources, so this Runnable is queued first and runs before the release nulls the
     * listener field it reads.
     */
    private void listenerState(final int state, final Bitmap bitmap) {
        PrinterDeviceImpl.htmlWorking = false;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case 0:
                            listener.onFinishPrinting(0);
                            break;
                        case 1:
                            // Paper presence is checked on the main thread when the callback runs;
                            // print success becomes 1 only if existPrinterPage returns true.
                            if (existPrinterPage()) {
                                listener.onFinishPrinting(1);
                            } else {
                                listener.onFinishPrinting(0);
                            }
                            break;
                        case 2:
                            listener.onGet(bitmap, 2);
                            break;
                        case 3:
                            listener.onGet(bitmap, 3);
                            break;
                        case 4:
                            listener.onFinishPrinting(4);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Uses the same device-type rules as the print path to query the matching printer handle; a
     * missing handle counts as paper present.
     */
    private boolean existPrinterPage() {
        boolean existPrinterPage = false;
        String posType = Common.getType();
        String sn = POSTerminal.getInstance(POSTerminalImpl.getAndoridContext()).getTerminalSpec().getSerialNumber();
        if ("D3".equalsIgnoreCase(posType) || "W22".equalsIgnoreCase(posType)) {
            try {
                // With no adapter service, or when queryStatus throws RemoteException, paper is
                // assumed present; otherwise only status 0 counts.
                if (apiAdapterService == null) {
                    existPrinterPage = true;
                } else {
                    int status = apiAdapterService.queryStatus();
                    if (status == 0) {
                        existPrinterPage = true;
                    }
                }

            } catch (RemoteException e) {
                e.printStackTrace();
                existPrinterPage = true;
            }
        } else if ("D22".equalsIgnoreCase(posType) || "rk3288".equalsIgnoreCase(posType) || "03H1".equalsIgnoreCase(posType) || sn.contains("02H1") || "02H2".equalsIgnoreCase(posType)
                || "04H2".equalsIgnoreCase(posType) || posType.equalsIgnoreCase("01H2") || posType.equalsIgnoreCase("03H2")) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                if (usbPrinter != null) {
                    int queryStatus = usbPrinter.getStatus();
                    // Any status other than 0x18 from the UsbPrinter counts as paper present.
                    existPrinterPage = queryStatus != 0x18;
                } else {
                    existPrinterPage = true;
                }
            } else {
                if (msUsbPrinter == null) {
                    existPrinterPage = true;
                } else {
                    int queryStatus = msUsbPrinter.PrintStatus();
                    // For the UsbDriver, only status 0x0 or 0x08 counts as paper present; any
                    // other value leaves the result false.
                    boolean status = queryStatus == 0x0 || queryStatus == 0x08;
                    if (status) {
                        Debug.debug("printer paper exist queryStatus>>>>>");
                        existPrinterPage = true;
                    }
                }
            }
        } else {
            // For the default path, any non-zero status from the native interface counts as paper
            // present.
            int queryStatus = PrinterInterface.queryStatus();
            existPrinterPage = queryStatus != 0;
        }


        return existPrinterPage;
    }

    private void setDialog(final Context context) {
        // The dialog and the WebView must be created on the main thread. When a constructor runs
        // on another thread, creation and hiding are posted and mWebView stays null until that
        // task runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    createDialogAndWebView(context);
                    dialogHide();
                }
            });
        } else {
            createDialogAndWebView(context);
        }
    }

    /**
     * Must run on the main thread. The WebView and dialog use the application context, so the
     * dialog needs an overlay window type instead of an activity window.
     */
    private void createDialogAndWebView(Context context) {
        mWebView = new WebView(context.getApplicationContext());
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        dialog = new AlertDialog.Builder(context.getApplicationContext()).create();
        dialog.setView(mWebView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // TYPE_APPLICATION_OVERLAY is required from Android O; older versions use
        // TYPE_SYSTEM_ALERT. Both depend on the overlay permission requested in
        // checkOverlayPermission.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        dialog.getWindow().setType(windowType);

        // Showing the dialog attaches the WebView to a window, so it lays out and produces picture
        // callbacks; dialogHide then makes it invisible.
        dialog.show();
    }

    /**
     * Makes the window fully transparent with no dim, so the WebView renders while nothing shows
     * on screen; it does nothing if the dialog does not exist yet.
     */
    private void dialogHide() {
        if (dialog != null && dialog.getWindow() != null) {
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            attrs.alpha = 0;
            attrs.dimAmount = 0;
            dialog.getWindow().setAttributes(attrs);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Writes the bitmap as a full-quality PNG to a fixed file in the app's files directory and
     * returns its path, or null if writing fails; each call overwrites the previous image.
     */
    public String saveBitmap(Bitmap mBitmap) {
        String strResult = null;
        File savedFile = new File(context.getFilesDir() + "/printimg.png");
        if (savedFile.exists()) {
            savedFile.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(savedFile);
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            strResult = savedFile.getPath();
            Debug.debug("Bitmap saved to: " + strResult);
        } catch (Exception e) {
            Debug.debug("saveBitmap error: " + e.getMessage());
        }
        return strResult;
    }

    /**
     * Posted to the main thread because the WebView and dialog belong to it; the Runnable destroys
     * the WebView, dismisses the dialog, stops the executor and clears every reference, so the
     * instance cannot be reused afterwards.
     */
    private void releaseResources() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.stopLoading();
                    mWebView.removeAllViews();
                    if (mWebView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                    }
                    mWebView.destroy();
                    mWebView = null;
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdownNow();
                    executor = null;
                }
                // Removing all pending messages stops any late timer or draw message from reaching
                // handleWebViewDraw after the WebView is destroyed.
                if (mainHandler != null) {
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler = null;
                }
                context = null;
                listener = null;
                imageBytes = null;
                apiAdapterService = null;
                usbPrinter = null;
                msUsbPrinter = null;

                Debug.debug(TAG, "All resources released completely");
            }
        });
    }

    /**
     * Releases this instance's WebView, dialog, executor, handler and references straight away,
     * using the same steps that end every job.
     */
    public void destroy() {
        Debug.debug(TAG, "destroy() called, releasing resources");
        releaseResources();
    }
}
