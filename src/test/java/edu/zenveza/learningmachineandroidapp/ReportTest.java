package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralvirix.common.bean.EvaluationBean;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import edu.zenveza.knowledgegraph.Bean.UpdatePracticeMessage;
import edu.zenveza.knowledgegraph.EvaluationReportActivity;

import lib.base.common.util.CommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The evaluation report, opened as the practice screen (end of a test) or a history screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    private final int[] jumpedTo = {-1};

    /** The extras NewPracticeFragment sends: the evaluation it created (no score yet) and its time. */
    private ActivityController<EvaluationReportActivity> open(String fromPage, String evaluationId, int score) {
        TestSupport.login(main);
        EvaluationBean bean = new Gson().fromJson("{\"id\":\"" + evaluationId + "\",\"userId\":\"10001\",\"subject\":\"math\","
                + "\"period\":\"primary\",\"textbookVersion\":\"rj-math\",\"textbook\":\"三年级上册\","
                + "\"createdDate\":1718000000000,\"score\":" + score + "}", EvaluationBean.class);
        bean.setDuration(754 * 1000);
        Bundle bundle = new Bundle();
        bundle.putString("data_from_page", fromPage);
        bundle.putSerializable("ai_intelligent_select_test_data", bean);
        Intent intent = new Intent(main.get(), EvaluationReportActivity.class).putExtras(bundle);
        return Robolectric.buildActivity(EvaluationReportActivity.class, intent).setup();
    }

    /** TestSupport.await, letting the main looper's clock run on too (the score is polled every 500 ms). */
    private static <T> T await(TestSupport.Probe<T> probe) {
        return TestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return probe.get();
        });
    }

    private static <T extends View> T view(ActivityController<EvaluationReportActivity> report, int id) {
        return report.get().findViewById(id);
    }

    @Subscribe
    public void onJump(UpdatePracticeMessage message) {
        jumpedTo[0] = message.getPosition();
    }

    @Test
    public void practiceReportPollsScoreAndCellJumpsBack() {
        ActivityController<EvaluationReportActivity> report = open("practice", "ev-10001-1", -1);
        TextView score = view(report, R.id.activity_evaluation_report_overall_analysis_tv_score);
        await(() -> "63".equals(score.getText().toString()) ? "" : null);
        RecyclerView grid = view(report, R.id.activity_evaluation_report_overall_analysis_rv_result);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4 ? "" : null);
        // difficulty table: 1 easy, 2 normal (0.5 + 0), 1 difficult
        TextView normalRight = view(report, R.id.activity_evaluation_report_ea_tv_correct_num3);
        await(() -> "0.5".equals(normalRight.getText().toString()) ? "" : null);
        assertEquals("2", ((TextView) view(report, R.id.activity_evaluation_report_ea_tv_question_num3)).getText().toString());
        // knowledge points, mastery: 进位加法 100%, 退位减法 50%, 毫米和分米 0% -> 2 weak, 1 mastered
        RecyclerView weak = view(report, R.id.activity_evaluation_report_ea_rv_weak_points);
        await(() -> weak.getAdapter() != null && weak.getAdapter().getItemCount() == 2 ? "" : null);
        assertEquals("薄弱知识点2个，已掌握知识点1个",
                ((TextView) view(report, R.id.activity_evaluation_report_ea_tv_knowledge_mastery_overall)).getText().toString());
        RecyclerView points = view(report, R.id.activity_evaluation_report_ea_rv_knowledge_points);
        assertEquals(3, points.getAdapter().getItemCount());

        EventBus.getDefault().register(this);
        try {
            grid.measure(0, 0);
            grid.layout(0, 0, 1280, 400);
            grid.getChildAt(2).performClick();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(2, jumpedTo[0]);
        assertTrue(report.get().isFinishing());
    }

    @Test
    public void printMakesPdfWithQrCodeAndSharesToWeChat() throws Exception {
        ActivityController<EvaluationReportActivity> report = open("practice", "ev-10001-1", -1);
        TextView score = view(report, R.id.activity_evaluation_report_overall_analysis_tv_score);
        await(() -> "63".equals(score.getText().toString()) ? "" : null);
        View overlay = view(report, R.id.activity_evaluation_report_fl_progress);
        await(() -> overlay.getVisibility() == View.GONE ? "" : null);

        // the print button ignores a tap close after the last one; an earlier test's tap (at another
        // point of the test clock) must not count
        Field lastClick = CommonUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);
        view(report, R.id.activity_evaluation_report_iv_print).performClick();
        // the knowledge list is expanded first; the dialog opens 100 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Dialog share = await(ShadowDialog::getLatestDialog);
        ImageView qr = share.findViewById(R.id.share_dialog_iv_qrcode);
        await(() -> qr.getDrawable());

        WXAPIFactory.receivedFiles.clear();
        share.findViewById(R.id.share_dialog_wechat).performClick();
        assertEquals(1, WXAPIFactory.receivedFiles.size());
        WXAPIFactory.ReceivedFile pdf = WXAPIFactory.receivedFiles.get(0);
        assertTrue(pdf.title, pdf.title.startsWith("小明_") && pdf.title.endsWith(".pdf"));
        assertEquals("%PDF-", new String(pdf.bytes, 0, 5, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void historyReportMakesStudyScheduleAndGoesHome() {
        ActivityController<EvaluationReportActivity> report = open("history", "ev-10001-1", 63);
        RecyclerView weak = view(report, R.id.activity_evaluation_report_ea_rv_weak_points);
        await(() -> weak.getAdapter() != null ? "" : null);

        view(report, R.id.activity_evaluation_report_iv_schedule).performClick();
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        TextView minutes = dialog.findViewById(R.id.tv_study_min);
        // 退位减法 (1800 * 0.5 s) + 毫米和分米 (1800 s) = 45 min
        await(() -> "45".equals(minutes.getText().toString()) ? "" : null);
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals("请选择计划学习的日期！", ShadowToast.getTextOfLatestToast());

        ((CheckBox) dialog.findViewById(R.id.cb_monday)).setChecked(true);
        dialog.findViewById(R.id.cl_time).performClick();
        ListView times = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.evaluation_schedule_lv);
        times.performItemClick(null, 2, 2);
        assertEquals("60分钟", ((TextView) dialog.findViewById(R.id.time)).getText().toString());
        dialog.findViewById(R.id.tv_confirm).performClick();
        await(() -> "计划生成成功！".equals(ShadowToast.getTextOfLatestToast()) ? "" : null);

        view(report, R.id.activity_evaluation_report_iv_home).performClick();
        assertEquals(MainActivity.class.getName(), awaitStarted(MainActivity.class).getComponent().getClassName());
        assertTrue(report.get().isFinishing());
    }

    @Test
    public void someoneElsesEvaluationIsRefused() {
        open("history", "ev-20001-1", 100);
        await(() -> ShadowToast.showedToast("获取测评结果请求失败") ? "" : null);
    }
}
