/*
 * Fetches a URL with HttpURLConnection and decodes the response stream straight into a Bitmap. A
 * body that BitmapFactory cannot decode becomes an IOException.
 */
package base.kit.net.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Synchronous image download (callers run it off the main thread). */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static Bitmap load(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take up to 10 s and each read may wait up to 20 s. Past either limit the
        // call throws a timeout, which is an IOException.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try (InputStream in = conn.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + url);
            }
            return bitmap;
        } finally {
            conn.disconnect();
        }
    }
}
