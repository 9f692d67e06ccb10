/*
 * Reads a whole file into memory and returns its bytes as standard Base64 text. It returns null
 * when the path does not exist or reading throws IOException.
 */
package app.file;

import app.stream.StreamOpener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class FileBase64 {

    public static String encodeFileToBase64(String filePath) {
        File pdfFile = new File(filePath);
        byte[] fileBytes = null;
        if (!pdfFile.exists()) {
            System.err.println("文件不存在");
            return null;
        }
        try {
            InputStream inputStream = StreamOpener.open(filePath);
            // available() only sizes the initial buffer. The loop reads until end of stream, so a
            // low estimate just makes the output buffer grow.
            int length = inputStream.available();
            ByteArrayOutputStream out = new ByteArrayOutputStream(length);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            fileBytes = out.toByteArray();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Base64.getEncoder().encodeToString(fileBytes);
    }
}
