package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.common.CommonData.Discipline;

import app.exercise.editor.CorrectionFragment;
import app.exercise.editor.ExerciseEditFragment;
import app.exercise.editor.SolutionFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.image.BitmapCache;
import app.image.MatrixCache;
import app.wrongbook.ui.LabelStorage;
import edu.zenveza.learningmachineandroidapp.activity.CameraActivity;
import edu.zenveza.learningmachineandroidapp.activity.CropActivity;
import edu.zenveza.learningmachineandroidapp.activity.ErrorBookActivity;
import edu.zenveza.learningmachineandroidapp.activity.FastCorrectActivity;
import edu.zenveza.learningmachineandroidapp.activity.SelectTeachingMaterialActivity;
import lib.base.common.user.AppInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Live correction of a page photographed from the home's 作业批改 and saved by the crop screen,
 *  over the correction WebSocket stand-in; the review, its edits and re-correction. */
@RunWith(SharedNativeRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
public class FastCorrectTest {

    /** Three questions, one per band the stand-in detector scans; the first and the third answered in blue. */
    private static final int[] TOPS = {90, 170, 250};

    private ActivityController<FastCorrectActivity> correct;

    @After
    public void tearDown() {
        // a live screen would keep taking the next test's socket messages from the EventBus
        if (correct != null) correct.pause().stop().destroy();
        Discipline.setPeriod("middle");
        StandInApp.correctionSocket.resetQuota();
        // the wrong book's filter stays picked in the label store
        LabelStorage.clear();
        BitmapCache.recycleAll();
        MatrixCache.releaseMatrix();
    }

    /** The crop screen's save (once its scan is done) and the correction screen it starts. */
    static ActivityController<FastCorrectActivity> saved(CropActivity crop) {
        await(() -> crop.findViewById(R.id.save).getVisibility() == View.VISIBLE ? "" : null);
        MineSteps.resetFastClick();
        crop.findViewById(R.id.save).performClick();
        return Robolectric.buildActivity(FastCorrectActivity.class, awaitStarted(FastCorrectActivity.class)).setup();
    }

    private FastCorrectActivity save(CropActivity crop) {
        correct = saved(crop);
        return correct.get();
    }

    /** Signs in, photographs the page from the home's 作业批改 and saves what the crop screen found. */
    private FastCorrectActivity photograph(Bitmap page) {
        return save(CropTest.shoot(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO, page));
    }

    /** The three-question page corrected; ends once the final stage (100206) is in. */
    private FastCorrectActivity corrected() {
        FastCorrectActivity act = photograph(TestSupport.page(TOPS, true, false, true));
        await(() -> act.warningText);
        return act;
    }

    private static String verdict(FastCorrectActivity act, int section) {
        JSONObject json = act.correctContext.getCorrectJson(0, section);
        return json == null ? null : json.optString("matchresult");
    }

    /** The review's child of that type, once it is there. */
    static <T extends Fragment> T child(FastCorrectActivity act, Class<T> type) {
        return await(() -> act.contentShowFragment.getChildFragmentManager().getFragments().stream()
                .filter(type::isInstance).map(type::cast).findFirst().orElse(null));
    }

    /** Taps 第n题 in the review's stem list. */
    private static void pick(FastCorrectActivity act, int n) {
        LinearLayout stems = act.contentShowFragment.getView().findViewById(R.id.review_stem_list);
        await(() -> stems.getChildCount() >= n ? "" : null);
        stems.getChildAt(n - 1).performClick();
    }

    /** The edit row at that position of the recognised question, laid out. */
    private static ExerciseEditFragment.EditViewHolder row(ExerciseEditFragment edit, int position) {
        RecyclerView rows = edit.recyclerView;
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 1000);
        return (ExerciseEditFragment.EditViewHolder) rows.findViewHolderForAdapterPosition(position);
    }

    /** Binds the rows and lets the editors' formula rendering (a background task, then the main looper) finish before typing. */
    private static void settle(ExerciseEditFragment edit) {
        row(edit, 0);
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end ? "" : null);
    }

    /** Opens the 批改结果 tab: whether the marked answer it shows carries the green (OK) mark. */
    private static boolean resultMarkedGreen(FastCorrectActivity act) {
        act.contentShowFragment.getView().findViewById(R.id.review_tab_result).performClick();
        CorrectionFragment result = child(act, CorrectionFragment.class);
        ImageView marked = await(() -> result.resultLayout.findViewById(9889));
        Bitmap picture = ((BitmapDrawable) marked.getDrawable()).getBitmap();
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int c = picture.getPixel(x, y);
                if (Color.green(c) > Color.red(c) + 60 && Color.green(c) > Color.blue(c) + 30) return true;
            }
        }
        return false;
    }

    /** 加入错题本 on the review's current question, with the error reason at that place (0 粗心大意, 2 计算错误). */
    static void addToWrongBook(FastCorrectActivity act, int reason) {
        MineSteps.resetFastClick();
        act.findViewById(R.id.add_error_button).performClick();
        Dialog labels = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_finish) != null ? d : null;
        });
        WrongbookTest.pickReason(labels, reason);
        MineSteps.resetFastClick();
        labels.findViewById(R.id.tv_finish).performClick();
        TextView record = act.findViewById(R.id.error_record_text);
        await(() -> "已加入错题本".contentEquals(record.getText()) ? "" : null);
    }

    @Test
    public void pageIsCorrectedAndReachesTheReview() {
        FastCorrectActivity act = corrected();
        // each box the detector found is a question: with writing unread, without it not answered
        assertEquals("DOUBT_NOSUPPORT", verdict(act, 0));
        assertEquals("ERROR_NOANSWER", verdict(act, 1));
        assertEquals("DOUBT_NOSUPPORT", verdict(act, 2));
        assertEquals(3, ((LinearLayout) act.contentShowFragment.getView().findViewById(R.id.review_stem_list)).getChildCount());
        // the recognised question: its stem, its figure and its answer row
        ExerciseEditFragment edit = child(act, ExerciseEditFragment.class);
        await(() -> edit.adapter != null && edit.adapter.getItemCount() == 2 ? "" : null);
        assertEquals("答案", row(edit, 1).titleView.getText().toString());
        assertNotNull(await(() -> edit.figureFragment == null ? null : edit.figureFragment.geometryView));
        // the solution steps: the stem, then the steps
        act.contentShowFragment.getView().findViewById(R.id.review_tab_procedure).performClick();
        SolutionFragment solution = child(act, SolutionFragment.class);
        await(() -> solution.adapter != null && solution.adapter.getItemCount() == 2 ? "" : null);
        assertTrue(solution.adapter.procedures.toString().contains("180°-50°-60°=70°"));
        // the marked answer: the doubt mark drawn over the unread writing
        act.contentShowFragment.getView().findViewById(R.id.review_tab_result).performClick();
        CorrectionFragment result = child(act, CorrectionFragment.class);
        ImageView marked = await(() -> result.resultLayout.findViewById(9889));
        Bitmap picture = ((BitmapDrawable) marked.getDrawable()).getBitmap();
        int centre = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        assertTrue(Integer.toHexString(centre), Color.red(centre) > Color.blue(centre) + 60);
        assertEquals(View.VISIBLE, act.findViewById(R.id.again_photo).getVisibility());
    }

    /** A primary user's tablet: the school period as the app finds it stored at start (nothing in
     *  the app writes it), set before App starts as StandInApp sets the server. */
    public static class PrimaryUserApp extends StandInApp {
        @Override
        public void onCreate() {
            getSharedPreferences("discipline", MODE_PRIVATE).edit().putString("period", "primary").commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = PrimaryUserApp.class)
    public void primaryPageOutsideTheBooksIsCorrectedAgainstTheBookChosenFromTheHint() {
        await(() -> "primary".equals(Discipline.getPeriod()) ? "" : null);
        // no book chosen: the page is recognised, but not in the books the backend corrects (100405)
        CropActivity crop = CropTest.shoot(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO, TestSupport.page());
        // turned once scanned: the page goes with the turned photo's scan alone
        await(() -> crop.findViewById(R.id.save).getVisibility() == View.VISIBLE ? "" : null);
        crop.findViewById(R.id.iv_rotate_button).performClick();
        ImageView photo = crop.findViewById(R.id.cropImageView);
        await(() -> photo.getDrawable().getIntrinsicWidth() == 480 ? "" : null);
        save(crop);
        assertEquals(1, BitmapCache.getJsonList().size());
        AlertDialog hint = await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SelectTeachingMaterialActivity choice = Robolectric.buildActivity(SelectTeachingMaterialActivity.class,
                awaitStarted(SelectTeachingMaterialActivity.class)).setup().get();
        correct.pause().stop().destroy();
        // the supported books' grades only, once they are fetched; then 四年级 and 典中点
        await(() -> choice.findViewById(R.id.one_grade).getVisibility() == View.GONE ? "" : null);
        choice.findViewById(R.id.four_grade).performClick();
        RecyclerView covers = choice.findViewById(R.id.cover_list);
        ClassChoiceTest.item(covers, 1).performClick();
        ClassChoiceTest.item(covers, 1);
        choice.findViewById(R.id.btn_start_correcting).performClick();
        FastCorrectActivity act = save(CropTest.photograph(awaitStarted(CameraActivity.class), TestSupport.page()));
        await(() -> act.warningText);
        // graded against that book's key: the primary model's whole page is its one question
        assertEquals("DOUBT_NOSUPPORT", verdict(act, 0));
        ExerciseEditFragment edit = child(act, ExerciseEditFragment.class);
        await(() -> edit.adapter != null && edit.adapter.getItemCount() == 2 ? "" : null);
        // the book's stem, its numbers typeset as formulas
        assertEquals("计算：125×8=", row(edit, 0).questionEditor.getText().toString().replace("$", "").trim());
    }

    @Test
    public void answersTypedOnTheReviewAreMarkedOnReCorrection() {
        FastCorrectActivity act = corrected();
        String firstSession = act.sessionid;
        ExerciseEditFragment edit = child(act, ExerciseEditFragment.class);
        // 第2题: another stem; a wrong answer, a row inserted after it with the right one, the wrong row deleted
        pick(act, 2);
        await(() -> Integer.valueOf(1).equals(edit.lastSectionIndex) ? "" : null);
        settle(edit);
        row(edit, 0).questionEditor.setText("计算：12-7=");
        row(edit, 1).questionEditor.setText("6");
        row(edit, 1).insertButton.performClick();
        settle(edit);
        assertEquals(3, edit.adapter.getItemCount());
        row(edit, 2).answerEditor.setText("5");
        row(edit, 1).deleteButton.performClick();
        assertEquals("5", row(edit, 1).answerEditor.getText().toString());
        assertEquals(2, edit.adapter.getItemCount());
        // rows up to the limit, then the last, empty one deleted: the list redraws
        for (int i = 0; i < 5; i++) row(edit, 1).insertButton.performClick();
        assertEquals("最多只能插入5个问题", ShadowToast.getTextOfLatestToast());
        for (int i = 5; i > 1; i--) row(edit, i).deleteButton.performClick();
        settle(edit);
        assertEquals(2, edit.adapter.getItemCount());
        // 第3题: a wrong answer
        pick(act, 3);
        await(() -> Integer.valueOf(2).equals(edit.lastSectionIndex) ? "" : null);
        settle(edit);
        row(edit, 1).questionEditor.setText("6");
        // 第1题: a wrong answer, the question on screen when re-correcting
        pick(act, 1);
        await(() -> Integer.valueOf(0).equals(edit.lastSectionIndex) ? "" : null);
        settle(edit);
        row(edit, 1).questionEditor.setText("71");
        act.findViewById(R.id.correct_type_text).performClick();
        await(() -> !firstSession.equals(act.sessionid) && verdict(act, 2) != null ? "" : null);
        assertEquals("ERROR", verdict(act, 0));
        // only what is on screen: "6" and "5" would be ERROR
        assertEquals("OK", verdict(act, 1));
        assertEquals("ERROR", verdict(act, 2));
        assertFalse(resultMarkedGreen(act));
        // 第1题 again, its answer changed on 题目识别 and re-corrected a second time
        act.contentShowFragment.getView().findViewById(R.id.review_tab_stem).performClick();
        String secondSession = act.sessionid;
        await(() -> edit.exercise == act.correctContext && Integer.valueOf(0).equals(edit.lastSectionIndex) ? "" : null);
        settle(edit);
        row(edit, 1).questionEditor.setText("70");
        act.findViewById(R.id.correct_type_text).performClick();
        await(() -> !secondSession.equals(act.sessionid) && verdict(act, 0) != null ? "" : null);
        assertEquals("OK", verdict(act, 0));
        assertTrue(resultMarkedGreen(act));
    }

    @Test
    public void usedUpQuotaShowsTheQuotaDialog() {
        CropActivity crop = CropTest.shoot(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO, TestSupport.page());
        StandInApp.correctionSocket.setUsed(AppInfo.getUserId(RuntimeEnvironment.getApplication()), 1000);
        save(crop);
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
    private String correctedSession() {
        FastCorrectActivity live = corrected();
        String sid = live.sessionid;
        correct.pause().stop().destroy();
        correct = null;
        return sid;
    }

    /** The screen in a view mode, with the extras its list screen would send. */
    private FastCorrectActivity startMarked(String mark, String sid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastCorrectActivity.class)
                .putExtra("mark", mark).putExtra("suitesessionid", sid);
        correct = Robolectric.buildActivity(FastCorrectActivity.class, intent).setup();
        return correct.get();
    }

    @Test
    public void historyShowsEachQuestionTheCorrectionGraded() {
        String sid = correctedSession();
        FastCorrectActivity act = startMarked("history", sid);
        assertEquals("DOUBT_NOSUPPORT", await(() -> verdict(act, 0)));
        // the page the correction received comes back from the record's picture link
        await(() -> act.correctContext.getHistory().isEmpty() ? null : "");
        pick(act, 2);
        assertEquals("ERROR_NOANSWER", await(() -> verdict(act, 1)));
        ExerciseEditFragment edit = child(act, ExerciseEditFragment.class);
        assertEquals(Integer.valueOf(1), await(() -> edit.lastSectionIndex));
    }

    @Test
    public void questionSavedOnTheSecondStemOpensAsThatQuestion() {
        FastCorrectActivity live = corrected();
        pick(live, 2);
        addToWrongBook(live, 0);
        // the id the stand-in answered for the save, kept for the question now current
        String id = live.correctContext.getDrafts().get(0).get(1);
        // 查看错题本, and its newest row (the stand-in lists in the order saved)
        live.findViewById(R.id.add_error_book_layout).performClick();
        ErrorBookActivity book = Robolectric.buildActivity(ErrorBookActivity.class, awaitStarted(ErrorBookActivity.class)).setup().get();
        RecyclerView list = book.findViewById(R.id.error_book_list);
        int listed = await(() -> list.getAdapter().getItemCount() > 0 ? list.getAdapter().getItemCount() : null);
        rows(book, listed).scrollToPosition(listed - 1);
        rows(book, listed).findViewHolderForAdapterPosition(listed - 1).itemView.performClick();
        Intent open = awaitStarted(FastCorrectActivity.class);
        assertEquals(id, open.getStringExtra("id"));
        correct.pause().stop().destroy();
        correct = Robolectric.buildActivity(FastCorrectActivity.class, open).setup();
        FastCorrectActivity act = correct.get();
        assertEquals("ERROR_NOANSWER", await(() -> verdict(act, 0)));
        assertTrue(act.correctContext.copySection(0, 0).toString().contains("计算：3+5="));
        assertEquals("已加入错题本", ((TextView) act.findViewById(R.id.error_record_text)).getText().toString());
    }

    @Test
    public void unknownHistoryIsRefused() {
        TestSupport.login(Robolectric.buildActivity(MainActivity.class).setup());
        startMarked("history", "no-such-session");
        assertEquals("检测出现异常,请更换纸张或重新尝试!", errorTip());
    }

    @Test
    public void noNetworkIsRefusedBeforeSending() {
        CropActivity crop = CropTest.shoot(R.id.btn_entry_homework_correct, CameraActivity.TYPE_NORMAL_PHOTO, TestSupport.page());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        save(crop);
        assertEquals("移动数据或Wi-Fi网络连接异常，请检查网络后重试。", errorTip());
    }

    @Test
    public void pageWithNothingFoundShowsTheServersCause() {
        photograph(TestSupport.page(new int[0]));
        assertEquals("无有效识别内容", errorTip());
    }

    @Test
    public void retakeGoesBackToTheCamera() {
        FastCorrectActivity act = corrected();
        act.findViewById(R.id.again_photo_text).performClick();
        TestSupport.awaitStarted(CameraActivity.class);
        assertTrue(act.isFinishing());
    }

    @Test
    public void questionIsSavedToTheWrongBookAndRemovedAgain() {
        FastCorrectActivity act = corrected();
        TextView record = act.findViewById(R.id.error_record_text);
        addToWrongBook(act, 0);
        // the same button now offers to remove it again
        act.findViewById(R.id.add_error_button).performClick();
        Dialog confirm = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.confirm_ok) != null ? d : null;
        });
        confirm.findViewById(R.id.confirm_ok).performClick();
        await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
        assertEquals("加入错题本", record.getText().toString());
        // another question and back: the removed one stays out of the wrong book
        pick(act, 2);
        pick(act, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("加入错题本", record.getText().toString());
    }

    /** The wrong book's rows, laid out, once it lists that many. */
    static RecyclerView rows(ErrorBookActivity book, int count) {
        RecyclerView rows = book.findViewById(R.id.error_book_list);
        await(() -> rows.getAdapter().getItemCount() == count ? "" : null);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 1000);
        return rows;
    }

    @Test
    public void wrongBookFromTheReviewFiltersOpensAndDeletes() {
        FastCorrectActivity act = corrected();
        // labelled 计算错误, which no other test gives (the stand-in keeps every test's entries)
        addToWrongBook(act, 2);
        String saved = act.correctContext.getDrafts().get(0).get(0);
        // 查看错题本, shown once the question is saved
        act.findViewById(R.id.add_error_book_layout).performClick();
        Intent open = awaitStarted(ErrorBookActivity.class);
        assertEquals(saved, open.getStringExtra("deleteId"));
        ErrorBookActivity book = Robolectric.buildActivity(ErrorBookActivity.class, open).setup().get();
        // 筛选 by 计算错误 (after 全部)
        book.findViewById(R.id.error_book_screen).performClick();
        Dialog screen = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_finish) != null ? d : null;
        });
        WrongbookTest.pickReason(screen, 3);
        MineSteps.resetFastClick();
        screen.findViewById(R.id.tv_finish).performClick();
        RecyclerView list = rows(book, 1);
        assertEquals("计算错误", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.error_book_item_labels)).getText().toString());
        // a row opens its question in the correction screen's wrong-book mode
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent question = awaitStarted(FastCorrectActivity.class);
        assertEquals("errorbook", question.getStringExtra("mark"));
        assertEquals(saved, question.getStringExtra("id"));
        assertEquals("0", question.getStringExtra("sectionindex"));
        // deleting the review's question answers it, which offers 加入错题本 again
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.error_book_item_delete).performClick();
        await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
        assertTrue(book.isFinishing());
        shadowOf(act).receiveResult(open, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        assertEquals("加入错题本", ((TextView) act.findViewById(R.id.error_record_text)).getText().toString());
    }
}
