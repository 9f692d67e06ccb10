package lib.log.core;

import android.util.Log;

import com.elvishew.xlog.XLog;

/**
 * The app's log. Goes through XLog as App.initLogger set it up (logcat and the log folder that
 * FloatMenu uploads); before XLog is set up it writes to logcat directly.
 */
public final class AppLog {

    private static final String TAG = "STUDY_TABLET";

    private AppLog() {
    }

    public static void info(String msg) {
        print(Log.INFO, null, msg);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void error(String msg) {
        print(Log.ERROR, null, msg);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, null, msg);
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    private static void print(int level, String tag, String msg) {
        String text = String.valueOf(msg);
        try {
            if (tag == null) {
                XLog.log(level, text);
            } else {
                XLog.tag(tag).log(level, text);
            }
        } catch (RuntimeException notInitialized) {
            // XLog throws until XLog.init has run.
            Log.println(level, tag == null ? TAG : tag, text);
        }
    }
}
