/*
 * Shows one analogous exercise passed in as a JSON string extra. From exerciseInfo it fills the
 * subject, grade, date, type and procedure-number labels and loads the topic page URL into a
 * WebView, with a GIF spinner shown until the page finishes. It loads the answer image from
 * procedureJson into a zoomable PhotoView with Glide. onCreate must call initView before initData,
 * because initData writes into the views initView finds. A FloatMenu is shown on resume and hidden
 * on pause, and the WebView is cleared and destroyed on destroy.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvirix.common.CommonData.Discipline;
import com.github.chrisbanes.photoview.PhotoView;

import androidx.appcompat.app.AppCompatActivity;

import lib.base.common.util.CommonUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.edu.floatmenu.FloatMenu;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalogyDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AnalogyDetailsActivity";
    private ImageView mIvBack;
    private PhotoView mIvAnswer;
    private ScrollView mScrollView;
    private ImageView mIvProgress;
    private TextView mTvDescription;
    private ImageView mIvEmpty;
    private WebView mWebView;
    /**
     * Holds the parsed analogyData extra. It stays null when the extra is missing or empty, and it
     * is also null when the extra is not valid JSON.
     */
    private JSONObject mJSONData;
    private FloatMenu mFloatMenu;

    private String mSelectedSubject;
    private String mSelectedPeriod;
    private TextView mTvItemSubject;
    private TextView mTvItemDate;
    private TextView mTvType;
    private TextView mTvProcedureNo;

    @SuppressLint("CheckResult")
    private void initData() {
        // The menu is created before any extras check, so onResume always has an instance to show.
        mFloatMenu = new FloatMenu(this);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                this.mSelectedSubject = extras.getString("subject");
                this.mSelectedPeriod = extras.getString("period");
                String analogyData = extras.getString("analogyData");
                if (!TextUtils.isEmpty(analogyData)) {
                    try {
                        mJSONData = new JSONObject(analogyData);
                        // getJSONObject and getString throw JSONException on a missing key, which
                        // skips the rest of the setup. A JSON null arrives as the string "null",
                        // which is why each value is also checked against "null".
                        JSONObject exerciseInfo = mJSONData.getJSONObject("exerciseInfo");
                        String grade = exerciseInfo.getString("grade");
                        String subject = exerciseInfo.getString("subject");
                        String finalInfoStr;
                        String curDiscipline = "";
                        if (!TextUtils.isEmpty(subject) && !"null".equals(subject)) {
                            curDiscipline = Discipline.getSubjectName(subject);
                        }
                        // The label is the subject name followed by the grade. A null grade shows
                        // the name alone, and a null subject shows the grade alone.
                        if (!TextUtils.isEmpty(grade) && !"null".equals(grade)) {
                            finalInfoStr = curDiscipline + grade;
                        } else {
                            finalInfoStr = curDiscipline;
                        }
                        mTvItemSubject.setText(finalInfoStr);
                        mTvItemDate.setText(CommonUtils.formatDate(exerciseInfo.getLong("updatetime")));
                        mTvType.setText(exerciseInfo.getString("topictype"));
                        String procedureNo = exerciseInfo.getString("procedureNo");
                        if (!TextUtils.isEmpty(procedureNo) && !"null".equals(procedureNo)) {
                            Log.i(TAG, "initData: procedureNo = " + procedureNo);
                            // Only the last 8 characters are shown, so "ABCDEFGHIJ" shows
                            // "CDEFGHIJ". Shorter numbers are shown whole because the start index
                            // is clamped at 0.
                            mTvProcedureNo.setText("题号：" + procedureNo.substring(Math.max(0, procedureNo.length() - 8)));
                        }
                        String topicUrl = exerciseInfo.getString("html");
                        if (!TextUtils.isEmpty(topicUrl) && !"null".equals(topicUrl)) {
                            // The spinner is shown here and hidden only in onPageFinished, so it
                            // stays visible until the page finishes loading.
                            mIvProgress.setVisibility(View.VISIBLE);
                            Glide.with(this).asGif().override(300, 300).load(DrawableIds.loading).centerCrop().into(this.mIvProgress);
                            mWebView.loadUrl(topicUrl);
                            // Wide viewport with overview mode fits the page to the screen width.
                            // Pinch zoom is on with the on-screen buttons hidden, and text zoom is
                            // fixed at 100%.
                            WebSettings webSettings = mWebView.getSettings();
                            webSettings.setUseWideViewPort(true);
                            webSettings.setLoadWithOverviewMode(true);
                            webSettings.setSupportZoom(true); //支持缩放
                            webSettings.setBuiltInZoomControls(true); //显示缩放按钮
                            webSettings.setDisplayZoomControls(false); //隐藏缩放按钮
                            webSettings.setTextZoom(100);
                            webSettings.setMediaPlaybackRequiresUserGesture(false); //设置音频无需手动播放
                            // onPageStarted and onProgressChanged only call super. The client's
                            // effect is hiding the spinner in onPageFinished.
                            mWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    mIvProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    super.onPageStarted(view, url, favicon);
                                }
                            });
                            mWebView.setWebChromeClient(new WebChromeClient() {
                                @Override
                                public void onProgressChanged(WebView view, int newProgress) {
                                    super.onProgressChanged(view, newProgress);
                                }
                            });
                        }
                        // This is read after the topic block, so a missing procedureJson or
                        // answerurl throws only after the labels and the web page are already set.
                        String answerUrl = this.mJSONData.getJSONObject("procedureJson").getString("answerurl");
                        Log.i(TAG, "initData: answerUrl[" + answerUrl + "]");
                        if (!(TextUtils.isEmpty(answerUrl) || "null".equals(answerUrl))) {
                            // Skips Glide's disk cache and loads at the image's original size,
                            // since Integer.MIN_VALUE is Glide's original-size value.
                            // PREFER_RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
                            Glide.with(this).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).override(Integer.MIN_VALUE, Integer.MIN_VALUE).format(DecodeFormat.PREFER_RGB_565)).load(answerUrl).into(this.mIvAnswer);
                        }
                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                    }
                }
            }
        }
    }

    private void initListener() {
        this.mIvBack.setOnClickListener(this);
    }

    private void initView() {
        this.mIvBack = (ImageView) findViewById(ViewIds.ivBack);
        this.mTvItemSubject = (TextView) findViewById(ViewIds.tvItemSubject);
        this.mTvItemDate = (TextView) findViewById(ViewIds.tvItemDate);
        this.mTvType = (TextView) findViewById(ViewIds.tvType);
        this.mTvProcedureNo = (TextView) findViewById(ViewIds.tvProcedureNo);
        this.mWebView = (WebView) findViewById(ViewIds.webView);
        this.mScrollView = (ScrollView) findViewById(ViewIds.scrollView);
        this.mIvAnswer = (PhotoView) findViewById(ViewIds.ivAnswer);
        this.mIvProgress = (ImageView) findViewById(ViewIds.ivProgress);
        this.mTvDescription = (TextView) findViewById(ViewIds.tvDescription);
        this.mIvEmpty = (ImageView) findViewById(ViewIds.ivEmpty);
        // The progress, description and empty views start hidden. Only the progress view is shown
        // again, by initData when a topic URL exists.
        this.mIvProgress.setVisibility(View.GONE);
        this.mTvDescription.setVisibility(View.GONE);
        this.mIvEmpty.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Back finishes the activity only when CommonUtils.isFastClick returns false.
        if (view.getId() == ViewIds.ivBack && !CommonUtils.isFastClick()) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityAnalogyDetails);
        CommonUtils.initWindow(getWindow());
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cache, history and form data are cleared first, and destroy() comes last because the
        // WebView must not be used after it.
        this.mWebView.clearCache(true);
        this.mWebView.clearHistory();
        this.mWebView.clearFormData();
        this.mWebView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mFloatMenu != null) {
            mFloatMenu.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // There is no null check here. This relies on initData having created the menu during
        // onCreate.
        this.mFloatMenu.show();
    }
}
