/*
 * Builds the JSON that the details screen reads from its analogyData extra and starts
 * AnalogyDetailsActivity with that JSON plus subject and period. The test then checks the header
 * texts, the page that the WebView loads and the back button.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;

import edu.zenveza.learningmachineandroidapp.activity.AnalogyDetailsActivity;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An analogy exercise's details, opened with the analogyData extra its history screen would send. */
@RunWith(RobolectricTestRunner.class)
public class AnalogyDetailsTest {

    @Test
    public void exerciseShowsItsPageAndAnswer() throws Exception {
        // The exerciseInfo fields feed the header and WebView. procedureJson carries the answer
        // image URL, which is not asserted.
        JSONObject data = new JSONObject()
                .put("exerciseInfo", new JSONObject().put("grade", "七年级").put("subject", "math")
                        .put("updatetime", 1700000000000L).put("topictype", "选择题")
                        .put("procedureNo", "P2023ABCDEFGHIJ").put("html", "https://127.0.0.1/analogy/1.html"))
                .put("procedureJson", new JSONObject().put("answerurl", "https://127.0.0.1/analogy/1.png"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnalogyDetailsActivity.class)
                .putExtra("subject", "math").putExtra("period", "middle").putExtra("analogyData", data.toString());
        AnalogyDetailsActivity act = Robolectric.buildActivity(AnalogyDetailsActivity.class, intent).setup().get();

        // The subject "math" is shown in Chinese and followed by the grade, with no separator.
        assertEquals("数学七年级", ((TextView) act.findViewById(R.id.tvItemSubject)).getText().toString());
        assertEquals("选择题", ((TextView) act.findViewById(R.id.tvType)).getText().toString());
        // The 15-character "P2023ABCDEFGHIJ" is shown by its last 8 characters, "CDEFGHIJ", after
        // the 题号： prefix.
        assertEquals("题号：CDEFGHIJ", ((TextView) act.findViewById(R.id.tvProcedureNo)).getText().toString());
        // The WebView loads the exercise's html field as given.
        assertEquals("https://127.0.0.1/analogy/1.html", shadowOf((WebView) act.findViewById(R.id.webView)).getLastLoadedUrl());
        // The fast-click state is cleared so the back tap is taken and not dropped as a repeat.
        MineSteps.resetFastClick();
        act.findViewById(R.id.ivBack).performClick();
        assertTrue(act.isFinishing());
    }
}
