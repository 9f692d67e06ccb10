/*
 * Every test signs in on a fresh MainActivity, taps the home attendance button and builds
 * AttendanceActivity from the intent that tap started. It then waits for the student section to
 * appear. The tests drive the class, date and export popups, which the screen exposes as fields,
 * and the check-in button. They read results from view texts, toasts, a snackbar and
 * WXAPIFactory's static file list. Waiting goes through TestSupport.await with suppliers that
 * return null until the condition holds. The class and student names are the data that
 * StandInApp.server returns. Check-in state there can outlive a test, so some steps allow for a
 * student who is already checked in.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.ClassChoiceTest.item;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import edu.zenveza.learningmachineandroidapp.attendance.AttendanceActivity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Class attendance from the home entry: records, check-in, another day, export and share. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    /**
     * JUnit builds a new test instance for each test, so every test starts from its own resumed
     * MainActivity.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    private AttendanceActivity screen;

    @Before
    public void openAttendance() {
        // the check-in button drops taps within 500 ms of the last one (CommonUtils.isFastClick)
        MineSteps.resetFastClick();
        TestSupport.login(main);
        main.get().findViewById(R.id.btn_attendance).performClick();
        // The tap only records the started intent, so the screen is built here from that intent.
        screen = Robolectric.buildActivity(AttendanceActivity.class, awaitStarted(AttendanceActivity.class)).setup().get();
        // The supplier gives "" once the student layout is visible and null before that, which
        // holds the test until the records have loaded.
        await(() -> screen.findViewById(R.id.activity_attend_ll_stu_attend).getVisibility() == View.VISIBLE ? "" : null);
    }

    @After
    public void wechatBack() {
        // installed is static and one test sets it to false, so it is set back after every test.
        WXAPIFactory.installed = true;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String toastAfter(Runnable tap) {
        // Clearing first keeps an earlier toast from satisfying the wait.
        ShadowToast.reset();
        tap.run();
        return await(() -> ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksStudentInAndTakesItBack() {
        // The first class is selected by default.
        assertEquals("三年级一班", text(R.id.activity_attend_tv_select_class));
        RecyclerView grid = screen.findViewById(R.id.activity_attend_rv_student);
        // Picking a student in the grid makes it the one the check-in button acts on.
        item(grid, 1).findViewById(R.id.rv_student_attend_name).performClick();
        assertEquals("李四", text(R.id.activity_attend_tv_name));
        // The student may already be checked in from an earlier run. In that case the first tap
        // cancels, the button does not read 取消签到, and a second tap checks the student in.
        if (!tapAttend().equals("取消签到")) tapAttend();
        // The time is shown as two-digit hours and minutes, as in 已于08:05签到.
        assertTrue(text(R.id.activity_attend_tv_attend_content).matches("已于\\d{2}:\\d{2}签到"));
        assertEquals("取消签到", text(R.id.activity_attend_tv_attendance));
        // A second tap cancels the check-in and puts the button back to 点击签到.
        assertEquals("点击签到", tapAttend());
        assertEquals("未签到", text(R.id.activity_attend_tv_attend_content));
    }

    /** Taps the check-in button and waits for its new text. */
    private String tapAttend() {
        // Clearing before each tap lets two taps within the 500 ms window both count.
        MineSteps.resetFastClick();
        String before = text(R.id.activity_attend_tv_attendance);
        screen.findViewById(R.id.activity_attend_tv_attendance).performClick();
        // Waits until the button text differs from its text before the tap and returns the new
        // text.
        return await(() -> text(R.id.activity_attend_tv_attendance).equals(before) ? null : text(R.id.activity_attend_tv_attendance));
    }

    @Test
    public void smallerClassChecksInItsOwnStudent() {
        RecyclerView grid = screen.findViewById(R.id.activity_attend_rv_student);
        // The third student of the first class is selected before the class is switched.
        item(grid, 2).findViewById(R.id.rv_student_attend_name).performClick();
        assertEquals("王五", text(R.id.activity_attend_tv_name));
        screen.findViewById(R.id.activity_attend_ll_select_class).performClick();
        RecyclerView classes = screen.classPopup.getContentView().findViewById(R.id.pop_window_rv_class);
        item(classes, 1).findViewById(R.id.rv_class_attend_name).performClick();
        // The second class has one student, so the grid shrinking to 1 item marks its load.
        await(() -> grid.getAdapter().getItemCount() == 1 ? "" : null);
        assertEquals("取消签到", tapAttend());
        // After the switch, check-in acts on that class's only student, not on the student picked
        // before.
        assertEquals("赵六", text(R.id.activity_attend_tv_name));
    }

    @Test
    public void earlierDayShowsItsRecordsAndLateCheckIn() {
        screen.findViewById(R.id.activity_attend_ll_select_date).performClick();
        View popup = screen.datePopup.getContentView();
        ((DatePicker) popup.findViewById(R.id.pop_window_date_picker)).updateDate(2024, 2, 1);
        // DatePicker months are zero-based, so month 2 is March and day 1 shows as 03月01日.
        popup.findViewById(R.id.pop_window_tv_submit).performClick();
        assertEquals("03月01日", text(R.id.activity_attend_tv_select_date));
        RecyclerView grid = screen.findViewById(R.id.activity_attend_rv_student);
        // The record time label changing to the chosen day marks that the day's records have
        // arrived.
        await(() -> text(R.id.activity_attend_tv_attend_time).equals("03月01日") ? "" : null);
        // On a past day the button offers a late check-in instead of a check-in.
        assertEquals("补签", text(R.id.activity_attend_tv_attendance));
        item(grid, 1).findViewById(R.id.rv_student_attend_name).performClick();
        // The second student has an 08:05 record on that day in the server data.
        assertEquals("已于08:05签到", text(R.id.activity_attend_tv_attend_content));
    }

    @Test
    public void laterDayIsRefused() {
        screen.findViewById(R.id.activity_attend_ll_select_date).performClick();
        View popup = screen.datePopup.getContentView();
        // Tomorrow is worked out from the current clock, so the date is always in the future.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) popup.findViewById(R.id.pop_window_date_picker)).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        assertEquals("请选择有效的时间", toastAfter(() -> popup.findViewById(R.id.pop_window_tv_submit).performClick()));
        // A refused date leaves the popup open for another choice.
        assertTrue(screen.datePopup.isShowing());
    }

    @Test
    public void classWithoutStudentsShowsEmptyView() {
        screen.findViewById(R.id.activity_attend_ll_select_class).performClick();
        RecyclerView classes = screen.classPopup.getContentView().findViewById(R.id.pop_window_rv_class);
        // The third class has no students. Choosing it toasts the empty-list message.
        assertEquals("学生列表数据为空", toastAfter(() -> item(classes, 2).findViewById(R.id.rv_class_attend_name).performClick()));
        // The class label still switches to the empty class, and the empty view replaces the grid.
        assertEquals("新建班级", text(R.id.activity_attend_tv_select_class));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_attend_ll_data_empty).getVisibility());
    }

    @Test
    public void refusedCheckInShowsCause() {
        // Expired tokens make the server refuse the check-in request, and the screen toasts the
        // reason it gets back.
        StandInApp.server.expireTokens();
        assertEquals("登录已过期，请重新登录",
                toastAfter(() -> screen.findViewById(R.id.activity_attend_tv_attendance).performClick()));
        ClassChoiceTest.settle();
    }

    /**
     * Submits the export popup without touching its pickers, so the default range is used.
     */
    private void exportToday() {
        screen.findViewById(R.id.activity_attend_iv_export_data).performClick();
        screen.startDatePopup.getContentView().findViewById(R.id.pop_window_select_date_tv_submit).performClick();
    }

    @Test
    public void exportsTodayAndSharesToWechat() {
        // receivedFiles is static and grows across tests, so the count is taken before the export.
        int received = WXAPIFactory.receivedFiles.size();
        exportToday();
        Dialog share = await(() -> ShadowDialog.getLatestDialog());
        share.findViewById(R.id.share_dialog_wechat).performClick();
        // The download popup is created after the share choice, so it is awaited until not null.
        await(() -> screen.downloadPopup);
        screen.downloadPopup.getContentView().findViewById(R.id.dialog_download_test_paper_tv_submit).performClick();

        // Exactly one file reaches WeChat per export.
        assertEquals(received + 1, WXAPIFactory.receivedFiles.size());
        WXAPIFactory.ReceivedFile file = WXAPIFactory.receivedFiles.get(received);
        // The default range starts and ends today, and the name carries both in yyyy-MM-dd form.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("attendance_101_" + today + "_" + today + ".csv", file.fileName);
        String csv = new String(file.bytes, StandardCharsets.UTF_8);
        // The CSV rows take the form name,date, one per student for the exported day.
        assertTrue(csv, csv.contains("张三," + today) && csv.contains("王五," + today));
    }

    @Test
    public void withoutWechatTheShareShowsHint() {
        // No WeChat installed. @After sets the flag back.
        WXAPIFactory.installed = false;
        int received = WXAPIFactory.receivedFiles.size();
        exportToday();
        await(() -> ShadowDialog.getLatestDialog()).findViewById(R.id.share_dialog_wechat).performClick();
        await(() -> screen.downloadPopup);
        screen.downloadPopup.getContentView().findViewById(R.id.dialog_download_test_paper_tv_submit).performClick();
        // The hint is a Material snackbar, found by the library's text id within the screen.
        View hint = await(() -> screen.findViewById(com.google.android.material.R.id.snackbar_text));
        assertEquals("未安装微信，无法分享文件", ((TextView) hint).getText().toString());
        // Nothing is sent when WeChat is missing.
        assertEquals(received, WXAPIFactory.receivedFiles.size());
    }

    @Test
    public void startAfterEndIsRefused() {
        screen.findViewById(R.id.activity_attend_iv_export_data).performClick();
        View popup = screen.startDatePopup.getContentView();
        ((DatePicker) popup.findViewById(R.id.pop_window_select_date_end_picker)).updateDate(2024, 2, 1);
        assertEquals("请选择有效的时间", toastAfter(() -> popup.findViewById(R.id.pop_window_select_date_tv_submit).performClick()));
    }
}
