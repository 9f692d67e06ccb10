/*
 * Tells whether the calling thread is the one that runs the main looper.
 */
package platform.app.thread;

import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static boolean isMainThread() {
        // Looper.myLooper() is null on a thread that has no looper, so such a thread compares
        // unequal and gets false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
