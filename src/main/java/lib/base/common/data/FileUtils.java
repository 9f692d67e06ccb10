package lib.base.common.data;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class FileUtils {

    private FileUtils() {
    }

    /** The text of an asset, or null when it can't be read. */
    public static String readString(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return readAll(in);
        } catch (IOException e) {
            Log.e("FileUtils", "readString " + name, e);
            return null;
        }
    }

    /** The text of a file, or null when it can't be read. */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readAll(in);
        } catch (IOException e) {
            Log.e("FileUtils", "readFile " + path, e);
            return null;
        }
    }

    /**
     * Writes content as UTF-8 to fileName in the app's external files directory (the internal
     * one when there is no external storage), replacing what was there.
     */
    public static void writeFile(Context context, String fileName, String content) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        File file = new File(dir, fileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("FileUtils", "writeFile " + file, e);
        }
    }

    /** Last change of the file in epoch milliseconds, 0 when it does not exist. */
    public static long lastModified(String path) {
        return new File(path).lastModified();
    }

    /** Deletes a file, or a folder with everything in it. False when something stayed. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) return true;
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= delete(child);
                }
            }
        }
        return file.delete() && ok;
    }

    /**
     * Deletes the entries of dirPath (the per-day folders named yyyy-MM-dd, or plain files) that
     * are older than days days: a folder named as a date by that date, anything else by its last
     * change. The folder itself stays.
     */
    public static void deleteExpiredFiles(String dirPath, int days) {
        File[] children = new File(dirPath).listFiles();
        if (children == null) return;
        long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        for (File child : children) {
            if (timeOf(child) < limit && !delete(child)) {
                Log.w("FileUtils", "could not delete " + child);
            }
        }
    }

    private static long timeOf(File file) {
        if (file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            try {
                Date date = format.parse(file.getName());
                // A day folder expires at the end of its day.
                if (date != null) return date.getTime() + TimeUnit.DAYS.toMillis(1);
            } catch (ParseException ignored) {
                // not a day folder: its last change counts
            }
        }
        return file.lastModified();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
