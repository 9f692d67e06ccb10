package app.upload;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The class names (simple names) of the activities in the app's task, bottom first. */
public final class ActivityTracker {

    private ActivityTracker() {
    }

    public static List<String> getActivityStack(Activity activity) {
        List<String> names = new ArrayList<>();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info.baseActivity != null) names.add(simple(info.baseActivity.getClassName()));
                if (info.topActivity != null) names.add(simple(info.topActivity.getClassName()));
            }
        }
        names.add(activity.getClass().getSimpleName());
        return names;
    }

    private static String simple(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
