package edu.zenveza.knowledgegraph;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test page loads the address its setting names. */
@RunWith(RobolectricTestRunner.class)
public class NewTestActivityTest {

    @Test
    public void loadsTheAddressOfItsSetting() {
        String url = "https://127.0.0.1:1/images/quesdiv1.html";
        RuntimeEnvironment.getApplication().getSharedPreferences("app_server_config", Context.MODE_PRIVATE)
                .edit().putString("new_test_url", url).commit();
        NewTestActivity page = Robolectric.buildActivity(NewTestActivity.class).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.testWebView)).getLastLoadedUrl());
    }
}
