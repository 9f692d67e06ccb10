package lib.core.page.lifecycle;

import android.app.Activity;

/**
 * Follows one screen between resume and pause. The screen calls resume() from onResume and
 * pause() from onPause; nothing in the app reads the screen's state back, so none is kept.
 */
public class LifecycleController {

    public LifecycleController(Activity activity) {
    }

    public void resume() {
    }

    public void pause() {
    }
}
