package app.stream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 打开本地文件的输入流
 */
public class StreamOpener {

    public static InputStream open(String filePath) throws IOException {
        return new FileInputStream(filePath);
    }
}
