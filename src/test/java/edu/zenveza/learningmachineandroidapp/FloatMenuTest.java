/*
 * Drives the knowledge-graph screen's floating button through to its feedback dialog. One test
 * fills in a problem type and submits; it expects a success toast, and after the main looper has
 * been advanced sixty seconds it expects the log directory to be gone. The other test submits an
 * empty form and expects the refusal toast. openFeedback logs in, opens the graph from the home
 * entry, resets the tap debounce and clicks the float view, then hands back the latest dialog for
 * each test to fill.
 */
package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import edu.zenveza.knowledgegraph.NewKGActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The float menu (反馈) on the knowledge graph, which shows it: feedback with a screenshot, then the zipped logs. */
@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    private Dialog openFeedback() {
        TestSupport.login(main);
        main.get().findViewById(R.id.btn_entry_kg).performClick();
        NewKGActivity screen = Robolectric.buildActivity(NewKGActivity.class, TestSupport.awaitStarted(NewKGActivity.class)).setup().get();
        // The float view's click goes through the shared tap debounce in CommonUtils, which keeps
        // its last tap across tests. Resetting it here keeps an earlier test's tap from swallowing
        // this click.
        MineSteps.resetFastClick();
        android.view.View floatView = await(() -> screen.getWindow().getDecorView().findViewById(R.id.floatView));
        floatView.performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void feedbackIsSentAndLogsUploadedAMinuteLater() throws Exception {
        Dialog dialog = openFeedback();
        File logDir = new File(dialog.getContext().getDataDir(), "log");
        // The directory and its one-line log file are what the final assertion watches disappear,
        // so the file must exist before submitting.
        logDir.mkdirs();
        Files.write(new File(logDir, "app.log").toPath(), "log line".getBytes());
        ((EditText) dialog.findViewById(R.id.problemTypeInput)).setText("识别错误");
        dialog.findViewById(R.id.submitButton).performClick();
        await(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("问题反馈成功", ShadowToast.getTextOfLatestToast());
        // Robolectric's main looper runs delayed work only when it is told to. Advancing it a full
        // minute lets the delayed log step come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The lambda returns non-null only once the directory no longer exists, so the wait ends
        // on its removal.
        await(() -> logDir.exists() ? null : "");
        assertFalse(logDir.exists());
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        Dialog dialog = openFeedback();
        // No field is filled in. The refusal toast is asserted without waiting, so it is expected
        // to appear at once on the click.
        dialog.findViewById(R.id.submitButton).performClick();
        assertEquals("请先填写问题类型或问题描述", ShadowToast.getTextOfLatestToast());
    }
}
