package base.app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The app's shared background pool. */
public final class ExecutorHolder {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private ExecutorHolder() {
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * A new single-thread scheduler on every call: the caller owns it and shuts it down (a
     * heartbeat, a polling timer), which leaves every other caller's scheduler running.
     */
    public static ScheduledExecutorService newScheduledExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }
}
