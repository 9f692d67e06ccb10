package app.upload;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The class names (simple names) of the app's activities that are created and not yet destroyed,
 * bottom first. The app registers one tracker at start (App.onCreate); the latest one answers.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static ActivityTracker current;
    private final List<Activity> stack = new ArrayList<>();

    public ActivityTracker() {
        current = this;
    }

    public static List<String> getActivityStack(Activity activity) {
        List<String> names = new ArrayList<>();
        if (current != null) {
            for (Activity a : current.stack) names.add(a.getClass().getSimpleName());
        }
        return names;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        stack.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        stack.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
