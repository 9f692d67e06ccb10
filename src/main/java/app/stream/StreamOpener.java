package app.stream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamOpener {

    /**
     * Opens the file at path for reading; the caller closes the stream.
     */
    public static InputStream open(String path) throws IOException {
        return new FileInputStream(path);
    }
}
