package app.core.upload.log;

import com.elvishew.xlog.LogItem;
import com.elvishew.xlog.interceptor.Interceptor;

/** Drops empty messages before they reach the printers. */
public class LogHandler implements Interceptor {
    @Override
    public LogItem intercept(LogItem log) {
        return log.msg == null || log.msg.isEmpty() ? null : log;
    }
}
