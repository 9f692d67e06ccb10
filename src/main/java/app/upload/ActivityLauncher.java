package app.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Starts a screen of the app by its class name. */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Starts className with the bundle's extras. The context may be the application, so the
     * screen starts in a new task when it isn't an activity.
     */
    public static void start(Context context, String className, Bundle extras) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), className));
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
