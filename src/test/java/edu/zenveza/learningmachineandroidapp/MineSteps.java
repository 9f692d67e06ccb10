package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;

import android.widget.TextView;

import lib.base.common.util.CommonUtils;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Steps of the account tests: opening My page from the home, and a fresh tap debounce. */
final class MineSteps {

    private MineSteps() {
    }

    /** Taps 我的 on the home; ends with My page's pages laid out. */
    static ActivityController<MineActivity> openMine(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.btn_entry_mine).performClick();
        ActivityController<MineActivity> mine = Robolectric.buildActivity(MineActivity.class, awaitStarted(MineActivity.class)).setup();
        await(() -> mine.get().findViewById(R.id.tv_feedback_state));
        return mine;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The 500 ms tap debounce keeps its last tap across tests, while each test's clock starts anew. */
    static void resetFastClick() {
        try {
            Field last = CommonUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, Long.MIN_VALUE / 2);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
