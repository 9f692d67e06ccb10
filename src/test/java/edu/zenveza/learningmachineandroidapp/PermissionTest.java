/*
 * Checks that each home entry is gated by the signed-in user's rights: the signed-in id is
 * switched through the static WXAPIFactory.signedInOpenId before login, and entries are tapped to
 * see which screen starts. tearDown puts back the default id, so later tests in the same JVM sign
 * in as the default user again.
 */
package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import edu.zenveza.knowledgegraph.NewKGActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The server's permission list (/users/me) gates the home entries. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /**
     * Set up before a test body changes the id; tests change it after this but before
     * TestSupport.login.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void tearDown() {
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoming";
    }

    @Test
    public void userWithoutTheRightGetsNoPermissionPage() {
        // 小刚 may use only "kg"
        WXAPIFactory.signedInOpenId = "wx-openid-xiaogang";
        TestSupport.login(main);
        main.get().findViewById(R.id.btn_entry_mine).performClick();
        // The entry without the right starts the no-permission screen instead of its own.
        awaitStarted(NoPermissionActivity.class);
        // each entry checks its own right: his opens
        main.get().findViewById(R.id.btn_entry_kg).performClick();
        awaitStarted(NewKGActivity.class);
    }

    @Test
    public void userWithTheRightPasses() {
        TestSupport.login(main);
        main.get().findViewById(R.id.btn_entry_mine).performClick();
        // The default user holds this right, so the entry's own screen starts.
        assertEquals(MineActivity.class.getName(), awaitStarted(MineActivity.class).getComponent().getClassName());
    }
}
