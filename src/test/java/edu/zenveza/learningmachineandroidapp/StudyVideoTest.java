package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import edu.zenveza.knowledgegraph.VideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.VideoRoutes;

/** The study page (VideoActivity) as NewKGActivity's study button and a special resource open it. */
@RunWith(RobolectricTestRunner.class)
public class StudyVideoTest {

    private static final String KG_URI = "kg/math/fenshu#jiafa";
    private static final String DESCRIPTION = "数学人教版三年级";

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void signInAgainAsXiaoming() {
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoming";
    }

    /** The extras NewKGActivity.go2StudyPage sends, with the node's courseware. */
    private static Intent fromKnowledgeGraph(JSONObject courseware) {
        return new Intent().setClassName(RuntimeEnvironment.getApplication(), "edu.zenveza.knowledgegraph.VideoActivity")
                .putExtra("kguri", KG_URI)
                .putExtra("chapters", "kg/math/fenshu")
                .putExtra("kgname", "分数的加法")
                .putExtra("courseware", courseware.toString())
                .putExtra("description", DESCRIPTION);
    }

    private static JSONObject videoCourseware(String... files) throws Exception {
        JSONArray data = new JSONArray();
        for (String file : files) data.put(new JSONObject().put("url", VideoRoutes.mediaUrl(file)));
        return new JSONObject().put("uri", KG_URI).put("kgContent", "")
                .put("videos", new JSONArray().put(new JSONObject().put("labelName", "例题讲解").put("data", data)));
    }

    private static boolean hasEvent(String resource) {
        for (JsonObject e : StandInApp.server.events()) {
            if (resource.equals(e.get("eventResource").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void nodeVideoPlaysFromWhereTheUserLeftOffAndTheWatchIsRecorded() throws Exception {
        TestSupport.login(main);
        String second = VideoRoutes.mediaUrl("fenshu-2.mp4");
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                fromKnowledgeGraph(videoCourseware("fenshu-1.mp4", "fenshu-2.mp4", "fenshu-3.mp4"))).setup();
        // the server's place is the second video: the textbook video passes the learning-record gate
        await(() -> VideoRoutes.learningRecords("10001").isEmpty() ? null : "");
        assertEquals(second, VideoRoutes.learningRecords("10001").get(0).get("resource").getAsString());
        assertEquals("分数的加法", ((TextView) video.get().findViewById(edu.zenveza.knowledgegraph.R.id.tv_knowledge_graph_name)).getText().toString());
        TextView info = video.get().findViewById(edu.zenveza.knowledgegraph.R.id.tv_video_info);
        await(() -> info.getText().toString().endsWith("视频:3") ? "" : null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        await(() -> hasEvent("开始学习[" + DESCRIPTION + "/fenshu-2]") ? "" : null);

        video.pause().stop().destroy();
        await(() -> hasEvent("结束学习[" + DESCRIPTION + "/fenshu-2]") ? "" : null);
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
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoliang";
        TestSupport.login(main);
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                fromKnowledgeGraph(videoCourseware("fenshu-1.mp4"))).setup();
        AlertDialog tip = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(tip).getMessage().toString().contains("同步学习权限"));
        video.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(VideoRoutes.playedVideos("10201").isEmpty());
    }

    @Test
    public void videoTheServerDoesNotHoldIsRefusedWithItsReason() throws Exception {
        TestSupport.login(main);
        Robolectric.buildActivity(VideoActivity.class, fromKnowledgeGraph(videoCourseware("missing.mp4"))).setup();
        AlertDialog tip = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("学习资源不存在", shadowOf(tip).getMessage().toString());
    }

    @Test
    public void specialResourcePlaysItsVideosInOrder() {
        TestSupport.login(main);
        Intent special = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("id", 301L).putExtra("subject", "math").putExtra("name", "分数专题").putExtra("period", "primary");
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, special).setup();
        assertEquals("分数专题", ((TextView) video.get().findViewById(edu.zenveza.knowledgegraph.R.id.tv_knowledge_graph_name)).getText().toString());
        TextView info = video.get().findViewById(edu.zenveza.knowledgegraph.R.id.tv_video_info);
        await(() -> info.getText().toString().endsWith("视频:2") ? "" : null);
        video.pause().stop().destroy();
        String first = VideoRoutes.mediaUrl("zhuanti-a.mp4");
        await(() -> VideoRoutes.playedVideos("10001").contains(first) ? "" : null);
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
        TestSupport.login(main);
        JSONObject courseware = new JSONObject().put("uri", KG_URI).put("videos", new JSONArray())
                .put("kgContent", "<p>同分母分数相加，分母不变，分子相加。</p>");
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, fromKnowledgeGraph(courseware)).setup();
        WebView page = video.get().findViewById(edu.zenveza.knowledgegraph.R.id.webview_kg_content);
        await(() -> page.getVisibility() == View.VISIBLE ? "" : null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("分子相加"));
        assertEquals(View.GONE, video.get().findViewById(edu.zenveza.knowledgegraph.R.id.player_view).getVisibility());

        video.get().findViewById(edu.zenveza.knowledgegraph.R.id.gotoTest).performClick();
        Intent test = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("edu.zenveza.knowledgegraph.StudyPracticeActivity", test.getComponent().getClassName());
        assertEquals(KG_URI, test.getStringExtra("kguri"));
        assertEquals("kg/math/fenshu", test.getStringExtra("chapters"));
        assertEquals("分数的加法", test.getStringExtra("kgname"));
        assertEquals(courseware.toString(), test.getStringExtra("courseware"));
        assertEquals(2, test.getIntExtra("businesstype", -1));
        assertEquals(DESCRIPTION, test.getStringExtra("description"));
    }
}
