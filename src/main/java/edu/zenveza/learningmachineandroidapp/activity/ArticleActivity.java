/*
 * Shows a generated article built from a list of words passed in through the launching intent.
 * initData splits the words into chunks of up to 30 and gives each chunk a chapter title "篇章N". It
 * then asks the server to write an article for the first chunk. The reply's Markdown "originText"
 * is rendered to HTML with commonmark and shown as styled text. When there are two or more
 * chapters, tapping the level view opens a popup list whose row position selects a chunk, and that
 * chunk goes through the same request path. A progress overlay with an animated GIF covers each
 * request.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;
import com.bumptech.glide.Glide;

import app.common.module.article.R;
import lib.core.widget.popup.CommonPopupWindow;
import app.res.DrawableIds;

import java.util.ArrayList;
import java.util.List;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mTvArticle;
    private TextView mTvTittle;
    private ImageView mTvBack;
    private ViewGroup mDifficultLevel;
    private CommonPopupWindow mPopUpWindow;
    /**
     * Holds one title per chunk, in the same order as list, so a ListView row position indexes
     * both lists.
     */
    private ArrayList<String> mArticleTittle;
    private ArrayList<String> mWords;
    /**
     * Sent as "difficulty" in every request; this class assigns it only here.
     */
    private int mDifficulty = 1;
    private TextView mArticleIndex;
    private String mTittle;
    private int grade;
    /**
     * Each element is a chunk of at most 30 consecutive words.
     */
    public ArrayList<List<String>> list;
    private ViewGroup mProgress;
    private ImageView mIvProgress;
    private ArrayList<String> mArticle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        initView();
        initListener();
        initData();
    }

    private void initView() {
        mDifficultLevel = findViewById(R.id.rl_level);
        mTvBack = findViewById(R.id.tv_back);
        mTvArticle = findViewById(R.id.tv_article);
        mTvTittle = findViewById(R.id.tv_tittle);
        mArticleIndex = findViewById(R.id.tv_index_article);
        mProgress = findViewById(R.id.ll_progress);
        mIvProgress = findViewById(R.id.iv_progress);

    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // 作文知识点
            Bundle extras = intent.getBundleExtra("words");
            if (extras != null) {
                // If the "words" bundle is missing, mWords, mTittle and grade stay at their
                // defaults.
                mWords = extras.getStringArrayList("words");
                mTittle = extras.getString("tittle");
                grade = extras.getInt("grade");
            }
        }
        list = new ArrayList<List<String>>();
        // Adds one extra chunk for a partial remainder; for 65 words, 65 / 30 = 2 plus 1 gives
        // three chunks (0–30, 30–60, 60–65), while 60 words give exactly two.
        int num = mWords.size() % 30 == 0 ? 0 : 1;

        for (int i = 0; i < mWords.size() / 30 + num; i++) {
            // subList returns views backed by mWords rather than copies; Math.min trims the last
            // chunk to the list's end.
            List<String> subList = mWords.subList(i * 30, Math.min((i + 1) * 30, mWords.size()));
            list.add(subList);
        }

        // 初始化文章标题数据
        mArticleTittle = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            mArticleTittle.add("篇章" + (i + 1));
        }

        // With a single chapter there is nothing to choose, so the chooser view is hidden.
        if (mArticleTittle.size() < 2) {// 相当于一篇文章
            mDifficultLevel.setVisibility(View.GONE);
        }

        mArticleIndex.setText("1");

        // The first chunk is loaded on opening, so mWords must hold at least one word for list to
        // have an element 0.
        getArticle(list.get(0));
    }

    // 获取生成的文章
    private void getArticle(List<String> list) {
        showProgress();
        // Disabled while a request runs, so another chunk cannot be requested meanwhile. Every
        // response, success or failure, re-enables it.
        mDifficultLevel.setClickable(false);
        ApiClient.post(this,
                "/uni/v3/edu/generated-articles",
                getContent(list),
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        // Covers both a non-object reply and an object without "originText": the
                        // user sees a toast, and the overlay and chooser are reset just as on
                        // failure.
                        if(!(object instanceof JSONObject) || !((JSONObject) object).has("originText")){
                            runOnUiThread(() -> {
                                CommonUtils.showToast(ArticleActivity.this, "获取文章失败！");
                                hideProgress();
                                mDifficultLevel.setClickable(true);
                            });
                            return;
                        }
                        JSONObject json = (JSONObject) object;
                        // Callback work is posted to the UI thread with runOnUiThread before any
                        // view is touched.
                        if (json.has("originText")) runOnUiThread(() -> {
                            hideProgress();
                            mDifficultLevel.setClickable(true);
                            try {
                                // Converts the Markdown text to an HTML string with commonmark,
                                // and Html.fromHtml then turns that HTML into styled text for the
                                // TextView.
                                Parser parser = Parser.builder().build();
                                HtmlRenderer renderer = HtmlRenderer.builder().build();
                                Node document = parser.parse(json.getString("originText"));
                                String html = renderer.render(document);
                                mTvArticle.setText(Html.fromHtml(html));
                                // The title is set only after an article arrives, so a failed
                                // first request leaves it unset.
                                mTvTittle.setText(mTittle);
                            } catch (JSONException e) {
                                Log.e("DaldeRa", "exception", e);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, String errorMessage) {
                        runOnUiThread(() -> {
                            CommonUtils.showToast(ArticleActivity.this, "获取文章失败！");
                            hideProgress();
                            mDifficultLevel.setClickable(true);
                        });
                    }
                });

    }

    /**
     * Returns an empty JSON object when the chunk is null or empty, or when the views are not yet
     * bound; otherwise it returns the words, difficulty and grade.
     */
    private JSONObject getContent(List<String> strings) {
        JSONObject json = new JSONObject();
        if (strings != null && !strings.isEmpty() && mDifficultLevel != null) {
            try {
                json.put("words", new JSONArray(strings));
                json.put("difficulty", mDifficulty);
                // grade is 0 when the intent bundle lacked a "grade" key, since Bundle.getInt
                // defaults to 0.
                json.put("grade", grade);
            } catch (JSONException e) {
                Log.e("DaldeRa", "exception", e);
            }
        }
        return json;
    }

    private void initListener() {
        mDifficultLevel.setOnClickListener(this);
        mTvBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The level view opens the chapter chooser, and the back icon closes this screen.
        switch (view.getId()) {
            case R.id.rl_level:
                showPopUpWindow();
                break;
            case R.id.tv_back:
                finish();
                break;
        }
    }

    // 显示篇章选择的弹框
    private void showPopUpWindow() {
        // Each tap inflates a new popup and list.
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_level, null);
        // The popup is a square 1.2 times the level view's width, for example 240×240 px for a 200
        // px wide view, shown 30 px left of and 10 px below it.
        mPopUpWindow = new CommonPopupWindow.Builder(this)
                .setView(contentView)
                .setSize((int) (1.2 * mDifficultLevel.getWidth()), (int) (1.2 * mDifficultLevel.getWidth()))
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                .setFocusable(true)
                .setOutsideTouchable(false)
                .create()
                .showAsDropDown(mDifficultLevel, -30, 10);

        ListView listView = contentView.findViewById(R.id.level);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mArticleTittle));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row position picks the matching chunk, because the titles were generated one
                // per chunk in the same order.
                getArticle(list.get(position));

                // Index label is one-based: the first row shows "1".
                mArticleIndex.setText(String.valueOf(position + 1));
                // The chooser closes once a chapter is picked.
                mPopUpWindow.dismiss();

            }
        });
    }

    private void showProgress() {
        // Skips reloading the GIF while the overlay is already showing.
        if (mProgress.getVisibility() == View.VISIBLE) return;
        mProgress.setVisibility(View.VISIBLE);
        // Glide loads the loading drawable as an animated GIF at 300×300, center-cropped into the
        // progress image.
        Glide.with(getBaseContext())
                .asGif()
                .override(300, 300)
                .load(DrawableIds.loading)
                .centerCrop()
                .into(mIvProgress);
    }

    private void hideProgress() {
        // Returns early when the overlay is already hidden.
        if (mProgress.getVisibility() == View.GONE) return;
        mProgress.setVisibility(View.GONE);

    }
}
