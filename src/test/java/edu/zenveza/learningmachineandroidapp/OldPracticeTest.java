package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.zenveza.knowledgegraph.OldStudyPracticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The older practice screen, started with the extras its callers would send (kguri, kgname, businesstype). */
@RunWith(RobolectricTestRunner.class)
public class OldPracticeTest {

    private static final String S13 = "textbook/math/rj/七年级上册/第一章 有理数/1.3 有理数的加减法#s13";

    @Test
    public void exercisesAreShownAndAnAnswerIsGraded() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.login(main);
        Intent intent = new Intent(main.get(), OldStudyPracticeActivity.class).putExtra("kguri", S13)
                .putExtra("kgname", "有理数的加减法").putExtra("businesstype", OldStudyPracticeActivity.exercises);
        OldStudyPracticeActivity practice = Robolectric.buildActivity(OldStudyPracticeActivity.class, intent).setup().get();
        TextView stem = await(() -> {
            TextView t = practice.findViewById(R.id.stemTextView);
            return t != null && t.getText().toString().contains("(-3)+5") ? t : null;
        });
        assertEquals("选择题", ((TextView) practice.findViewById(R.id.stem_type_text)).getText().toString());
        MineSteps.resetFastClick();
        practice.findViewById(R.id.btn_answer_A).performClick();
        MineSteps.resetFastClick();
        practice.findViewById(R.id.submitButtonImgView).performClick();
        // graded over the correction socket: A is marked right and the next button comes back
        await(() -> practice.findViewById(R.id.nextStemButtonImgView).getVisibility() == View.VISIBLE ? "" : null);
        ImageView mark = practice.findViewById(R.id.answer_A_img);
        await(() -> mark.getVisibility() == View.VISIBLE ? "" : null);
        assertEquals(R.drawable.img_zhengque, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertTrue(stem.getText().toString().contains("(-3)+5"));
    }
}
