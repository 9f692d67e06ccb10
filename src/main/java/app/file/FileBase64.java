package app.file;

import app.stream.StreamOpener;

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
            int length = inputStream.available();
            fileBytes = new byte[length];
            inputStream.read(fileBytes);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.getEncoder().encodeToString(fileBytes);
    }
}
