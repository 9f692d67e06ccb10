/*
 * Drives the older knowledge map under Robolectric. The first test reaches it as a user would:
 * through the older practice screen's back button and its confirm dialog, checking that the
 * started Intent carries the section URI as "uri". The other two tests build the map directly with
 * that same extra through openMap. The helpers names, graph and text all read the kg field, so
 * each test must set it first. Every wait lambda returns "" once its condition holds and null
 * before, which is the form all await calls here take.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import edu.zenveza.knowledgegraph.KGActivity;
import edu.zenveza.knowledgegraph.OldStudyPracticeActivity;
import edu.zenveza.knowledgegraph.StudyPracticeActivity;
import edu.zenveza.knowledgegraph.VideoActivity;
import edu.zenveza.shared.bean.TextbookNodeBean;
import edu.zenveza.shared.kg.KgSyncStudyView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The older knowledge map (KGActivity), reached from the older practice screen's back button. */
@RunWith(RobolectricTestRunner.class)
public class OldKnowledgeMapTest {

    /**
     * The practised section's URI; it is the extra the practice screen is started with and the
     * value the map's Intent and the exercise Intent are expected to carry back.
     */
    private static final String S13 = "textbook/math/rj/七年级上册/第一章 有理数/1.3 有理数的加减法#s13";

    /**
     * Built and set up as a field initializer, so JUnit's fresh instance per test gives each test
     * its own main activity.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Assigned only after the map activity is built; names, graph and text dereference it and fail
     * with a NullPointerException if called earlier.
     */
    private KGActivity kg;

    @Test
    public void practiceBackButtonOpensTheMapAtThePractisedSection() {
        // The same preparation openMap makes, so both ways into the map start from the same
        // main-activity state.
        TestSupport.openGraph(main);
        Intent intent = new Intent(main.get(), OldStudyPracticeActivity.class).putExtra("kguri", S13)
                .putExtra("kgname", "有理数的加减法").putExtra("businesstype", OldStudyPracticeActivity.exercises);
        OldStudyPracticeActivity practice = Robolectric.buildActivity(OldStudyPracticeActivity.class, intent).setup().get();
        practice.findViewById(R.id.goBackBtn).performClick();
        // The back button does not leave at once; it shows a confirm dialog, taken here as the
        // latest dialog shown.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认返回", ((TextView) confirm.findViewById(R.id.text_two)).getText().toString());
        // Confirming starts the map asynchronously, so the Intent is awaited rather than read at
        // once.
        confirm.findViewById(R.id.btn_two).performClick();
        Intent map = awaitStarted(KGActivity.class);
        assertEquals(S13, map.getStringExtra("uri"));
        // The map is built from the very Intent the practice screen started, so its extras are the
        // ones under test.
        kg = Robolectric.buildActivity(KGActivity.class, map).setup().get();
        // The graph data loads asynchronously; the header assertions below would race it without
        // this wait.
        await(() -> names().contains("有理数的减法") ? "" : null);
        assertEquals("人教版 七年级上册", text(R.id.gradeVersion));
        assertEquals("1.3 有理数的加减法", text(R.id.tv_kgnode_name));
        assertEquals("掌握程度: 60.0%", text(R.id.tv_kgnode_grasp));
    }

    @Test
    public void nodeTapSelectsTheNodeAndWithdrawGoesBack() {
        openMap();
        // the labels (node_text) stand out from the graph's own background
        assertNotEquals(graph().textPaint.getColor(), ((ColorDrawable) graph().getBackground()).getColor());
        TestSupport.tapNode(graph(), "有理数的减法");
        // Selecting a node reloads the graph around it, so the wait needs both the new header name
        // and the sibling addition node gone from the data.
        await(() -> "有理数的减法".equals(text(R.id.tv_kgnode_name)) && !names().contains("有理数的加法") ? "" : null);
        assertEquals("掌握程度: 60.0%", text(R.id.tv_kgnode_grasp));
        assertEquals(View.GONE, kg.findViewById(R.id.exerciseButtonImgView).getVisibility());
        // Withdraw undoes the selection: the wait below holds once the addition node is back, and
        // the button then hides itself.
        kg.findViewById(R.id.atlas_withdraw).performClick();
        await(() -> names().contains("有理数的加法") ? "" : null);
        assertEquals(View.GONE, kg.findViewById(R.id.atlas_withdraw).getVisibility());
    }

    @Test
    public void buttonsStartExerciseTestAndVideo() {
        openMap();
        TestSupport.tapNode(graph(), "有理数的加法");
        // The study button becoming visible marks the selection as done, before the grasp text is
        // read.
        await(() -> kg.findViewById(R.id.studyButtonImgView).getVisibility() == View.VISIBLE ? "" : null);
        assertEquals("未测试", text(R.id.tv_kgnode_grasp));
        kg.findViewById(R.id.exerciseButtonImgView).performClick();
        Intent exercise = awaitStarted(StudyPracticeActivity.class);
        assertEquals("kg/math/有理数的加法#k13a", exercise.getStringExtra("kguri"));
        // Business type 2 is the practice run; the test button below sends 0.
        assertEquals(2, exercise.getIntExtra("businesstype", -1));
        assertEquals(S13, exercise.getStringExtra("chapters"));
        assertEquals("rj-math-7", exercise.getStringExtra("globalVersion"));
        kg.findViewById(R.id.testButtonImgView).performClick();
        // Each awaitStarted call takes the next started activity, so this one sees the Intent from
        // the test button.
        assertEquals(0, awaitStarted(StudyPracticeActivity.class).getIntExtra("businesstype", -1));
        kg.findViewById(R.id.studyButtonImgView).performClick();
        Intent video = awaitStarted(VideoActivity.class);
        assertEquals("有理数的加法", video.getStringExtra("kgname"));
        assertTrue(video.getStringExtra("courseware").contains("jiafa.mp4"));
    }

    /** The map as the practice screen's back button opens it (the extra "uri"). */
    private void openMap() {
        TestSupport.openGraph(main);
        kg = Robolectric.buildActivity(KGActivity.class, new Intent(main.get(), KGActivity.class).putExtra("uri", S13)).setup().get();
        await(() -> names().contains("有理数的加法") ? "" : null);
    }

    /** The graph's node names, group after group. */
    private String names() {
        StringBuilder names = new StringBuilder();
        List<List<TextbookNodeBean>> groups = graph().getData();
        // getData can be null before the first load; the empty string then fails every contains
        // check, so the awaits keep polling.
        if (groups != null) for (List<TextbookNodeBean> group : groups) for (TextbookNodeBean node : group) names.append(node.name).append(',');
        return names.toString();
    }

    private KgSyncStudyView graph() {
        return kg.findViewById(R.id.showKG);
    }


    private String text(int id) {
        return ((TextView) kg.findViewById(id)).getText().toString();
    }
}
