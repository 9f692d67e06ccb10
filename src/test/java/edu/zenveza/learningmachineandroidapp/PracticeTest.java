/*
 * Tests the newer practice screen, started with extras as a knowledge point sends them (onPoint)
 * or as an evaluation sends them (evaluation). open signs in as a separate user, starts and
 * focuses the screen, and waits for the first exercise's number and type. The tests answer by
 * choice, blanks, handwriting, photo or skip, submit through TestSupport.submit, and wait on
 * flags, icons, toasts and started Intents. open sets the shared screen and practice fields; close
 * releases them, then waits out OkHttp's running calls and idles the main looper. The BoardCopy
 * and RenderedWebView shadows apply only to the tests whose Config names them.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.bean.EvaluationBean;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import com.ralvirix.camera.crop.CropActivity;
import com.ralvirix.camera.customCamera.CameraActivity;

import edu.zenveza.knowledgegraph.EvaluationReportActivity;
import edu.zenveza.knowledgegraph.StudyPracticeActivity;
import edu.zenveza.shared.kg.DrawView;
import lib.base.net.http.ApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Practice and tests on a knowledge point, started with the extras NewKGActivity / StudyFragment send. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /**
     * Section URI, always sent as "chapters" by onPoint and used as the first evaluation chapter.
     */
    private static final String S13 = "textbook/math/rj/七年级上册/第一章 有理数/1.3 有理数的加减法#s13";
    /**
     * Knowledge point URI whose exercise is a fill-in; also the second evaluation chapter.
     */
    private static final String K13B = "kg/math/有理数的减法#k13b";

    private StudyPracticeActivity practice;
    /**
     * Null until open runs, so close skips the teardown steps for a test that failed before
     * opening.
     */
    private ActivityController<StudyPracticeActivity> screen;

    /** Closes the screen and lets its last replies arrive, so that its score polling posts nothing into the next test. */
    @After
    public void close() {
        // Restored before the null check, so even a test that never opened leaves the default id
        // behind.
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoming";
        if (screen == null) return;
        screen.close();
        // Reads ApiClient's static OkHttp client by reflection and waits until no call is running,
        // then idles the main looper so callbacks from those calls run now rather than during the
        // next test.
        okhttp3.OkHttpClient client = ReflectionHelpers.getStaticField(ApiClient.class, "client");
        await(() -> client.dispatcher().runningCallsCount() == 0 ? "" : null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in and opens the practice screen with the given extras; waits for the first exercise. The user
     * is 小亮: what he answers leaves the graph of 小明, whose graded records other tests read, as seeded.
     */
    private void open(Intent extras, String number, String type) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Changed after main's setup but before login.
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoliang";
        TestSupport.login(main);
        Intent intent = new Intent(main.get(), StudyPracticeActivity.class).putExtras(extras);
        // shown and focused, as on a device (focus adds the float menu)
        screen = Robolectric.buildActivity(StudyPracticeActivity.class, intent).setup().windowFocusChanged(true);
        practice = screen.get();
        // A non-empty exercise number shows the first exercise has arrived.
        TextView no = await(() -> {
            TextView t = practice.findViewById(R.id.procedure_no);
            return t.getText().length() > 0 ? t : null;
        });
        assertEquals(number, no.getText().toString());
        assertEquals(type, ((TextView) practice.findViewById(R.id.stem_type_text)).getText().toString());
    }

    private void open(Intent extras) {
        // Defaults match the first exercise every section or evaluation open shows.
        open(extras, "题号： S1300011", "选择题");
    }

    /** A knowledge point's practice (2) or test (0), as NewKGActivity and StudyFragment start it. */
    private void openOnPoint(int businesstype) {
        open(onPoint(S13, "有理数的加减法", businesstype));
    }

    private static Intent onPoint(String kguri, String kgname, int businesstype) {
        // Whatever kguri is given, chapters is always S13, with a fixed version, subject and
        // period; the map Intent is later expected to carry back the same version, subject and
        // period.
        return new Intent().putExtra("kguri", kguri).putExtra("chapters", S13).putExtra("kgname", kgname)
                .putExtra("businesstype", businesstype).putExtra("globalVersion", "rj-math-7")
                .putExtra("subject", "math").putExtra("period", "middle");
    }

    /** The evaluation extras (no kguri) that the evaluation screens send. */
    private static Intent evaluation(int capacity, String... chapters) {
        Bundle extras = new Bundle();
        extras.putInt("category", 1);
        extras.putInt("capacity", capacity);
        extras.putString("period", "middle");
        extras.putString("textbook", "七年级上册");
        extras.putString("textbookVersion", "rj-math-7");
        extras.putString("subject", "math");
        // putStringArrayList needs an ArrayList; the order given is the order the report Intent's
        // chapters are expected in.
        extras.putStringArrayList("chapters", new ArrayList<>(Arrays.asList(chapters)));
        return new Intent().putExtras(extras);
    }

    /** Chooses an option, goes on while there is a next exercise (the seed has one), submits and confirms. */
    private void answerAndSubmit(int option) {
        practice.findViewById(option).performClick();
        TestSupport.submit(practice);
    }

    /** The screen's buttons drop taps within 500 ms of the last one (CommonUtils.isFastClick). */
    private void tap(int id) {
        MineSteps.resetFastClick();
        practice.findViewById(id).performClick();
    }

    private int flag() {
        return icon(R.id.choice_item_flag);
    }

    private int icon(int id) {
        return drawn(practice.findViewById(id));
    }

    /** The resource an image view shows (0: none). */
    private static int drawn(ImageView view) {
        // getCreatedFromResId is the resource id Robolectric recorded when the drawable was
        // loaded.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void practiceGradesTheChosenAnswerAgainstTheKey() {
        openOnPoint(2);
        // all four options of the seed show
        assertEquals(View.VISIBLE, practice.findViewById(R.id.select_D).getVisibility());
        assertEquals(View.VISIBLE, practice.findViewById(R.id.select_line_one).getVisibility());
        answerAndSubmit(R.id.select_A);
        await(() -> flag() != 0 ? "" : null);
        // img_daduile is the mark for a right answer, img_dacuo for a wrong one.
        assertEquals(R.mipmap.img_daduile, flag());
        // The back-to-map button appears only after grading.
        assertEquals(View.VISIBLE, practice.findViewById(R.id.enter_the_map).getVisibility());
    }

    @Test
    public void fillInBlanksAreGradedOneByOne() {
        open(onPoint(K13B, "有理数的减法", 2), "题号： K13B0011", "填空题");
        ViewGroup blanks = practice.findViewById(R.id.fillUserAnswerLayout);
        // the first blank typed, the second through the formula keyboard: keys typed, one deleted
        ((TextView) blanks.getChildAt(0).findViewById(R.id.pack_item_edit)).setText("9");
        blanks.getChildAt(1).findViewById(R.id.click_edit).performClick();
        // Traced: "−" then 1, 0, 0 give "-100", "⌫" deletes one character to give "-10", and "完成"
        // closes the keyboard, leaving "$-10$" in the blank.
        for (String label : new String[] {"−", "1", "0", "0", "⌫", "完成"}) key(label).performClick();
        assertEquals("$-10$", ((TextView) blanks.getChildAt(1).findViewById(R.id.pack_item_edit)).getText().toString());
        TestSupport.submit(practice);
        // The second blank's flag is the last to appear, so waiting on it covers both.
        await(() -> blankFlag(blanks, 1) != 0 ? "" : null);
        assertEquals(R.mipmap.img_dacuo, blankFlag(blanks, 0));
        assertEquals(R.mipmap.img_daduile, blankFlag(blanks, 1));
    }

    /** A key of the formula keyboard, which adds itself to the bottom of the screen. */
    private View key(String label) {
        // The keyboard is attached asynchronously, so the whole content tree is searched again on
        // each poll.
        return await(() -> keyIn(practice.findViewById(android.R.id.content), label));
    }

    private static View keyIn(View view, String label) {
        // Depth-first; only a Button with exactly the label matches, so plain TextViews with the
        // same text are passed over.
        if (view instanceof android.widget.Button && label.equals(((TextView) view).getText().toString())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = keyIn(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private int blankFlag(ViewGroup blanks, int row) {
        return drawn(blanks.getChildAt(row).findViewById(R.id.pack_item_flag));
    }

    /** The host copies no Surface: the board's copy is its strokes, as a device's PixelCopy gives them. */
    @Implements(PixelCopy.class)
    public static class BoardCopy {
        @Implementation
        protected static void request(SurfaceView source, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
            // Copies the DrawView's stroke bitmap into the destination at the origin, then reports
            // success on the given handler, so the caller's listener runs later as it would on a
            // device; the cast assumes the source is a DrawView.
            new Canvas(dest).drawBitmap(((DrawView) source).getBitmap(), 0, 0, null);
            handler.post(() -> listener.onPixelCopyFinished(PixelCopy.SUCCESS));
        }
    }

    @Test
    @Config(shadows = BoardCopy.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void handwrittenAnswerIsSentAsAPicture() {
        open(onPoint("kg/math/有理数的加法#k13a", "有理数的加法", 2), "题号： K13A0011", "解答题");
        // One stroke so the board is not blank when it is copied.
        stroke(practice.findViewById(R.id.answerBoard));
        TestSupport.submit(practice);
        // the stand-in reads no handwriting: a picture with writing on it comes back ungraded
        ViewGroup result = await(() -> practice.findViewById(R.id.resultLayout));
        await(() -> texts(result).contains("批改失败,题目暂不支持!") ? "" : null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photographedAnswerIsSentAsAPicture() {
        open(onPoint("kg/math/有理数的加法#k13a", "有理数的加法", 2), "题号： K13A0011", "解答题");
        tap(R.id.paizao_btn);
        // The camera screen is built from the Intent the photo button started.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, TestSupport.awaitStarted(CameraActivity.class)).setup().get();
        // A white 320 by 240 picture with a filled rectangle (a default Paint draws opaque black),
        // compressed to JPEG at quality 95 and handed over as the captured bytes.
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.WHITE);
        new Canvas(photo).drawRect(100, 100, 220, 120, new Paint());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        camera.savePicture(jpeg.toByteArray());
        ActivityController<CropActivity> crop = Robolectric.buildActivity(CropActivity.class, TestSupport.awaitStarted(CropActivity.class)).setup();
        // The crop screen is given window focus before its confirm button is tapped.
        crop.windowFocusChanged(true);
        MineSteps.resetFastClick();
        crop.get().findViewById(R.id.btn_confirm).performClick();
        // The crop screen finishing marks the photo as handed back.
        await(() -> crop.get().isFinishing() ? "" : null);
        // back on the practice screen the photo is the answer
        practice.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, practice.findViewById(R.id.page_correct).getVisibility());
        TestSupport.submit(practice);
        ViewGroup result = await(() -> practice.findViewById(R.id.resultLayout));
        await(() -> texts(result).contains("批改失败,题目暂不支持!") ? "" : null);
    }

    @Test
    public void draftOverlayTakesStrokesAndClosesEmpty() {
        openOnPoint(2);
        tap(R.id.draft_btn);
        View draft = practice.findViewById(R.id.draft_drawview);
        assertEquals(View.VISIBLE, practice.findViewById(R.id.drawview_draft).getVisibility());
        // Undo is disabled while the draft has no strokes; one stroke enables it, an undo enables
        // redo, and deleting the draft disables undo again.
        assertEquals(false, practice.findViewById(R.id.btn_draft_chexiao_left).isEnabled());
        stroke(draft);
        assertEquals(true, practice.findViewById(R.id.btn_draft_chexiao_left).isEnabled());
        tap(R.id.btn_draft_chexiao_left);
        assertEquals(true, practice.findViewById(R.id.btn_draft_chexiao_right).isEnabled());
        tap(R.id.btn_draft_chexiao_right);
        tap(R.id.delete_draft);
        assertEquals(false, practice.findViewById(R.id.btn_draft_chexiao_left).isEnabled());
        tap(R.id.btn_close_layout);
        assertEquals(View.GONE, draft.getVisibility());
    }

    @Test
    public void skipGoesOnToTheNextExercise() {
        // An evaluation of two exercises, one from each chapter, in chapter order.
        open(evaluation(2, S13, K13B));
        // Skipping leaves the choice unanswered and moves to the fill-in exercise.
        tap(R.id.btn_not);
        await(() -> "题号： K13B0011".equals(((TextView) practice.findViewById(R.id.procedure_no)).getText().toString()) ? "" : null);
        assertEquals("填空题", ((TextView) practice.findViewById(R.id.stem_type_text)).getText().toString());
    }

    private static void stroke(View board) {
        // One stroke from (20,20) to (80,60): down, move and up at 0, 10 and 20 ms after the
        // current uptime.
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
    }

    /**
     * Depth-first concatenation without separators, so a contains check can span neighbouring
     * views.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void gradedExerciseShowsItsExplanationRelatedPointsAndReport() {
        openOnPoint(2);
        // B is wrong for the first exercise, which brings the explanation, related points and
        // report into play.
        answerAndSubmit(R.id.select_B);
        await(() -> flag() == R.mipmap.img_dacuo ? "" : null);
        await(() -> texts(practice.findViewById(R.id.rv_answer_related_kg)).contains("有理数的加法") ? "" : null);
        // the explanation picture comes from the key's answerurl
        View explain = await(() -> {
            View button = practice.findViewById(R.id.fragment_btn_jiexi);
            return button.getVisibility() == View.VISIBLE ? button : null;
        });
        explain.performClick();
        assertEquals(View.VISIBLE, practice.findViewById(R.id.fragment_ll_problem_analysis).getVisibility());
        ImageView picture = practice.findViewById(R.id.problem_analysis_img);
        // The picture loads asynchronously; a BitmapDrawable shows it arrived.
        await(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable ? "" : null);
        tap(R.id.view_report);
        // getLatestDialog returns null until a dialog is shown, so it serves as the wait directly.
        Dialog report = await(ShadowDialog::getLatestDialog);
        // One exercise answered and wrong: 1 question, 1 error, 0 right.
        assertEquals("1题", ((TextView) report.findViewById(R.id.tv_question_num)).getText().toString());
        assertEquals("1题", ((TextView) report.findViewById(R.id.tv_error_num)).getText().toString());
        assertEquals("0题", ((TextView) report.findViewById(R.id.tv_right_num)).getText().toString());
    }

    @Test
    public void evaluationTestEndsInAFilledReportThatLeadsBack() {
        open(evaluation(2, S13, K13B));
        // the choice right, the fill-in left blank
        answerAndSubmit(R.id.select_A);
        // getNextStartedActivity removes the Intent it returns, and it returns null until the
        // report has been started.
        Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(EvaluationReportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("practice", intent.getStringExtra("data_from_page"));
        assertEquals(Arrays.asList(S13, K13B), ((EvaluationBean) intent.getSerializableExtra("ai_intelligent_select_test_data")).getChapters());
        ActivityController<EvaluationReportActivity> report = Robolectric.buildActivity(EvaluationReportActivity.class, intent).setup();
        // The finally block takes the report through pause, stop and destroy even when an
        // assertion fails.
        try {
            View r = report.get().getWindow().getDecorView();
            // every request answered: the overlay closes over a filled report
            await(() -> r.findViewById(R.id.activity_evaluation_report_fl_progress).getVisibility() == View.GONE ? "" : null);
            // Worked numbers: 1 of 2 right gives a score of "50", and the correct count shows as a
            // float, "1.0".
            assertEquals("50", text(r, R.id.activity_evaluation_report_overall_analysis_tv_score));
            // both exercises easy, one right
            assertEquals("2", text(r, R.id.activity_evaluation_report_ea_tv_question_num1));
            assertEquals("1.0", text(r, R.id.activity_evaluation_report_ea_tv_correct_num1));
            // no knowledge points were posted: the chapters stand in, 1.3 mastered, 有理数的减法 weak
            assertEquals("2", text(r, R.id.activity_evaluation_report_ea_tv_knowledge_num));
            assertEquals("薄弱知识点1个，已掌握知识点1个", text(r, R.id.activity_evaluation_report_ea_tv_knowledge_mastery_overall));
            RecyclerView weak = r.findViewById(R.id.activity_evaluation_report_ea_rv_weak_points);
            // A RecyclerView creates no children until it is measured and laid out; unspecified
            // specs, then a 1280 by 400 frame, produce the first row.
            weak.measure(0, 0);
            weak.layout(0, 0, 1280, 400);
            assertEquals("有理数的减法", text(weak.getChildAt(0), R.id.layout_knowledge_point_item_tv_content));

            // a cell of the answer grid goes back to its exercise
            RecyclerView grid = r.findViewById(R.id.activity_evaluation_report_overall_analysis_rv_result);
            grid.measure(0, 0);
            grid.layout(0, 0, 1280, 400);
            // A grid cell closes the report and brings the practice screen back to the first
            // exercise.
            grid.getChildAt(0).performClick();
            assertTrue(report.get().isFinishing());
            await(() -> "题号： S1300011".equals(text(practice.getWindow().getDecorView(), R.id.procedure_no)) ? "" : null);
        } finally {
            report.pause().stop().destroy();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A page the WebView has laid out (the host's WebView renders nothing), so the exercise can be captured. */
    @Implements(WebView.class)
    public static class RenderedWebView extends ShadowWebView {
        @Implementation
        protected int getContentHeight() { return 300; }

        @Implementation
        protected float getScale() { return 1f; }

        @RealObject
        private WebView real;

        @Implementation
        protected void onMeasure(int width, int height) throws ReflectiveOperationException {
            // setMeasuredDimension is not public, so it is reached by reflection on View.
            Method measured = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
            measured.setAccessible(true);
            measured.invoke(real, View.MeasureSpec.getSize(width), getContentHeight());
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Calls View's own setFrame through the reflector, so the frame is really set instead
            // of going through ShadowWebView.
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }

        @Implementation
        protected void onDraw(android.graphics.Canvas canvas) { }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Test
    @Config(shadows = RenderedWebView.class)
    public void wrongAnswerIsInTheWrongBookAndCanBeRemovedAndAddedAgain() {
        openOnPoint(2);
        answerAndSubmit(R.id.select_B);
        // a wrong answer goes into the wrong book when the practice is submitted (its icon turns to "in the book")
        await(() -> flag() == R.mipmap.img_dacuo ? "" : null);
        // Submitting the wrong answer adds it to the wrong book; the icon switching to
        // btn_error_book_s shows it is there.
        await(() -> icon(R.id.img_error_book) == R.mipmap.btn_error_book_s ? "" : null);
        // Each tap toggles: the first removes it ("删除成功" toast and the plain icon), the second
        // adds it back ("添加成功" and the selected icon).
        tap(R.id.img_error_book);
        await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
        assertEquals(R.mipmap.btn_error_book, icon(R.id.img_error_book));
        tap(R.id.img_error_book);
        await(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
        assertEquals(R.mipmap.btn_error_book_s, icon(R.id.img_error_book));
    }

    @Test
    public void backToTheMapOpensTheKnowledgeGraph() {
        openOnPoint(2);
        answerAndSubmit(R.id.select_A);
        await(() -> practice.findViewById(R.id.enter_the_map).getVisibility() == View.VISIBLE ? "" : null);
        tap(R.id.enter_the_map);
        Intent map = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The map is named by class name string; its version, subject and period come from the
        // onPoint extras.
        assertEquals("edu.zenveza.knowledgegraph.NewKGActivity", map.getComponent().getClassName());
        assertEquals("rj-math-7", map.getStringExtra("globalVersion"));
        assertEquals("math", map.getStringExtra("subject"));
        assertEquals("middle", map.getStringExtra("period"));
        // Opening the map finishes the practice screen.
        assertEquals(true, practice.isFinishing());
    }
}
