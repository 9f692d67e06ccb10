package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.exercise.editor.ExerciseEditFragment;
import app.image.BitmapCache;
import edu.zenveza.learningmachineandroidapp.activity.FastCorrectActivity;
import feature.account.limit.dialog.ErrorDialogs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Live correction of one cropped page over the correction WebSocket stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FastCorrectTest {

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void tearDown() {
        StandInApp.correctionSocket.resetQuota();
        BitmapCache.bitmapList.clear();
        BitmapCache.jsonList.clear();
    }

    /** What the crop screen leaves behind: the page and the detector's sections with the answers read. */
    private FastCorrectActivity startFromCrop() throws Exception {
        TestSupport.login(main);
        Bitmap page = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        BitmapCache.addBitmap(page);
        JSONArray sections = new JSONArray()
                .put(new JSONObject().put("useranswer", "8"))
                .put(new JSONObject().put("useranswer", "6"));
        BitmapCache.jsonList.add(new JSONObject().put("sections", sections));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastCorrectActivity.class)
                .putExtra("requestType", "camera");
        return Robolectric.buildActivity(FastCorrectActivity.class, intent).setup().get();
    }

    @Test
    public void pageIsCorrectedAndReachesTheReview() throws Exception {
        FastCorrectActivity act = startFromCrop();
        await(() -> act.isfinish && act.warningText != null ? "" : null);
        assertTrue(act.correctContext.isCompleted(0, 0) || act.correctContext.hasCompleted(0, 0));
        assertEquals("OK", act.correctContext.getCompletedResult(0, 0) != null ? "OK" : "none");
        assertNotNull(await(() -> act.contentShowFragment.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ExerciseEditFragment).findFirst().orElse(null)));
        assertTrue(act.warningText.contains("ERROR"));
    }

    @Test
    public void usedUpQuotaShowsTheQuotaDialog() throws Exception {
        ErrorDialogs.lastDialog = null;
        StandInApp.correctionSocket.setUsed(lib.base.common.user.AppInfo.getUserId(RuntimeEnvironment.getApplication()), 1000);
        FastCorrectActivity act = startFromCrop();
        assertTrue(await(() -> ErrorDialogs.lastDialog != null && ErrorDialogs.lastDialog.isShowing() ? true : null));
    }
}
