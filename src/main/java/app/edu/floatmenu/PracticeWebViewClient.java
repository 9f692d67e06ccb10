/*
 * Hides a loading image when a web page finishes loading and, if a capture is pending, takes a
 * snapshot of a layout. onPageFinished draws the layout set by setPageLayout into a bitmap and
 * trims fixed margins from it. It then base64-encodes the result, strips line breaks, and sends it
 * to the handler as message what 109. Capture requires both setCapturePending(true) and a page
 * layout. Without a handler, the image is still encoded but nothing is sent.
 */
package app.edu.floatmenu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.image.ImageCodec;

import java.util.ArrayList;
import java.util.List;

public class PracticeWebViewClient extends WebViewClient
{

    public Handler handler;

    public LinearLayout pageLayout;

    public ImageView loadingView;

    public boolean capturePending = false;

    public static List<Bitmap> bitmapCache = new ArrayList<>();

    public PracticeWebViewClient(ImageView loadingView)
    {
        this.loadingView = loadingView;

    }

    /**
     * The layout must be laid out, with a non-zero size; Bitmap.createBitmap throws for a width or
     * height of zero.
     */
    public final void captureLayout(LinearLayout layout)
    {
        int width = layout.getWidth();
        int height = layout.getHeight();

        Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        layout.draw(canvas);
        Bitmap cropped = cropBitmap(source);
        String base64 = ImageCodec.bitmapToBase64(cropped);
        // Removes line breaks from the encoded text, so the message carries one continuous string.
        String cleaned = base64.replaceAll("\\n", "");
        if(this.handler != null) {
            Message message = this.handler.obtainMessage(109, cleaned);
            this.handler.sendMessage(message);
        }
    }

    /**
     * Trims 40 px from the left, top and bottom edges and 50 px from the right. A 1000×800 bitmap
     * becomes 910×720, copied from the source rectangle (40, 40, 950, 760). The original must be
     * wider than 90 px and taller than 80 px, or the new size is not positive and createBitmap
     * throws.
     */
    public Bitmap cropBitmap(Bitmap original) {
        int cropLeft = 40;
        int cropTop = 40;
        int cropRight = 50;
        int cropBottom = 40;

        int newWidth = original.getWidth() - cropLeft - cropRight;
        int newHeight = original.getHeight() - cropTop - cropBottom;

        Bitmap croppedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(croppedBitmap);

        Rect srcRect = new Rect(cropLeft, cropTop, original.getWidth() - cropRight, original.getHeight() - cropBottom);
        Rect destRect = new Rect(0, 0, newWidth, newHeight);

        canvas.drawBitmap(original, srcRect, destRect, null);

        return croppedBitmap;
    }
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    public void setPageLayout(LinearLayout pageLayout) {
        this.pageLayout = pageLayout;
    }

    public void setCapturePending(boolean capturePending) {
        this.capturePending = capturePending;
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
        Log.i("PracticeWebViewClient", "onLoadResource: " + url);
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // The loading image is hidden on every finished page, whether or not a capture follows.
        this.loadingView.setVisibility(View.GONE);

        if(this.capturePending && null != this.pageLayout) {
            captureLayout(this.pageLayout);
        }

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr)
    {
    }
}
