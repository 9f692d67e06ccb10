package app.core.permission.setup;

import android.content.Context;

/** Keeps the application context for set-up steps that need one. */
public final class SetupManager {

    private static final SetupManager instance = new SetupManager();
    private Context context;

    private SetupManager() {
    }

    public static SetupManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
