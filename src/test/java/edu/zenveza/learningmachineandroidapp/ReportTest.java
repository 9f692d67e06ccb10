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

import edu.zenveza.knowledgegraph.EvaluationReportActivity;
import edu.zenveza.knowledgegraph.NewKGActivity;
import edu.zenveza.knowledgegraph.StudyPracticeActivity;

import lib.base.common.util.CommonUtils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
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

/** The report of a past evaluation (report.json's), opened as a history screen opens it; the practice screen's is PracticeTest's. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    /**
     * The extras the practice screen sends, as a history screen would: the evaluation, its score and time;
     * after the home's map entry, which fills the textbook store the report names the press from.
     */
    private ActivityController<EvaluationReportActivity> open(String evaluationId, int score) {
        TestSupport.openGraph(main);
        EvaluationBean bean = new Gson().fromJson("{\"id\":\"" + evaluationId + "\",\"userId\":\"10001\",\"subject\":\"math\","
                + "\"period\":\"middle\",\"textbookVersion\":\"rj-math-7\",\"textbook\":\"七年级上册\","
                + "\"createdDate\":1718000000000,\"score\":" + score + "}", EvaluationBean.class);
        bean.setDuration(754 * 1000);
        Bundle bundle = new Bundle();
        bundle.putString("data_from_page", "history");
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

    @Test
    public void printMakesPdfWithQrCodeAndSharesToWeChat() throws Exception {
        ActivityController<EvaluationReportActivity> report = open("ev-10001-1", 38);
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
        // the weak points' heading is printed once, above their pictures
        String text = new PDFTextStripper().getText(Loader.loadPDF(pdf.bytes));
        assertEquals(1, text.lines().filter(line -> line.trim().equals("薄弱点")).count());

        // without WeChat the share says so
        WXAPIFactory.installed = false;
        try {
            share.findViewById(R.id.share_dialog_wechat).performClick();
            View hint = await(() -> report.get().findViewById(com.google.android.material.R.id.snackbar_text));
            assertEquals("未安装微信，无法分享文件", ((TextView) hint).getText().toString());
            assertEquals(1, WXAPIFactory.receivedFiles.size());
        } finally {
            WXAPIFactory.installed = true;
        }
    }

    @Test
    public void historyReportMakesStudyScheduleAndGoesHome() {
        ActivityController<EvaluationReportActivity> report = open("ev-10001-1", 38);
        // the knowledge points' mastery from the graded records: 正数 100%, 负数 25%, 有理数的减法 0%
        RecyclerView weak = view(report, R.id.activity_evaluation_report_ea_rv_weak_points);
        await(() -> weak.getAdapter() != null ? "" : null);
        assertEquals("薄弱知识点2个，已掌握知识点1个",
                ((TextView) view(report, R.id.activity_evaluation_report_ea_tv_knowledge_mastery_overall)).getText().toString());

        view(report, R.id.activity_evaluation_report_iv_schedule).performClick();
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        TextView minutes = dialog.findViewById(R.id.tv_study_min);
        // 负数 (one of two answers half right: 1800 * 0.75 s) + 有理数的减法 (none right: 1800 s) = 52 min
        await(() -> "52".equals(minutes.getText().toString()) ? "" : null);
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
    public void weakPointOpensTheGraphWhereItIs() {
        ActivityController<EvaluationReportActivity> report = open("ev-10001-1", 38);
        RecyclerView weak = view(report, R.id.activity_evaluation_report_ea_rv_weak_points);
        await(() -> weak.getAdapter() != null ? "" : null);
        assertEquals("人教版七年级上册", ((TextView) view(report, R.id.activity_evaluation_report_tv_grade)).getText().toString());
        weak.measure(0, 0);
        weak.layout(0, 0, 1280, 400);
        View row = weak.getChildAt(1);
        assertEquals("有理数的减法", ((TextView) row.findViewById(R.id.layout_knowledge_point_item_tv_content)).getText().toString());
        row.findViewById(R.id.layout_knowledge_point_item_tv_process).performClick();
        Robolectric.buildActivity(NewKGActivity.class, awaitStarted(NewKGActivity.class)).setup();
        // the graph opens at the point's grade and section and opens the point: without courseware, its practice
        Intent practice = awaitStarted(StudyPracticeActivity.class);
        assertEquals("kg/math/有理数的减法#k13b", practice.getStringExtra("kguri"));
        assertEquals("数学人教版七年级上册/1.3 有理数的加减法", practice.getStringExtra("description"));
    }

    @Test
    public void someoneElsesEvaluationIsRefused() {
        open("ev-20001-1", 100);
        await(() -> ShadowToast.showedToast("获取测评结果请求失败") ? "" : null);
    }
}
