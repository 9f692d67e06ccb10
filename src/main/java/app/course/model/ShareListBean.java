/*
 * List of shareable items whose selectedIndex starts at -1, before any item is chosen; each item
 * carries ids, cover and QR bitmaps, text and a link.
 */
package app.course.model;

import android.graphics.Bitmap;

import java.util.List;

public class ShareListBean {
    public int selectedIndex = -1;

    public List<ShareItem> items;

    public static class ShareItem {
        public List<Long> ids;
        public Bitmap cover;
        public String title;
        public String author;
        public String content;
        public long time;
        public String shareText;
        public Bitmap qrCode;
        public String link;
    }
}
