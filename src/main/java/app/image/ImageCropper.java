/*
 * Crops a bitmap to an [x1, y1, x2, y2] box and returns it as single-line JPEG Base64; an
 * out-of-range box or a failed crop encodes the whole bitmap instead.
 */
package app.image;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;

/**
 * 图片裁剪工具类
 */
public class ImageCropper {

    /**
     * 根据坐标列表裁剪图片并转换为Base64
     *
     * @param location 裁剪坐标 (列表 格式: [x1,y1,x2,y2])
     * @param bitmap   原始图片
     * @return 裁剪后的图片 (Base64 格式)
     */
    public static String cropToBase64(JSONArray location, Bitmap bitmap) {
        if (bitmap == null) return "";
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // 解析裁剪位置
            int x1 = location.getInt(0);
            int y1 = location.getInt(1);
            int x2 = location.getInt(2);
            int y2 = location.getInt(3);
            // Only boxes starting inside the image and ending at or before its edges are cut:
            // 800x600 with [100,50,400,300] gives a 300x250 crop, while x2 = 801 keeps the full
            // image.
            if (x1 >= width || y1 >= height || x2 > width || y2 > height) {
                // 不满足条件 不裁剪
            } else {
                // 裁剪Bitmap
                Bitmap croppedBitmap = Bitmap.createBitmap(
                        bitmap,
                        x1,
                        y1,
                        x2 > width ? width - x1 : x2 - x1,
                        y2 > height ? height - y1 : y2 - y1
                );
                bitmap = croppedBitmap;
            }
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }
        // 转换为 Base64
        String base64 = ImageCodec.bitmapToBase64(bitmap);
        return base64.replaceAll("\\n", "");
    }
}
