/*
 * Exercises the knowledge-graph screen end to end, starting from the home entry. It reads the
 * section graph, the mastery and diagnosis counts, and then follows the diagnosis button, node
 * taps, chapter and section rows and the English tabs into the video, practice and word-list
 * screens, checking the extras on their start intents. Each test reaches the graph through
 * openGraph or by building NewKGActivity from a hand-made intent, and it waits with await for
 * asynchronous loads before asserting. The helpers read state from the KgSyncStudyView and the
 * chapter RecyclerView held by kg, which a test replaces when it comes back to the graph from
 * practice.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import edu.zenveza.knowledgegraph.NewKGActivity;
import edu.zenveza.knowledgegraph.StudyPracticeActivity;
import edu.zenveza.knowledgegraph.VideoActivity;
import edu.zenveza.learningmachineandroidapp.wordbook.TodayWordsActivity;
import edu.zenveza.shared.bean.TextbookNodeBean;
import edu.zenveza.shared.kg.KgSyncStudyView;

import java.util.ArrayList;
import java.util.List;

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

/** The knowledge graph from the home entry, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeGraphTest {

    /**
     * Chapter keys are compared exactly with the chapters and kguri extras, so any change in how
     * the screen builds them fails these tests.
     */
    private static final String S11 = "textbook/math/rj/七年级上册/第一章 有理数/1.1 正数和负数#s11";
    private static final String S13 = "textbook/math/rj/七年级上册/第一章 有理数/1.3 有理数的加减法#s13";
    /**
     * A chapter key with no section part, expected for the chapter that has no section rows.
     */
    private static final String C2 = "textbook/math/rj/七年级上册/第二章 整式的加减#c2";
    /**
     * An English unit key, passed in through kgcontent and expected back in the word list's
     * chapters.
     */
    private static final String UNIT1 = "textbook/english/rj/七年级上册/Unit 1#u1";

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Set by openGraph or by a test itself. Every helper below reads from it, so it must be
     * assigned before any of them is called.
     */
    private NewKGActivity kg;

    @After
    public void tearDown() {
        // The openId is static and some tests change it, so it is put back to the default after
        // each test.
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoming";
    }

    @Test
    public void choosesVersionAndGradeAndShowsSectionGraph() {
        openGraph();
        assertEquals("人教版 七年级上册", text(R.id.gradeVersion));
        // names() renders the groups as nested lists of node names, so this expects two groups:
        // one of two nodes and one of a single node.
        assertEquals("[[正数, 用正负数表示相反意义的量], [负数]]", names());
        assertEquals("本节掌握度：73.0%", text(R.id.tv_kg_mastery));
        assertEquals("1", text(R.id.tv_kg_mastery_percent));
        assertEquals("2", text(R.id.tv_kg_weak_percent));
        // The percent view is GONE for this section. The total-count view turns VISIBLE only after
        // its own asynchronous update, hence the wait before its text is read.
        assertEquals(View.GONE, kg.findViewById(R.id.tv_kg_diagnosis_percent).getVisibility());
        await(() -> kg.findViewById(R.id.tv_kg_diagnosis_total_count).getVisibility() == View.VISIBLE ? "" : null);
        assertEquals("3 次AI诊断", text(R.id.tv_kg_diagnosis_total_count));
    }

    @Test
    public void mainButtonStudiesThenMovesOnThenDiagnoses() {
        openGraph();
        // some nodes weak: study the recommended one
        drawGraph();
        kg.findViewById(R.id.tv_kg_diagnosis_btn).performClick();
        Intent video = awaitStarted(VideoActivity.class);
        assertEquals("kg/math/相反意义的量#k11c", video.getStringExtra("kguri"));
        assertEquals(S11, video.getStringExtra("chapters"));
        // The courseware extra is checked only for containing the video file name, not for the
        // whole value.
        assertTrue(video.getStringExtra("courseware").contains("xiangfan.mp4"));

        // 1.2 all mastered: on to the next section, 1.3, which has nodes to diagnose
        section(1).performClick();
        await(() -> names().contains("数轴") ? "" : null);
        // Moving to the all-mastered section shows that hint title before the button is used.
        assertEquals(getString(R.string.string_new_kg_diagnosis_hint_title_all_mastered), text(R.id.tv_kg_diagnosis_hint_title));
        kg.findViewById(R.id.tv_kg_diagnosis_btn).performClick();
        // the section row's rebind asks for the graph again: the last answer settles the counts
        await(() -> names().contains("有理数的加法") && "1".equals(text(R.id.tv_kg_diagnosis_percent)) ? "" : null);
        // Only after the counts have settled does this second press start practice, whose kguri is
        // the section key rather than a node.
        kg.findViewById(R.id.tv_kg_diagnosis_btn).performClick();
        Intent practice = awaitStarted(StudyPracticeActivity.class);
        assertEquals(S13, practice.getStringExtra("kguri"));
        assertEquals(0, practice.getIntExtra("businesstype", -1));
        assertEquals("rj-math-7", practice.getStringExtra("globalVersion"));
        assertEquals("math", practice.getStringExtra("subject"));
        assertEquals("middle", practice.getStringExtra("period"));
    }

    @Test
    public void nodeTapStudiesDiagnosedNodeOrAsksBeforePractice() {
        openGraph();
        // A node that is already diagnosed goes straight to its video, with no dialog.
        TestSupport.tapNode(graph(), "负数");
        Intent video = awaitStarted(VideoActivity.class);
        assertEquals("kg/math/负数#k11b", video.getStringExtra("kguri"));
        assertEquals("负数", video.getStringExtra("kgname"));

        // Row index 2 of the first chapter is expected to be the section under S13, as the
        // practice extras confirm below.
        section(2).performClick();
        await(() -> names().contains("有理数的加法") ? "" : null);
        TestSupport.tapNode(graph(), "有理数的加法");
        // The dialog is taken only once it is showing and has btn_two. An earlier dialog still
        // recorded as the latest is not mistaken for the commit prompt.
        Dialog commit = await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_two) != null ? ShadowDialog.getLatestDialog() : null);
        assertEquals(getString(R.string.sync_study_commit_confirm), ((TextView) commit.findViewById(R.id.text_two)).getText().toString());
        // btn_two confirms the commit, and practice then opens for the tapped node with the
        // section as its chapters.
        commit.findViewById(R.id.btn_two).performClick();
        Intent practice = awaitStarted(StudyPracticeActivity.class);
        assertEquals("kg/math/有理数的加法#k13a", practice.getStringExtra("kguri"));
        assertEquals(S13, practice.getStringExtra("chapters"));
    }

    @Test
    public void chapterWithoutSectionsIsDiagnosedUnderItsOwnName() {
        openGraph();
        RecyclerView chapters = kg.findViewById(R.id.listChapter);
        // Child 1 of the chapter list is the second chapter, which has no sections. Its graph and
        // diagnosis therefore use the chapter's own key and name.
        chapters.getChildAt(1).performClick();
        // The wait checks both the node and the percent, so counts left over from the previous
        // chapter are not read.
        await(() -> names().contains("单项式") && "2".equals(text(R.id.tv_kg_diagnosis_percent)) ? "" : null);
        kg.findViewById(R.id.tv_kg_diagnosis_btn).performClick();
        Intent practice = awaitStarted(StudyPracticeActivity.class);
        assertEquals(C2, practice.getStringExtra("kguri"));
        assertEquals("第二章 整式的加减", practice.getStringExtra("kgname"));
    }

    @Test
    public void testTakenCountsAndItsRelatedPointOpensTheGraphWhereItIs() {
        // a user who took no test yet (小强: no other test answers as him in 1.3)
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoqiang";
        openGraph();
        section(2).performClick();
        await(() -> names().contains("有理数的加法") && "2".equals(text(R.id.tv_kg_diagnosis_percent)) ? "" : null);
        // With no test taken, the total count is INVISIBLE, not GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, kg.findViewById(R.id.tv_kg_diagnosis_total_count).getVisibility());
        kg.findViewById(R.id.tv_kg_diagnosis_btn).performClick();
        // The controller is kept so that the practice activity can be closed at the end of the
        // test.
        ActivityController<StudyPracticeActivity> practice = Robolectric.buildActivity(StudyPracticeActivity.class,
                awaitStarted(StudyPracticeActivity.class)).setup();
        // The question number being filled in marks the question as loaded; only then is choice A
        // tapped.
        await(() -> {
            TextView number = practice.get().findViewById(R.id.procedure_no);
            return number != null && number.length() > 0 ? "" : null;
        });
        practice.get().findViewById(R.id.select_A).performClick();
        TestSupport.submit(practice.get());
        // The related-points list fills in after submitting. Its first row is the point expected
        // to reopen the graph.
        RecyclerView related = await(() -> {
            RecyclerView list = practice.get().findViewById(R.id.rv_answer_related_kg);
            return list.getChildCount() > 0 ? list : null;
        });
        related.getChildAt(0).performClick();
        // kg now points to the newly started graph screen, so the helpers and waits below read
        // that screen, not the first one.
        kg = Robolectric.buildActivity(NewKGActivity.class, awaitStarted(NewKGActivity.class)).setup().get();
        // 1.3 again: the test counts and 有理数的加法 is diagnosed, only 有理数的减法 is left; the point opens
        await(() -> "1".equals(text(R.id.tv_kg_diagnosis_percent)) && kg.findViewById(R.id.tv_kg_diagnosis_total_count).getVisibility() == View.VISIBLE ? "" : null);
        assertEquals("1 次AI诊断", text(R.id.tv_kg_diagnosis_total_count));
        // The video for that point is started by the graph screen itself, with no tap from the
        // test.
        Intent video = awaitStarted(VideoActivity.class);
        assertEquals("kg/math/有理数的加法#k13a", video.getStringExtra("kguri"));
        assertEquals(S13, video.getStringExtra("chapters"));
        // Closing the controller takes practice through its teardown, so it does not outlive the
        // test.
        practice.close();
    }

    @Test
    public void userWithoutSyncRightGetsRefusal() {
        // This openId is expected to lack the sync-study right, so a node tap should be refused.
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoqiang";
        openGraph();
        TestSupport.tapNode(graph(), "正数");
        AlertDialog refusal = await(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(refusal).getMessage().toString().contains("没有开通同步学习权限"));
        // No start is recorded, so the refusal also blocks navigation. Reading the next started
        // intent consumes it.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void englishTabsAndWordGrid() throws Exception {
        TestSupport.login(main);
        main.get().findViewById(R.id.btn_entry_kg).performClick();
        // The home entry's NewKGActivity intent is only waited for and then dropped. The screen
        // under test is built from the hand-made intent below.
        awaitStarted(NewKGActivity.class);
        // as the evaluation report opens a weak point of an English test
        Intent intent = new Intent(main.get(), NewKGActivity.class)
                .putExtra("kgcontent", new JSONObject().put("grade", "七年级上册").put("chapter", UNIT1).toString())
                .putExtra("subject", "english").putExtra("globalVersion", "rj-english-7").putExtra("period", "middle")
                .putExtra("fromPage", "EvaluationReport");
        // kgcontent carries grade and chapter as a JSON string. The fromPage extra marks the
        // launch as coming from the evaluation report, and for such a launch constraintLayout is
        // expected to be visible.
        kg = Robolectric.buildActivity(NewKGActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, kg.findViewById(R.id.constraintLayout).getVisibility());
        await(() -> names().contains("课文") ? "" : null);

        kg.findViewById(R.id.article).performClick();
        // The article tab leaves a single group with one node, and the sentence tab brings back
        // the graph containing the unit's text node.
        await(() -> names().equals("[[What's your name?]]") ? "" : null);
        kg.findViewById(R.id.sentence).performClick();
        await(() -> names().contains("课文") ? "" : null);

        kg.findViewById(R.id.word).performClick();
        RecyclerView words = kg.findViewById(R.id.rv_words);
        // The wait is for exactly five word cells, the same count the word-list screen is asserted
        // to show later.
        await(() -> words.getVisibility() == View.VISIBLE && words.getChildCount() == 5 ? "" : null);
        assertEquals("name", ((TextView) words.getChildAt(0).findViewById(R.id.word)).getText().toString());
        // Tapping the third cell opens today's words. The bundle carries the grade as an int and
        // the unit key inside a chapters list.
        words.getChildAt(2).performClick();
        Intent today = awaitStarted(TodayWordsActivity.class);
        Bundle bundle = today.getBundleExtra("words");
        assertEquals(7, bundle.getInt("grade"));
        assertEquals("[" + UNIT1 + "]", String.valueOf(bundle.getStringArrayList("chapters")));
        ListAdapter shown = ((ListView) Robolectric.buildActivity(TodayWordsActivity.class, today).setup().get()
                .findViewById(R.id.lv_today_words)).getAdapter();
        // The word-list screen built from that intent shows the same five words, and position 2
        // holds the word at the tapped index.
        assertEquals(5, shown.getCount());
        assertEquals("meet", shown.getItem(2));
    }

    @Test
    public void chapterWithoutWordsSaysSo() throws Exception {
        TestSupport.login(main);
        main.get().findViewById(R.id.btn_entry_kg).performClick();
        awaitStarted(NewKGActivity.class);
        Intent intent = new Intent(main.get(), NewKGActivity.class)
                .putExtra("kgcontent", new JSONObject().put("grade", "七年级上册")
                        .put("chapter", "textbook/english/rj/七年级上册/Unit 2#u2").toString())
                .putExtra("subject", "english").putExtra("globalVersion", "rj-english-7").putExtra("period", "middle");
        kg = Robolectric.buildActivity(NewKGActivity.class, intent).setup().get();
        kg.findViewById(R.id.word).performClick();
        await(() -> "暂无单词！".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
        // A unit with no words gives a toast, and the word grid stays GONE instead of showing
        // empty.
        assertEquals(View.GONE, kg.findViewById(R.id.rv_words).getVisibility());
    }

    /** Login, the home entry, then 人教版 and 七年级上册 in the picker: the first section's graph. */
    private void openGraph() {
        // Waiting for the first section's first node makes sure the graph data has arrived before
        // any test asserts on it.
        kg = TestSupport.openGraph(main);
        await(() -> names().contains("正数") ? "" : null);
    }

    /**
     * Turns the groups into node names. For example, groups of two nodes and one node give "[[a,
     * b], [c]]". It returns an empty string while getData is null, so the await lambdas can call
     * it before loading finishes.
     */
    private String names() {
        List<List<TextbookNodeBean>> groups = graph().getData();
        if (groups == null) return "";
        List<List<String>> names = new ArrayList<>();
        for (List<TextbookNodeBean> group : groups) {
            List<String> row = new ArrayList<>();
            for (TextbookNodeBean node : group) row.add(node.name);
            names.add(row);
        }
        return names.toString();
    }

    private KgSyncStudyView graph() {
        return kg.findViewById(R.id.ksv_main);
    }

    /** The screen draws the graph (the recommended node is picked while drawing). */
    private void drawGraph() {
        KgSyncStudyView view = graph();
        // Bitmap.createBitmap rejects a zero width or height, so the view must already be laid out
        // with a real size.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }


    /** A section row of the selected chapter in the chapter list. */
    private View section(int index) {
        // Always looks in chapter row 0. It waits until that row's nested section list has more
        // than index children, then returns the child at index.
        RecyclerView chapters = kg.findViewById(R.id.listChapter);
        RecyclerView sections = await(() -> {
            View row = chapters.getChildAt(0);
            RecyclerView list = row == null ? null : row.findViewById(R.id.atlas_chapter_list);
            return list != null && list.getChildCount() > index ? list : null;
        });
        return sections.getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) kg.findViewById(id)).getText().toString();
    }

    private String getString(int id) {
        return kg.getString(id);
    }
}
