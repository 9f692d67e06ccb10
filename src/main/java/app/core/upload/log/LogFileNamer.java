/*
 * Names xLog's log files by the calendar day of each entry's timestamp, in the default time zone,
 * so entries after midnight go to a new file.
 */
package app.core.upload.log;

import com.elvishew.xlog.printer.file.naming.FileNameGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One log file a day: yyyy-MM-dd.log. */
public class LogFileNamer implements FileNameGenerator {
    @Override
    public boolean isFileNameChangeable() {
        // True tells the printer that the name can change between entries, so it asks for a name
        // again rather than keeping the first one.
        return true;
    }

    @Override
    public String generateFileName(int logLevel, long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(timestamp)) + ".log";
    }
}
