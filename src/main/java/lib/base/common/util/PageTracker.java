package lib.base.common.util;

import android.util.Log;

/** Page statistics: logs each page shown and how long it stayed in front. */
public final class PageTracker {

    private static String page;
    private static long resumedAt;

    private PageTracker() {
    }

    public static synchronized void onPageResume(String className) {
        page = className;
        resumedAt = System.currentTimeMillis();
    }

    public static synchronized void onPagePause(String className) {
        if (className.equals(page)) {
            Log.d("PageTracker", className + " shown " + (System.currentTimeMillis() - resumedAt) + " ms");
            page = null;
        }
    }
}
