/*
 * Runs the older practice screen end to end. open signs in through a fresh main activity and
 * starts the screen with kguri, kgname and the exercises business type. The tests then wait for
 * the first stem, answer through answer, and check the grading mark, the report dialog, a repeated
 * run and a geometry figure. answerBoth leaves the screen with two graded exercises (one right,
 * one wrong) and the result dialog open; the report and repeat tests close that dialog first.
 * Every scripted tap is preceded by MineSteps.resetFastClick, so that taps made in quick
 * succession are not dropped as too fast.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.geometry.view.GeometryView;
import edu.zenveza.knowledgegraph.OldStudyPracticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The older practice screen, started with the extras its callers would send (kguri, kgname, businesstype). */
@RunWith(RobolectricTestRunner.class)
public class OldPracticeTest {

    /**
     * Section URI sent as kguri; its exercises begin with the "(-3)+5" stem and go on to the
     * "(-2)-(-7)" stem.
     */
    private static final String S13 = "textbook/math/rj/七年级上册/第一章 有理数/1.3 有理数的加减法#s13";

    @Test
    public void exercisesAreShownAndAnAnswerIsGraded() {
        OldStudyPracticeActivity practice = open(S13, "有理数的加减法");
        // The wait returns the stem view itself, so the final assertion can check that the same
        // view still shows the first exercise.
        TextView stem = await(() -> {
            TextView t = practice.findViewById(R.id.stemTextView);
            return t != null && t.getText().toString().contains("(-3)+5") ? t : null;
        });
        assertEquals("选择题", ((TextView) practice.findViewById(R.id.stem_type_text)).getText().toString());
        // graded over the correction socket: A is marked right and the next button comes back
        answer(practice, R.id.btn_answer_A, R.id.nextStemButtonImgView);
        // The mark is hidden until grading arrives, hence the visibility wait before its drawable
        // is compared.
        ImageView mark = practice.findViewById(R.id.answer_A_img);
        await(() -> mark.getVisibility() == View.VISIBLE ? "" : null);
        assertEquals(R.drawable.img_zhengque, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // Grading leaves the first exercise on screen; moving on needs the next button.
        assertTrue(stem.getText().toString().contains("(-3)+5"));
    }

    @Test
    public void reportButtonShowsTheMarksAccuracyAndErrors() {
        OldStudyPracticeActivity practice = open(S13, "有理数的加减法");
        answerBoth(practice);
        // the last answer graded opens the result dialog; closed, the report button opens it again
        ShadowDialog.getLatestDialog().findViewById(R.id.tuichu).performClick();
        // Resets the click guard so the report tap directly after closing the dialog is not
        // dropped.
        MineSteps.resetFastClick();
        practice.findViewById(R.id.baogao).performClick();
        // getLatestDialog can still return the dialog just closed, so the wait is on isShowing
        // rather than on a non-null dialog.
        Dialog report = await(() -> ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        LinearLayout marks = report.findViewById(R.id.exercise_result);
        // One mark per graded exercise: the right one first, then the wrong one.
        assertEquals(2, marks.getChildCount());
        ImageView right = (ImageView) ((ViewGroup) marks.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.img_exercise_zhengque, shadowOf(right.getDrawable()).getCreatedFromResId());
        // A positive intrinsic width shows the drawable really loaded, beyond the resource id
        // recorded for it.
        assertTrue(right.getDrawable().getIntrinsicWidth() > 0);
        assertEquals(R.drawable.img_exercise_cuowu, shadowOf(((ImageView) ((ViewGroup) marks.getChildAt(1)).getChildAt(0)).getDrawable()).getCreatedFromResId());
        // Worked numbers: 1 right of 2 answered gives "50%" accuracy and an error count of "1".
        assertEquals("50%", ((TextView) report.findViewById(R.id.accuracy)).getText().toString());
        assertEquals("1", ((TextView) report.findViewById(R.id.error_number)).getText().toString());
        assertEquals("1.3 有理数的加减法", ((TextView) report.findViewById(R.id.topic)).getText().toString());
    }

    @Test
    public void exerciseAgainFetchesTheExercisesAnew() {
        OldStudyPracticeActivity practice = open(S13, "有理数的加减法");
        answerBoth(practice);
        ShadowDialog.getLatestDialog().findViewById(R.id.tuichu).performClick();
        MineSteps.resetFastClick();
        practice.findViewById(R.id.exerciseAgainButton).performClick();
        TextView stem = practice.findViewById(R.id.stemTextView);
        // The repeated run shows the same first stem, so the text alone cannot prove a reload; the
        // submit button being visible again marks a fresh, unanswered exercise.
        await(() -> stem.getText().toString().contains("(-3)+5") && practice.findViewById(R.id.submitButtonImgView).getVisibility() == View.VISIBLE ? "" : null);
        // The report button stays hidden until the new round is graded.
        assertEquals(View.GONE, practice.findViewById(R.id.baogao).getVisibility());
        answer(practice, R.id.btn_answer_A, R.id.nextStemButtonImgView);
        ImageView mark = practice.findViewById(R.id.answer_A_img);
        await(() -> mark.getVisibility() == View.VISIBLE ? "" : null);
        assertEquals(R.drawable.img_zhengque, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void geometryStemShowsItsFigure() {
        // A rule URI in its own scheme whose exercise carries a figure.
        OldStudyPracticeActivity practice = open("axskg:math/geometry/rules/三角形内角和", "三角形内角和");
        FrameLayout figure = practice.findViewById(R.id.stemGeometryLayout);
        // The figure view is added asynchronously as the first child of graphLayout; the wait
        // returns it once present.
        GeometryView view = await(() -> {
            View v = figure.findViewById(R.id.graphLayout);
            return v != null && ((ViewGroup) v).getChildCount() > 0 ? (GeometryView) ((ViewGroup) v).getChildAt(0) : null;
        });
        assertEquals(View.VISIBLE, figure.getVisibility());
        assertTrue(view.isShown());
        assertTrue(((TextView) practice.findViewById(R.id.stemTextView)).getText().toString().startsWith("如图，在△"));
        // the triangle's sides are drawn in black on the figure
        Bitmap drawn = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int black = 0;
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 500; y++) {
                if (drawn.getPixel(x, y) == Color.BLACK) black++;
            }
        }
        assertTrue(black > 300);
    }

    private static OldStudyPracticeActivity open(String kguri, String kgname) {
        // Static, so each call builds its own main activity; it signs in rather than opening the
        // graph.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.login(main);
        Intent intent = new Intent(main.get(), OldStudyPracticeActivity.class).putExtra("kguri", kguri)
                .putExtra("kgname", kgname).putExtra("businesstype", OldStudyPracticeActivity.exercises);
        return Robolectric.buildActivity(OldStudyPracticeActivity.class, intent).setup().get();
    }

    /** Taps a choice and submits it; waits until the button that follows grading is shown. */
    private static void answer(OldStudyPracticeActivity practice, int choice, int after) {
        // Both clicks are reset because the choice and the submit fall within the click guard's
        // window of each other.
        MineSteps.resetFastClick();
        practice.findViewById(choice).performClick();
        MineSteps.resetFastClick();
        practice.findViewById(R.id.submitButtonImgView).performClick();
        // The button awaited depends on position: the next button after an exercise with a
        // successor, the report button after the last one.
        await(() -> practice.findViewById(after).getVisibility() == View.VISIBLE ? "" : null);
    }

    /** The first exercise answered right (A), the next one wrong (C instead of B). */
    private static void answerBoth(OldStudyPracticeActivity practice) {
        TextView stem = practice.findViewById(R.id.stemTextView);
        await(() -> stem.getText().toString().contains("(-3)+5") ? "" : null);
        // First exercise answered with A, which grades right.
        answer(practice, R.id.btn_answer_A, R.id.nextStemButtonImgView);
        MineSteps.resetFastClick();
        practice.findViewById(R.id.nextStemButtonImgView).performClick();
        // After moving on, both the second stem and a visible submit button are needed before
        // answering, so the answer lands on the new exercise.
        await(() -> stem.getText().toString().contains("(-2)-(-7)") && practice.findViewById(R.id.submitButtonImgView).getVisibility() == View.VISIBLE ? "" : null);
        // The wrong choice on the last exercise; grading it brings up the report button and the
        // result dialog.
        answer(practice, R.id.btn_answer_C, R.id.baogao);
    }
}
