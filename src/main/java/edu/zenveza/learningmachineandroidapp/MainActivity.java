/*
 * The home activity switches among three panels in one layout: login, phone binding and the home
 * entries. showPage reads the current intent's extras and the saved user to choose a panel, and it
 * runs at creation and again for each new intent. The bind flow clears the intent before the user
 * info fetch reports back, so that later call opens the home. Each home entry checks its own
 * permission key first. The student picker answers through onActivityResult under request code 1,
 * and the class list for attendance arrives as a Handler message.
 */
package edu.zenveza.learningmachineandroidapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.wechat.WechatAuthHelper;
import app.upload.ServerConfig;
import edu.zenveza.learningmachineandroidapp.activity.SelectIdentityActivity;
import edu.zenveza.learningmachineandroidapp.activity.CameraActivity;
import app.permission.PermissionManager;

import edu.zenveza.learningmachineandroidapp.Bean.ClassInfoList;
import edu.zenveza.learningmachineandroidapp.Bean.ClassUserInfo;
import edu.zenveza.learningmachineandroidapp.attendance.AttendanceActivity;
import edu.zenveza.learningmachineandroidapp.method.SelectGradeDialog;
import app.edu.core.TextbookStore;

import com.ralvirix.common.CommonData.Discipline;

import edu.zenveza.knowledgegraph.NewKGActivity;

