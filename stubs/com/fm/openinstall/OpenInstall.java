package com.fm.openinstall;

import android.content.Context;

/**
 * Stand-in for the OpenInstall install-attribution SDK (a vendor jar that no registry serves).
 * The app only pre-initialises it; there is no attribution service to reach here.
 */
public final class OpenInstall {

    private OpenInstall() {
    }

    public static void preInit(Context context) {
    }
}
