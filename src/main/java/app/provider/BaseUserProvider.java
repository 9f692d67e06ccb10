package app.provider;

import android.content.Context;

/** Gives the name shown for the signed-in user. */
public abstract class BaseUserProvider {
    /** The configuration's role switch. */
    public static boolean role;

    public abstract String getDisplayName(Context context);
}
