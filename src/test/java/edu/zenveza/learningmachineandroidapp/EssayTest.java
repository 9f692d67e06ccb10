/*
 * Robolectric tests drive the essay-correction screen and the generated-article screen as a
 * signed-in user and check what they show. Each correction test draws a synthetic page, caches it
 * compressed in BitmapCache and launches ArticleCorrectActivity with requestType camera. Each
 * article test nests a word list, title and grade in a bundle and launches ArticleActivity. Tests
 * poll with TestSupport.await until a view fills, then assert on text, the radar chart, dialogs,
 * the chapter popup or toasts, and tearDown resets the shared openid and cache between tests.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static edu.zenveza.learningmachineandroidapp.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.RadarChart;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import edu.zenveza.learningmachineandroidapp.activity.ArticleActivity;
import edu.zenveza.learningmachineandroidapp.activity.ArticleCorrectActivity;

import app.image.BitmapCache;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Essay correction (started as the crop screen starts it for the essay flag: the cropped photo in
 * BitmapCache and "requestType"="camera") and generated articles (started with the "words" bundle
 * App's ArticleLauncher handler sends), against the backend stand-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class EssayTest {

    /**
     * JUnit makes a new instance per test, so each test gets a freshly set-up MainActivity, which
     * correct() and article() hand to TestSupport.login.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void tearDown() {
        // One test switches the static signed-in openid to another account, so it is put back here
        // or later tests would run as that account.
        WXAPIFactory.signedInOpenId = "wx-openid-xiaoming";
        // Frees the photos correct() left in the static cache so they do not carry over into the
        // next test.
        BitmapCache.recycleAll();
    }

    @Test
    public void essayPhotoGetsScoreCommentAndRadar() {
        ArticleCorrectActivity screen = correct(essayPhoto(10));
        // await keeps polling while the lambda returns null and stops on the empty string, here
        // once the result text is no longer empty.
        await(() -> text(screen, R.id.check_result_text).isEmpty() ? null : "");
        assertTrue(text(screen, R.id.check_result_text).startsWith("全文共10行。"));
        assertTrue(text(screen, R.id.score_text).matches("\\d+"));
        assertTrue(text(screen, R.id.suggestions_text).length() > 0);
        RadarChart chart = screen.findViewById(R.id.evaluate_chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // The first data set holds four entries, one per scoring axis, and the formatter maps
        // index 2 to 书写.
        assertEquals(4, chart.getData().getDataSets().get(0).getEntryCount());
        assertEquals("书写", chart.getXAxis().getValueFormatter().getFormattedValue(2));
        assertTrue(text(screen, R.id.evaluate_title).endsWith("！"));
    }

    @Test
    public void usedUpQuotaShowsQuotaAnswerOnRetryToo() {
        WXAPIFactory.signedInOpenId = "wx-openid-xiaofang";
        ArticleCorrectActivity screen = correct(essayPhoto(10));
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertEquals("批改额度已用尽", text(screen, R.id.check_result_text));
        assertEquals("今日批改次数已用完，明天再来或升级会员后继续", text(screen, R.id.score_text));
        assertEquals("重试", ((TextView) dialog.findViewById(R.id.dialog_confirm_text)).getText().toString());
        // Tapping 重试 resubmits at once, so the loading layout is visible immediately; the next
        // await waits for a dialog other than the first, which shows the retry ended with the same
        // quota answer.
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading_layout).getVisibility());
        await(() -> ShadowDialog.getLatestDialog() != dialog ? "" : null);
        assertEquals("批改额度已用尽", text(screen, R.id.check_result_text));
    }

    @Test
    public void photoWithoutWritingOffersRetry() {
        // With zero lines, essayPhoto returns a plain white page.
        ArticleCorrectActivity screen = correct(essayPhoto(0));
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertEquals("未知错误", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("服务出现异常现象", text(screen, R.id.check_result_text));
    }

    @Test
    public void wordListGivesOneArticlePerThirtyWords() {
        // 35 words give apple0 to apple34; at thirty per article that is two chapters, the first
        // ending at apple29, so apple30 must not appear yet.
        ArticleActivity screen = article("apple", 35);
        await(() -> text(screen, R.id.tv_article).isEmpty() ? null : "");
        assertEquals("Unit 1", text(screen, R.id.tv_tittle));
        assertTrue(text(screen, R.id.tv_article).contains("Today I learned the word apple0."));
        assertTrue(!text(screen, R.id.tv_article).contains("apple30"));
        screen.findViewById(R.id.rl_level).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView chapters = popup.getContentView().findViewById(R.id.level);
        assertEquals(2, chapters.getAdapter().getCount());
        // Position 1 is the second chapter, which the index view shows as "2" and whose text is
        // awaited to contain apple30.
        chapters.performItemClick(null, 1, 1);
        assertEquals("2", text(screen, R.id.tv_index_article));
        assertTrue(!popup.isShowing());
        await(() -> text(screen, R.id.tv_article).contains("apple30") ? "" : null);
    }

    @Test
    public void refusedWordListShowsToast() {
        // With count 1 the word is added unchanged, so the list is a single blank word.
        ArticleActivity screen = article(" ", 1);
        // Polls until any toast has been shown; its text is checked on the next line.
        await(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("获取文章失败！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_progress).getVisibility());
    }

    /** Signs in, leaves the photo as the crop screen does and starts correction as it does. */
    private ArticleCorrectActivity correct(Bitmap photo) {
        TestSupport.login(main);
        BitmapCache.addBitmap(BitmapCache.compressToLimit(photo));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleCorrectActivity.class);
        intent.putExtra("requestType", "camera");
        ArticleCorrectActivity screen = Robolectric.buildActivity(ArticleCorrectActivity.class, intent).setup().get();
        // The tip is already set when setup() returns, before any answer arrives.
        assertEquals("作文正在批改中，预计还需3分钟，请耐心等待", text(screen, R.id.tips_text));
        return screen;
    }

    /** Signs in and opens the articles as App's ArticleLauncher handler does. */
    private ArticleActivity article(String word, int count) {
        TestSupport.login(main);
        ArrayList<String> words = new ArrayList<>();
        // Only when count is 1 is the word used as given; otherwise each gets its index appended,
        // e.g. ("apple", 35) gives apple0 to apple34.
        for (int i = 0; i < count; i++) words.add(count == 1 ? word : word + i);
        Bundle params = new Bundle();
        params.putStringArrayList("words", words);
        params.putString("tittle", "Unit 1");
        params.putInt("grade", 7);
        // The whole bundle travels as a single extra named "words".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("words", params);
        return Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
    }

    /** A white page with the given number of lines of dark "handwriting". */
    private static Bitmap essayPhoto(int lines) {
        Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        ink.setStrokeWidth(3);
        for (int i = 0; i < lines; i++) {
            // Lines are 70 px apart from y = 60; with 10 lines the last starts at y = 690 and ends
            // at 714, inside the 800 px page.
            int y = 60 + i * 70;
            // x runs 40, 68, … 516, so each line is 18 crosses, each two 3 px strokes in an 18 ×
            // 24 box.
            for (int x = 40; x < 540; x += 28) {
                canvas.drawLine(x, y, x + 18, y + 24, ink);
                canvas.drawLine(x + 18, y, x, y + 24, ink);
            }
        }
        return page;
    }

    /**
     * The view must be a TextView, or the cast throws ClassCastException.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
