/* Stand-in for OpenCV for Android's org.opencv.android.OpenCVLoader (not in the desktop jar):
   initDebug loads the OpenCV natives that org.bytedeco:opencv ships for this host. */
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {

    private static final String TAG = "OpenCV/StaticHelper";

    private static volatile boolean loaded;

    /** Loads OpenCV's native library; false when it cannot be loaded here. */
    public static synchronized boolean initDebug() {
        if (loaded) {
            return true;
        }
        try {
            org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
            loaded = true;
        } catch (Throwable t) {
            Log.e(TAG, "OpenCV error: cannot load the native library", t);
        }
        return loaded;
    }
}
