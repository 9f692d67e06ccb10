/*
 * Logs in with openIds whose accounts have no identity and drives the identity-selection screen
 * that login then starts. One test picks student and confirms, then checks both the first
 * userStatus entry of the stored user info and the identity line on My page. A second expires the
 * server's tokens before confirming and expects MainActivity to be relaunched with the login
 * extra. A third taps the same choice twice and expects a toast, with the screen left open.
 * WXAPIFactory.signedInOpenId is a static that picks the account, so tearDown restores the default
 * for the following tests.
 */
package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.MineSteps.openMine;
import static edu.zenveza.learningmachineandroidapp.MineSteps.text;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import edu.zenveza.learningmachineandroidapp.activity.SelectIdentityActivity;

import lib.base.common.user.AppInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A user without an identity chooses one after login; the server keeps it and My page shows it. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly set-up
     * MainActivity.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void tearDown() {
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoming";
    }

    private SelectIdentityActivity loginWithoutIdentity(String openId) {
        // The openId must be set before login so that TestSupport.login signs in as that account.
        WXAPIFactory.signedInOpenId = openId;
        TestSupport.login(main);
        // Robolectric only records activity starts. The awaited intent is built into a live
        // SelectIdentityActivity so that its views can be clicked.
        return Robolectric.buildActivity(SelectIdentityActivity.class, awaitStarted(SelectIdentityActivity.class)).setup().get();
    }

    @Test
    public void chosenIdentityIsSentAndShownOnMyPage() {
        // 小红 gets an identity on the server by this test only
        SelectIdentityActivity select = loginWithoutIdentity("wx-openid-xiaohong");
        select.findViewById(R.id.select_identity_student).performClick();
        select.findViewById(R.id.select_identity_confirm).performClick();
        // The lambda is non-null once the screen is finishing, which means the confirm has been
        // answered.
        await(() -> select.isFinishing() ? "" : null);
        // Status "1" is the value the student choice is expected to leave in the saved user info,
        // in the first entry of userStatus.
        assertEquals("1", AppInfo.getUserInfo(select).optJSONArray("userStatus").optJSONObject(0).optString("status"));
        MineActivity mine = openMine(main).get();
        assertEquals("身份：学生", text(mine, R.id.tv_user_identity));
    }

    @Test
    public void expiredTokenOnConfirmBringsBackLogin() {
        SelectIdentityActivity select = loginWithoutIdentity("wx-openid-xiaohua");
        // Tokens are expired only after the screen is open, so the confirm request is the one that
        // meets them.
        StandInApp.server.expireTokens();
        select.findViewById(R.id.select_identity_parent).performClick();
        select.findViewById(R.id.select_identity_confirm).performClick();
        assertEquals("login", awaitStarted(MainActivity.class).getStringExtra("login"));
    }

    @Test
    public void confirmWithoutIdentityStaysOpen() {
        SelectIdentityActivity select = loginWithoutIdentity("wx-openid-xiaohua");
        // choosing 教师 and tapping it again takes the choice back
        select.findViewById(R.id.select_identity_teacher).performClick();
        select.findViewById(R.id.select_identity_teacher).performClick();
        select.findViewById(R.id.select_identity_confirm).performClick();
        assertEquals("请先选择用户身份", ShadowToast.getTextOfLatestToast());
        // The screen must stay open after the refusal so a choice can still be made.
        assertFalse(select.isFinishing());
    }
}
