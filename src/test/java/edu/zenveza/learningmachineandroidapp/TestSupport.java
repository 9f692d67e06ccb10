package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import edu.zenveza.learningmachineandroidapp.wxapi.WXEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Steps that the tests share: signing in as a user does, and waiting for the app's async work. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Taps WeChat login on the home screen and lets the WeChat stand-in answer; ends on the home. */
    public static void login(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.btn_wechat_login).performClick();
        Robolectric.buildActivity(WXEntryActivity.class, awaitStarted(WXEntryActivity.class)).setup();
        main.newIntent(awaitStarted(MainActivity.class));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.home_panel).getVisibility());
        // the home's permission sync has its answer
        await(() -> main.get().getSharedPreferences("app_permissions", 0).getBoolean("inited", false) ? "" : null);
    }

    /** The next activity the app starts, waiting for the network and the main looper. */
    public static Intent awaitStarted(Class<? extends Activity> cls) {
        return await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue(String.valueOf(next), next == null || next.getComponent().getClassName().equals(cls.getName()));
            return next;
        });
    }

    public interface Probe<T> {
        T get();
    }

    /** Idles the main looper until the probe gives a value (30 s at most). */
    public static <T> T await(Probe<T> probe) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) return value;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
