/*
 * Converts between Android bitmaps, JPEG bytes and Base64 text. Bitmaps are compressed to JPEG in
 * memory, then encoded with Base64.DEFAULT or decoded again. Base64 text, with or without an image
 * data-URI prefix, is decoded back into a bitmap. The bitmap and Base64 converters return null for
 * null input or a caught failure. Several of them log elapsed milliseconds. File encoding is
 * handed to FileBase64.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import app.file.FileBase64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 图片编解码工具类
 */
public class ImageCodec {

    /**
     * Bitmap转Base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        long startTime = System.currentTimeMillis();
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Quality 100 keeps the most detail and gives the largest output; Base64.DEFAULT
                // puts line breaks into the text, which the cropper strips.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // written bytes and the second close in finally does nothing further.
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
                long endTime = System.currentTimeMillis();
                Log.e("时间bitmapToBase64: ", "耗时：" + (endTime - startTime));
            }
        } catch (IOException e) {
            Log.e("DaldeRa", "exception", e);
        } finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    Log.e("DaldeRa", "exception", e);
                }
            }
        }
        return result;
    }

    /**
     * Bitmap转Base64(指定质量)
     */
    public static String bitmapToBase64WithQuality(Bitmap bitmap, int quality) {
        String result = null;
        ByteArrayOutputStream baos = null;
        long startTime = System.currentTimeMillis();
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Quality goes straight to Bitmap.compress, which accepts 0 to 100; the log shows
                // the JPEG size in whole KiB, e.g. 153,600 bytes logs 150.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
                long endTime = System.currentTimeMillis();
                Log.e("时间bitmapToBase64: ", "耗时：" + (endTime - startTime) + ", bitmapLength=" + bitmapBytes.length / 1024);
            }
        } catch (IOException e) {
            Log.e("DaldeRa", "exception", e);
        } finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    Log.e("DaldeRa", "exception", e);
                }
            }
        }
        return result;
    }

    /**
     * 压缩Bitmap
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        Bitmap result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // The JPEG round trip at quality 60 yields a new decoded bitmap of the same
                // dimensions with lossy detail; the input bitmap is left as it is.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            }
        } catch (IOException e) {
            Log.e("DaldeRa", "exception", e);
        } finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    Log.e("DaldeRa", "exception", e);
                }
            }
        }
        return result;
    }

    /**
     * 文件路径转Base64
     */
    public static String filePathToBase64(String filePath) {
        String result = null;
        long startTime = System.currentTimeMillis();
        // Null input and failure behaviour come from FileBase64.encodeFileToBase64; this method
        // only adds the timing log.
        result = FileBase64.encodeFileToBase64(filePath);
        long endTime = System.currentTimeMillis();
        Log.e("时间javaFilePathToBase64: ", (endTime - startTime) + "");
        return result;
    }

    /**
     * Base64转Bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        if (base64Data == null || base64Data.length() == 0) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        // Raw Base64 without a png, jpg or jpeg data-URI prefix gets a png prefix, so the split on the
        // comma below finds the payload at index 1.
        if (!base64Data.startsWith("data:image/png;base64,") && !base64Data.startsWith("data:image/jpg;base64,")
                && !base64Data.startsWith("data:image/jpeg;base64,")) {
            base64Data = "data:image/png;base64," + base64Data;
        }
        try {
            // After the prefix step the text before the first comma is the data-URI header, so
            // index 1 is the payload; malformed Base64 makes decode throw, which the catch turns
            // into null.
            byte[] bytes = Base64.decode(base64Data.split(",")[1], Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray returns null for bytes that are not an image, so getWidth throws and
            // the catch returns null as for a Base64 error.
            Log.i("stringToBitmap", "width = " + bitmap.getWidth() + " , height = " + bitmap.getHeight());
            return bitmap;
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
            Log.i("stringToBitmap耗时", (System.currentTimeMillis() - startTime) + "");
            return null;
        }
    }
}
