/*
 * Walks a folder tree depth-first and copies each regular file into one ZipOutputStream, naming
 * entries by their path below the root joined with "/". The zip file is opened before the folder
 * is checked, so it is created, or emptied if it already exists, even when nothing goes in.
 */
package lib.core.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zips a folder. */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Writes every file under dirPath into a new zip at zipPath, each under its path relative to
     * dirPath. A missing folder gives an empty zip.
     */
    public static void zipDirectory(String dirPath, String zipPath) throws IOException {
        File dir = new File(dirPath);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            if (dir.isDirectory()) {
                addFiles(zip, dir, "");
            }
        }
    }

    private static void addFiles(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // A folder that cannot be listed yields null and is skipped without any error.
        if (files == null) return;
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // Folders get no entry of their own, so an empty subfolder leaves no trace; a file
                // at root/a/b.txt is stored as "a/b.txt".
                addFiles(zip, file, name + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    zip.write(buffer, 0, n);
                }
            }
            zip.closeEntry();
        }
    }
}
