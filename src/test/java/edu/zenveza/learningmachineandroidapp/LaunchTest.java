/*
 * Checks app start-up the way the platform performs it. The manifest's Application must be App,
 * the package's launch intent must resolve to MainActivity, and the started screen's visible texts
 * must include the login prompt. A second test runs with an App subclass that stores an http
 * server address in preferences before App.onCreate. It expects a toast about that on the first
 * MainActivity setup and none on the second. show and collect walk the window's visible views for
 * their texts and save a PNG, which is drawn natively under GraphicsMode NATIVE.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does: the Application from the manifest, then the launcher activity
 * from the package manager. Prints the visible texts and writes target/screens/MainActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherShowsLoginFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        // The launch intent names the activity the manifest declares as launcher. The class is
        // loaded from its component name rather than assumed.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(MainActivity.class, cls);
        // Try-with-resources closes the controller, taking the activity through its teardown when
        // the block ends.
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, main).setup()) {
            List<String> texts = show(c.get());
            assertTrue(texts.contains("请登录"));
        }
    }

    /** A tablet whose stored server address is cleartext (http), as App finds it at start. */
    public static class CleartextServerApp extends App {
        @Override
        public void onCreate() {
            // commit writes synchronously, unlike apply, so both values are stored before
            // super.onCreate runs.
            getSharedPreferences("app_server_config", MODE_PRIVATE).edit()
                    .putInt("server_type", 3).putString("server_url", "http://school.example").commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = CleartextServerApp.class)
    public void replacedCleartextServerIsToldOnceAtStart() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("已被安全策略拦截"));
        // Clearing the toasts starts the count from zero. A count of zero after the second setup
        // means the warning is given once at start, not once per activity.
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Prints the visible texts of the activity's window and saves it as target/screens/NAME.png. */
    static List<String> show(Activity activity) throws Exception {
        // Runs the main looper's pending work so that layout and posted updates are done before
        // any view is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        for (String t : texts) System.out.println("[screen] " + activity.getClass().getSimpleName() + ": " + t);
        // Math.max keeps each side at least 1, because createBitmap rejects a zero size, as with a
        // window that is not laid out yet.
        Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The path is relative to the working directory of the test run.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return texts;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
