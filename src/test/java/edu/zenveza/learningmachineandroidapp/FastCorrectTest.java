package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import app.exercise.editor.ExerciseEditFragment;
import app.image.BitmapCache;
import edu.zenveza.learningmachineandroidapp.activity.FastCorrectActivity;
import lib.base.common.user.AppInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Live correction of one cropped page over the correction WebSocket stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FastCorrectTest {

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    private ActivityController<FastCorrectActivity> correct;

    @After
    public void tearDown() {
        // a live screen would keep taking the next test's socket messages from the EventBus
        if (correct != null) correct.pause().stop().destroy();
        StandInApp.correctionSocket.resetQuota();
        BitmapCache.bitmapList.clear();
        BitmapCache.jsonList.clear();
    }

    /** What the crop screen leaves behind: the page and the detector's sections with the answers read. */
    private FastCorrectActivity startFromCrop() throws Exception {
        Bitmap page = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        BitmapCache.addBitmap(page);
        JSONArray sections = new JSONArray()
                .put(new JSONObject().put("useranswer", "8"))
                .put(new JSONObject().put("useranswer", "6"));
        BitmapCache.jsonList.add(new JSONObject().put("sections", sections));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastCorrectActivity.class)
                .putExtra("requestType", "camera");
        correct = Robolectric.buildActivity(FastCorrectActivity.class, intent).setup();
        return correct.get();
    }

    @Test
    public void pageIsCorrectedAndReachesTheReview() throws Exception {
        TestSupport.login(main);
        FastCorrectActivity act = startFromCrop();
        // the final stage (100206) leaves the verdicts of the whole page
        String verdicts = await(() -> act.warningText);
        assertTrue(verdicts, verdicts.contains("\"matchresult\":\"OK\"") && verdicts.contains("\"matchresult\":\"ERROR\""));
        assertEquals("OK", act.correctContext.getCorrectJson(0, 0).getString("matchresult"));
        assertEquals("ERROR", act.correctContext.getCorrectJson(0, 1).getString("matchresult"));
        assertNotNull(await(() -> act.contentShowFragment.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ExerciseEditFragment).findFirst().orElse(null)));
        assertEquals(View.VISIBLE, act.findViewById(R.id.again_photo).getVisibility());
    }

    @Test
    public void usedUpQuotaShowsTheQuotaDialog() throws Exception {
        TestSupport.login(main);
        StandInApp.correctionSocket.setUsed(AppInfo.getUserId(RuntimeEnvironment.getApplication()), 1000);
        startFromCrop();
        AlertDialog dialog = await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertEquals("批改额度已用尽", shadowOf(dialog).getTitle().toString());
    }
}
