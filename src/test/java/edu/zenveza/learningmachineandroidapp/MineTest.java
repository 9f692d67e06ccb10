/*
 * Covers My page, reached by logging in and tapping the home's mine entry. The tests show and save
 * user info, check nickname limits, send feedback with a log upload, log out, leave when login is
 * ended elsewhere, and open the avatar camera entry. mine() logs in with the current
 * signedInOpenId and returns the opened MineActivity. Tests that change server-side data use their
 * own openId, and tearDown resets it to the default. Outcomes are read from view texts, toasts,
 * the stored user info and recorded activity starts.
 */
package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.MineSteps.openMine;
import static edu.zenveza.learningmachineandroidapp.MineSteps.text;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import lib.base.common.user.AppInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** My page (我的) from the home: the user, editing the info, feedback, logout and the avatar entry. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    private MineActivity mine() {
        TestSupport.login(main);
        return openMine(main).get();
    }

    @After
    public void tearDown() {
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoming";
    }

    @Test
    public void showsUserAndSavesEditedInfo() {
        // 小李 is changed on the server by this test only
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoli";
        MineActivity mine = mine();
        assertEquals("小李", text(mine, R.id.user_name_text));
        assertEquals("ID: 10004", text(mine, R.id.user_ID_text));
        assertEquals("身份：家长", text(mine, R.id.tv_user_identity));
        assertEquals("年级：七年级", text(mine, R.id.tv_user_grade));
        ((EditText) mine.findViewById(R.id.et_user_nickname)).setText("明明");
        ((EditText) mine.findViewById(R.id.et_user_grade)).setText("八年级");
        ((EditText) mine.findViewById(R.id.et_user_class)).setText("八年级（3）班");
        mine.findViewById(R.id.btn_save_user_info).performClick();
        // The name changing is the sign that the save was answered. Grade and class are then
        // checked with their label prefixes.
        await(() -> "明明".equals(text(mine, R.id.user_name_text)) ? "" : null);
        assertEquals("年级：八年级", text(mine, R.id.tv_user_grade));
        assertEquals("班级：八年级（3）班", text(mine, R.id.tv_user_class));
        // back on the home: it greets the new nickname
        main.pause().stop().restart();
        assertTrue(text(main.get(), R.id.tv_welcome).contains("明明"));
    }

    @Test
    public void emptyNicknameIsNotSent() {
        MineActivity mine = mine();
        ((EditText) mine.findViewById(R.id.et_user_nickname)).setText(" ");
        mine.findViewById(R.id.btn_save_user_info).performClick();
        // A nickname of only a space counts as empty. The toast is asserted without waiting, so it
        // must appear at once.
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooLongNicknameIsRefused() {
        MineActivity mine = mine();
        ((EditText) mine.findViewById(R.id.et_user_nickname)).setText("一二三四五六七八九十一二三四五六七");
        mine.findViewById(R.id.btn_save_user_info).performClick();
        // Seventeen characters is one over the limit. Unlike the blank case, this refusal arrives
        // asynchronously, so the test waits for it, and the shown name must stay unchanged.
        await(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("昵称不能超过16个字", ShadowToast.getTextOfLatestToast());
        assertEquals("小明", text(mine, R.id.user_name_text));
    }

    @Test
    public void feedbackUploadsZippedLogs() throws Exception {
        MineActivity mine = mine();
        File logDir = new File(mine.getDataDir(), "log");
        logDir.mkdirs();
        // The log file makes the directory non-empty, so its removal after upload can be checked.
        Files.write(new File(logDir, "app.log").toPath(), "log line".getBytes());
        mine.findViewById(R.id.about_problem_feedback_Btn).performClick();
        ((EditText) mine.findViewById(R.id.et_feedback_type)).setText("识别错误");
        mine.findViewById(R.id.btn_feedback_submit).performClick();
        // The state line is the only signal here; once it reports success, the log directory must
        // already be gone.
        await(() -> text(mine, R.id.tv_feedback_state).equals("日志上传成功") ? "" : null);
        assertFalse(logDir.exists());
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        MineActivity mine = mine();
        mine.findViewById(R.id.about_problem_feedback_Btn).performClick();
        mine.findViewById(R.id.btn_feedback_submit).performClick();
        // The state line is filled asynchronously even for the refusal, so the test waits for any
        // text first.
        await(() -> text(mine, R.id.tv_feedback_state).isEmpty() ? null : "");
        assertEquals("请先填写问题类型或问题描述", text(mine, R.id.tv_feedback_state));
    }

    @Test
    public void logoutReturnsToLogin() {
        MineActivity mine = mine();
        mine.findViewById(R.id.user_accountManage_Btn).performClick();
        // The account phone is shown masked, with its middle digits hidden.
        assertEquals("手机号：138****0001", text(mine, R.id.tv_account_phone));
        mine.findViewById(R.id.btn_logout).performClick();
        Intent login = awaitStarted(MainActivity.class);
        assertEquals("login", login.getStringExtra("login"));
        // My page finishes itself as it starts the login screen.
        assertTrue(mine.isFinishing());
        main.newIntent(login);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.login_panel).getVisibility());
        assertNull(AppInfo.getUserInfo(main.get()));
    }

    @Test
    public void returnsToHomeWhenNoLongerLoggedIn() {
        TestSupport.login(main);
        ActivityController<MineActivity> mine = openMine(main);
        mine.pause();
        // The login extra reaches MainActivity while My page is paused. On resume, My page is
        // expected to start MainActivity and finish.
        main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("login", "login"));
        mine.resume();
        awaitStarted(MainActivity.class);
        assertTrue(mine.get().isFinishing());
    }

    @Test
    public void avatarCameraEntryOpensCameraScreen() {
        MineActivity mine = mine();
        // CAMERA is granted up front, so the entry is expected to start the camera screen without
        // asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The head image tap goes through the shared debounce, so the last tap from an earlier
        // test is cleared first.
        MineSteps.resetFastClick();
        mine.findViewById(R.id.head_img).performClick();
        // The head image tap reveals the avatar options panel that holds the camera entry.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.user_head_img).getVisibility());
        mine.findViewById(R.id.open_camera).performClick();
        // Robolectric records the start instead of launching it. The target is a class outside
        // this app, so only its name is checked.
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.ralvirix.camera.customCamera.CameraActivity", camera.getComponent().getClassName());
        // The flag extra marks the camera start as coming from the avatar entry.
        assertEquals("userHeadSculpture", camera.getStringExtra("flag"));
    }
}
