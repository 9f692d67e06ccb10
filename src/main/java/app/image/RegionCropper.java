/*
 * Cuts one bitmap per region from a source bitmap and returns them in region order, one per
 * region, or null when either input is null.
 */
package app.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class RegionCropper {
    public static List<Bitmap> cropRegions(List<List<Point>> regions, Bitmap bitmap) {
        List<Bitmap> croppedBitmaps = new ArrayList<>();
        if (bitmap == null || regions == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int i = 0; i < regions.size(); i++) {
            List<Point> region = regions.get(i);
            // Points 0 and 2 are read as opposite corners, so each region needs at least three
            // points; get(2) is outside the try and throws otherwise.
            double x1 = region.get(0).x;
            double y1 = region.get(0).y;
            double x2 = region.get(2).x;
            double y2 = region.get(2).y;

            Bitmap finalBitmap = bitmap;
            try {
                // Coordinates are truncated to int: corners (10.7, 20.2) and (110.9, 80.5) crop
                // x=10, y=20, width 100, height 60. Out-of-range or failing regions add the uncut
                // source.
                if (x1 >= width || y1 >= height || x2 > width || y2 > height) {
                    // 不满足裁剪条件 使用原图
                } else {
                    // 裁剪Bitmap
                    Bitmap croppedBitmap = Bitmap.createBitmap(
                            bitmap,
                            (int) x1,
                            (int) y1,
                            (int) (x2 > width ? width - x1 : x2 - x1),
                            (int) (y2 > height ? height - y1 : y2 - y1)
                    );
                    finalBitmap = croppedBitmap;
                }
                croppedBitmaps.add(finalBitmap);
            } catch (Exception e) {
                Log.e("DaldeRa", "exception", e);
                croppedBitmaps.add(bitmap);
            }
        }
        return croppedBitmaps;
    }
}
