/*
 * Saves a bitmap or an image file into the shared DCIM photo area as a WEBP file named after the
 * current time in milliseconds. saveImageToAlbum decodes the file and passes the bitmap to
 * saveBitmap. saveBitmap uses MediaStore on Android 10 (API 29) and later, and writes a file
 * directly on older versions. The static subDir is shared state: saveImageToAlbum sets it, and
 * createImageValues reads it to build the MediaStore relative path, so it must be set before a
 * MediaStore save. The two other helpers only build folder paths under the app's external cache
 * and files areas.
 */
package app.upload;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaver {
    /**
     * Subfolder under DCIM, used only by the MediaStore path; empty means DCIM itself. It is
     * static, so the last value set applies to every later save.
     */
    public static String subDir = "";

    /**
     * Builds the row inserted into MediaStore; the context argument is not read. The name and the
     * three date fields each read the clock separately, so they can differ by a few milliseconds.
     */
    public static ContentValues createImageValues(Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".webp");

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + subDir);
        // IS_PENDING 1 keeps the new entry hidden from other apps while the bytes are written;
        // saveBitmapToMediaStore sets it back to 0 once the image is written.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        return values;
    }

    /**
     * Returns only the path string; the folder is not created here.
     */
    public static String getUploadCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir.getAbsolutePath() + File.separator + "uploadPicture";
    }
    /**
     * Builds a path to a "picture" folder under the app's external files area; nothing is created.
     */
    public static String getPictureDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir.getAbsolutePath() + File.separator + "picture";
    }

    /**
     * A null bitmap, for example from an undecodable file, returns false before either save path
     * is tried.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return saveBitmapToFile(context, bitmap);
        } else {
            return saveBitmapToMediaStore(context, bitmap);
        }
    }
    /**
     * 保存图片到系统相册（缩小一半并以 WEBP 压缩），android 10及以上
     *
     * @param context 上下文
     * @param bitmap  图片bitmap
     * @return true：保存成功
     */
    public static boolean saveBitmapToMediaStore(Context context, Bitmap bitmap) {

        Uri imageUri;
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            imageUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }
        ContentValues values = createImageValues(context);
        // insert replaces the collection URI with the new item's URI; null means no row was
        // created, so nothing is written.
        imageUri = context.getContentResolver().insert(imageUri, values);
        if (null == imageUri) {
            return false;
        }

        OutputStream outputStream = null;
        try {
            outputStream = context.getContentResolver().openOutputStream(imageUri);
            Matrix matrix = new Matrix();
            matrix.setScale(0.5f, 0.5f); // 缩小为原来的一半
            // With the half scale, a 4000x3000 bitmap becomes 2000x1500, with filtering on for
            // smoother downscaling; the caller's bitmap is not recycled here.
            Bitmap bitmapresized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // WEBP at quality 50; a false return is turned into an exception so the catch block
            // removes the pending row.
            if (!bitmapresized.compress(Bitmap.CompressFormat.WEBP, 50, outputStream)) {
                throw new IOException("compress failed");
            }

            // Cleared so the update changes only IS_PENDING, setting it to 0 and publishing the
            // entry.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(imageUri, values, null, null);
            return true;
        } catch (Exception e) {
            // Deletes the half-written pending entry so no empty image stays in the gallery.
            context.getContentResolver().delete(imageUri, null, null);
            Log.e("AppLog", "exception", e);
            return false;
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("AppLog", "exception", e);
                }
            }
        }
    }
    /**
     * 保存图片到 DCIM/包名 目录，文件名为当前时间戳，android 10 以下
     *
     * @param context 上下文
     * @param bitmap  数据源
     */
    public static boolean saveBitmapToFile(Context context, Bitmap bitmap) {
        File dirDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Target is DCIM/<package name>/<current millis>.webp; subDir plays no part on this path.
        File file = new File(dirDCIM, context.getPackageName() + File.separator + System.currentTimeMillis() + ".webp");
        boolean success = false;
        OutputStream outputStream = null;
        try {
            if (!file.exists()) {
                // Creates the package folder on the first save.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // Full-size image at quality 70, unlike the halved, quality 50 MediaStore path;
            // success is the compress result.
            success = bitmap.compress(Bitmap.CompressFormat.WEBP, 70, outputStream);
            // Recycles the caller's bitmap, so after this path the caller must not draw or reuse
            // it.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (IOException e) {
            Log.e("AppLog", "exception", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("AppLog", "exception", e);
                }
            }
        }
        // 其次把文件插入到系统图库
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/*"}, (path, uri) -> Log.d("SaveUtils", "saveImgToAlbum: " + path + " " + uri));
        // The media scan above runs asynchronously and is requested whatever the outcome; the
        // return value reflects only the compress step.
        return success;
    }

    public static boolean saveImageToAlbum(Context context, String imageFile, String subDir1) {
        // Sets the shared subDir before saving so createImageValues places the image under
        // DCIM/subDir1.
        subDir = subDir1;
        Log.d("SaveUtils", "saveImgToAlbum() imageFile = [" + imageFile + "]");
        try {
            // decodeFile yields null for a missing or undecodable file, and saveBitmap turns that
            // into false.
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
            return saveBitmap(context, bitmap);
        } catch (Exception e) {
            Log.e("AppLog", "exception", e);
        }
        return false;
    }


}
