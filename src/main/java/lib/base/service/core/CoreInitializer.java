package lib.base.service.core;

import android.content.Context;

/** Start-up of the base library. The app's base library needs nothing set up before use. */
public final class CoreInitializer {

    private CoreInitializer() {
    }

    public static void init(Context context) {
    }
}
