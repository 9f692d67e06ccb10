package lib.base.common.util;

/**
 * Process-wide state shared by the screens.
 */
public final class AppConfig {

    /** Set by the home screen once a signed-in user is known. */
    public static volatile boolean loggedIn;

    private AppConfig() {
    }

    public static void init() {
        loggedIn = false;
    }
}
