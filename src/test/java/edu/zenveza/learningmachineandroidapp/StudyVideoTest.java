package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import edu.zenveza.knowledgegraph.VideoActivity;
import edu.zenveza.shared.kg.KgSyncStudyView;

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

import java.time.Duration;
import java.util.List;

import server.VideoRoutes;

/** The study page (VideoActivity) as a node tap on the knowledge graph and a special resource open it. */
@RunWith(RobolectricTestRunner.class)
public class StudyVideoTest {

    /**
     * The chapter path that the practice screen must receive as "chapters" when the 正数 courseware
     * is left for its test.
     */
    private static final String S11 = "textbook/math/rj/七年级上册/第一章 有理数/1.1 正数和负数#s11";
    /**
     * Subject, textbook and section text; hasEvent resource names are built from it plus the
     * video's base name.
     */
    private static final String DESCRIPTION = "数学人教版七年级上册/1.1 正数和负数";

    /**
     * JUnit makes a new instance per test, so each test builds and sets up its own home screen
     * here.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void signInAgainAsXiaoming() {
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoming";
    }

    /** Taps a node of 1.1 on the home's knowledge map and opens the study page the graph starts. */
    private ActivityController<VideoActivity> studyFromGraph(String node) {
        // openGraph logs in and picks 人教版 七年级上册. The graph's data arrives asynchronously, and
        // tapNode needs the named node's position, so this waits until some group holds a node
        // with that name.
        KgSyncStudyView graph = TestSupport.openGraph(main).findViewById(R.id.ksv_main);
        await(() -> graph.getData() != null && graph.getData().stream().flatMap(List::stream).anyMatch(n -> node.equals(n.name)) ? "" : null);
        TestSupport.tapNode(graph, node);
        // The tap makes the graph start VideoActivity; awaitStarted checks that the next started
        // intent targets it, and the page is built from that intent.
        return Robolectric.buildActivity(VideoActivity.class, awaitStarted(VideoActivity.class)).setup();
    }

