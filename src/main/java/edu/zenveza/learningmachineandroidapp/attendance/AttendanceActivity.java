/*
 * Runs a class attendance screen: it takes a class list from the launching intent, loads the
 * chosen class's students for a chosen date from the server, and shows them in a grid with a
 * detail card. The user can submit an attendance change for the selected student, and the chosen
 * date is attached when it is not today. The screen can also request an export for a date range,
 * show the returned link as a QR code, and download that file into a per-day folder to share
 * through WeChat. Network callbacks pass their results to the main thread through ActivityHandler
 * messages 102 to 105, and they share the activity's classList, studentList, selection indexes and
 * date strings. onCreate wires views, listeners and data in that order, while the first student
 * load happens in onResume.
 */
package edu.zenveza.learningmachineandroidapp.attendance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.base.common.AppDialog;
import com.app.common.share.wechat.WeChatShareUtil;
import lib.base.common.user.AppInfo;
import shared.base.common.util.DateUtils;
import lib.base.common.data.FileUtils;
import lib.base.common.util.CommonUtils;
import com.shared.net.http.HttpClient;
import com.shared.net.request.UserStatusRequests;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import edu.zenveza.learningmachineandroidapp.Bean.ClassInfoList;
import edu.zenveza.learningmachineandroidapp.Bean.StudentInfoList;
import edu.zenveza.learningmachineandroidapp.MineActivity;
import edu.zenveza.learningmachineandroidapp.R;

import lib.core.page.lifecycle.LifecycleController;
import base.app.util.ExecutorHolder;
import lib.core.widget.popup.CommonPopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener. Every view registered in initListener lands in onClick,
 * which dispatches on the view id.
 */
