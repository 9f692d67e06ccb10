/*
 * Shared LRU cache of bitmaps keyed by string, sized to an eighth of the VM's maximum heap.
 */
package app.latex;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
    public LruCache<String, Bitmap> cache;
    public static BitmapCache instance;

    public BitmapCache() {
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // With a 256 MB heap the budget is 32 MB. sizeOf returns bytes, so each entry counts
        // against the budget in the same unit.
        int cacheSize = maxMemory / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            public int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }

        };

    }

    /**
     * Created on the first call and reused after that.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public void put(String url, Bitmap bitmap) {
        // The first bitmap stored for a key stays while it is cached; later puts for that key, and
        // null bitmaps, are ignored.
        if (get(url) == null && bitmap != null) {
            cache.put(url, bitmap);
        }
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

}
