package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.common.bean.EvaluationBean;

import java.util.ArrayList;
import java.util.Arrays;

import edu.zenveza.knowledgegraph.StudyPracticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Practice and tests on a knowledge point, started with the extras NewKGActivity / StudyFragment send. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    private static final String S13 = "textbook/math/rj/七年级上册/第一章 有理数/1.3 有理数的加减法#s13";

    private StudyPracticeActivity practice;

    /** Signs in and opens the practice screen with the given extras; waits for the first exercise. */
    private void open(Intent extras) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.login(main);
        Intent intent = new Intent(main.get(), StudyPracticeActivity.class).putExtras(extras);
        practice = Robolectric.buildActivity(StudyPracticeActivity.class, intent).setup().get();
        TextView no = await(() -> {
            TextView t = practice.findViewById(R.id.procedure_no);
            return t.getText().length() > 0 ? t : null;
        });
        assertEquals("题号： S1300011", no.getText().toString());
        assertEquals("选择题", ((TextView) practice.findViewById(R.id.stem_type_text)).getText().toString());
    }

    /** A knowledge point's practice (2) or test (0), as NewKGActivity and StudyFragment start it. */
    private void openOnPoint(int businesstype) {
        open(new Intent().putExtra("kguri", S13).putExtra("chapters", S13).putExtra("kgname", "有理数的加减法")
                .putExtra("businesstype", businesstype).putExtra("globalVersion", "rj-math-7")
                .putExtra("subject", "math").putExtra("period", "middle"));
    }

    /** Chooses an option, goes on while there is a next exercise (the seed has one), submits and confirms. */
    private void answerAndSubmit(int option) {
        practice.findViewById(option).performClick();
        if (practice.findViewById(R.id.nextStemButtonImgView).getVisibility() == View.VISIBLE) {
            tap(R.id.nextStemButtonImgView);
        }
        View submit = practice.findViewById(R.id.submitButtonImgView);
        await(() -> submit.getVisibility() == View.VISIBLE && practice.findViewById(R.id.bottomBtn).getVisibility() == View.VISIBLE ? "" : null);
        tap(R.id.submitButtonImgView);
        Dialog confirm = await(ShadowDialog::getLatestDialog);
        confirm.findViewById(R.id.lastBtn_two).performClick();
    }

    /** The screen's buttons drop taps within 500 ms of the last one (CommonUtils.isFastClick). */
    private void tap(int id) {
        MineSteps.resetFastClick();
        practice.findViewById(id).performClick();
    }

    private int flag() {
        ImageView flag = practice.findViewById(R.id.choice_item_flag);
        return flag.getDrawable() == null ? 0 : shadowOf(flag.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void practiceGradesTheChosenAnswerAgainstTheKey() {
        openOnPoint(2);
        answerAndSubmit(R.id.select_A);
        await(() -> flag() != 0 ? "" : null);
        assertEquals(R.mipmap.img_daduile, flag());
        assertEquals(View.VISIBLE, practice.findViewById(R.id.enter_the_map).getVisibility());
    }

    @Test
    public void evaluationTestEndsInTheReport() {
        // the evaluation extras (no kguri) that the evaluation screens send
        Bundle extras = new Bundle();
        extras.putInt("category", 1);
        extras.putInt("capacity", 1);
        extras.putString("period", "middle");
        extras.putString("textbook", "七年级上册");
        extras.putString("textbookVersion", "rj-math-7");
        extras.putString("subject", "math");
        extras.putStringArrayList("chapters", new ArrayList<>(Arrays.asList(S13)));
        open(new Intent().putExtras(extras));
        answerAndSubmit(R.id.select_B);
        Intent report = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("edu.zenveza.knowledgegraph.EvaluationReportActivity", report.getComponent().getClassName());
        assertEquals("practice", report.getStringExtra("data_from_page"));
        EvaluationBean bean = (EvaluationBean) report.getSerializableExtra("ai_intelligent_select_test_data");
        assertEquals(1, bean.getCapacity());
        assertEquals(Arrays.asList(S13), bean.getChapters());
    }

    @Test
    public void backToTheMapOpensTheKnowledgeGraph() {
        openOnPoint(2);
        answerAndSubmit(R.id.select_A);
        await(() -> practice.findViewById(R.id.enter_the_map).getVisibility() == View.VISIBLE ? "" : null);
        tap(R.id.enter_the_map);
        Intent map = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("edu.zenveza.knowledgegraph.NewKGActivity", map.getComponent().getClassName());
        assertEquals("rj-math-7", map.getStringExtra("globalVersion"));
        assertEquals("math", map.getStringExtra("subject"));
        assertEquals("middle", map.getStringExtra("period"));
        assertEquals(true, practice.isFinishing());
    }
}