public class AttendanceActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * 标题栏
     */
    //返回上级界面
    public ImageView backButton;
    //考勤时间标题
    public TextView titleText;

    /**
     * 筛选功能区
     */
    //选择班级主区域
    public LinearLayout classSelectLayout;
    //班级名称
    public TextView classNameText;
    //日期选择区域选择日期主区域
    public LinearLayout dateSelectLayout;
    //日期文本
    public TextView dateText;

    /**
     * 导出数据区域
     */
    public LinearLayout exportLayout;
    /**
     * Receives the export tap, while exportLayout around it is the part that setContentVisible
     * shows or hides together with the student grid.
     */
    public ImageView exportButton;

    /**
     * 学生列表和添加数据提示区域
     */
    //展示所选班级的学生列表
    public RecyclerView studentRecycler;
    //数据为空时显示的区域
    public LinearLayout emptyLayout;
    /**
     * Sits inside emptyLayout, so it can only be tapped while no student list is shown. Tapping it
     * opens MineActivity with request code 106.
     */
    public TextView addDataText;
    /**
     * Shown and hidden by setContentVisible in step with the grid and the detail card.
     */
    public View dividerView;
    //学生详情主区域
    public LinearLayout attendLayout;
    /**
     * These card views are filled only by updateStudentCard, which picks texts, drawables and
     * visibility from the selected student and from whether the selected date is today.
     */
    public TextView studentNameText;
    public TextView classDetailText;
    public TextView statusText;
    public TextView contentText;
    public ImageView statusBgImage;
    public TextView timeText;
    public TextView attendButton;
    /**
     * The live clock is visible only in today mode; in history mode timeText shows the selected
     * date in its place.
     */
    public TextClock clockView;
    /**
     * Hidden at the end of initView and toggled afterwards only by setLoading.
     */
    public ViewGroup progressLayout;
    public ImageView progressImage;

    /**
     * The popups are kept in fields so their own buttons can dismiss them and onPause can close
     * any that are still showing. Each field is replaced every time its picker is opened.
     */
    public CommonPopupWindow classPopup = null;
    public CommonPopupWindow datePopup = null;
    public CommonPopupWindow startDatePopup = null;
    public CommonPopupWindow downloadPopup = null;

    /**
     * Filled only in initData, from the intent extras, when activity_from is "main". Otherwise it
     * stays null, the class picker does not open, and onResume loads nothing.
     */
    public ClassInfoList classList = null;
    /**
     * Replaced by loadStudents, on the network callback thread, whenever a response holds at least
     * one student. The UI reads it after message 102 arrives.
     */
    public StudentInfoList studentList = null;

    /**
     * Index into classList.data used by student loads, export requests, the class label and the
     * detail card. It starts at 0 and changes only through selectClass.
     */
    public int selectedClassIndex = 0;
    /**
     * Index into studentList.data for the detail card and for attendance requests. It survives
     * reloads, and refreshStudentGrid resets it to 0 when a new list is shorter.
     */
    public int selectedStudentIndex = 0;

    public LifecycleController presenter = null;

    /**
     * Created on the first non-empty load in refreshStudentGrid. Later loads reuse it through
     * updateData, so the grid's layout manager and decoration are set up once.
     */
    public StudentAdapter studentAdapter = null;
    /**
     * Read once in initData and passed to each request method as its token argument.
     */
    public String accountToken;

    /**
     * 当前时间
     */
    public int year, month, day;
    /**
     * Month/day text for the day initDefaultDates ran. Each place that chooses between today mode
     * and history mode compares selectedSimpleDate against this value.
     */
    public String todayDate;
    /**
     * Full date of the day initDefaultDates ran. onSubmitDate rejects a picked date that falls
     * after it.
     */
    public String currentFullDate;
    /**
     * The committed selection. The simple form is shown in dateText and compared with todayDate;
     * the full form is sent to the server by loadStudents and submitAttendance.
     */
    public String selectedSimpleDate;
    public String selectedFullDate;
    /**
     * These stay 0 until the date picker first reports a change, and onSubmitDate uses pickedYear
     * 0 to keep year, month and day as they were.
     */
    public int pickedYear = 0;
    public int pickedMonth = 0;
    public int pickedDay = 0;
    /**
     * Staged picker values. showDatePicker seeds them from the current selection, so submitting
     * without touching the picker commits the same date again.
     */
    public String pickedSimpleDate;
    public String pickedFullDate;
    /**
     * Export range in full-date form. showDateRangePicker resets both to today each time it opens,
     * and the two picker listeners update them.
     */
    public String startDate;
    public String endDate;

    /**
     * Folder for downloaded exports, named after the current day under the app's files directory;
     * it is set by prepareExportDir.
     */
    public String exportDirPath;
    /**
     * Set to null in onDestroy. Network callbacks check for null before posting, so results that
     * arrive after destruction are dropped.
     */
    public ActivityHandler handler = null;

    //Activity handler
    public class ActivityHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a finished activity alive;
         * handleMessage returns without work once it is cleared.
         */
        public final WeakReference<AppCompatActivity> activityRef;

        public ActivityHandler(AppCompatActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AttendanceActivity activity = (AttendanceActivity) activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                // Posted by loadStudents after it stores a non-empty studentList. The grid is
                // rebuilt or refreshed first, then the card is redrawn for the clamped selection.
                case 102:
                    activity.refreshStudentGrid();
                    activity.updateStudentCard();
                    break;
                // Posted by submitAttendance after it copies the server's check state into a
                // student. The adapter gets the current history flag and list, and the card shows
                // the new state.
                case 103:
                    activity.studentAdapter.updateData(!activity.todayDate.equals(activity.selectedSimpleDate), activity.studentList);
                    activity.updateStudentCard();
                    break;
                // msg.obj is the export link string from exportExcel. The loading overlay shown
                // when the export started is hidden before the share dialog opens.
                case 104:
                    String retData = (String) msg.obj;
                    AttendanceActivity.this.setLoading(false);
                    AttendanceActivity.this.showShareDialog(activity, retData);
                    break;
                // msg.obj is the JSONObject that downloadFile builds with exactly these two keys
                // once the file is fully written.
                case 105:
                    JSONObject params = (JSONObject) msg.obj;
                    String fileName = params.optString("fileName");
                    String filePath = params.optString("filePath");
                    activity.setLoading(false);
                    activity.showDownloadDialog(fileName, filePath);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: initListener needs the views found by initView, and initDefaultDates
        // inside initData writes into dateText.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        CommonUtils.initWindow(getWindow());
        initView();
        initListener();
        initData();
    }

    /**
     * 初始化控件
     */
    public final void initView() {
        // 返回按钮
        backButton = (ImageView) findViewById(R.id.activity_attend_iv_back);
        //班级筛选框
        classSelectLayout = (LinearLayout) findViewById(R.id.activity_attend_ll_select_class);
        classNameText = (TextView) findViewById(R.id.activity_attend_tv_select_class);
        //日期筛选框
        dateSelectLayout = (LinearLayout) findViewById(R.id.activity_attend_ll_select_date);
        dateText = (TextView) findViewById(R.id.activity_attend_tv_select_date);
        //导出数据
        exportLayout = (LinearLayout) findViewById(R.id.activity_attend_ll_export_data);
        exportButton = (ImageView) findViewById(R.id.activity_attend_iv_export_data);
        //展示学生列表
        studentRecycler = (RecyclerView) findViewById(R.id.activity_attend_rv_student);
        //班级数据为空时展示的界面
        emptyLayout = (LinearLayout) findViewById(R.id.activity_attend_ll_data_empty);
        addDataText = (TextView) findViewById(R.id.activity_attend_tv_add_data);
        //分隔线
        dividerView = (View) findViewById(R.id.activity_attend_v_divide);
        // 学生详情
        attendLayout = (LinearLayout) findViewById(R.id.activity_attend_ll_stu_attend);
        studentNameText = (TextView) findViewById(R.id.activity_attend_tv_name);
        classDetailText = (TextView) findViewById(R.id.activity_attend_tv_class);
        statusText = (TextView) findViewById(R.id.activity_attend_tv_attend_status);
        contentText = (TextView) findViewById(R.id.activity_attend_tv_attend_content);
        statusBgImage = (ImageView) findViewById(R.id.activity_attend_iv_attend_bg);
        titleText = (TextView) findViewById(R.id.activity_attend_tv_attend_title);
        timeText = (TextView) findViewById(R.id.activity_attend_tv_attend_time);
        clockView = (TextClock) findViewById(R.id.activity_attend_tc_current_time);
        // Makes the clock show hours and minutes in 24-hour form.
        SpannableString clockFormat = new SpannableString("HH:mm");
        clockView.setFormat24Hour(clockFormat);
        attendButton = (TextView) findViewById(R.id.activity_attend_tv_attendance);
        //进度条
        progressLayout = (ViewGroup) findViewById(R.id.activity_attend_rl_progress);
        progressImage = (ImageView) findViewById(R.id.activity_attend_iv_progress);
        // The overlay starts hidden; setLoading(true) is the only call that shows it.
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * 初始化控件事件
     */
    public final void initListener() {
        //点击返回上级界面
        backButton.setOnClickListener(this);

        //点击选择班级
        classSelectLayout.setOnClickListener(this);

        //点击选择日期
        dateSelectLayout.setOnClickListener(this);

        //点击导出数据
        exportButton.setOnClickListener(this);

        //点击添加考勤
        attendButton.setOnClickListener(this);

        //点击添加数据
        addDataText.setOnClickListener(this);
    }

    /**
     * 初始化基础数据
     */
    public final void initData() {
        // Read before any request method can run, because requests start only from onResume or
        // user taps.
        accountToken = AppInfo.getToken(this);
        // Built here, on the main thread, so the handler delivers to the UI thread.
        handler = new ActivityHandler(this);
        presenter = new LifecycleController(this);
        // Runs before anything can download, so exportDirPath is set by the time downloadFile uses
        // it.
        prepareExportDir();
        //初始化默认日期
        initDefaultDates();
        //初始化分享组件
        WeChatShareUtil.init(this);

        //获取班级初始数据
        Intent thisIntent = getIntent();
        // The class list is read only when the caller marks itself as "main". On Android 13
        // (TIRAMISU) and later the typed getSerializable overload is used; older versions fall
        // back to the untyped call and a cast.
        if (thisIntent != null) {
            Bundle data = thisIntent.getExtras();
            if (data != null) {
                String activityFrom = data.getString("activity_from");
                if (!TextUtils.isEmpty(activityFrom) && activityFrom.equals("main")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        classList = data.getSerializable("class_list", ClassInfoList.class);
                    } else {
                        classList = (ClassInfoList) data.getSerializable("class_list");
                    }
                }
            }
        }
    }

    //==============================================右上角导出批量文件=========================================================
    //创建当天的导出目录，目录为新建时在后台清理旧文件
    public final void prepareExportDir() {
        // Builds a path of the form files/attendance/<day>, with the day formatted as yyyy-MM-dd,
        // so each calendar day gets its own folder.
        String tempDir = getFilesDir().getAbsolutePath() + "/attendance/";
        this.exportDirPath = tempDir + DateUtils.format("yyyy-MM-dd");
        final File exportDir = new File(this.exportDirPath);
        // Cleanup is queued only when today's folder does not exist yet, so it runs at most once
        // per day per device. The file deletion runs on the shared executor instead of the main
        // thread.
        if (!exportDir.exists()) {
            ExecutorHolder.getExecutor().submit(this::clearOldRecords);
            exportDir.mkdirs();
        }
    }

    //删除7天前下载的文件
    private void clearOldRecords() {
        // Works on the parent attendance folder, which holds the per-day folders.
        final String downloadDir = getFilesDir() + "/attendance/";
        FileUtils.deleteExpiredFiles(downloadDir, 7);
    }

    /**
     * false hides the overlay and returns at once. true shows it and loads the animated wait image
     * at 300 by 300 through Glide each time.
     */
    public final void setLoading(boolean isLoading) {
        if (!isLoading) {
            progressLayout.setVisibility(View.GONE);
            return;
        }
        progressLayout.setVisibility(View.VISIBLE);
        Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(progressImage);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Switching on R.id values needs the NonConstantResourceId suppression above, because
        // resource ids are not compile-time constants in every build setup.
        switch (v.getId()) {
            case R.id.activity_attend_iv_back:
                finish();
                break;
            case R.id.activity_attend_ll_select_class:
                // The picker opens only when the intent supplied at least one class; otherwise the
                // tap does nothing.
                if (classList != null && classList.data != null && classList.data.size() != 0) {
                    showClassPicker(v, classList.data);
                }
                break;
            case R.id.activity_attend_ll_select_date:
                showDatePicker(v);
                break;
            case R.id.activity_attend_iv_export_data:
                // This only opens the range picker; the export request is sent from
                // onSubmitDateRange.
                showDateRangePicker(v);
                break;
            case R.id.activity_attend_tv_add_data: {
                Intent intent = new Intent(this, MineActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("request_type", "add_class_data");
                intent.putExtras(bundle);
                // Request code 106 pairs with the check in onActivityResult, which reloads
                // students when the result code is 107.
                startActivityIfNeeded(intent, 106);
                break;
            }
            case R.id.activity_attend_tv_attendance:
                // Taps that CommonUtils.isFastClick reports as too quick are dropped, so one
                // burst of taps sends one request.
                if (!CommonUtils.isFastClick()) {
                    submitAttendance(this, accountToken, selectedFullDate);
                }
                break;
        }
    }

    /**
     * Cancelling leaves startDate and endDate as last picked; they are reset to today the next
     * time the range picker opens.
     */
    private void onCancelStartDate(View v) {
        startDatePopup.dismiss();
    }

    /**
     * The range is accepted when start is strictly before end, or when both are non-empty and
     * equal. With the defaults (both today), isStartBeforeEnd returns false but the dates are
     * equal, so the export goes ahead. A start after the end fails both tests and shows a toast.
     */
    private void onSubmitDateRange(View v) {
        //开始日期早于结束日期，或两者为同一天时才导出
        if (!this.isStartBeforeEnd(this.startDate, this.endDate)
                && (TextUtils.isEmpty(this.startDate) || TextUtils.isEmpty(this.endDate) || !this.startDate.equals(this.endDate))) {
            Toast.makeText(AttendanceActivity.this, "请选择有效的时间", Toast.LENGTH_SHORT).show();
            return;
        }
        this.startDatePopup.dismiss();
        exportExcel(AttendanceActivity.this, this.accountToken, this.startDate, this.endDate);
    }

    //判断开始时间要小于结束时间
    public final boolean isStartBeforeEnd(String startDate, String endDate) {
        if (TextUtils.isEmpty(startDate) || TextUtils.isEmpty(endDate)) {
            return false;
        }
        final String dateFormatter = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatter);
        Date start;
        Date end;
        try {
            start = sdf.parse(startDate);
            end = sdf.parse(endDate);
        } catch (ParseException e) {
            return false;
        }
        // The single bar evaluates both null checks, which gives the same result as the
        // short-circuit form here.
        if (start == null | end == null) {
            return false;
        }
        return start.before(end);
    }

    /**
     * Sends a getExcel request for the selected class and the given range. The loading overlay is
     * shown before the request goes out, and every failure branch hides it again. A successful
     * reply continues as message 104 with the link.
     */
    public final void exportExcel(Context context, String token, String startDate, String endDate) {
        final ClassInfoList.ClassInfo classInfo = classList.data.get(selectedClassIndex);
        if (classInfo == null) return;
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("type", "getExcel");
            jsonData.put("classid", classInfo.id);
            jsonData.put("begintime", startDate);
            jsonData.put("endtime", endDate);
            jsonData.put("cmd", "cmdClassCheck");
            setLoading(true);
            final String requestTarget = "GeneralAddvalue";
            // The envelope names the user the request acts for, as the sibling screens do; the
            // account token travels in the request header.
            JSONObject jsonObject = UserStatusRequests.buildRequest(AppInfo.getUserId(context), "", requestTarget, "", jsonData);
            if (jsonObject != null) {
                HttpClient.post(context, jsonObject, "/app/mathAppCenterApi", new HttpClient.ResponseCallback() {
                    @Override
                    public void onFailure(int code, JSONObject msg) {
                        final String causeText = msg.optString("cause");
                        runOnUiThread(() -> showError(context, causeText));
                    }

                    @Override
                    public void onResponse(JSONObject responseData) {
                        // The regex "\\\\" matches a single backslash, so every backslash is
                        // removed from the data string; an escaped slash such as \/ becomes /.
                        final String retData = responseData.optString("data").replaceAll("\\\\", "");
                        // A null handler means the activity is destroyed, so no share dialog is
                        // opened.
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(104, retData));
                        }
                    }

                    private void showError(Context context, String msg) {
                        AttendanceActivity.this.setLoading(false);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // A null envelope from buildRequest counts as bad parameters; the overlay is
                // hidden and no request is sent.
                AttendanceActivity.this.setLoading(false);
                Toast.makeText(this, "请求参数异常", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException exception) {
            AttendanceActivity.this.setLoading(false);
            Toast.makeText(this, "请求参数异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A new adapter and popup are built on each open, so the list always shows the current
     * selectedClassIndex highlighted. The adapter reports taps to selectClass.
     */
    public final void showClassPicker(View v, List<ClassInfoList.ClassInfo> items) {
        final View view = LayoutInflater.from(this).inflate(R.layout.pop_window_attend_class, null);
        RecyclerView rvClass = (RecyclerView) view.findViewById(R.id.pop_window_rv_class);
        rvClass.setLayoutManager(new LinearLayoutManager(this));
        rvClass.setAdapter(new ClassAdapter(this, items, selectedClassIndex, this::selectClass));
        classPopup = new CommonPopupWindow.Builder(this)
                .setView(view)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                .setFocusable(true)
                .setOutsideTouchable(false)
                .create()
                .showAsDropDown(v, 10, 2);
    }

    /**
     * The date stays as it is, so switching class reloads the new class for the same selected
     * date. selectedStudentIndex is not reset here; refreshStudentGrid clamps it if the new list
     * is shorter.
     */
    private void selectClass(int position) {
        selectedClassIndex = position;
        classNameText.setText(classList.data.get(position).className);
        classPopup.dismiss();
        loadStudents(this, accountToken, classList.data.get(position).id, selectedFullDate);
    }

    /**
     * Calendar months are zero-based, so 1 is added before formatting. A Calendar month of 0 is
     * written as 1. All selection and range fields start at today, so the first load is in today
     * mode.
     */
    public final void initDefaultDates() {
        final Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        //设置默认日期
        String defaultSimpleDate = String.format(getResources().getString(R.string.attend_simple_date), month + 1, day);
        todayDate = defaultSimpleDate;
        selectedSimpleDate = defaultSimpleDate;
        dateText.setText(defaultSimpleDate);

        // startDate, endDate, selectedFullDate and currentFullDate all start as the same string.
        String defaultFullDate = String.format(getResources().getString(R.string.attend_full_date), year, month + 1, day);
        endDate = defaultFullDate;
        startDate = defaultFullDate;
        selectedFullDate = defaultFullDate;
        currentFullDate = defaultFullDate;
    }

    /**
     * Splitting on "-" and parsing three integers requires the attend_full_date format to produce
     * dash-separated numbers; the 1 is subtracted again to get back the picker's zero-based month.
     */
    public final void showDatePicker(View v) {
        String[] currentDates = selectedFullDate.split("-");
        year = Integer.parseInt(currentDates[0]);
        month = Integer.parseInt(currentDates[1]) - 1;
        day = Integer.parseInt(currentDates[2]);

        // Resetting the staged dates here means a submit with no picker change commits the current
        // selection again.
        pickedFullDate = selectedFullDate;
        pickedSimpleDate = selectedSimpleDate;

        final View view = LayoutInflater.from(this).inflate(R.layout.pop_window_attend_date, null);
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.pop_window_date_picker);
        TextView cancelText = (TextView) view.findViewById(R.id.pop_window_tv_cancel);
        TextView submitText = (TextView) view.findViewById(R.id.pop_window_tv_submit);
        cancelText.setOnClickListener(this::onCancelDate);
        submitText.setOnClickListener(this::onSubmitDate);
        // The listener fires only when the user changes the date; it stages the values and changes
        // nothing on screen.
        datePicker.init(year, month, day, (view1, year, monthOfYear, dayOfMonth) -> onDatePicked(view1, year, monthOfYear, dayOfMonth));
        datePopup = new CommonPopupWindow.Builder(this)
                .setView(view)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                .setFocusable(true)
                .setOutsideTouchable(false)
                .create()
                .showAsDropDown(v, 10, 2);
    }

    /**
     * Stores the picked values in both date formats. monthOfYear is zero-based, so 1 is added for
     * display and for the request date.
     */
    private void onDatePicked(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.pickedYear = year;
        this.pickedMonth = monthOfYear;
        this.pickedDay = dayOfMonth;
        this.pickedFullDate = String.format(getResources().getString(R.string.attend_full_date), year, monthOfYear + 1, dayOfMonth);
        this.pickedSimpleDate = String.format(getResources().getString(R.string.attend_simple_date), monthOfYear + 1, dayOfMonth);
    }

    private void onCancelDate(View v) {
        datePopup.dismiss();
    }

    /**
     * The date is rejected when today is strictly before it, so future dates show a toast. Today
     * or any earlier date passes, because equal dates make isStartBeforeEnd false. An accepted
     * date is committed, shown, and used to reload the selected class when classes exist.
     */
    private void onSubmitDate(View v) {
        if (this.isStartBeforeEnd(this.currentFullDate, this.pickedFullDate)) {
            Toast.makeText(AttendanceActivity.this, "请选择有效的时间", Toast.LENGTH_SHORT).show();
            return;
        }
        this.datePopup.dismiss();
        if (pickedSimpleDate != null) {
            this.selectedSimpleDate = pickedSimpleDate;
        }
        if (pickedFullDate != null) {
            this.selectedFullDate = pickedFullDate;
        }
        // pickedYear is 0 only before the picker has ever reported a change, so the numeric fields
        // are copied only after a real pick.
        if (pickedYear != 0) {
            this.year = pickedYear;
            this.month = pickedMonth;
            this.day = pickedDay;
        }
        dateText.setText(this.selectedSimpleDate);
        if (classList != null && classList.data != null && classList.data.size() > 0) {
            loadStudents(AttendanceActivity.this, accountToken, classList.data.get(selectedClassIndex).id, selectedFullDate);
        }
    }

    /**
     * An empty or missing list returns before any view changes. Example: if index 7 was selected
     * and the new list has 5 students, the selection resets to 0 before binding.
     */
    public final void refreshStudentGrid() {
        if (studentList == null || studentList.data == null || studentList.data.size() == 0) return;
        if (selectedStudentIndex >= studentList.data.size()) {
            selectedStudentIndex = 0;
        }
        setContentVisible(true);
        if (studentAdapter == null) {
            // History mode is on when the selected date differs from today. This flag is
            // recomputed on every refresh because the date can change between loads.
            studentAdapter = new StudentAdapter(this, !todayDate.equals(selectedSimpleDate), selectedStudentIndex,
                    studentList, this::onStudentSelected);
            // The grid has five columns. The spacing decoration is added only when the adapter is
            // first created, because each addItemDecoration call adds another decoration and would
            // stack the spacing on later reloads.
            final int spanCount = 5;
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
            studentRecycler.setLayoutManager(gridLayoutManager);
            studentRecycler.addItemDecoration(new GridSpacingDecoration(this, 20, 12));
            studentRecycler.setAdapter(studentAdapter);
        } else {
            // The selection is copied before updateData, because updateData calls
            // notifyDataSetChanged and the rebind reads selectedPosition.
            studentAdapter.selectedPosition = selectedStudentIndex;
            studentAdapter.updateData(!todayDate.equals(selectedSimpleDate), studentList);
        }
    }

    /**
     * The adapter has already moved its highlight before calling here, so only the detail card
     * needs redrawing.
     */
    private void onStudentSelected(int position) {
        Log.i("Attend_onStuItemClick", "position = " + position + ", selectedStudentIndex = " + selectedStudentIndex);
        selectedStudentIndex = position;
        updateStudentCard();
    }

    /**
     * emptyLayout always takes the opposite state of the other four views, so exactly one of the
     * list and the empty prompt is visible.
     */
    public final void setContentVisible(boolean isVisible) {
        exportLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        studentRecycler.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        emptyLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        dividerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        attendLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each guard returns without changing views, so the card keeps its previous content when lists
     * or indexes are not usable.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateStudentCard() {
        if (classList == null || classList.data == null || classList.data.size() == 0) {
            return;
        }
        if (studentList == null || studentList.data == null || studentList.data.size() == 0) {
            return;
        }
        if (selectedClassIndex >= classList.data.size()) {
            return;
        }
        if (selectedStudentIndex >= studentList.data.size()) {
            return;
        }

        setContentVisible(true);
        final ClassInfoList.ClassInfo currentClass = classList.data.get(selectedClassIndex);
        final StudentInfoList.StudentInfo currentStudent = studentList.data.get(selectedStudentIndex);
        studentNameText.setText(currentStudent.userName);
        classDetailText.setText(currentClass.className);
        // In today mode isCheckIn 1 shows the unattended state and any other value shows attended.
        // In history mode 0 shows attended and any other value shows unattended. So only 0 and 1
        // display the same way in both modes.
        if (todayDate.equals(selectedSimpleDate)) {
            if (currentStudent.isCheckIn == 1) {
                statusText.setVisibility(View.GONE);
                contentText.setText(getResources().getText(R.string.student_today_unattended));
                statusBgImage.setImageDrawable(getResources().getDrawable(R.mipmap.img_today_unattended_bg, getTheme()));
                titleText.setText(getResources().getText(R.string.current_time));
                timeText.setVisibility(View.GONE);
                clockView.setVisibility(View.VISIBLE);
                attendButton.setText(getResources().getText(R.string.click_to_attend));
            } else {
                statusText.setVisibility(View.VISIBLE);
                statusText.setBackground(getResources().getDrawable(R.drawable.shape_round_blue, getTheme()));
                contentText.setText(formatAttendedText(currentStudent.checkInTime));
                statusBgImage.setImageDrawable(getResources().getDrawable(R.mipmap.img_today_attended_bg, getTheme()));
                titleText.setText(getResources().getText(R.string.current_time));
                timeText.setVisibility(View.GONE);
                clockView.setVisibility(View.VISIBLE);
                attendButton.setText(getResources().getText(R.string.cancel_to_attend));
            }
        } else {
            if (currentStudent.isCheckIn == 0) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setBackground(getResources().getDrawable(R.drawable.shape_round_blue, getTheme()));
                contentText.setText(formatAttendedText(currentStudent.checkInTime));
                statusBgImage.setImageDrawable(getResources().getDrawable(R.mipmap.img_today_attended_bg, getTheme()));
                titleText.setText(getResources().getText(R.string.current_time));
                // History mode replaces the live clock with the selected date text.
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(selectedSimpleDate);
                clockView.setVisibility(View.GONE);
                attendButton.setText(getResources().getText(R.string.cancel_to_attend));
            } else {
                statusText.setVisibility(View.VISIBLE);
                statusText.setBackground(getResources().getDrawable(R.drawable.shape_round_red, getTheme()));
                contentText.setText(getResources().getText(R.string.student_today_unattended));
                statusBgImage.setImageDrawable(getResources().getDrawable(R.mipmap.img_history_unattended_bg, getTheme()));
                titleText.setText(getResources().getText(R.string.current_time));
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(selectedSimpleDate);
                clockView.setVisibility(View.GONE);
                attendButton.setText(getResources().getText(R.string.append_to_attend));
            }
        }
    }

    @SuppressLint("StringFormatMatches")
    public final String formatAttendedText(String checkTime) {
        String text = "";
        if (TextUtils.isEmpty(checkTime)) {
            text = getResources().getText(R.string.student_today_attended).toString();
        } else {
            if (checkTime.length() > 10) {
                final String[] times = checkTime.split(" ", 2);
                final String timePart = times[1];
                final String[] array = timePart.split(":");
                text = String.format(getResources().getString(R.string.student_today_attended_date), array[0], array[1]);
            } else {
                text = String.format(getResources().getString(R.string.student_today_attended_time), checkTime);
            }
        }
        return text;
    }

    /**
     * Sends one "add" request for the student at selectedStudentIndex, so studentList must already
     * be loaded. The reply's check state replaces the student's local values and is shown through
     * message 103.
     */
    public final void submitAttendance(Context context, String token, String attendDate) {
        final StudentInfoList.StudentInfo currentStudent = studentList.data.get(selectedStudentIndex);
        if (currentStudent == null) {
            return;
        }

        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("type", "add");
            jsonData.put("userid", currentStudent.userId);
            jsonData.put("classid", currentStudent.classInfoId);
            // A checkId of -1 is left out of the request; any other value is sent as the record
            // id.
            if (currentStudent.checkId != -1) {
                jsonData.put("id", currentStudent.checkId);
            }
            // The date is attached only in history mode; today-mode requests carry no checktime.
            if (!todayDate.equals(selectedSimpleDate)) {
                jsonData.put("checktime", attendDate);
            }
            jsonData.put("cmd", "cmdClassCheck");
            final String requestTarget = "GeneralAddvalue";
            JSONObject jsonObject = UserStatusRequests.buildRequest(AppInfo.getUserId(context), "", requestTarget, "", jsonData);
            if (jsonObject != null) {
                HttpClient.post(context, jsonObject, "/app/mathAppCenterApi", new HttpClient.ResponseCallback() {
                    @Override
                    public void onFailure(int code, JSONObject msg) {
                        final String causeText = msg.optString("cause");
                        runOnUiThread(() -> {
                            Toast.makeText(context, causeText, Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onResponse(JSONObject responseData) {
                        if (responseData != null && responseData.has("data")) {
                            final JSONObject data = responseData.optJSONObject("data");
                            if (data != null) {
                                // optInt returns 0 for a missing key, so a reply without isCheck
                                // is displayed as attended.
                                final int isCheck = data.optInt("isCheck");
                                final String checkTime = data.optString("checkTime");
                                final int id = data.optInt("id");

                                // The student the request was sent for is updated when the
                                // response arrives. The server's isCheck, checkTime and id replace
                                // the local values, so the next tap sends the updated id.
                                final StudentInfoList.StudentInfo selectedStudent = currentStudent;
                                selectedStudent.isCheckIn = isCheck;
                                selectedStudent.checkInTime = checkTime;
                                selectedStudent.checkId = id;
                                // The fields were changed on the object itself. If a reload has
                                // replaced studentList in the meantime, indexOf returns -1,
                                // nothing is written, and the new list keeps its own values.
                                final int studentIndex = studentList.data.indexOf(selectedStudent);
                                if (studentIndex >= 0) {
                                    studentList.data.set(studentIndex, selectedStudent);
                                }
                                if (handler != null) {
                                    handler.sendMessage(handler.obtainMessage(103, selectedStudent));
                                }
                            }
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            } else {
                Toast.makeText(this, "请求参数异常", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException exception) {
            Toast.makeText(this, "请求参数异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the student list of one class for one date, parses the whole reply with Gson, and
     * either shows the empty state or stores the list and posts message 102.
     */
    public final void loadStudents(Context context, String token, int classId, String attendDate) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("cmd", "cmdClassCheck");
            jsonData.put("type", "getList");
            jsonData.put("classid", classId);
            jsonData.put("time", attendDate);
            final String requestTarget = "GeneralAddvalue";
            JSONObject requestBody = UserStatusRequests.buildRequest(AppInfo.getUserId(context), "", requestTarget, "", jsonData);
            if (requestBody != null) {
                HttpClient.post(context, requestBody, "/app/mathAppCenterApi", new HttpClient.ResponseCallback() {
                    @Override
                    public void onFailure(int code, JSONObject msg) {
                        final String causeText = msg.optString("cause");
                        runOnUiThread(() -> {
                            showError(context, causeText);
                        });
                    }

                    @Override
                    public void onResponse(JSONObject responseData) {
                        Log.i("AttendanceActivity", "getStudentData result: " + responseData);
                        try {
                            Gson gson = new Gson();
                            // String.valueOf turns a null reply into the text "null", for which
                            // Gson returns null, so that case falls into the empty-list branch.
                            StudentInfoList data = gson.fromJson(String.valueOf(responseData), StudentInfoList.class);
                            if (data == null || data.data == null || data.data.size() == 0) {
                                runOnUiThread(() -> {
                                    showEmptyList(context);
                                });
                            } else {
                                // Assigned on the callback thread before the message is sent, so
                                // the handler reads the new list when message 102 runs.
                                studentList = data;
                                if (handler != null) {
                                    handler.sendMessage(handler.obtainMessage(102, data));
                                }
                            }
                        } catch (Exception exception) {
                            runOnUiThread(() -> {
                                Toast.makeText(context, "请求参数异常", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }

                    // Failures and empty lists both switch to the empty layout, which shows the
                    // add-data entry.
                    private void showError(Context context, String msg) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        AttendanceActivity.this.setContentVisible(false);
                    }

                    private void showEmptyList(Context context) {
                        Toast.makeText(context, "学生列表数据为空", Toast.LENGTH_SHORT).show();
                        AttendanceActivity.this.setContentVisible(false);
                    }
                });
            } else {
                Toast.makeText(this, "请求参数异常", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException exception) {
            Toast.makeText(this, "请求参数异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The popup fills the screen and is centred on the window's decor view. Confirm dismisses it
     * and then hands the file to shareToWeChat.
     */
    public final void showDownloadDialog(String fileName, String filePath) {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_download_test_paper, null);
        view.findViewById(R.id.dialog_download_test_paper_tv_cancel)
                .setOnClickListener(this::onCancelDownload);
        view.findViewById(R.id.dialog_download_test_paper_tv_submit)
                .setOnClickListener(v -> onConfirmDownload(fileName, filePath, v));
        downloadPopup = new CommonPopupWindow.Builder(this)
                .setView(view)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                .setFocusable(true)
                .setOutsideTouchable(false)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void onCancelDownload(View v) {
        if (this.downloadPopup != null && this.downloadPopup.isShowing()) {
            this.downloadPopup.dismiss();
        }
    }

    private void onConfirmDownload(String fileName, String filePath, View v) {
        if (this.downloadPopup != null && this.downloadPopup.isShowing()) {
            this.downloadPopup.dismiss();
        }
        shareToWeChat(fileName, filePath);
    }

    /**
     * Both pickers and both range fields start at today on every open, so an earlier range is not
     * remembered. The popup is shifted 620 pixels left of the anchor.
     */
    public final void showDateRangePicker(View v) {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        final String todayDate = String.format(getResources().getString(R.string.attend_full_date), year, month + 1, day);
        this.startDate = todayDate;
        this.endDate = todayDate;

        final View view = LayoutInflater.from(this).inflate(R.layout.pop_window_attend_select_date, null);
        DatePicker startDatePicker = (DatePicker) view.findViewById(R.id.pop_window_select_date_start_picker);
        DatePicker endDatePicker = (DatePicker) view.findViewById(R.id.pop_window_select_date_end_picker);
        TextView cancelText = (TextView) view.findViewById(R.id.pop_window_select_date_tv_cancel);
        TextView submitText = (TextView) view.findViewById(R.id.pop_window_select_date_tv_submit);
        cancelText.setOnClickListener(this::onCancelStartDate);
        submitText.setOnClickListener(this::onSubmitDateRange);
        startDatePicker.init(year, month, day, (view2, year1, monthOfYear, dayOfMonth) -> onStartDateChanged(view2, year1, monthOfYear, dayOfMonth));
        endDatePicker.init(year, month, day, (view22, year1, monthOfYear, dayOfMonth) -> onEndDateChanged(view22, year1, monthOfYear, dayOfMonth));
        startDatePopup = new CommonPopupWindow.Builder(this)
                .setView(view)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                .setFocusable(true)
                .setOutsideTouchable(false)
                .create()
                .showAsDropDown(v, -620, 10);
    }

    private void onStartDateChanged(DatePicker datePicker, int year, int month, int day) {
        startDate = String.format(getResources().getString(R.string.attend_full_date), year, month + 1, day);
    }

    private void onEndDateChanged(DatePicker datePicker, int year, int month, int day) {
        endDate = String.format(getResources().getString(R.string.attend_full_date), year, month + 1, day);
    }

    /**
     * The file path is shared only when WeChat is installed. Otherwise a hint snackbar shows for
     * 5000 ms, overriding the LENGTH_LONG it was created with, and its action only dismisses it.
     */
    public final void shareToWeChat(String fileName, String filePath) {
        if (WeChatShareUtil.isWeChatInstalled(AttendanceActivity.this)) {
            WeChatShareUtil util = new WeChatShareUtil(AttendanceActivity.this);
            util.shareFile(filePath, fileName, null, 0);
        } else {
            Snackbar snackbar = createSnackbar(findViewById(R.id.activity_attend_ll_content), getString(R.string.wechat_hint));
            snackbar.setAction("了解", v -> snackbar.dismiss()).setDuration(5000).show();
        }
    }

    /**
     * Copies the snackbar's own width and height into new FrameLayout params with a 50 dp bottom
     * margin, centred at the bottom. Padding is in raw pixels and both texts are set to 20 sp.
     */
    public final Snackbar createSnackbar(View v, String text) {
        Snackbar snackbar = Snackbar.make(v, text, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setPadding(16, 12, 16, 12);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(snackbarView.getLayoutParams().width, snackbarView.getLayoutParams().height);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams.bottomMargin = CommonUtils.dpToPx(this, 50);
        TextView snackTv = snackbarView.findViewById(R.id.snackbar_text);
        snackTv.setTextSize(20);
        snackTv.setTextColor(getColor(R.color.white));
        TextView gotoTv = snackbarView.findViewById(R.id.snackbar_action);
        gotoTv.setTextSize(20);
        gotoTv.setTextColor(getColor(R.color.blue_light));
        snackbarView.setLayoutParams(layoutParams);
        return snackbar;
    }

    /**
     * The local name is whatever follows the last '/' in the URL; a link ending in /report.xls is
     * saved as report.xls in today's folder. A file of that name is deleted first. OkHttp delivers
     * the callbacks on its own threads, so UI work goes through runOnUiThread or the handler.
     */
    public final void downloadFile(Context context, String fileUrl) {
        int lastIndex = fileUrl.lastIndexOf('/');
        String fileName = fileUrl.substring(lastIndex + 1);
        File file = new File(exportDirPath, fileName);
        if (file.isFile() && file.exists()) {
            file.delete();
        }
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        client.newCall(builder.get().url(fileUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("downloadFile", "生成文件失败,请返回重试！");
                runOnUiThread(() -> {
                    showGenerateFailed(context);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                // The body is streamed in 2048-byte chunks until read returns -1, so a file of any
                // size is written without loading it whole into memory.
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                try {
                    ResponseBody body = response.body();
                    Objects.requireNonNull(body);
                    is = body.byteStream();
                    File file = new File(exportDirPath, fileName);
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    // Message 105, and with it the share prompt, is sent only after the last chunk
                    // has been written and flushed.
                    fos.flush();
                    JSONObject message = new JSONObject();
                    message.put("fileName", fileName);
                    message.put("filePath", file.getPath());
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(105, message));
                    }
                } catch (IOException | JSONException e) {
                    runOnUiThread(() -> {
                        showDownloadFailed(context);
                    });
                } finally {
                    // Both streams are closed whatever the outcome. A failure while closing shows
                    // the same download-failed toast a second time.
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        runOnUiThread(() -> {
                            showDownloadFailedOnClose(context);
                        });
                    }
                }
            }

            private void showGenerateFailed(Context context) {
                AttendanceActivity.this.setLoading(false);
                Toast.makeText(context, "生成文件失败,请返回重试！", Toast.LENGTH_SHORT).show();
            }

            private void showDownloadFailed(Context context) {
                AttendanceActivity.this.setLoading(false);
                Toast.makeText(context, "文件下载失败", Toast.LENGTH_SHORT).show();
            }

            private void showDownloadFailedOnClose(Context context) {
                AttendanceActivity.this.setLoading(false);
                Toast.makeText(context, "文件下载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 106 (the add-data screen) with result 107 triggers a reload, and that
        // reload uses the selected class.
        if (requestCode == 106 && resultCode == 107) {
            // The index check keeps the reload from running with a selection that lies outside the
            // list.
            if (classList != null && classList.data != null && selectedClassIndex < classList.data.size()) {
                loadStudents(AttendanceActivity.this, accountToken, classList.data.get(selectedClassIndex).id, selectedFullDate);
            }
        }
    }

    /**
     * onResume also runs right after onCreate, so this is where the first student load happens.
     * Every return to the screen reloads the selected class for the selected date.
     */
    @Override
    public void onResume() {
        super.onResume();
        presenter.resume();
        if (classList != null && classList.data != null && !classList.data.isEmpty()
                && selectedClassIndex < classList.data.size()) {
            classNameText.setText(classList.data.get(selectedClassIndex).className);
            loadStudents(this, accountToken, classList.data.get(selectedClassIndex).id, selectedFullDate);
        }
    }

    /**
     * Any of the four popups still open is dismissed so that none outlives the visible window.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.pause();
        }
        if (classPopup != null && classPopup.isShowing()) {
            classPopup.dismiss();
        }
        if (datePopup != null && datePopup.isShowing()) {
            datePopup.dismiss();
        }
        if (startDatePopup != null && startDatePopup.isShowing()) {
            startDatePopup.dismiss();
        }
        if (downloadPopup != null && downloadPopup.isShowing()) {
            downloadPopup.dismiss();
        }
    }

    /**
     * Clearing the queue drops pending 102 to 105 messages. With handler set to null, callbacks
     * that finish later skip posting.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Encodes the text as a QR matrix and copies it row by row into ARGB pixels, black for set
     * modules and white otherwise. Example: with a width of 350, the module at x 3, y 2 goes to
     * index 2*350+3 = 703. Returns null when encoding fails.
     */
    public final Bitmap createQrBitmap(String content, int width, int height) {
        final QRCodeWriter writer = new QRCodeWriter();
        final Map<EncodeHintType, String> hints = new HashMap<EncodeHintType, String>();
        //内容所使用字符集编码
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            //生成二维码
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * w + x] = 0xff000000;
                    } else {
                        pixels[y * w + x] = 0xffffffff;
                    }
                }
            }
            //生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the share dialog for an export link. The WeChat option downloads and then shares, and
     * the QR option shows an enlarged code. Both QR images come from one 350 by 350 bitmap; when
     * it is null they stay empty.
     */
    public final void showShareDialog(AttendanceActivity activity, String retData) {
        final AppDialog shareDialog = new AppDialog(this, R.style.mydialog);
        shareDialog.setContentView(R.layout.share_dialog);

        final ViewGroup wechatLayout = (ViewGroup) shareDialog.findViewById(R.id.share_dialog_wechat);
        final ViewGroup qrLayout = (ViewGroup) shareDialog.findViewById(R.id.share_dialog_QRCode);
        final ViewGroup bigQrLayout = (ViewGroup) shareDialog.findViewById(R.id.share_dialog_QRCode_big);
        final ImageView bigQrImage = (ImageView) shareDialog.findViewById(R.id.share_dialog_QRCode_big_pic);
        final ImageView bigQrCloseImage = (ImageView) shareDialog.findViewById(R.id.share_dialog_QRCode_big_cancel);
        final ImageView qrImage = (ImageView) shareDialog.findViewById(R.id.share_dialog_iv_qrcode);

        // The dialog closes right away. The download goes on in the background and reopens the
        // flow through message 105.
        wechatLayout.setOnClickListener(v -> {
            activity.downloadFile(activity, retData);
            shareDialog.dismiss();
        });

        qrLayout.setOnClickListener(v -> {
            bigQrLayout.setVisibility(View.VISIBLE);
            // Both options are made unclickable while the enlarged code is open, so taps on the
            // overlay do not reach them; closing the overlay enables them again.
            wechatLayout.setClickable(false);
            qrLayout.setClickable(false);
        });

        bigQrCloseImage.setOnClickListener(v -> {
            bigQrLayout.setVisibility(View.GONE);
            wechatLayout.setClickable(true);
            qrLayout.setClickable(true);
        });

        Bitmap qrBitmap = createQrBitmap(retData, 350, 350);
        if (qrBitmap != null) {
            Glide.with(this).load(qrBitmap).into(qrImage);
            Glide.with(this).load(qrBitmap).into(bigQrImage);
        }
        shareDialog.show();
    }

    /**
     * Keeps the context only to convert the stored dp values. Layout managers other than
     * GridLayoutManager get no offsets.
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        public final int horizontalSpacing, verticalSpacing;
        public final Context context;

        public GridSpacingDecoration(Context context, int horizontalSpacing, int verticalSpacing) {
            this.context = context;
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                // Each item gets the same spacing on every side, converted through
                // CommonUtils.dpToPx. Two neighbours therefore sit 20+20 = 40 dp apart
                // horizontally and 12+12 = 24 dp apart vertically.
                outRect.set(CommonUtils.dpToPx(context, horizontalSpacing), CommonUtils.dpToPx(context, verticalSpacing), CommonUtils.dpToPx(context, horizontalSpacing), CommonUtils.dpToPx(context, verticalSpacing));
            }
        }
    }

    /**
     * Highlights the row at selectedPosition. A tap reports the position to the listener first and
     * then moves the highlight; in this screen the listener also dismisses the popup.
     */
    public static class ClassAdapter extends RecyclerView.Adapter<ClassViewHolder> {
        public final Context context;
        public final OnClassClickListener listener;
        public List<ClassInfoList.ClassInfo> classes;
        public int selectedPosition = 0;

        public ClassAdapter(Context context, List<ClassInfoList.ClassInfo> classInfoList, int selectedPosition,
                            OnClassClickListener listener) {
            this.context = context;
            classes = classInfoList;
            this.selectedPosition = selectedPosition;
            this.listener = listener;
        }

        @Override
        public ClassViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_class_attend, parent, false);
            return new ClassViewHolder(view);
        }

        @SuppressLint({"UseCompatLoadingForDrawables", "NotifyDataSetChanged"})
        @Override
        public void onBindViewHolder(ClassViewHolder holder, @SuppressLint("RecyclerView") int position) {
            final ClassInfoList.ClassInfo currentClass = classes.get(position);
            holder.nameView.setText(currentClass.className);
            // The selected row gets the selected state and white text; the others get the black_9
            // colour.
            boolean isSelected = position == selectedPosition;
            holder.nameView.setSelected(isSelected);
            holder.nameView.setTextColor(context.getResources().getColor(isSelected ? R.color.white : R.color.black_9, context.getTheme()));
            holder.nameView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemSelected(position);
                }
                selectedPosition = position;
                // Rebinding every row clears the old highlight as well as setting the new one.
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }
    }

    public static class ClassViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;

        public ClassViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.rv_class_attend_name);
        }
    }

    /**
     * Colours each student by attendance, where isCheckIn 0 means attended. isHistoryMode chooses
     * between the today and history selector sets, and the selected cell gets the selected state.
     */
    public static class StudentAdapter extends RecyclerView.Adapter<StudentViewHolder> {
        public final Context context;
        public final OnStudentClickListener listener;
        public StudentInfoList students;
        public int selectedPosition;
        public boolean isHistoryMode;

        public StudentAdapter(Context context, boolean isHistoryMode, int selectedPosition, StudentInfoList students, OnStudentClickListener listener) {
            this.context = context;
            this.isHistoryMode = isHistoryMode;
            this.selectedPosition = selectedPosition;
            this.students = students;
            this.listener = listener;
        }

        @Override
        public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_student_attend, parent, false);
            return new StudentViewHolder(view);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(StudentViewHolder holder, @SuppressLint("RecyclerView") int position) {
            final StudentInfoList.StudentInfo currentStudent = students.data.get(position);
            holder.nameView.setText(currentStudent.userName);
            boolean isAttended = currentStudent.isCheckIn == 0;
            // These defaults are overwritten in both branches below.
            int background = R.drawable.selector_today_attended;
            int textColor = R.color.blue_59f;
            if (!isHistoryMode) {
                background = isAttended ? R.drawable.selector_today_attended : R.drawable.selector_today_unattended;
                textColor = isAttended ? R.color.blue_59f : R.color.black_3;
            } else {
                background = isAttended ? R.drawable.selector_history_attended : R.drawable.selector_history_unattended;
                textColor = isAttended ? R.color.blue_59f : R.color.red_e31;
            }
            holder.nameView.setBackground(context.getResources().getDrawable(background, context.getTheme()));
            holder.nameView.setTextColor(context.getResources().getColor(textColor, context.getTheme()));
            holder.nameView.setSelected(selectedPosition == position);
            // The highlight moves before the listener runs, so the activity only needs to update
            // its card.
            holder.nameView.setOnClickListener(view -> {
                selectedPosition = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemSelected(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads students.data directly; refreshStudentGrid binds only lists with at least one
            // student.
            return students.data.size();
        }

        /**
         * Replaces both the mode and the list, then rebinds every cell so colours follow the new
         * check states.
         */
        public void updateData(boolean isHistoryMode, StudentInfoList students) {
            this.isHistoryMode = isHistoryMode;
            this.students = students;
            notifyDataSetChanged();
        }
    }

    public static class StudentViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public StudentViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.rv_student_attend_name);
        }
    }

    /**
     * Matches selectClass by method reference; the position is an index into the class list given
     * to ClassAdapter.
     */
    public interface OnClassClickListener {
        void onItemSelected(int position);
    }

    /**
     * Matches onStudentSelected by method reference; the position is an index into
     * studentList.data.
     */
    public interface OnStudentClickListener {
        void onItemSelected(int position);
    }
}
