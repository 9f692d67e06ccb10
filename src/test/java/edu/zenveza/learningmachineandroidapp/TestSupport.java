package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import edu.zenveza.knowledgegraph.NewKGActivity;
import edu.zenveza.shared.bean.TextbookNodeBean;
import edu.zenveza.shared.kg.KgSyncStudyView;

import edu.zenveza.learningmachineandroidapp.wxapi.WXEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

    /** Login, the home's map entry, then 人教版 and 七年级上册 in its picker: the map of 1.1 being fetched. */
    public static NewKGActivity openGraph(ActivityController<MainActivity> main) {
        login(main);
        main.get().findViewById(R.id.btn_entry_kg).performClick();
        NewKGActivity kg = Robolectric.buildActivity(NewKGActivity.class, awaitStarted(NewKGActivity.class)).setup().get();
        kg.findViewById(R.id.gradeVersion).performClick();
        ((ListView) kg.findViewById(R.id.first_level_list)).performItemClick(null, 0, 0);
        ((ListView) kg.findViewById(R.id.second_level_list)).performItemClick(null, 0, 0);
        return kg;
    }

    /** Goes on while the practice screen has a next exercise (the seed has one), submits and confirms. */
    public static void submit(Activity practice) {
        if (practice.findViewById(R.id.nextStemButtonImgView).getVisibility() == View.VISIBLE) {
            MineSteps.resetFastClick();
            practice.findViewById(R.id.nextStemButtonImgView).performClick();
        }
        View submit = practice.findViewById(R.id.submitButtonImgView);
        await(() -> submit.getVisibility() == View.VISIBLE && practice.findViewById(R.id.bottomBtn).getVisibility() == View.VISIBLE ? "" : null);
        MineSteps.resetFastClick();
        submit.performClick();
        Dialog confirm = await(ShadowDialog::getLatestDialog);
        confirm.findViewById(R.id.lastBtn_two).performClick();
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

    /** Taps the graph's node of that name where the graph placed it. */
    public static void tapNode(KgSyncStudyView graph, String name) {
        TextbookNodeBean target = null;
        for (List<TextbookNodeBean> group : graph.getData()) {
            for (TextbookNodeBean node : group) if (name.equals(node.name)) target = node;
        }
        assertNotNull(name, target);
        long now = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, target.position[0], target.position[1], 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, target.position[0], target.position[1], 0));
    }

    /** A white page on a grey desk with two questions: a printed line and a blue handwritten answer. */
    public static Bitmap page() {
        return page(new int[] {100, 260}, true, true);
    }

    /** The page with a printed line at each top, and a blue handwritten answer under the answered ones. */
    public static Bitmap page(int[] tops, boolean... answered) {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(130, 130, 130));
        fill(canvas, Color.WHITE, 80, 40, 560, 440);
        for (int i = 0; i < tops.length; i++) {
            for (int x = 120; x < 400; x += 12) fill(canvas, Color.BLACK, x, tops[i], x + 8, tops[i] + 20);
            if (answered[i]) fill(canvas, Color.rgb(20, 40, 200), 150, tops[i] + 32, 300, tops[i] + 48);
        }
        return photo;
    }

    private static void fill(Canvas canvas, int color, int l, int t, int r, int b) {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(l, t, r, b, paint);
    }
}
