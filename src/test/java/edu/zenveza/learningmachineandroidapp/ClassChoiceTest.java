/*
 * Robolectric tests drive the home screen's student-picker button, the SelectGradeDialog activity,
 * SelectTeachingMaterialActivity and VoiceTestActivity, checking what each screen shows and
 * returns. Most tests sign in on the home activity through TestSupport.login, then wait with
 * TestSupport.await for data that loads asynchronously; the item, nextStarted and openPicker
 * helpers wrap that polling. Outcomes are read through Robolectric shadows: the dialog's result
 * code and extras, the intents an activity started, and the last text-to-speech engine's spoken
 * text and state.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import edu.zenveza.learningmachineandroidapp.Bean.ClassInfoList;
import edu.zenveza.learningmachineandroidapp.Bean.ClassUserInfo;
import edu.zenveza.learningmachineandroidapp.activity.SelectTeachingMaterialActivity;
import edu.zenveza.learningmachineandroidapp.method.SelectGradeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The class and student picker, the teaching-material choice and the voice test page. */
@RunWith(RobolectricTestRunner.class)
public class ClassChoiceTest {

    /**
     * Set up anew for each test, since JUnit builds a fresh test instance per method, so no test
     * sees another's home screen.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    /** The item view at a position of a list, once the list has laid it out. */
    static View item(RecyclerView list, int position) {
        // The supplier returns null while the row is not laid out; as elsewhere in these tests,
        // null means "not yet" to await and a non-null item view ends the wait.
        return await(() -> {
            // findViewHolderForAdapterPosition gives null for a position that has no bound holder
            // yet, such as before the first layout pass.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    /**
     * After the tokens are expired: lets the app's last requests come back (their 401 relaunches
     * the login) within this test, then drops the screens they started.
     */
    static void settle() {
        // A fixed 500 ms window, idling the main looper every 20 ms, so replies that arrive late
        // are handled inside this test rather than during a later one.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of silently cutting the window short.
                throw new AssertionError(e);
            }
        }
        // Each call pops one queued start, so the loop ends once nothing is left queued.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /**
     * Unlike awaitStarted, which is given a class, this waits for the next start of any activity.
     */
    static Intent nextStarted() {
        return await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private SelectGradeDialog openPicker(Intent intent) {
        SelectGradeDialog dialog = Robolectric.buildActivity(SelectGradeDialog.class, intent).setup().get();
        // The picker counts as ready once its waitImg indicator is gone; the empty string is only
        // a non-null marker.
        await(() -> dialog.findViewById(R.id.waitImg).getVisibility() == View.GONE ? "" : null);
        return dialog;
    }

    @Test
    public void picksClassAndStudentFromHome() {
        TestSupport.login(main);
        main.get().findViewById(R.id.btn_select_student).performClick();
        Intent pick = awaitStarted(SelectGradeDialog.class);
        SelectGradeDialog dialog = openPicker(pick);
        RecyclerView classes = dialog.findViewById(R.id.select_grade_list);
        RecyclerView students = dialog.findViewById(R.id.select_student_list);
        assertEquals("三年级二班", ((TextView) item(classes, 1).findViewById(R.id.grade_text)).getText().toString());
        // Picking a class reloads the student list, so the next line waits for the expected first
        // student rather than reading the list at once.
        item(classes, 1).performClick();
        await(() -> ((TextView) item(students, 0).findViewById(R.id.student_text)).getText().toString().equals("赵六") ? "" : null);
        item(students, 0).performClick();
        dialog.findViewById(R.id.confirm).performClick();

        ShadowActivity result = shadowOf(dialog);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("三年级二班", ((ClassInfoList.ClassInfo) result.getResultIntent().getSerializableExtra("classInfo")).className);
        assertEquals("赵六", ((ClassUserInfo.UserInfo) result.getResultIntent().getSerializableExtra("userInfo")).userName);
        // the home shows the choice
        shadowOf(main.get()).receiveResult(pick, result.getResultCode(), result.getResultIntent());
        assertEquals("班级：三年级二班　学生：赵六", ((TextView) main.get().findViewById(R.id.tv_selected_student)).getText().toString());
    }

    @Test
    public void classWithoutStudentsGivesNoStudent() {
        TestSupport.login(main);
        main.get().findViewById(R.id.btn_select_student).performClick();
        SelectGradeDialog dialog = openPicker(awaitStarted(SelectGradeDialog.class));
        RecyclerView students = dialog.findViewById(R.id.select_student_list);
        // Waits for the first class's students to appear before switching class; without this, the
        // empty-list check below could pass just because nothing had loaded yet.
        item(students, 0);
        // The class at position 2 is one that has no students.
        item(dialog.findViewById(R.id.select_grade_list), 2).performClick();
        await(() -> students.getAdapter().getItemCount() == 0 ? "" : null);
        dialog.findViewById(R.id.confirm).performClick();
        // Result code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK (which is -1), so confirming
        // without a student reports no usable choice.
        assertEquals(1, shadowOf(dialog).getResultCode());
    }

    @Test
    public void studentWithoutAccountIsNoUsableChoice() {
        TestSupport.login(main);
        // Opens the picker with a class id and user id already chosen, the way a caller passing a
        // previous choice would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectGradeDialog.class)
                .putExtra("mSelectedClassId", 101).putExtra("mSelectedUserId", "s1003");
        SelectGradeDialog dialog = openPicker(intent);
        RecyclerView students = dialog.findViewById(R.id.select_student_list);
        assertEquals("王五", ((TextView) item(students, 2).findViewById(R.id.student_text)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(1, shadowOf(dialog).getResultCode());
    }

    @Test
    public void refusedClassListShowsNoContent() {
        TestSupport.login(main);
        // Every later request from the app is refused from here on, including the picker's class
        // list request.
        StandInApp.server.expireTokens();
        main.get().findViewById(R.id.btn_select_student).performClick();
        SelectGradeDialog dialog = openPicker(awaitStarted(SelectGradeDialog.class));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.RelativeLayout_no_content).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.LinearLayout_content).getVisibility());
        // Lets the refused requests' follow-ups finish here and drops the screens they started.
        settle();
    }

    @Test
    public void teachingMaterialChoiceIsSavedAndSentToCamera() {
        TestSupport.login(main);
        // FastCorrectActivity opens it without extras
        SelectTeachingMaterialActivity screen = Robolectric.buildActivity(SelectTeachingMaterialActivity.class).setup().get();
        RecyclerView covers = screen.findViewById(R.id.cover_list);
        // every grade chip shows from the start: wait for the fetched mapping itself
        await(() -> ReflectionHelpers.getField(screen, "queryMappingBean") != null
                && covers.getAdapter().getItemCount() == 5 ? "" : null);
        // The grade chip filters the covers; the cover at position 3 is then the expected book.
        screen.findViewById(R.id.three_grade).performClick();
        item(covers, 3).performClick();
        // Waits again for position 3 after the click, before the start button reads the choice.
        item(covers, 3);
        screen.findViewById(R.id.btn_start_correcting).performClick();
        Intent camera = nextStarted();
        // Compared as a string because the test does not reference the camera class itself.
        assertEquals("edu.zenveza.learningmachineandroidapp.activity.CameraActivity", camera.getComponent().getClassName());
        assertEquals("primary/math/三年级/北师大版/同步解析与测评23秋", camera.getStringExtra("primaryBundle"));

        // the next visit starts from the saved choice (the mapping now comes from the cached file)
        SelectTeachingMaterialActivity again = Robolectric.buildActivity(SelectTeachingMaterialActivity.class).setup().get();
        RecyclerView covers2 = again.findViewById(R.id.cover_list);
        // On the second visit, only the loaded mapping is waited for; the saved choice supplies
        // the selected cover.
        await(() -> ReflectionHelpers.getField(again, "queryMappingBean"));
        item(covers2, 3);
        again.findViewById(R.id.btn_start_correcting).performClick();
        Intent camera2 = nextStarted();
        // The book name equals the last segment of the primaryBundle path.
        assertEquals("同步解析与测评23秋", camera2.getStringExtra("bookName"));
        assertEquals("primary/math/三年级/北师大版/同步解析与测评23秋", camera2.getStringExtra("primaryBundle"));
    }

    @Test
    public void voiceTestSpeaksPausesAndGoesOn() {
        VoiceTestActivity page = Robolectric.buildActivity(VoiceTestActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.test_voice_editText)).setText("同学们好");
        page.findViewById(R.id.test_voice_play).performClick();
        // The engine the page created, read through its shadow.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("同学们好", tts.getLastSpokenText());
        // QUEUE_FLUSH means each play replaces whatever was still queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        page.findViewById(R.id.test_voice_pause).performClick();
        assertTrue(tts.isStopped());
        page.findViewById(R.id.test_voice_continue).performClick();
        // Continue speaks the same text again, so play plus continue makes two spoken entries.
        assertEquals(2, tts.getSpokenTextList().size());
        assertEquals("同学们好", tts.getLastSpokenText());
        page.findViewById(R.id.test_voice_stop).performClick();
        assertTrue(tts.isStopped());
    }
}
