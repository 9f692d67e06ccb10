/*
 * Runs a photographed essay through a remote correction service and shows the result. onCreate
 * displays the first cached bitmap, sends it as Base64 JSON from a background executor, and starts
 * a timer that counts down the waiting tip once a minute. Network callbacks never touch views:
 * they post messages to MyHandler on the main looper, which swaps the loading layout for the
 * result scroll view and fills the score, the comments and a radar chart. Failures open a dialog
 * that offers a retry or a new photo. Three tab labels follow the scroll position, and onDestroy
 * stops the timer, drops pending messages and calls BitmapCache.recycleAll.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import app.course.model.CommentHelper;
import app.course.main.R;
import base.app.util.ExecutorHolder;

import lib.base.common.AppDialog;
import app.image.BitmapCache;
import app.image.ImageCodec;
import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;
import app.socket.SocketManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ArticleCorrectActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton button;
    private ImageView articleImgView,back;
    private ScrollView scrollView;
    private LinearLayout evaluate_area,correct_area,remark_area;
    private TextView textView, evaluate_label, correct_label, remark_label, evaluateTitle,checkResultTextView,suggestionsTextView,scoreTextView;
    private RadarChart evaluateChart;
    private AppDialog errordialog;
    private RelativeLayout relativeLayout;
    private ImageView git_img;
    private Context mContext;

    /**
     * Carries results from the network callbacks to the main thread. onDestroy sets it to null,
     * and the callbacks check for null before posting.
     */
    private MyHandler handler;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * While this is false, the timer keeps rewriting the tip text. startTimer resets it to false.
     */
    public boolean isReceiveMsg = false;
    private volatile String sessionid = null;
    /**
     * Dimension labels parsed from the server's score string, in the order they appear. The radar
     * chart's X-axis formatter reads them by index.
     */
    private List<String> signStr = null;
    /**
     * Countdown value shown in the tip text. startTimer resets it to 3, and the scheduler thread
     * decrements it once a minute.
     */
    private int count = 3;
    private String tips = "";
    private boolean isfinish = false;
    private boolean reconnection = true;
    private int sign_connection = 1;
    /**
     * Handle to the periodic tip task. It is kept so offTimer can cancel it before a new timer
     * starts or when the activity is destroyed.
     */
    private ScheduledFuture<?> scheduledFuture = null;

    // 第一部分：初始化数据 二：UI的显示和交互
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CommonUtils.initWindow(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_correct);

        //初始化界面
        initView();
        //初始化变量
        handler = new MyHandler(this);
        // Created before the request goes out, because produceDimensionalscore appends to it
        // whenever a response or an error is handled.
        signStr = new ArrayList<>();
        sessionid = String.valueOf(SocketManager.generateSessionId());

        //加载动画
        Glide.with(mContext)
                .asGif()
                .load(R.mipmap.loading_gif)
                .centerInside()
                .into(git_img);
        // Must be loaded before startTimer, which formats it with the countdown value right away.
        tips = getString(R.string.correct_tips);

        //发送批改请求
        sendCorrectMessage();
        // Runs after the upload task is queued, so the first tip shows while the request is still
        // in flight.
        startTimer();
    }

    // 拍照批改
    private boolean sendCorrectMessage() {
        // Returns true once the upload task has been handed to the executor, not when the server
        // answers. The answer arrives only through MyHandler. The bitmap, subject and stage are
        // read here on the calling thread and captured as finals for the background task.
        boolean result = false;
        try {
            final List<Bitmap> bitmapList = BitmapCache.getBitmapList();
            // Only the first cached image is shown and sent. Any further bitmaps in the cache are
            // not used here.
            if ((bitmapList != null) && bitmapList.size() > 0) {
                articleImgView.setImageBitmap(bitmapList.get(0));
            }
            // With a null or empty cache, curBitmap is null and the request below goes out without
            // an imageBase64 field.
            final Bitmap curBitmap = ((bitmapList == null) || (bitmapList.size() <= 0)) ? null : bitmapList.get(0);
            // Any subject other than exactly "chinese" is corrected as an English essay.
            final String essayType = "chinese".equals(Discipline.getSubject()) ? "chinese" : "english";
            // The server takes the stage as a number: 1 primary, 2 otherwise (as CropErrorBookActivity
            // sends it).
            final int stage = "primary".equals(Discipline.getPeriod()) ? 1 : 2;

            // JSON building, Base64 encoding and the HTTP call all run off the main thread. An
            // exception in here is only logged, so no message is posted and the loading view stays
            // up.
            ExecutorHolder.getExecutor().execute(() -> {
                try {
                    JSONObject item = new JSONObject();
                    item.put("essayType", essayType);
                    item.put("schoolstage", stage);
                    if (curBitmap != null) {
                        String imgProblemBase64 = ImageCodec.bitmapToBase64(curBitmap);
                        // Strips any line breaks the Base64 encoder may insert, so the field is
                        // one continuous string.
                        item.put("imageBase64", imgProblemBase64.replaceAll("\\n", ""));
                    }
                    ApiClient.post(this, "/uni/v3/edu/decide/homeworks/essay/correct", item, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            // A reply that is not a JSON object is dropped, and no message is
                            // posted to the handler.
                            if (!(data instanceof JSONObject)) {
                                return;
                            }
                            JSONObject result = (JSONObject) data;
                            CommentHelper mCommentHelper = new CommentHelper();
                            mCommentHelper.comment = new CommentHelper.CommentInfo();
                            mCommentHelper.comment.score = result.optString("score");
                            // The server's dimensionalScore string is stored in completeness.
                            // produceDimensionalscore later splits it into chart labels and
                            // values.
                            mCommentHelper.comment.completeness = result.optString("dimensionalScore");
                            mCommentHelper.comment.overall = result.optString("comment");
                            mCommentHelper.comment.message = result.optString("suggestions");
                            mCommentHelper.comment = mCommentHelper.fillDefaults(mCommentHelper.comment);
                            // This callback can run after onDestroy has cleared the handler, and
                            // the check keeps it from posting then. Message what 1 selects the
                            // result branch of MyHandler.
                            if (handler != null) {
                                Message message = handler.obtainMessage(1);
                                message.obj = mCommentHelper;
                                handler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            if (handler != null) {
                                // Code 4022 gets its own message so the handler can show the
                                // quota-exhausted text. Every other failure code becomes the
                                // generic error message 0.
                                if (code == 4022) {
                                    Message msg4022 = handler.obtainMessage(4022);
                                    msg4022.obj = message;
                                    handler.sendMessage(msg4022);
                                } else {
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("DaldeRa", "exception", e);
                }
            });

            result = true;
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }
        return result;
    }

    /**
     * Static nested handler bound to the main looper. It holds the activity only through a
     * WeakReference, so queued messages do not keep a finished activity alive.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<ArticleCorrectActivity> content;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ArticleCorrectActivity context = content.get();
            // Messages that arrive after the activity is collected or destroyed are ignored, since
            // its views may no longer be usable.
            if ((context == null) || context.isDestroyed()) {
                return;
            }
            // For every message, the loading layout and animated GIF are hidden and the result
            // area is shown first.
            context.relativeLayout.setVisibility(View.GONE);
            context.git_img.setVisibility(View.GONE);
            context.scrollView.setVisibility(View.VISIBLE);
            switch (msg.what) {
                // Generic failure: placeholder texts, an empty chart, and a dialog whose type 5
                // turns the confirm button into a retry.
                case 0:
                    context.checkResultTextView.setText("服务出现异常现象");
                    context.scoreTextView.setText("暂时没有评分哟~");
                    // Here the chart is only built when it goes from GONE to VISIBLE. A result
                    // message (case 1) always rebuilds it with the real scores.
                    if (context.evaluateChart.getVisibility() == View.GONE) {
                        context.evaluateChart.setVisibility(View.VISIBLE);
                        context.initRadarChartView(context.produceDimensionalscore(""));
                    }
                    context.errorDialogShow("未知错误", false, 5);
                    break;
                // Successful correction: fills the three text views and rebuilds the chart from
                // the dimension string.
                case 1:
                    CommentHelper mCommentHelper = (CommentHelper) msg.obj;
                    context.checkResultTextView.setText(mCommentHelper.comment.overall);
                    context.suggestionsTextView.setText(mCommentHelper.comment.message);
                    context.scoreTextView.setText(mCommentHelper.comment.score);
                    // For example, "内容85,结构70" yields the values {"85","70"} and appends the
                    // labels 内容 and 结构 to signStr.
                    String[] dimensionalScores = context.produceDimensionalscore(mCommentHelper.comment.completeness);
                    if (context.evaluateChart.getVisibility() == View.GONE) {
                        context.evaluateChart.setVisibility(View.VISIBLE);
                    }
                    context.initRadarChartView(dimensionalScores);
                    // The headline depends on the score as an integer: 85 gives praise, 72 gives
                    // the pass message, and 60 or less gives the keep-trying message. A score such
                    // as "85.5" or an empty string throws NumberFormatException, and the headline
                    // is hidden instead.
                    try {
                        int score = Integer.parseInt(mCommentHelper.comment.score);
                        context.evaluateTitle.setVisibility(View.VISIBLE);
                        if (score > 80) {
                            context.evaluateTitle.setText("作文值得表扬！");
                        } else if (score > 60) {
                            context.evaluateTitle.setText("当前作文基本合格！");
                        } else {
                            context.evaluateTitle.setText("还需要继续努力！");
                        }
                    } catch (NumberFormatException e) {
                        context.evaluateTitle.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Result without an overall comment: placeholder texts and an empty chart. A
                // dialog appears only when the helper carries a non-empty note.
                case 2:
                    CommentHelper mCommentHelper1 = (CommentHelper) msg.obj;
                    context.checkResultTextView.setText("暂无总体的点评，请查看具体的批改建议！");
                    context.scoreTextView.setText("暂时没有评分哟~");
                    if (context.evaluateChart.getVisibility() == View.GONE) {
                        context.evaluateChart.setVisibility(View.VISIBLE);
                        context.initRadarChartView(context.produceDimensionalscore(""));
                    }
                    if ((mCommentHelper1 != null) && (mCommentHelper1.comment != null)
                        && !TextUtils.isEmpty(mCommentHelper1.comment.note)) {
                        context.errorDialogShow(mCommentHelper1.comment.note, false, 5);
                    }
                    break;
                // With a non-empty note, this shows a dialog whose finish flag makes cancel return
                // to the camera, and it skips the placeholders. Without a note, it falls back to
                // the same placeholders as case 2.
                case 3:
                    CommentHelper mCommentHelper2 = (CommentHelper) msg.obj;
                    if ((mCommentHelper2 != null) && (mCommentHelper2.comment != null)
                        && !TextUtils.isEmpty(mCommentHelper2.comment.note)) {
                        context.errorDialogShow(mCommentHelper2.comment.note, true, 0);
                        break;
                    }
                    context.checkResultTextView.setText("暂无总体的点评，请查看具体的批改建议！");
                    context.scoreTextView.setText("暂时没有评分哟~");
                    if (context.evaluateChart.getVisibility() == View.GONE) {
                        context.evaluateChart.setVisibility(View.VISIBLE);
                        context.initRadarChartView(context.produceDimensionalscore(""));
                    }
                    break;
                // Quota exhausted: the chart is hidden outright, the headline is made invisible,
                // and then a retry dialog is shown.
                case 4022:
                    context.checkResultTextView.setText("批改额度已用尽");
                    context.scoreTextView.setText("今日批改次数已用完，明天再来或升级会员后继续");
                    context.evaluateChart.setVisibility(View.GONE);
                    context.evaluateTitle.setVisibility(View.INVISIBLE);
                    context.errorDialogShow("批改额度已用尽", false, 5);
                    break;
                default:
                    break;
            }
        }

        private MyHandler(ArticleCorrectActivity activity) {
            // Binding to the activity's main looper makes handleMessage run on the UI thread, even
            // though messages are sent from the executor thread.
            super(activity.getMainLooper());
            content = new WeakReference<>(activity);
        }
    }

    /**
     * @desc 作文图片列表的Adapter
     */
    public class ArticleImgListAdapter extends RecyclerView.Adapter<ArticleCorrectViewHolder> {
        private List<Bitmap> imgList;
        private Context context;

        /**
         * Holds the given list directly. getItemCount and onBindViewHolder read it on each call.
         */
        public ArticleImgListAdapter(Context context, List<Bitmap> imgList) {
            this.context = context;
            this.imgList = imgList;
        }

        @Override
        public ArticleCorrectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with attachToRoot set to false, because RecyclerView attaches the item view
            // itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_image, parent, false);
            return new ArticleCorrectViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ArticleCorrectViewHolder holder, @SuppressLint("RecyclerView") int position) {
            Bitmap bitmap = imgList.get(position);
            holder.imageView.setImageBitmap(bitmap);
        }

        @Override
        public int getItemCount() {
            return imgList.size();
        }
    }

    /**
     * Keeps the image view of one item_article_image row, so binding does not repeat the lookup.
     */
    public class ArticleCorrectViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ArticleCorrectViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_article_img);
        }
    }

    /**
     * Binds the views and listeners. It also sets mContext, which the Glide call in onCreate uses,
     * so it must run first.
     */
    private void initView() {
        // 绑定id
        mContext = this;
        relativeLayout = findViewById(R.id.loading_layout);
        textView = findViewById(R.id.tips_text);
        button = findViewById(R.id.finish_button);
        remark_area = findViewById(R.id.remark_area);
        correct_area = findViewById(R.id.correct_area);
        evaluate_area = findViewById(R.id.evaluate_area);
        remark_label = findViewById(R.id.remark_label);
        correct_label = findViewById(R.id.correct_label);
        evaluate_label = findViewById(R.id.evaluate_label);
        evaluateChart = findViewById(R.id.evaluate_chart);

        //绑定监听
        remark_label.setOnClickListener(this);
        correct_label.setOnClickListener(this);
        evaluate_label.setOnClickListener(this);
        // The remark tab starts selected, matching the top of the scroll view.
        remark_label.setSelected(true);
        scrollView = findViewById(R.id.scroll_view);
        evaluateTitle = findViewById(R.id.evaluate_title);
        checkResultTextView = findViewById(R.id.check_result_text);
        suggestionsTextView = findViewById(R.id.suggestions_text);
        scoreTextView = findViewById(R.id.score_text);
        articleImgView = findViewById(R.id.article_img);
        git_img = findViewById(R.id.loading_gif_img);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        button.setOnClickListener(this);
        // Highlights the tab for the section at the current scroll offset. The listener's own
        // arguments are ignored and getScrollY is read instead.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                int y = scrollView.getScrollY();
                // Checks run from the bottom section up: an offset past the end of the correction
                // area means the evaluation section. For example, with correct_area spanning 400
                // to 900, a scroll of 950 selects evaluate and 500 selects correct. An offset
                // outside every range leaves the current selection as it is.
                if (y >= correct_area.getBottom()) {        //如果下滑的高度大于或等于作文批改区域段高度
                    restore();
                    evaluate_label.setSelected(true);
                } else if (y < correct_area.getBottom() && y >= correct_area.getTop()) {        //如果处于作文批改区域的顶部和底部之间
                    restore();
                    correct_label.setSelected(true);
                } else if (y < remark_area.getBottom() && y >= remark_area.getTop()) {
                    restore();
                    remark_label.setSelected(true);
                }
            }
        });
    }

    /**
     * The back arrow and the finish button close the screen. Each tab label switches off if it is
     * already selected. Otherwise it clears the others, scrolls to the top of its section and
     * selects itself.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back || view.getId() == R.id.finish_button) {
            finish();
        } else if (view.getId() == R.id.remark_label) {
            if (remark_label.isSelected()) {
                remark_label.setSelected(false);
            } else {
                restore();
                // scrollTo also fires the scroll listener, which may pick a tab from the new
                // offset before this line selects remark.
                scrollView.scrollTo(0, remark_area.getTop());
                remark_label.setSelected(true);
            }

        } else if (view.getId() == R.id.correct_label) {
            if (correct_label.isSelected()) {
                correct_label.setSelected(false);
            } else {
                restore();
                scrollView.scrollTo(0, correct_area.getTop());
                correct_label.setSelected(true);
            }

        } else if (view.getId() == R.id.evaluate_label) {
            if (evaluate_label.isSelected()) {
                evaluate_label.setSelected(false);
            } else {
                restore();
                scrollView.scrollTo(0, evaluate_area.getTop());
                evaluate_label.setSelected(true);
            }
        }
    }

    /**
     * Clears all three tab selections so the caller can then select a single tab.
     */
    private void restore() {
        remark_label.setSelected(false);
        correct_label.setSelected(false);
        evaluate_label.setSelected(false);
    }

    /**
     * @param dimensionalScores: 维度评分
     * @desc 初始化雷达图
     */
    private void initRadarChartView(String[] dimensionalScores) {
        // Any Throwable thrown while building the chart is logged, and the chart is hidden rather
        // than letting the message handler fail.
        try {
            initRadarChartViewInner(dimensionalScores);
        } catch (Throwable e) {
            Log.e("DaldeRa", "initRadarChartView failed", e);
            try {
                evaluateChart.setVisibility(View.GONE);
            } catch (Throwable tx) {
                Log.w("DaldeRa", "evaluateChart hide failed", tx);
            }
        }
    }

    private void initRadarChartViewInner(String[] dimensionalScores) {
        // A null or empty array leaves the chart as it was. produceDimensionalscore can return
        // {""}, which passes this check and produces a data set with no entries.
        if ((dimensionalScores == null) || (dimensionalScores.length == 0)) {
            return;
        }
        // 维度评分数组
        List<RadarEntry> entries = new ArrayList<>();
        // 添加维度评分数据
        for (int i = 0, num = dimensionalScores.length; i < num; i++) {
            try {
                // Empty slots, which produceDimensionalscore leaves when it finds no separator,
                // are skipped. Non-numeric text is logged and skipped as well.
                if (!TextUtils.isEmpty(dimensionalScores[i])) {
                    int score = Integer.parseInt(dimensionalScores[i].trim());
                    // Values above 100 are clamped to the Y-axis maximum, so 130 is drawn as 100.
                    if (score > 100) {
                        score = 100;
                    }
                    entries.add(new RadarEntry(score));
                }
            } catch (NumberFormatException e) {
                Log.e("DaldeRa", "exception", e);
            }
        }
        // 具体设置始于此
        RadarDataSet mRadarDataSet = new RadarDataSet(entries, "");
        // 线条颜色
        mRadarDataSet.setColor(Color.parseColor("#FFC1C1"));
        // 是否充满颜色
        mRadarDataSet.setDrawFilled(true);
        // 填充色
        mRadarDataSet.setFillColor(Color.parseColor("#FFC1C1"));
        // 透明度
        mRadarDataSet.setFillAlpha(51);
        mRadarDataSet.setDrawValues(true);

        // 重新添加上数据
        RadarData mRadarData = new RadarData(mRadarDataSet);

        // 重新设置数据
        evaluateChart.setData(mRadarData);

        // The description text and the legend are switched off. The single data set is created
        // with an empty label.
        Description description = evaluateChart.getDescription();
        description.setEnabled(false);
        // 不显示图例
        Legend legend = evaluateChart.getLegend();
        legend.setEnabled(false);
        XAxis xAxis = evaluateChart.getXAxis();
        xAxis.setTextColor(getColor(R.color.radar_label_text));
        // 设置文字大小
        xAxis.setTextSize(20);
        // 设置X轴刻度对应的数据值
        xAxis.setValueFormatter(new ValueFormatter() {
            // Maps an axis index to its label in signStr. An index outside the list, such as 3
            // when only three labels exist, is caught and shows an empty label.
            @Override
            public String getFormattedValue(float v) {
                String str = "";
                try {
                    str = signStr.get((int) v);
                } catch (Exception e) {
                    Log.w("DaldeRa", "swallowed Exception", e);
                }
                return str;
            }
        });
        // 美化Y轴
        YAxis yAxis = evaluateChart.getYAxis();
        // 设置最大值
        yAxis.setAxisMaximum(100f);
        // Fixing the range to 0 through 100 keeps the spokes comparable between results, instead
        // of scaling to the largest score.
        yAxis.setAxisMinimum(0f);
        evaluateChart.invalidate();
    }

    /**
     * Splits a dimension string into numbers for the chart. As a side effect, it appends each
     * part's label to signStr. It returns {""} for an empty source or for one with no separator.
     */
    private String[] produceDimensionalscore(String source) {
        String[] dimensionalscore = {""};
        if (TextUtils.isEmpty(source)) {
            return dimensionalscore;
        }

        // 分割符有以下两种：
        // ,
        // ，
        String[] scores = null;
        // The full-width comma is checked second and overwrites the first split, so "a1,b2，c3"
        // becomes {"a1,b2","c3"}.
        if (source.contains(",")) {
            scores = source.split(",");
        }
        if (source.contains("，")) {
            scores = source.split("，");
        }

        if (scores == null) {
            return dimensionalscore;
        }

        // Each part yields one label and one number at the same position. For example, "语言 92.6"
        // gives the label 语言 and the value 93.
        dimensionalscore = new String[scores.length];
        for (int i = 0; i < scores.length; i++) {
            try {
                // Labels are appended to whatever signStr already holds, so each call, including
                // one made after a retry, adds to the list.
                signStr.add(getTipScript(scores[i]));
                dimensionalscore[i] = getNumber(scores[i]);
            } catch (Exception e) {
                Log.e("DaldeRa", "exception", e);
            }

        }
        return dimensionalscore;
    }

    // 需要获取里面的数字：
    private String getNumber(String numStr) {
        // Takes the first number in the text, including optional leading minus signs and a decimal
        // part, then rounds it and floors it at zero. "流畅度 78.6" gives "79", "-5" gives "0", and
        // text without digits gives "0".
        int number = 0;
        Pattern pattern = Pattern.compile("-*\\d+(\\.\\d+)?");
        Matcher matcher = pattern.matcher(numStr);
        if (matcher.find()) {
            numStr = matcher.group();
        } else {
            numStr = "0";
        }
        // Math.round on a float rounds halves up, so 84.5 becomes 85.
        number = Math.round(Float.valueOf(numStr));
        return (number > 0) ? String.valueOf(number) : "0";
    }

    // 主要的提示信息
    private String getTipScript(String source) {
        // Returns the first run of Latin letters or CJK ideographs, which is the dimension name.
        // Text with no such run, such as "85", is returned unchanged.
        String tip = source;
        Pattern pattern = Pattern.compile("[a-zA-Z\\u4e00-\\u9fa5]+");
        Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            tip = matcher.group();
        }
        return tip;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the scheduler thread so its task no longer updates the tip text.
        offTimer();
        if (handler != null) {
            // Passing null removes every pending message and callback. Setting the field to null
            // afterwards makes the network callbacks' null check skip posting.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // recycleAll is called only here, so a retry from the error dialog can still read the same
        // cached image.
        BitmapCache.recycleAll();
    }

    private void offTimer() {
        // Cancels with interruption and clears the field, so calling offTimer twice, or before any
        // timer exists, does nothing.
        if ((scheduledFuture != null) && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        // shutdownNow stops the executor thread itself. Each startTimer call creates a fresh
        // executor.
        if ((scheduledExecutorService != null) && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
    }

    public void startTimer() {
        // Any earlier timer is stopped first, so a retry never leaves two tasks updating the text.
        offTimer();
        scheduledExecutorService = ExecutorHolder.newScheduledExecutor();
        count = 3;
        // The tip is shown immediately with count 3, before the first scheduled run.
        String bf = String.format(tips, count);
        textView.setText(bf);
        isReceiveMsg = false;
        // The first run comes after 60 seconds, and each later run 60 seconds after the previous
        // one ends. Trace: the text shows 3, then 2 at one minute and 1 at two minutes. From three
        // minutes on, count is 0 or less and the text stays at 1, while the task keeps running
        // until offTimer.
        scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // count is changed on the scheduler thread and read in the UI runnable below,
                // which formats whatever value it sees at that moment.
                count--;
                if (!isReceiveMsg && count > 0) {
                    // handler is null after onDestroy, so no text update is scheduled once the
                    // activity is gone.
                    if (handler != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String bf = String.format(tips, count);
                                textView.setText(bf);
                            }
                        });
                    }
                }
            }
        }, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * 拍题失败对话框显示
     */
    private void errorDialogShow(String message, boolean finish, int type) {
        // A destroyed activity cannot show a dialog, so the call is dropped.
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            // If a dialog is already showing, the call is ignored, so only the first of several
            // quick errors is displayed.
            if ((errordialog == null) || !errordialog.isShowing()) {
                errordialog = new AppDialog(this, R.style.ErrorDialog);
                errordialog.setContentView(R.layout.dialog_error);
                // 点击除外,回退无法关闭dialog
                errordialog.setCancelable(false);
                errordialog.findViewById(R.id.dialog_message).setVisibility(View.VISIBLE);
                ((TextView) errordialog.findViewById(R.id.dialog_message)).setText(message);
                // Type 5 labels the confirm button as a retry, and below it retries in place. Any
                // other type labels it for a new photo and reopens the camera.
                if (type == 5){
                    ((TextView) errordialog.findViewById(R.id.dialog_confirm_text)).setText("重试");
                }else {
                    ((TextView) errordialog.findViewById(R.id.dialog_confirm_text)).setText("再拍一张");
                }
                ((ImageView) errordialog.findViewById(R.id.dialog_icon)).setImageResource(R.drawable.ic_dialog_error);
                View.OnClickListener listener = v -> {
                    if (v.getId() == R.id.dialog_confirm) {
                        errordialog.dismiss();
                        // Retry restores the loading layout that MyHandler hid, re-sends the same
                        // cached image and restarts the tip countdown.
                        if (type == 5){
                            relativeLayout.setVisibility(View.VISIBLE);
                            git_img.setVisibility(View.VISIBLE);
                            scrollView.setVisibility(View.GONE);
                            sendCorrectMessage();
                            startTimer();
                        }else {
                            Intent intent = new Intent(mContext, CameraActivity.class);
                            intent.putExtra("flag", CameraActivity.TYPE_ARTICLE_CORRECT);
                            startActivity(intent);
                            finish();
                        }
                    } else if (v.getId() == R.id.dialog_cancel) {
                        // The finish flag only affects cancel: false just closes the dialog, and
                        // true also returns to the camera.
                        if (!finish) {
                            errordialog.dismiss();
                        } else {
                            errordialog.dismiss();
                            Intent intent = new Intent(mContext, CameraActivity.class);
                            intent.putExtra("flag", CameraActivity.TYPE_ARTICLE_CORRECT);
                            startActivity(intent);
                            finish();
                        }
                    }
                };
                errordialog.findViewById(R.id.dialog_confirm).setOnClickListener(listener);
                errordialog.findViewById(R.id.dialog_cancel).setOnClickListener(listener);
                errordialog.show();
            }
        });
    }
}
