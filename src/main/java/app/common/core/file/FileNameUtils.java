package app.common.core.file;

import android.net.Uri;
import android.text.TextUtils;

/** File names taken from paths and urls. */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * The last path segment of a url or path, without its query or fragment, decoded. Example:
     * "https://host/v/%E7%AC%AC1%E8%AF%BE.mp4?t=1" -> "第1课.mp4". An empty or null url gives "".
     */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String name = path.substring(path.lastIndexOf('/') + 1);
        return Uri.decode(name);
    }
}
