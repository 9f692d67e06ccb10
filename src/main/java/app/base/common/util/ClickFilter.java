/*
 * Keeps one static map of last click times for the whole process, so every caller passing the same
 * key shares one debounce window, even across threads.
 */
package app.base.common.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * 按键名防抖：同一个 key 在 MIN_INTERVAL_MS 内的再次点击算作快速重复点击。
 */
public class ClickFilter {
    public static final long MIN_INTERVAL_MS = 1000;
    private static final Map<String, Long> lastClickTimes = new HashMap<>();

    public static synchronized boolean isFastClick(String key) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastClickTimes.get(key);
        // Stored before the check, so a rejected click still restarts the window: taps at 0, 600
        // and 1200 ms give false, true, true.
        lastClickTimes.put(key, now);
        return last != null && now - last < MIN_INTERVAL_MS;
    }
}