import lib.base.common.user.AppInfo;
import lib.base.common.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：没有已保存的用户，或被要求重新登录（extra "login"）时显示微信登录；
 * 新微信用户（extra "bindTicket"）先绑定手机号；登录后显示首页入口。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * showPage and showLogin set these panels so that the login and home panels are never visible
     * at the same time; the bind panel appears only together with the login panel.
     */
    private View loginPanel;
    private View bindPanel;
    private View homePanel;
    private TextView loginError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loginPanel = findViewById(R.id.login_panel);
        bindPanel = findViewById(R.id.bind_panel);
        homePanel = findViewById(R.id.home_panel);
        loginError = findViewById(R.id.tv_login_error);
        // 启动时明文服务器地址被替换：提示一次
        String notice = ServerConfig.consumeStartupNotice(this);
        // consumeStartupNotice yields null when there is nothing to report, so the toast appears
        // only when a message is waiting.
        if (notice != null) Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
        findViewById(R.id.btn_wechat_login).setOnClickListener(v -> {
            // A false return means the request could not be sent, and the message shown treats
            // that as the app not being installed.
            if (!WechatAuthHelper.sendAuthRequest(this)) {
                showLogin("请先安装微信");
            }
        });
        // The trimmed phone field is read at tap time; on failure the callback's message goes into
        // the login error text.
        findViewById(R.id.btn_send_code).setOnClickListener(v -> WechatAuthHelper.sendSmsCode(this, phone(),
                new WechatAuthHelper.SmsCodeCallback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(MainActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        loginError.setText(message);
                    }
                }));
        // The ticket, phone and code are all read when the button is tapped; the ticket comes from
        // whatever intent is current, which onNewIntent replaces.
        findViewById(R.id.btn_bind).setOnClickListener(v -> WechatAuthHelper.bindWechat(this,
                getIntent().getStringExtra("bindTicket"), phone(),
                ((EditText) findViewById(R.id.et_sms_code)).getText().toString().trim(),
                new WechatAuthHelper.LoginCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        WechatAuthHelper.fetchUserInfo(MainActivity.this, data, (success, userInfo) -> {
                            // Replacing the intent with an empty one drops bindTicket and every
                            // login extra, so showPage falls through to the saved user and opens
                            // the home.
                            setIntent(new Intent());
                            if (success) showPage();
                            else showLogin("获取用户信息失败");
                        });
                    }

                    @Override
                    public void onNeedBind(String bindTicket) {
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        loginError.setText(message);
                    }
                }));
        findViewById(R.id.btn_entry_mine).setOnClickListener(v -> {
            // Each entry asks PermissionManager about its own key, and this listener starts
            // nothing when the answer is false.
            if (PermissionManager.checkPermission("mine", this)) startActivity(new Intent(this, MineActivity.class));
        });
        findViewById(R.id.btn_attendance).setOnClickListener(v -> {
            // The reply comes as a message to a Handler on the main looper, so openAttendance runs
            // on the UI thread.
            if (PermissionManager.checkPermission("attendance", this)) SelectGradeDialog.requestClassList(this, new Handler(Looper.getMainLooper(), this::openAttendance), 1);
        });
        findViewById(R.id.btn_select_student).setOnClickListener(v -> {
            // Request code 1 is the code onActivityResult matches to show the chosen class and
            // student.
            if (PermissionManager.checkPermission("class", this)) startActivityForResult(new Intent(this, SelectGradeDialog.class), 1);
        });
        findViewById(R.id.btn_entry_kg).setOnClickListener(v -> {
            // The textbook data for the current period is refreshed first; the knowledge-graph
            // screen opens only from the callback.
            if (PermissionManager.checkPermission("kg", this)) TextbookStore.refresh(this, Discipline.getPeriod(), () -> startActivity(new Intent(this, NewKGActivity.class)));
        });
        findViewById(R.id.btn_entry_homework_correct).setOnClickListener(v -> {
            // The flag extra tells CameraActivity which kind of photo is taken: a homework photo
            // here, an essay in the next entry.
            if (PermissionManager.checkPermission("correct", this)) startActivity(new Intent(this, CameraActivity.class).putExtra("flag", CameraActivity.TYPE_NORMAL_PHOTO));
        });
        findViewById(R.id.btn_entry_essay_correct).setOnClickListener(v -> {
            if (PermissionManager.checkPermission("essay", this)) startActivity(new Intent(this, CameraActivity.class).putExtra("flag", CameraActivity.TYPE_ARTICLE_CORRECT));
        });
        // Runs once at creation with the launching intent; onNewIntent runs it again.
        showPage();
    }

    /** The class list has come (what 1): attendance opens with it; -1: it could not be had. */
    private boolean openAttendance(Message msg) {
        // Any what other than 1, or a missing list, counts as a failure; returning true marks the
        // message as handled in both cases.
        if (msg.what != 1 || msg.obj == null) {
            Toast.makeText(this, "获取班级列表失败", Toast.LENGTH_SHORT).show();
            return true;
        }
        Bundle extras = new Bundle();
        extras.putString("activity_from", "main");
        // The list is passed on as a Serializable extra, together with an activity_from tag of
        // main.
        extras.putSerializable("class_list", (ClassInfoList) msg.obj);
        startActivity(new Intent(this, AttendanceActivity.class).putExtras(extras));
        return true;
    }

    /** The class and student chosen in SelectGradeDialog (request 1) are shown on the home. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, results other than OK, or a null Intent leave the label unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            ClassInfoList.ClassInfo classInfo = (ClassInfoList.ClassInfo) data.getSerializableExtra("classInfo");
            ClassUserInfo.UserInfo userInfo = (ClassUserInfo.UserInfo) data.getSerializableExtra("userInfo");
            ((TextView) findViewById(R.id.tv_selected_student)).setText(getString(R.string.home_selected_student, classInfo.className, userInfo.userName));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent is what lets showPage and the bind button see its extras;
        // otherwise getIntent would keep returning the launching intent.
        setIntent(intent);
        showPage();
    }

    private String phone() {
        return ((EditText) findViewById(R.id.et_phone)).getText().toString().trim();
    }

    private void showPage() {
        Intent intent = getIntent();
        // A bind ticket takes priority over everything else: the login panel shows with an empty
        // error, plus the bind panel for the phone and code.
        if (intent.hasExtra("bindTicket")) {
            showLogin("");
            bindPanel.setVisibility(View.VISIBLE);
            return;
        }
        JSONObject user = AppInfo.getUserInfo(this);
        // Example: a saved user plus an intent carrying loginError still lands on login and shows
        // that error; with only login=login the error is null and the error text shows empty.
        if (user == null || "login".equals(intent.getStringExtra("login")) || intent.hasExtra("loginError")) {
            showLogin(intent.getStringExtra("loginError"));
            return;
        }
        // Within this activity the global flag is set true here and false in showLogin.
        AppConfig.loggedIn = true;
        loginPanel.setVisibility(View.GONE);
        homePanel.setVisibility(View.VISIBLE);
        greet(user);
        // Permissions are synced each time the home is shown, including after each new intent.
        PermissionManager.syncPermissions(this);
        // 还没有选择身份（学生/教师/家长）的用户先去选择
        JSONArray userStatus = user.optJSONArray("userStatus");
        // A missing or empty userStatus array sends the user to choose an identity, with the home
        // already set up underneath.
        if (userStatus == null || userStatus.length() == 0) {
            startActivity(new Intent(this, SelectIdentityActivity.class));
        }
    }

    /** Back on the home (after My page's edit, say): the stored nickname is greeted. */
    @Override
    protected void onRestart() {
        // Only the greeting is refreshed on return; the panels and permissions are not looked at
        // again.
        super.onRestart();
        JSONObject user = AppInfo.getUserInfo(this);
        if (user != null) greet(user);
    }

    private void greet(JSONObject user) {
        // A missing or empty nickname falls back to the 未命名 placeholder in the welcome text.
        String name = user.optString("nickname", "");
        ((TextView) findViewById(R.id.tv_welcome)).setText(getString(R.string.home_welcome, name.isEmpty() ? "未命名" : name));
    }

    private void showLogin(String error) {
        // Sets all three panels every time, so a caller can follow it by showing the bind panel; a
        // null error shows as empty text.
        AppConfig.loggedIn = false;
        loginPanel.setVisibility(View.VISIBLE);
        bindPanel.setVisibility(View.GONE);
        homePanel.setVisibility(View.GONE);
        loginError.setText(error);
    }
}
