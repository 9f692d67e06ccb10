package app.upload;

import android.os.Handler;

/** The handler of the user centre while it is open, for components that post to it. */
public final class HandlerRegistry {

    private static volatile Handler handler;

    private HandlerRegistry() {
    }

    public static void setHandler(Handler h) {
        handler = h;
    }
}
