package app.stream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Opens a file on the device for reading. */
public final class StreamOpener {

    private StreamOpener() {
    }

    public static InputStream open(String path) throws IOException {
        return new FileInputStream(path);
    }
}
