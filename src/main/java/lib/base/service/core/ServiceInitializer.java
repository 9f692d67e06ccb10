package lib.base.service.core;

import android.content.Context;

/** Start-up of background services. The app runs no background service of its own. */
public final class ServiceInitializer {

    private ServiceInitializer() {
    }

    public static void init(Context context) {
    }

    public static void start(Context context) {
    }
}