    private static boolean hasEvent(String resource) {
        for (JsonObject e : StandInApp.server.events()) {
            if (resource.equals(e.get("eventResource").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void feedbackOnTheStudyPageShowsItsScreenshot() {
        VideoActivity video = studyFromGraph("负数").get();
        // The float view's tap must not be ignored as too close to an earlier click, so the guard
        // is reset first, as TestSupport.submit does before its taps.
        MineSteps.resetFastClick();
        // The float view hangs on the window's decor view rather than the page layout, and appears
        // only after the page has set up.
        View floatView = await(() -> video.getWindow().getDecorView().findViewById(R.id.floatView));
        floatView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((android.widget.ImageView) dialog.findViewById(R.id.screenshotImage)).getDrawable() != null);
    }

    @Test
    public void nodeVideoPlaysFromWhereTheUserLeftOffAndTheWatchIsRecorded() throws Exception {
        String second = VideoRoutes.mediaUrl("fushu-2.mp4");
        ActivityController<VideoActivity> video = studyFromGraph("负数");
        // the server's place is the second video: the textbook video passes the learning-record gate
        await(() -> VideoRoutes.learningRecords("10001").isEmpty() ? null : "");
        assertEquals(second, VideoRoutes.learningRecords("10001").get(0).get("resource").getAsString());
        assertEquals("负数", ((TextView) video.get().findViewById(edu.zenveza.knowledgegraph.R.id.tv_knowledge_graph_name)).getText().toString());
        TextView info = video.get().findViewById(edu.zenveza.knowledgegraph.R.id.tv_video_info);
        // The info line ends with the video count once the node's video list has loaded; 负数 has
        // three.
        await(() -> info.getText().toString().endsWith("视频:3") ? "" : null);
        // Runs the looper's clock on 11 s so the page's delayed work, including the start-of-study
        // event, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        await(() -> hasEvent("开始学习[" + DESCRIPTION + "/fushu-2]") ? "" : null);

        // Leaving the page must send the end-of-study event and upload the watch record for the
        // video that was playing.
        video.pause().stop().destroy();
        await(() -> hasEvent("结束学习[" + DESCRIPTION + "/fushu-2]") ? "" : null);
        JsonObject record = await(() -> {
            JsonObject r = VideoRoutes.watchRecord("10001", second);
            return r != null && r.has("readingTime") ? r : null;
        });
        // it started where the user had left off (1.5 s)
        assertTrue(record.toString(), record.get("lastSchedule").getAsLong() >= 1500);
        assertTrue(record.toString(), record.get("readingTime").getAsLong() > 0);
        assertFalse(record.get("finishReading").getAsBoolean());
        await(() -> VideoRoutes.playedVideos("10001").contains(second) ? "" : null);
    }

    @Test
    public void userWithoutTheSyncStudyRightGetsThePermissionTipAndNoVideo() throws Exception {
        // This openid signs in as user 10201, who lacks the sync-study right.
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoliang";
        ActivityController<VideoActivity> video = studyFromGraph("负数");
        AlertDialog tip = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(tip).getMessage().toString().contains("同步学习权限"));
        video.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(VideoRoutes.playedVideos("10201").isEmpty());
    }

    @Test
    public void specialResourcePlaysItsVideosInOrder() {
        TestSupport.login(main);
        // A special resource is named only by these extras; no graph is involved, so only login is
        // needed first.
        Intent special = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("id", 301L).putExtra("subject", "math").putExtra("name", "分数专题").putExtra("period", "primary");
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, special).setup();
        assertEquals("分数专题", ((TextView) video.get().findViewById(edu.zenveza.knowledgegraph.R.id.tv_knowledge_graph_name)).getText().toString());
        TextView info = video.get().findViewById(edu.zenveza.knowledgegraph.R.id.tv_video_info);
        await(() -> info.getText().toString().endsWith("视频:2") ? "" : null);
        video.pause().stop().destroy();
        String first = VideoRoutes.mediaUrl("zhuanti-a.mp4");
        await(() -> VideoRoutes.playedVideos("10001").contains(first) ? "" : null);
        // The page is left while the first video plays, so only that one counts as played.
        assertFalse(VideoRoutes.playedVideos("10001").contains(VideoRoutes.mediaUrl("zhuanti-b.mp4")));
    }

    @Test
    public void unknownSpecialResourceShowsNoVideo() {
        TestSupport.login(main);
        Intent special = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("id", 999L).putExtra("subject", "math").putExtra("name", "不存在").putExtra("period", "primary");
        Robolectric.buildActivity(VideoActivity.class, special).setup();
        await(() -> "暂无视频数据".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
    }

    @Test
    public void coursewareWithoutVideoShowsTheTextbookPageAndGoesToTheTest() throws Exception {
        // 正数 has courseware but no video: the page shows the textbook text in a web view and hides
        // the player.
        ActivityController<VideoActivity> video = studyFromGraph("正数");
        WebView page = video.get().findViewById(edu.zenveza.knowledgegraph.R.id.webview_kg_content);
        await(() -> page.getVisibility() == View.VISIBLE ? "" : null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("大于0的数叫做正数"));
        assertEquals(View.GONE, video.get().findViewById(edu.zenveza.knowledgegraph.R.id.player_view).getVisibility());

        video.get().findViewById(edu.zenveza.knowledgegraph.R.id.gotoTest).performClick();
        // The tap starts the practice screen straight away, so the intent is read without waiting.
        Intent test = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("edu.zenveza.knowledgegraph.StudyPracticeActivity", test.getComponent().getClassName());
        assertEquals("kg/math/正数#k11a", test.getStringExtra("kguri"));
        assertEquals(S11, test.getStringExtra("chapters"));
        assertEquals("正数", test.getStringExtra("kgname"));
        // The courseware reaches the practice screen exactly as the graph passed it to the study
        // page.
        assertEquals(video.getIntent().getStringExtra("courseware"), test.getStringExtra("courseware"));
        assertEquals(2, test.getIntExtra("businesstype", -1));
        assertEquals(DESCRIPTION, test.getStringExtra("description"));
    }
}
