package lib.core.page.lifecycle;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

/**
 * Follows one screen between resume and pause: whether it is in front, and how long it has been
 * in front in total. The screen calls resume() from onResume and pause() from onPause.
 */
public class LifecycleController {

    private final String page;
    private boolean resumed;
    private long resumedAt;
    private long visibleMillis;

    public LifecycleController(Activity activity) {
        this.page = activity.getClass().getSimpleName();
    }

    public void resume() {
        if (resumed) return;
        resumed = true;
        resumedAt = SystemClock.elapsedRealtime();
    }

    public void pause() {
        if (!resumed) return;
        resumed = false;
        visibleMillis += SystemClock.elapsedRealtime() - resumedAt;
        Log.i("LifecycleController", page + " visible " + visibleMillis + " ms in total");
    }

    public boolean isResumed() {
        return resumed;
    }

    /** Time in front so far, including the running stretch. */
    public long getVisibleMillis() {
        return resumed ? visibleMillis + SystemClock.elapsedRealtime() - resumedAt : visibleMillis;
    }
}
