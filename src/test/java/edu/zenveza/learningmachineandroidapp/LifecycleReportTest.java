/*
 * Checks that page reports and background reports reach StandInApp.server's event list. After
 * login, opening My page should add a foreground event naming that page, and stopping every
 * started activity should add a background event. awaitEvent scans only the events recorded after
 * a given index, so events from login are not counted.
 */
package edu.zenveza.learningmachineandroidapp;

import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static edu.zenveza.learningmachineandroidapp.TestSupport.awaitStarted;

import com.google.gson.JsonObject;

import edu.zenveza.learningmachineandroidapp.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Page and foreground/background reports to /uni/v3/edu/events. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleReportTest {

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    private static JsonObject awaitEvent(String name, String resource, int after) {
        return await(() -> {
            // The list is re-read on every poll from index after up to its current size, so events
            // recorded after the call began are still found.
            for (JsonObject e : StandInApp.server.events().subList(after, StandInApp.server.events().size())) {
                if (name.equals(e.get("eventName").getAsString()) && resource.equals(e.get("eventResource").getAsString())) return e;
            }
            return null;
        });
    }

    @Test
    public void myPageAndGoingToBackgroundAreReported() {
        // TestSupport.login's steps, keeping the WeChat screen to stop it with the others
        main.get().findViewById(R.id.btn_wechat_login).performClick();
        // The WeChat screen's controller is kept so that it can be stopped along with the others.
        ActivityController<WXEntryActivity> wechat = Robolectric.buildActivity(WXEntryActivity.class, awaitStarted(WXEntryActivity.class)).setup();
        main.newIntent(awaitStarted(MainActivity.class));
        // Events from the login are before this index and are not scanned.
        int before = StandInApp.server.events().size();
        ActivityController<MineActivity> mine = MineSteps.openMine(main);
        awaitEvent("foreground", "用户处于用户管理页面", before);
        // All three started activities are stopped, so none is left in the foreground when the
        // background event is waited for.
        wechat.pause().stop();
        main.pause().stop();
        mine.pause().stop();
        awaitEvent("background", "应用进入后台，设备可能正在运行其他应用", before);
    }
}
