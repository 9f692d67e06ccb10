/*
 * Drives WeChat login from MainActivity. The login button starts WXEntryActivity, whose recorded
 * intent is built into a live activity, and the intent it starts back to MainActivity is delivered
 * with main.newIntent. The tests cover a good code reaching the home greeting, a code swapped for
 * an invalid one staying on the login panel, a new openId binding a phone with an SMS code, and
 * expired tokens on resume bringing back login. WXAPIFactory.signedInOpenId is static, so tearDown
 * restores the default.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import edu.zenveza.learningmachineandroidapp.wxapi.WXEntryActivity;

import lib.base.common.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** WeChat login against the backend stand-in, from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void tearDown() {
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoming";
    }

    @Test
    public void rightCodeReachesHome() {
        TestSupport.login(main);
        // AppConfig.loggedIn is static state, read here after the login flow has finished.
        assertTrue(AppConfig.loggedIn);
        assertEquals("欢迎，小明", text(R.id.tv_welcome));
    }

    @Test
    public void wrongCodeShowsErrorAndStaysOnLogin() {
        main.get().findViewById(R.id.btn_wechat_login).performClick();
        Intent answer = awaitStarted(WXEntryActivity.class);
        // The recorded intent's wx_code is overwritten before WXEntryActivity is created from it,
        // so the server receives a code it does not know.
        answer.putExtra("wx_code", "not-a-code");
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        // newIntent delivers the returned intent to the running MainActivity instead of building a
        // second one.
        main.newIntent(awaitStarted(MainActivity.class));
        assertEquals("微信授权码无效或已使用", text(R.id.tv_login_error));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.login_panel).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.home_panel).getVisibility());
    }

    @Test
    public void newWechatUserBindsPhoneWithSmsCode() {
        WXAPIFactory.signedInOpenId = "wx-openid-new";
        main.get().findViewById(R.id.btn_wechat_login).performClick();
        Robolectric.buildActivity(WXEntryActivity.class, awaitStarted(WXEntryActivity.class)).setup();
        main.newIntent(awaitStarted(MainActivity.class));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.bind_panel).getVisibility());

        ((EditText) main.get().findViewById(R.id.et_phone)).setText("13900000002");
        main.get().findViewById(R.id.btn_send_code).performClick();
        // The code is taken from the server's record for this phone, and the test waits until one
        // exists.
        String sms = await(() -> StandInApp.server.smsCodeFor("13900000002"));
        ((EditText) main.get().findViewById(R.id.et_sms_code)).setText("000000".equals(sms) ? "111111" : "000000");
        main.get().findViewById(R.id.btn_bind).performClick();
        // The error line starts out empty; the wait ends once it has any text.
        await(() -> text(R.id.tv_login_error).isEmpty() ? null : "");
        assertEquals("验证码错误", text(R.id.tv_login_error));

        ((EditText) main.get().findViewById(R.id.et_sms_code)).setText(sms);
        main.get().findViewById(R.id.btn_bind).performClick();
        await(() -> main.get().findViewById(R.id.home_panel).getVisibility() == View.VISIBLE ? "" : null);
        assertEquals("欢迎，未命名", text(R.id.tv_welcome));
    }

    @Test
    public void expiredTokenBringsBackLogin() {
        TestSupport.login(main);
        StandInApp.server.expireTokens();
        int events = StandInApp.server.events().size();
        // The relaunch is expected to come from the resume, which meets the expired tokens.
        main.pause().resume();
        Intent relaunch = awaitStarted(MainActivity.class);
        assertEquals("login", relaunch.getStringExtra("login"));
        main.newIntent(relaunch);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.login_panel).getVisibility());
        assertTrue(!AppConfig.loggedIn);
        // The event count is unchanged, so the expired session sends no reports.
        assertEquals(events, StandInApp.server.events().size());
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

}
