/*
 * Turns each xLog entry into one text line of the form "yyyy-MM-dd HH:mm:ss.SSS D/tag: message",
 * using the level's short name.
 */
package app.core.upload.log;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.flattener.Flattener2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A line per entry: time, level, tag and message. */
public class LogFormatter implements Flattener2 {
    @Override
    public CharSequence flatten(long timeMillis, int logLevel, String tag, String message) {
        // A fresh SimpleDateFormat per entry means no formatter instance is shared between logging
        // threads; the time uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date(timeMillis))
                + " " + LogLevel.getShortLevelName(logLevel) + "/" + tag + ": " + message;
    }
}
