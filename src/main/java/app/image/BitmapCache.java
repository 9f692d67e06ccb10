/*
 * Holds image state shared across the process in static fields: a current bitmap, a working list,
 * a map from string keys to one-bitmap lists, and a list of JSON objects. Every caller sees the
 * same instances and may mutate them directly. setBitmapList and recycleAll recycle the bitmaps
 * they let go, so callers must not draw them afterwards.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bitmap缓存管理类
 */
public class BitmapCache {
    // 当前Bitmap
    public static Bitmap currentBitmap;

    // Bitmap列表
    public static List<Bitmap> bitmapList = new ArrayList<>();

    // Bitmap Map
    public static Map<String, List<Bitmap>> bitmapMap = new HashMap<>();

    // JSON对象列表
    public static List<JSONObject> jsonList = new ArrayList<>();

    public static Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    public static void setCurrentBitmap(Bitmap bitmap) {
        currentBitmap = bitmap;
    }

    public static Map<String, List<Bitmap>> getBitmapMap() {
        return bitmapMap;
    }

    public static List<Bitmap> getBitmapList() {
        return bitmapList;
    }

    public static List<JSONObject> getJsonList() {
        return jsonList;
    }

    /**
     * Any earlier entry under the key is dropped and replaced by a fresh list holding only this
     * bitmap, so this method leaves one bitmap per key.
     */
    public static void putBitmap(String key, Bitmap bitmap) {
        List<Bitmap> bitmapList = new ArrayList<>();
        if (bitmapMap.containsKey(key)) {
            bitmapMap.remove(key);
        }
        bitmapList.add(bitmap);
        bitmapMap.put(key, bitmapList);
    }

    public static void addBitmap(Bitmap bitmap) {
        bitmapList.add(bitmap);
    }

    public static void setBitmapList(List<Bitmap> list){
        // The cache's own list handed back (e.g. the grid closed without editing) stays as it is;
        // clearing it below would empty the caller's list too.
        if (list == bitmapList) {
            return;
        }
        //先回收bitmap
        for (int i = 0; i < bitmapList.size(); i++) {
            Bitmap bitmap = bitmapList.get(i);
            // Bitmaps the incoming list still contains are kept, since recycling them would leave
            // that list with unusable bitmaps; a null list recycles every live one.
            if (bitmap != null && !bitmap.isRecycled() && (list == null || !list.contains(bitmap))) {
                bitmap.recycle();
            }
        }
        bitmapList.clear();
        bitmapList = list;
    }

    /**
     * The list must be non-empty; on an empty list remove(-1) throws IndexOutOfBoundsException.
     */
    public static void removeLastBitmap() {
        bitmapList.remove(bitmapList.size() - 1);
    }

    public static void addJson(JSONObject json) {
        if (jsonList == null) {
            jsonList = new ArrayList<>();
        }
        jsonList.add(json);
    }

    /**
     * 把图片压缩到2M以下
     */
    public static Bitmap compressToLimit(Bitmap bitMap) {
        if (bitMap == null) return null;
        // Size is the JPEG byte count at quality 100; under 2 MiB (2,097,152 bytes) the input
        // itself is returned, not a copy.
        ByteArrayOutputStream oss = new ByteArrayOutputStream();
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, oss);
        int size = oss.toByteArray().length;//byte
        if (size < 2 * 1024 * 1024) return bitMap;
        while (size > 2 * 1024 * 1024) {
            oss.reset();
            // Each pass shrinks both sides to 80% of the previous bitmap, e.g. 4000x3000 to
            // 3200x2400 to 2560x1920, re-encoding until the JPEG is at most 2 MiB.
            bitMap = Bitmap.createScaledBitmap(bitMap, (int) (bitMap.getWidth() * 0.8), (int) (bitMap.getHeight() * 0.8), true);
            bitMap.compress(Bitmap.CompressFormat.JPEG, 100, oss);
            size = oss.toByteArray().length;
            if (size < 1 * 1024 * 1024) break;
        }
        // The result is a new bitmap decoded from the last JPEG bytes; an input of exactly 2 MiB
        // skips the loop and is decoded once.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(oss.toByteArray()));
    }

    /**
     * 回收所有Bitmap
     */
    public static void recycleAll() {
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
        for (int i = 0; i < bitmapList.size(); i++) {
            Bitmap bitmap = bitmapList.get(i);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        jsonList.clear();
        bitmapList.clear();
        // Map entries are only removed here; the recycling above covered the current bitmap and
        // bitmapList.
        getBitmapMap().clear();
    }
}
