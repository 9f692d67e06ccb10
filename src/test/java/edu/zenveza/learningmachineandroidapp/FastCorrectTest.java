package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import app.exercise.editor.ExerciseEditFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.image.BitmapCache;
import server.CorrectionRoutes;
import edu.zenveza.learningmachineandroidapp.activity.CameraActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        return startFromCrop(new JSONArray()
                .put(new JSONObject().put("useranswer", "8"))
                .put(new JSONObject().put("useranswer", "6")));
    }

    private FastCorrectActivity startFromCrop(JSONArray sections) throws Exception {
        Bitmap page = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        BitmapCache.addBitmap(page);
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

    /** The error tip the screen shows, once it is there. */
    private static String errorTip() {
        Dialog tip = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tip_message) != null ? d : null;
        });
        return ((TextView) tip.findViewById(R.id.tip_message)).getText().toString();
    }

    /** A page corrected live and the screen closed again: the session of the study history it left. */
    private String correctedSession() throws Exception {
        FastCorrectActivity live = startFromCrop();
        await(() -> live.warningText);
        String sid = live.sessionid;
        correct.pause().stop().destroy();
        correct = null;
        return sid;
    }

    /** The screen in a view mode, with the extras its list screen would send. */
    private FastCorrectActivity startMarked(String mark, String sid, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastCorrectActivity.class)
                .putExtra("mark", mark).putExtra("suitesessionid", sid);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        correct = Robolectric.buildActivity(FastCorrectActivity.class, intent).setup();
        return correct.get();
    }

    @Test
    public void historyShowsWhatTheCorrectionGraded() throws Exception {
        TestSupport.login(main);
        String sid = correctedSession();
        FastCorrectActivity act = startMarked("history", sid);
        JSONObject first = await(() -> act.correctContext.getCorrectJson(0, 0));
        assertEquals("OK", first.getString("matchresult"));
        // the page the correction received comes back from the record's picture link
        await(() -> act.correctContext.getHistory().isEmpty() ? null : "");
    }

    @Test
    public void wrongBookItemShowsItsQuestion() throws Exception {
        TestSupport.login(main);
        String sid = correctedSession();
        String id = CorrectionRoutes.of(StandInApp.server).addWrongBook(AppInfo.getUserId(RuntimeEnvironment.getApplication()), sid, 1);
        FastCorrectActivity act = startMarked("errorbook", sid, "id", id, "sectionindex", "1");
        JSONObject item = await(() -> act.correctContext.getCorrectJson(0, 0));
        assertEquals("ERROR", item.getString("matchresult"));
        assertEquals("已加入错题本", ((TextView) act.findViewById(R.id.error_record_text)).getText().toString());
    }

    @Test
    public void unknownHistoryIsRefused() throws Exception {
        TestSupport.login(main);
        startMarked("history", "no-such-session");
        assertEquals("检测出现异常,请更换纸张或重新尝试!", errorTip());
    }

    @Test
    public void noNetworkIsRefusedBeforeSending() throws Exception {
        TestSupport.login(main);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        startFromCrop();
        assertEquals("移动数据或Wi-Fi网络连接异常，请检查网络后重试。", errorTip());
    }

    @Test
    public void pageWithNothingReadShowsTheServersCause() throws Exception {
        TestSupport.login(main);
        startFromCrop(new JSONArray());
        assertEquals("无有效识别内容", errorTip());
    }

    @Test
    public void multiPageDialogOpensAndCloses() throws Exception {
        TestSupport.login(main);
        Bitmap first = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.WHITE);
        BitmapCache.addBitmap(first);
        FastCorrectActivity act = startFromCrop();
        await(() -> act.warningText);
        assertEquals("多页切换：1/2", ((TextView) act.findViewById(R.id.more_page_title_text)).getText().toString());
        act.findViewById(R.id.more_page_title_layout).performClick();
        View dialog = act.findViewById(R.id.more_correct_page_dialog);
        await(() -> dialog.getVisibility() == View.VISIBLE ? "" : null);
        act.findViewById(R.id.more_correct_back).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
    }
    @Test
    public void anotherPageIsPickedInTheMultiPageDialog() throws Exception {
        TestSupport.login(main);
        Bitmap first = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.WHITE);
        BitmapCache.addBitmap(first);
        FastCorrectActivity act = startFromCrop();
        await(() -> act.warningText);
        act.findViewById(R.id.more_page_title_layout).performClick();
        RecyclerView pages = act.findViewById(R.id.more_correct_page_recyclerview);
        pages.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1000, 1000);
        pages.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("多页切换：2/2", ((TextView) act.findViewById(R.id.more_page_title_text)).getText().toString());
        assertEquals(1, act.correctContext.getScore());
        assertEquals(View.GONE, act.findViewById(R.id.more_correct_page_dialog).getVisibility());
    }

    @Test
    public void retakeGoesBackToTheCamera() throws Exception {
        TestSupport.login(main);
        FastCorrectActivity act = startFromCrop();
        await(() -> act.warningText);
        act.findViewById(R.id.again_photo_text).performClick();
        TestSupport.awaitStarted(CameraActivity.class);
        assertTrue(act.isFinishing());
    }

    @Test
    public void reCorrectMarksThePageAgainInANewSession() throws Exception {
        TestSupport.login(main);
        FastCorrectActivity act = startFromCrop();
        await(() -> act.warningText);
        String firstSession = act.sessionid;
        act.findViewById(R.id.correct_type_text).performClick();
        assertEquals("答案批改", ((TextView) act.findViewById(R.id.correct_type_text)).getText().toString());
        JSONObject second = await(() -> act.correctContext.getCorrectJson(0, 1));
        assertTrue(!firstSession.equals(act.sessionid));
        assertEquals("ERROR", second.getString("matchresult"));
        assertEquals("OK", act.correctContext.getCorrectJson(0, 0).getString("matchresult"));
    }

    @Test
    public void questionIsSavedToTheWrongBookAndRemovedAgain() throws Exception {
        TestSupport.login(main);
        FastCorrectActivity act = startFromCrop();
        await(() -> act.warningText);
        TextView record = act.findViewById(R.id.error_record_text);
        MineSteps.resetFastClick();
        act.findViewById(R.id.add_error_button).performClick();
        Dialog labels = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_finish) != null ? d : null;
        });
        MineSteps.resetFastClick();
        labels.findViewById(R.id.tv_finish).performClick();
        await(() -> "已加入错题本".contentEquals(record.getText()) ? "" : null);
        // the same button now offers to remove it again
        act.findViewById(R.id.add_error_button).performClick();
        Dialog confirm = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.confirm_ok) != null ? d : null;
        });
        confirm.findViewById(R.id.confirm_ok).performClick();
        await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
        assertEquals("加入错题本", record.getText().toString());
    }
}
