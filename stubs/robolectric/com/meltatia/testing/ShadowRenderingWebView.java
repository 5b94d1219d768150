package com.meltatia.testing;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the WebView's renderer under Robolectric, where nothing renders. After a load it
 * lets onPageFinished fire and hands three pictures to the PictureListener on the main looper, as
 * a renderer does while it lays out. It keeps the frame that layout gives it and measures a fixed
 * height for each line of the loaded HTML's text. It draws nothing.
 */
@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {
    private static final int LINE_HEIGHT = 24;

    @RealObject
    private WebView webView;
    private WebView.PictureListener pictureListener;

    @Implementation
    protected void setPictureListener(WebView.PictureListener listener) {
        pictureListener = listener;
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < 3; i++) {
            main.post(() -> {
                if (pictureListener != null) {
                    pictureListener.onNewPicture(webView, null);
                }
            });
        }
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = webView.getLeft() != left || webView.getTop() != top
                || webView.getRight() != right || webView.getBottom() != bottom;
        webView.setLeft(left);
        webView.setTop(top);
        webView.setRight(right);
        webView.setBottom(bottom);
        return changed;
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                ? webView.getWidth() : View.MeasureSpec.getSize(widthMeasureSpec);
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, textLines() * LINE_HEIGHT));
    }

    /**
     * The lines of text in the loaded HTML: line breaks, paragraphs, blocks, rows and headings end
     * a line.
     */
    private int textLines() {
        LoadDataWithBaseURL load = getLastLoadDataWithBaseURL();
        if (load == null || load.data == null) {
            return 0;
        }
        String text = load.data.replaceAll("(?i)<(br|/p|/div|/tr|/li|/h[1-6])\\b[^>]*>", "\n")
                .replaceAll("<[^>]*>", "");
        int lines = 0;
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                lines++;
            }
        }
        return lines;
    }
}
