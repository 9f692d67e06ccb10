/*
 * Runs a practice or test session for one knowledge-graph node. It fetches exercises from the
 * server, shows each stem with an answer area chosen by stemtype (2 for choice, 3 for fill-in,
 * anything else a handwriting board or photo), and sends answers over a socket to be corrected.
 * Data moves from getPracticeInfo or loadNextStemInfo through MyHandler into loadPracticeContent;
 * packageUserAnswer stores the answer in the shared QuizSession correctContext, and
 * paceageJson2Correct builds the request that openWebSocket sends. Results come back as EventBus
 * SocketMessage events, are merged by SolutionRestorer in loadWebSocketAcceptMessage, and are
 * drawn by ReviewFragment or by the local choice and fill-in result views. practiceType picks
 * between test mode, which grades the whole set at the end, and exercise mode, which grades each
 * question when it is submitted; globalIndex and the answer fields hold per-question state that is
 * reset whenever another question is loaded.
 */
package edu.zenveza.knowledgegraph.Fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.latexview.latex.LaTexTextView;

import edu.zenveza.knowledgegraph.Common.DrawViewScrollView;
import edu.zenveza.knowledgegraph.Common.LastMsgHandler;
import edu.zenveza.knowledgegraph.Common.ScrollBindHelper;
import edu.zenveza.knowledgegraph.Common.VerticalSeekbar;
import edu.zenveza.knowledgegraph.Components.Vision.KeyboardCursorUtils;
import edu.zenveza.knowledgegraph.KGActivity;
import edu.zenveza.knowledgegraph.R;
import edu.zenveza.knowledgegraph.Utils.HtmlUtil;
import edu.zenveza.knowledgegraph.Utils.PracticeStringUtils;
import edu.zenveza.knowledgegraph.Utils.TimerUtil;
import edu.zenveza.knowledgegraph.Utils.ViewUtil;
import edu.zenveza.shared.kg.DrawView;

import lib.base.common.AppDialog;
import app.ui.TipDialog;
import app.image.BitmapCache;
import app.image.ImageCodec;
import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import lib.base.common.user.AppInfo;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;
import app.geometry.GeometryFragment;
import app.latex.FormulaWrapper;
import lib.base.net.http.ApiClient;
import lib.base.net.http.ApiClient.ApiCallback;
import app.daldera.restore.SolutionRestorer;
import app.socket.MessageSender;
import app.socket.SocketManager;
import app.socket.SocketMessage;
import com.bumptech.glide.Glide;
import module.main.study.TextbookUtils;
import app.edu.floatmenu.FloatMenu;
import app.exercise.editor.ReviewFragment;
import base.app.util.ExecutorHolder;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

/**
 * Built on the platform android.app.Fragment. Its child fragment manager hosts GeometryFragment
 * and ReviewFragment, and a separate androidx FragmentManager arrives through setFragmentManager
 * for the review page listener and the LaTeX keyboard.
 */
public class PracticeFragment extends Fragment {

    //定义变量
    private View view;
    /**
     * Child manager from getChildFragmentManager in initView. It owns the geometry figure in
     * stemGeometryLayout and the ReviewFragment in bottom_sheet, which is why clearFragment and
     * loadContenInfo use it and not the support manager.
     */
    private FragmentManager fragmentManager;
    /**
     * Given by setFragmentManager and passed to ReviewFragment.setPageListener and to
     * keyboardCursorUtils. It stays null until that setter is called, and loadContenInfo passes on
     * whatever it holds at that moment.
     */
    private androidx.fragment.app.FragmentManager supportFragmentManager;
    /**
     * Shows the question stem, as LaTeX when AppConfig.isLatexMode is on and as HTML spans
     * otherwise. It is hidden while an .html stem is shown in idWebView.
     */
    private LaTexTextView stemTextView;
    /**
     * Outer page scroll. It is reset to the top when a correction finishes, when the next question
     * is requested and when a test answer is sent.
     */
    private ScrollView scroll;
    /**
     * Holds the four fixed A–D option rows used by a choice question whose stem is plain text.
     */
    private LinearLayout selectUserAnswerLayout;
    /**
     * Container of the handwriting board for type-1 questions. loadCameraImg checks its visibility
     * to decide whether the board should come back after another screen closes.
     */
    private RelativeLayout otherUserAnswerLayout;
    /**
     * Activity context taken in onCreateView. Every drawable, colour, dialog and request in this
     * class goes through it.
     */
    private Context mContext;
    /**
     * Shows the mm:ss text that startTimehandler writes. paceageJson2Correct copies this text into
     * time, and getTime parses it back into seconds.
     */
    private TextView timerView;
    private RecyclerView progressList;
    /**
     * Draws one numbered circle per question in progressList. Set to null by clearPageData so that
     * loadProgressBarImg builds a fresh adapter for a retry.
     */
    private SerialNumberAdapter serialNumberAdapter;

    /**
     * Confirmation for an empty submit. It is built once and shown again on later empty submits.
     */
    private AppDialog submitdialog;
    /**
     * Summary dialog built anew by exerciseResultDialogShow each time it opens.
     */
    private AppDialog exerciseResultDialog;
    /**
     * Single error dialog. errorDialogShow replaces it only when it is not already showing.
     */
    private Dialog errordialog;

    /**
     * Shows a non-cancelable tip dialog with info, on the UI thread. Both of its buttons close it,
     * bring back the submit button, hide baogao in test mode and call errorPageRender so the same
     * question can be answered again. Nothing happens when the fragment is no longer attached,
     * because getActivity() is null then.
     */
    private void errorDialogShow(String info) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // This empty branch drops a second error while the first dialog is still open, so
                // dialogs never stack.
                if (errordialog != null && errordialog.isShowing()) {
                } else {
                    //初始化dialog
                    errordialog = new AppDialog(mContext, R.style.mydialog);
                    //空白区域点击无法取消dialog
                    errordialog.setCancelable(false);
                    errordialog.setContentView(R.layout.dialog_tips);
                    errordialog.findViewById(R.id.dialogText).setVisibility(View.VISIBLE);
                    ((TextView) errordialog.findViewById(R.id.dialogText)).setText(info);
                    ((TextView) errordialog.findViewById(R.id.dialog_btn_text)).setText("确定");
                    ImageView imageView = errordialog.findViewById(R.id.dialogImg);
                    // bottom_sheet is hidden before the dialog so that a partial ReviewFragment
                    // from the failed correction is not left on screen behind it.
                    bottom_sheet.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.img_shibie_temp);
                    // One listener serves the dialog button and guanbi, so both ways of closing
                    // restore the page in the same way.
                    View.OnClickListener clickListener= v1 -> {
                        if (v1.getId() == R.id.dialogButton|| v1.getId()==R.id.guanbi) {
                            Log.e("ContentValues", "关闭");
                            errordialog.dismiss();
                            submitButtonImgView.setVisibility(View.VISIBLE);
                            if ("practiceTypeTest".equals(practiceType)) {
                                baogao.setVisibility(View.GONE);
                            }
                            errorPageRender();
                        }
                    };
                    errordialog.findViewById(R.id.dialogButton).setOnClickListener(clickListener);
                    errordialog.findViewById(R.id.guanbi).setOnClickListener(clickListener);
                    errordialog.show();
                }
            });
        }
    }


    /**
     * Builds the result summary once the last question is corrected. It stops the timer, hides the
     * timer row and the image remover, draws a right or wrong tile per corrected question, counts
     * the errors and shows accuracy, time and avatar. A question whose section-0 result has no
     * matchresult, or whose matchresult is not OK after "_GPT" is removed, counts as an error.
     * Closing the dialog shows the retry and back buttons and hides the answer board. JSON read
     * errors are only logged, and the dialog is then not shown.
     */
    private void exerciseResultDialogShow() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The timer is cancelled first so the time shown in the summary stops at this
                    // point.
                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                    timeRelative.setVisibility(View.GONE);
                    imgRemove.setVisibility(View.GONE);
                    exerciseResultDialog = new AppDialog(mContext, R.style.mydialog);
                    exerciseResultDialog.setCancelable(false);
                    exerciseResultDialog.setContentView(R.layout.dialog_exercise_result);
                    ImageView head = exerciseResultDialog.findViewById(R.id.head);
                    TextView user_name = exerciseResultDialog.findViewById(R.id.user_name);
                    TextView topic = exerciseResultDialog.findViewById(R.id.topic);
                    TextView accuracy = exerciseResultDialog.findViewById(R.id.accuracy);
                    TextView time_text = exerciseResultDialog.findViewById(R.id.time);
                    TextView error_number = exerciseResultDialog.findViewById(R.id.error_number);
                    LinearLayout exercise_result = exerciseResultDialog.findViewById(R.id.exercise_result);
                    LinearLayout exercise_result2 = exerciseResultDialog.findViewById(R.id.exercise_result2);
                    LinearLayout exercise_result3 = exerciseResultDialog.findViewById(R.id.exercise_result3);
                    // The topic is the last path segment of kguri with any "#" part cut off. For
                    // example, "a/b/c#x" gives "c"; an empty kguri leaves the title blank.
                    String s = "";
                    if (kguri != null && !kguri.equals("")) {
                        s = kguri.substring(kguri.lastIndexOf("/") + 1);
                        if (s.contains("#")) {
                            s = s.substring(0, s.lastIndexOf("#"));
                        }
                    }
                    topic.setText(s);
                    int error = 0;
                    boolean hasThirdRow = false;
                    boolean hasSecondRow = false;
                    // correctJsons maps question index to section index to result. Only section 0
                    // of each question is used for the tiles, the same as in the progress adapter.
                    Map<Integer, Map<Integer, JSONObject>> correctJsons = correctContext.getCorrectJsons();
                    Map<Integer, JSONObject> correctJsonMap = new HashMap<>();
                    for (Integer key : correctJsons.keySet()) {
                        correctJsonMap.put(key, correctJsons.get(key).get(0));
                    }
                    List<Integer> integerList = new ArrayList<>();
                    integerList.addAll(correctJsonMap.keySet());
                    Collections.sort(integerList);
                    // Runs once per corrected question, and the loop position a is also the key
                    // used to read correctJsonMap. The sorted integerList only supplies the number
                    // of tiles.
                    for (int a = 0; a < integerList.size(); a++) {
                        // Tile ids are 100, 200, 300 and so on, which keeps them distinct inside
                        // the dialog layout.
                        int i = (a + 1) * 100;
                        JSONObject jsonObject = correctJsonMap.get(a);
                        RelativeLayout relativeLayout = new RelativeLayout(mContext);
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        ImageView imageView = new ImageView(mContext);
                        if (jsonObject.has("matchresult")) {
                            // The "_GPT" suffix is removed so that an "OK_GPT" result counts as
                            // correct in the same way as "OK".
                            String matchresult = jsonObject.getString("matchresult").replaceAll("_GPT", "");
                            if ("OK".equals(matchresult)){
                                imageView.setImageResource(R.drawable.img_exercise_zhengque);
                            } else {
                                error++;
                                imageView.setImageResource(R.drawable.img_exercise_cuowu);
                            }
                        } else {
                            error++;
                            imageView.setImageResource(R.drawable.img_exercise_cuowu);
                        }
                        imageView.setLayoutParams(layoutParams3);
                        relativeLayout.addView(imageView);
                        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        layoutParams4.addRule(RelativeLayout.CENTER_VERTICAL);
                        TextView textView = new TextView(mContext);
                        // The label is built from a + 1 with CommonUtils.toChineseNumber, so the
                        // first tile is numbered one, not zero.
                        textView.setText("第" + CommonUtils.toChineseNumber(a + 1) + "题");
                        textView.setTextSize(12);
                        textView.setLayoutParams(layoutParams4);
                        relativeLayout.addView(textView);
                        layoutParams2.leftMargin = 30;
                        layoutParams2.rightMargin = 30;
                        relativeLayout.setId(i);
                        relativeLayout.setLayoutParams(layoutParams2);
                        // Tiles fill up to three rows. Indexes 0–4 go in the first row, 5–9 in the
                        // second, and 10 and above all go in the third. For example, 12 questions
                        // give rows of 5, 5 and 2.
                        if (a < 5) {
                            exercise_result.addView(relativeLayout);
                        } else if (a < 10) {
                            exercise_result2.addView(relativeLayout);
                            hasSecondRow = true;
                        } else {
                            exercise_result3.addView(relativeLayout);
                            hasThirdRow = true;
                        }
                    }
                    // An unused row is set to GONE so it takes no space in the dialog.
                    if (hasSecondRow) {
                        exercise_result2.setVisibility(View.VISIBLE);
                    } else {
                        exercise_result2.setVisibility(View.GONE);
                    }
                    if (hasThirdRow) {
                        exercise_result3.setVisibility(View.VISIBLE);
                    } else {
                        exercise_result3.setVisibility(View.GONE);
                    }
                    error_number.setText(String.valueOf(error));
                    // Accuracy is (total − errors) / total × 100, shown with at most two decimals.
                    // For example, 7 corrected questions with 2 errors give 71.43%.
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    numberFormat.setMaximumFractionDigits(2);
                    accuracy.setText((numberFormat.format((float) (correctJsonMap.size() - error) / (float) correctJsonMap.size() * 100)+"%"));
                    // Test mode shows the clock as it stands. Exercise mode adds the last snapshot
                    // in time to finishTime, shows the total, and sets time back to 00:00 so the
                    // same snapshot is not added again.
                    if (practiceType.equals("practiceTypeTest")) {
                        time_text.setText(timerView.getText().toString());
                    } else {
                        finishTime += getTime(time);
                        time_text.setText(timerUtil.getStringTime(finishTime));
                        time = "00:00";
                    }
                    JSONObject userinfo = AppInfo.getUserInfo(mContext);
                    // A headPortrait value of the text "null" means there is no avatar to load, so
                    // the head view is left as it is.
                    if (userinfo != null && !userinfo.getString("headPortrait").equals("null")) {
                        Glide.with(mContext).load(userinfo.getString("headPortrait")).into(head);
                    }
                    // The single exit button shows exerciseAgainButton and goBackBtn and hides the
                    // board, which leaves the finished page open for review.
                    View.OnClickListener clickListener= v -> {
                        exerciseAgainButton.setVisibility(View.VISIBLE);
                        goBackBtn.setVisibility(View.VISIBLE);
                        exerciseResultDialog.dismiss();
                        answerBoard.setVisibility(View.GONE);
                    };
                    exerciseResultDialog.findViewById(R.id.tuichu).setOnClickListener(clickListener);
                    exerciseResultDialog.show();
                } catch (JSONException e) {
                    Log.e("PracticeApp", "exception", e);
                }

            }
        });
    }

    //判断页面类型
    private String practiceType;
    /**
     * Value of practiceType for test mode. Most of the code compares practiceType against this
     * literal directly.
     */
    public final String Study_Test = "practiceTypeTest";
    /**
     * Value of practiceType for exercise mode.
     */
    public final String Study_Exercise = "practiceTypeExercise";
    /**
     * Thread started on the first LocalCode 102 message. A heartbeat or a real result interrupts
     * it.
     */
    public Thread mThread = null;
    /**
     * Receives mm:ss strings from TimerUtil.timing and writes them to timerView. It is built with
     * the no-argument Handler constructor, so it is bound to the looper of the thread that creates
     * the fragment.
     */
    public Handler startTimehandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (timerView != null) {
                timerView.setText((String) msg.obj);
            }
        }
    };

    /**
     * Passed to ScrollBindHelper.bind in initView, which links seekBar to scrollView.
     */
    private LastMsgHandler lastMsgHandler = new LastMsgHandler();

    //websocket对象
    private MessageSender webSocketApi;
    /**
     * Node URI from the kguri argument. It goes into every request, gives the summary its title,
     * and is passed back to KGActivity when leaving.
     */
    private String kguri = "";

    /**
     * Line under the progress list. loadProgressBarImg sizes its width to show how far through the
     * set the user is.
     */
    private RelativeLayout serial_line;

    /**
     * Base64 of the current handwritten or photographed answer. An empty string means a type-1
     * question has no image yet, which the empty-submit check in submitAndDoNextClickmethod relies
     * on.
     */
    private String originalImgBsee64 = "";
    private String originalImgPath = "";
    //当前题
    private int globalIndex = 0;
    /**
     * Number of exercises from the first request. It divides the progress line width and sets the
     * adapter size, so it is not updated when loadNextStemInfo appends entries.
     */
    private int globalExerciseLength;
    /**
     * Exercise JSON objects in order. loadNextStemInfo replaces or appends the entry at
     * globalIndex + 1.
     */
    private List<JSONObject> globalExerciseTextLists;
    /**
     * Per-session store of answer history, answer records and corrections keyed by question index.
     * initData creates it; onDestroy and practiceClearCorrect remove it from QuizSessionCache and
     * set it to null.
     */
    private QuizSession correctContext;
    //识别获取的图片
    private ImageView page_correct;
    /**
     * Generated once in initData. It is sent with every socket request and with the child
     * fragments, and loadWebSocketAcceptMessage compares it against each message.
     */
    private String sessionid = null;

    /**
     * Submit button. Which of submit and next is visible depends on practiceType and isNext.
     */
    private ImageView submitButtonImgView;
    private ImageView nextStemButtonImgView;
    private ImageView exerciseAgainButton;
    private ImageView goBackBtn;

    private RelativeLayout baogao;
    private RelativeLayout bottom_sheet;
    private RelativeLayout correctdialog;

    /**
     * Holds the picked letter for a choice question. At submit time for a fill-in question it
     * holds the text of all blanks joined together. The empty string means there is no answer.
     */
    private String selectOrFillAnswer = "";

    /**
     * Fixed option rows for text choice stems. changeChoice marks the chosen row with its
     * background, and loadChoiceCorrect marks the results.
     */
    private RelativeLayout btn_answer_A;
    private RelativeLayout btn_answer_B;
    private RelativeLayout btn_answer_C;
    private RelativeLayout btn_answer_D;
    /**
     * Shown together with page_correct. Clicking it discards the image through removeImg.
     */
    private ImageView imgRemove;
    private ImageView imgRemoveView;
    private FrameLayout imgAnswer;

    /**
     * Width and height passed to Glide's override for the waiting GIF. initView sets gifWidth to
     * the screen width.
     */
    private int gifWidth;
    private int gifHeight;

    /**
     * Option texts A–D of the fixed choice rows, filled by loadChoiceAnswer.
     */
    private LaTexTextView answer_A;
    private LaTexTextView answer_B;
    private LaTexTextView answer_C;
    private LaTexTextView answer_D;

    /**
     * Tick or cross icons beside the fixed rows, shown only in results.
     */
    private ImageView answer_A_img;
    private ImageView answer_B_img;
    private ImageView answer_C_img;
    private ImageView answer_D_img;

    /**
     * Shows the reference answer in results. answer_explain shows the step names, and correct_text
     * shows the unanswered notice.
     */
    private LaTexTextView answer_text;
    private TextView answer_explain;
    private TextView correct_text;

    private RelativeLayout anwser_explain_relative;
    private RelativeLayout answer_text_relative;
    private RelativeLayout correct_text_relative;

    /**
     * Records the position that was current at the last progress refresh: 0 on first build,
     * otherwise globalIndex.
     */
    private int lastSelectIndex = -1;

    private ImageView img_wenzi;
    private ImageView img_zhengque_anwser;

    /**
     * img_chiose_answer is the waiting GIF over the answer area while a choice or fill-in answer
     * is corrected; img_chiose_stem is the one shown over the stem while it loads.
     */
    private ImageView img_chiose_answer;
    private ImageView img_chiose_stem;

    //题干和解析中的图形片段
    private FrameLayout stemGeometryLayout;
    //几何题干绘制的供选择的Fragment类
    private GeometryFragment geometryTestFragment;

    /**
     * Timer row. It is hidden when the summary opens and shown again on retry.
     */
    private LinearLayout timeRelative;

    /**
     * ReviewFragment in bottom_sheet that shows recognition, procedure and correction views for
     * socket data. loadContenInfo recreates it, and loadSocketMessage sends it show requests.
     */
    private ReviewFragment contentShowFragment;

    /**
     * Scratch-paper board. It is never part of the answer, and clearDraft empties it between
     * questions.
     */
    private DrawView draft_drawview;
    private String cameraImgPath = "";


    private RelativeLayout draft_btn;

    private ScrollView scroll_qita;
    private PercentRelativeLayout drawview_draft;
    private ImageView delete_draft;
    private ImageView btn_draft_chexiao_left;
    private ImageView btn_draft_chexiao_right;

    private RelativeLayout btn_close_layout;

    /**
     * Sets practiceType. initView reads the field to choose the buttons, and initData, which runs
     * after initView, overwrites it with the practicetype argument when that argument is present.
     */
    public void changeType(String s) {
        practiceType = s;
    }

    //答案框
    private DrawView answerBoard;
    private ImageView btn_cachu;
    private ImageView btn_shanchu;
    private ImageView btn_chexiao_left;
    private ImageView btn_chexiao_right;
    private ImageView paizao_btn;

    /**
     * Shows the stem when the exercise has an html field ending in ".html". loadChoiceCorrect and
     * the empty-submit cancel handler later read its visibility to know which choice layout is in
     * use.
     */
    private WebView idWebView;
    //选择题使用
    private boolean isNext = false;
    //控制键盘和游标展示
    private KeyboardCursorUtils keyboardCursorUtils = new KeyboardCursorUtils();
    //垂直进度条
    private VerticalSeekbar seekBar;
    //滚动变化
    private DrawViewScrollView scrollView;

    /**
     * Difficulty stars set by makeText.
     */
    private RatingBar mRbRat;

    /**
     * Set just before the camera activity opens, so that loadCameraImg reads BitmapCache only
     * after a camera round trip. loadCameraImg clears it on every call.
     */
    private boolean gotoPhoto = false;

    /**
     * Result drawables loaded on first use by initPack and choiceErrorOk, then reused.
     */
    private Drawable ok = null;
    private Drawable error = null;
    private Drawable ok_border = null;
    private Drawable error_border = null;
    private Drawable ok_title = null;
    private Drawable error_title = null;

    /**
     * Scroll container whose single child is the layout of blank editors built by initPack.
     */
    private ScrollView fillUserAnswerLayout;
    /**
     * One editor per blank plus three extra rows, in display order. The list is created only when
     * null, so initPack appends to it otherwise.
     */
    private List<LaTexEditView> packAnwserViewList;
    /**
     * Texts of a stored fill-in answer. initPack writes them back into the editors, and
     * loadPackCorrect uses them to decide whether the answer was empty.
     */
    private List<String> packAnwserList;
    /**
     * Keyboard icons in the same order as packAnwserViewList; makePackOnClick enables or disables
     * them together.
     */
    private List<ImageView> packImageEditList;

    /**
     * Created on the first loadTimer call and reused to start new TimerTasks.
     */
    private TimerUtil timerUtil = null;
    /**
     * Snapshot of timerView taken when an answer is sent. loadTimer and the summary add it to
     * finishTime.
     */
    private String time = "00:00";
    /**
     * Seconds gathered over the attempt. addExercisesRecord reports it in exercise mode, and
     * clearPageData sets it back to 0.
     */
    private long finishTime = 0;

    private TimerTask timerTask = null;

    /**
     * Accumulator that countStr increments. initPack sets it to 0 before it counts blanks.
     */
    private int counter = 0;

    private TextView stem_type_text;
    private TextView difficultlevel_text;

    /**
     * Bar holding the submit and next buttons. It is hidden while content loads or a correction
     * runs, so the user cannot submit twice.
     */
    private RelativeLayout bottomBtn;

    /**
     * Option labels and views of the html choice grid, built by loadChioceHtml. Index i matches
     * the letter 'A' + i, which choiceSelect and choiceErrorOk rely on.
     */
    private List<TextView> chioceTextViewList = null;
    private List<View> chioceViewList = null;
    /**
     * Header icon of the html choice grid that shows the right or wrong title.
     */
    private ImageView imageViewChioce = null;

    private Drawable choiceBackgroud = null;
    private Drawable choiceSelect = null;
    private Drawable choiceSelectOK = null;
    private Drawable choiceSelectERROR = null;

    /**
     * Holds the grid of up to twelve options used when the stem is an .html page.
     */
    private ScrollView choiceUserAnswerLayout;
    //布尔值查验是否完成测试
    private boolean isfinish = false;

    /**
     * Floating menu created once by showFloatMenu with the session, then hidden in onPause.
     */
    private FloatMenu floatMenu;

    /**
     * MyHandler on the main looper, created in onCreateView. Request callbacks post to it: 0 for
     * the first content, 1 for a fetched next question, 2 for a failure.
     */
    private MyHandler handler;

    /**
     * Only the first LocalCode 102 message starts the notice thread; this flag is then cleared.
     */
    private boolean reconnection = true;
    /**
     * Heartbeats counted since the last real message. The value -1 stops counting after a terminal
     * error, and 36 triggers the server error dialog.
     */
    private int sign_connection = 1;


    /**
     * One listener for all buttons bound in initView, switched on the view id. Actions that start
     * requests or change question state return early when CommonUtils.isFastClick reports a double
     * tap.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_remove:
                    //点击图片上传图片删除
                    removeImg();
                    break;
                case R.id.btn_answer_A:
                case R.id.btn_answer_B:
                case R.id.btn_answer_C:
                case R.id.btn_answer_D:
                    changeChoice(v.getId());
                    break;
                // The finished attempt is reported by addExercisesRecord before clearPageData
                // zeroes finishTime and time, so this order keeps the reported time correct. The
                // session records are then cleared and the whole set is fetched again from index
                // 0.
                case R.id.exerciseAgainButton:
                    //重做此题目
                    if (CommonUtils.isFastClick()) {
                        return;
                    }
                    addExercisesRecord();
                    clearDraft();
                    clearPageData();
                    bottomBtn.setVisibility(View.GONE);
                    correctContext.clearRecords();
                    correctContext.reset();

                    baogao.setVisibility(View.GONE);
                    timeRelative.setVisibility(View.VISIBLE);
                    bottom_sheet.setVisibility(View.GONE);
                    exerciseAgainButton.setVisibility(View.GONE);
                    goBackBtn.setVisibility(View.GONE);
                    // The button set is restored for the mode, as in initView, because the
                    // finished attempt left both buttons hidden.
                    if ("practiceTypeTest".equals(practiceType)) {
                        submitButtonImgView.setVisibility(View.GONE);
                        nextStemButtonImgView.setVisibility(View.VISIBLE);
                    } else if ("practiceTypeExercise".equals(practiceType)) {
                        submitButtonImgView.setVisibility(View.VISIBLE);
                        nextStemButtonImgView.setVisibility(View.GONE);
                    }
                    getPracticeInfo();
                    break;
                // In test mode, next sends the current answer to be stored and then loads the
                // following question. In exercise mode it moves on to a question that was already
                // corrected or fetches a new one.
                case R.id.nextStemButtonImgView:
                    //下一题按钮逻辑处理部分
                    if (CommonUtils.isFastClick()) {
                        return;
                    }
                    bottomBtn.setVisibility(View.GONE);
                    clearDraft();
                    if ("practiceTypeTest".equals(practiceType)) {
                        submitAndDoNextClickmethod();
                    } else if ("practiceTypeExercise".equals(practiceType)) {
                        nextStemClickmethod();
                    }

                    break;
                // The bar is hidden before submitting so a second tap cannot send again while the
                // request is built.
                case R.id.submitButtonImgView:
                    //点击提交按钮
                    if (CommonUtils.isFastClick()) {
                        return;
                    }
                    bottomBtn.setVisibility(View.GONE);
                    submitAndDoNextClickmethod();

                    break;
                case R.id.baogao:
                    //点击练习结果按钮
                    if (CommonUtils.isFastClick()) {
                        return;
                    }
                    exerciseResultDialogShow();
                    break;

                case R.id.edit_latex:
                    break;
                case R.id.goBackBtn:
                    //点击返回上一页按钮（确认后回到知识图谱）
                    showBackDialog();
                    break;
                case R.id.btn_cachu:
                    //答案清除
                    answerBoard.setIsDelete(true);
                    break;
                case R.id.btn_shanchu:
                    //答案删除
                    answerBoard.clear();
                    break;
                case R.id.btn_chexiao_left:
                    //撤销
                    answerBoard.undo();
                    break;
                case R.id.btn_chexiao_right:
                    //恢复
                    answerBoard.redo();
                    break;
                case R.id.paizao_btn:
                    //拍照答题
                    if (CommonUtils.isFastClick()) {
                        return;
                    }
                    gotoPhoto();
                    break;
                // Opens the scratch board above the page. btn_close_layout hides it again.
                case R.id.draft_btn:
                    //草稿纸
                    drawview_draft.setVisibility(View.VISIBLE);
                    draft_drawview.setVisibility(View.VISIBLE);
                    break;
                case R.id.delete_draft:
                    //草稿纸清空
                    draft_drawview.clear();
                    break;
                case R.id.btn_draft_chexiao_left:
                    //撤销
                    draft_drawview.undo();
                    break;
                case R.id.btn_draft_chexiao_right:
                    //恢复
                    draft_drawview.redo();
                    break;
                case R.id.btn_close_layout:
                    //隐藏布局
                    drawview_draft.setVisibility(View.GONE);
                    draft_drawview.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Hides and empties the scratch board so strokes from one question never carry over to the
     * next.
     */
    private void clearDraft() {
        draft_drawview.setVisibility(View.INVISIBLE);
        draft_drawview.clear();
        draft_drawview.setVisibility(View.GONE);
    }

    /**
     * Removes the fragment currently in bottom_sheet, once a ReviewFragment has been created.
     * commitNow makes the removal finish before loadContenInfo adds the new one.
     */
    private void clearFragment() {
        if (contentShowFragment != null) {
            fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.bottom_sheet)).commitNow();
        }
    }

    /**
     * Resets the per-attempt state before a retry. Dropping serialNumberAdapter makes
     * loadProgressBarImg rebuild the list from index 0, and the timer is cancelled and both time
     * displays go back to 00:00.
     */
    private void clearPageData() {
        originalImgBsee64 = "";
        selectOrFillAnswer = "";

        chioceTextViewList = null;
        imageViewChioce = null;
        chioceViewList = null;

        globalIndex = 0;
        serialNumberAdapter = null;
        isfinish = false;
        isNext = false;
        packAnwserViewList = null;
        packAnwserList = null;
        packImageEditList = null;
        finishTime = 0;
        if (timerTask != null) timerTask.cancel();
        timerView.setText("00:00");
        time = "00:00";
    }

    /**
     * Posts a study record for this node: personal scope, textbook name, node list, test or
     * practice type, and solve time in seconds. The reply and any failure are only logged.
     */
    private void addExercisesRecord() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("businessDiversion", "personal");
            jsonObject.put("textbookName",Discipline.getTextbookName());
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(kguri);
            jsonObject.put("kgUri", jsonArray);
            if ("practiceTypeTest".equals(practiceType)) {
                jsonObject.put("businessType", "test");
            } else {
                jsonObject.put("businessType", "practice");
            }
            // problemSolveTime is sent in seconds. Test mode reads the mm:ss value in time, and
            // exercise mode sends the total collected in finishTime.
            jsonObject.put("problemSolveTime", "practiceTypeTest".equals(practiceType) ? this.getTime(time) : finishTime);
            ApiClient.post(mContext, "/uni/v3/edu/study-report/exercise-records",jsonObject, new ApiCallback() {
                @Override
                public void onFailure(int code, String message) {
                    Log.e("ContentValues", "onResponse: " + message);
                }

                @Override
                public void onSuccess(Object data) {
                    Log.i("ContentValues", "onResponse: " + data);
                }
            });
        } catch (JSONException e) {
            Log.e("PracticeApp", "exception", e);
        }
    }

    /**
     * Highlights the tapped fixed option and stores its letter, resetting the other three rows to
     * the dashed border. An id that is not one of the four rows changes nothing.
     */
    private void changeChoice(int id){
        if (id == R.id.btn_answer_A) {
            btn_answer_A.setBackground(mContext.getDrawable(R.drawable.change_choice_border));
            btn_answer_B.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_C.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_D.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            selectOrFillAnswer = "A";
        }
        if (id == R.id.btn_answer_B) {
            btn_answer_A.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_B.setBackground(mContext.getDrawable(R.drawable.change_choice_border));
            btn_answer_C.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_D.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            selectOrFillAnswer = "B";
        }
        if (id == R.id.btn_answer_C) {
            btn_answer_A.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_B.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_C.setBackground(mContext.getDrawable(R.drawable.change_choice_border));
            btn_answer_D.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            selectOrFillAnswer = "C";
        }
        if (id == R.id.btn_answer_D) {
            btn_answer_A.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_B.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_C.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_D.setBackground(mContext.getDrawable(R.drawable.change_choice_border));
            selectOrFillAnswer = "D";
        }
    }

    /**
     * Marks the result on the html option grid. Every option becomes unclickable, the correct one
     * turns green and a wrong pick turns red. Letters map to positions by charAt(0) − 65, so "A"
     * is 0 and "C" is 2. The OK title appears only when myAnswer equals correctAnswer exactly; an
     * empty myAnswer gets no red mark, and a placeholder answer whose first character is not a
     * letter matches no option.
     */
    private void choiceErrorOk(String correctAnswer, String myAnswer){
        if (null == choiceSelectOK) {
            choiceSelectOK = mContext.getDrawable(R.drawable.choice_select_ok);
        }
        if (null == choiceSelectERROR) {
            choiceSelectERROR = mContext.getDrawable(R.drawable.choice_select_error);
        }
        if ( ok_title == null) {
            ok_title = mContext.getDrawable(R.mipmap.img_daduile);
        }
        if ( error_title == null) {
            error_title = mContext.getDrawable(R.mipmap.img_dacuo);
        }
        // Runs over all twelve options, so the hidden ones past howManyChoice are also made
        // unclickable.
        for (int i = 0; i < chioceViewList.size(); i++){
            View v = chioceViewList.get(i);
            v.setClickable(false);
            if (!TextUtils.isEmpty(correctAnswer) && correctAnswer.charAt(0) - 65 == i) {
                v.setBackground(choiceSelectOK);
                chioceTextViewList.get(i).setTextColor(mContext.getColor(R.color.choice_ok_select_text));
                if (myAnswer.equals(correctAnswer)) {
                    imageViewChioce.setImageDrawable(ok_title);
                }
            }
            if (!TextUtils.isEmpty(myAnswer)) {
                if (!correctAnswer.equals(myAnswer) && myAnswer.charAt(0) - 65 == i) {
                    v.setBackground(choiceSelectERROR);
                    chioceTextViewList.get(i).setTextColor(mContext.getColor(R.color.choice_error_select_text));
                    imageViewChioce.setImageDrawable(error_title);
                }
            }
        }
    }

    /**
     * Repaints the html grid after a pick. The option at answer.charAt(0) − 65 gets the selected
     * drawable and text colour, and all others get the plain border. The two Drawable objects are
     * shared by every option view.
     */
    private void choiceSelect(List<View> list, List<TextView> chioceTextViewList,String answer){
        if (null == choiceSelect) {
            choiceSelect = mContext.getDrawable(R.drawable.choice_select);
        }
        if (null == choiceBackgroud) {
            choiceBackgroud = mContext.getDrawable(R.drawable.select_border);
        }
        for (int i = 0; i < list.size(); i++){
            if (answer.charAt(0) - 65 == i) {
                list.get(i).setBackground(choiceSelect);
                chioceTextViewList.get(i).setTextColor(mContext.getColor(R.color.choice_select_text));
            } else {
                list.get(i).setBackground(choiceBackgroud);
                chioceTextViewList.get(i).setTextColor(mContext.getColor(R.color.textblack3));
            }
        }
    }

    /**
     * Collects the twelve option views A–L in letter order, so a list index matches charAt(0) − 65
     * elsewhere. Each view gets a listener that stores its letter in selectOrFillAnswer and
     * repaints the grid with choiceSelect.
     */
    private List<View> getChioceViewList(View convertView, List<TextView> chioceTextViewList) {
        List<View> list = new ArrayList<>();
        View chioce_A = convertView.findViewById(R.id.select_A);
        View chioce_B = convertView.findViewById(R.id.select_B);
        View chioce_C = convertView.findViewById(R.id.select_C);
        View chioce_D = convertView.findViewById(R.id.select_D);
        View chioce_E = convertView.findViewById(R.id.select_E);
        View chioce_F = convertView.findViewById(R.id.select_F);
        View chioce_G = convertView.findViewById(R.id.select_G);
        View chioce_H = convertView.findViewById(R.id.select_H);
        View chioce_I = convertView.findViewById(R.id.select_I);
        View chioce_J = convertView.findViewById(R.id.select_J);
        View chioce_K = convertView.findViewById(R.id.select_K);
        View chioce_L = convertView.findViewById(R.id.select_L);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.select_A: // A
                        selectOrFillAnswer = "A";
                        break;
                    case R.id.select_B: // B
                        selectOrFillAnswer = "B";
                        break;
                    case R.id.select_C: // C
                        selectOrFillAnswer = "C";
                        break;
                    case R.id.select_D: // D
                        selectOrFillAnswer = "D";
                        break;
                    case R.id.select_E: // E
                        selectOrFillAnswer = "E";
                        break;
                    case R.id.select_F: // F
                        selectOrFillAnswer = "F";
                        break;
                    case R.id.select_G: // G
                        selectOrFillAnswer = "G";
                        break;
                    case R.id.select_H: // H
                        selectOrFillAnswer = "H";
                        break;
                    case R.id.select_I: // I
                        selectOrFillAnswer = "I";
                        break;
                    case R.id.select_J: // J
                        selectOrFillAnswer = "J";
                        break;
                    case R.id.select_K: // K
                        selectOrFillAnswer = "K";
                        break;
                    case R.id.select_L: // L
                        selectOrFillAnswer = "L";
                        break;
                }
                choiceSelect(list,chioceTextViewList,selectOrFillAnswer);
            }
        };
        list.add(chioce_A);
        list.add(chioce_B);
        list.add(chioce_C);
        list.add(chioce_D);
        list.add(chioce_E);
        list.add(chioce_F);
        list.add(chioce_G);
        list.add(chioce_H);
        list.add(chioce_I);
        list.add(chioce_J);
        list.add(chioce_K);
        list.add(chioce_L);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setOnClickListener(onClickListener);
        }
        return list;
    }

    /**
     * Collects the option labels in the same A–L order as getChioceViewList, so the two lists line
     * up by index.
     */
    private List<TextView> getChioceTextViewList(View convertView) {
        List<TextView> chioceTextViewList = new ArrayList<>();
        TextView textView_A = convertView.findViewById(R.id.select_text_A);
        TextView textView_B = convertView.findViewById(R.id.select_text_B);
        TextView textView_C = convertView.findViewById(R.id.select_text_C);
        TextView textView_D = convertView.findViewById(R.id.select_text_D);
        TextView textView_E = convertView.findViewById(R.id.select_text_E);
        TextView textView_F = convertView.findViewById(R.id.select_text_F);
        TextView textView_G = convertView.findViewById(R.id.select_text_G);
        TextView textView_H = convertView.findViewById(R.id.select_text_H);
        TextView textView_I = convertView.findViewById(R.id.select_text_I);
        TextView textView_J = convertView.findViewById(R.id.select_text_J);
        TextView textView_K = convertView.findViewById(R.id.select_text_K);
        TextView textView_L = convertView.findViewById(R.id.select_text_L);
        chioceTextViewList.add(textView_A);
        chioceTextViewList.add(textView_B);
        chioceTextViewList.add(textView_C);
        chioceTextViewList.add(textView_D);
        chioceTextViewList.add(textView_E);
        chioceTextViewList.add(textView_F);
        chioceTextViewList.add(textView_G);
        chioceTextViewList.add(textView_H);
        chioceTextViewList.add(textView_I);
        chioceTextViewList.add(textView_J);
        chioceTextViewList.add(textView_K);
        chioceTextViewList.add(textView_L);
        return chioceTextViewList;
    }

    /**
     * Ends the waiting state of a correction on the UI thread by scrolling to the top and showing
     * the bottom bar. For choice and fill-in questions it also hides the answer GIF and shows
     * submit unless isNext. It does not re-enable the inputs that openGifCorrect disabled.
     */
    private void closeGifCorrect() {
        getActivity().runOnUiThread(() -> {
            Integer stemType = getStemType(globalIndex);
            scroll.scrollTo(0, 0);
            if (stemType == 2 || stemType == 3) {
                img_chiose_answer.setVisibility(View.GONE);
                //提交按钮
                if (isNext) {
                    submitButtonImgView.setVisibility(View.GONE);
                } else {
                    submitButtonImgView.setVisibility(View.VISIBLE);
                }

            }
            bottomBtn.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Starts the waiting state after a choice or fill-in submit: the GIF covers the answer area,
     * the bar and submit are hidden, and the editors, the board and both choice layouts are
     * disabled so the answer being corrected cannot change.
     */
    private void openGifCorrect() {
        Glide.with(mContext).asGif().override(gifWidth, gifHeight).load(R.drawable.wait).fitCenter().into(img_chiose_answer);
        img_chiose_answer.setVisibility(View.VISIBLE);
        bottomBtn.setVisibility(View.GONE);
        //关闭提交按钮
        submitButtonImgView.setVisibility(View.GONE);
        makePackOnClick(false);
        //答题区域不可落笔
        answerBoard.setEnabled(false);
        makeChoice();
    }

    /**
     * Sets the flag, then starts a camera activity by class name inside this app's package.
     * loadCameraImg reads the photo when this fragment comes back.
     */
    private void gotoPhoto() {
        gotoPhoto = true;
        startActivity(new Intent().setComponent(new ComponentName(mContext.getPackageName(), "com.ralvirix.camera.customCamera.CameraActivity")));
    }


    //从拍照界面返回后加载拍摄的图片
    public boolean loadCameraImg() {
        showFloatMenu(null);
        drawview_draft.setVisibility(View.GONE);
        draft_drawview.setVisibility(View.GONE);
        if (getStemType(globalIndex) != 2 && getStemType(globalIndex) != 3) {
            if (!originalImgBsee64.equals("")){
                answerBoard.setVisibility(View.GONE);
            } else if (otherUserAnswerLayout.getVisibility() == View.VISIBLE) {
                answerBoard.setVisibility(View.VISIBLE);
            } else {
                answerBoard.setVisibility(View.GONE);
            }
        }
        if (isfinish) {
            answerBoard.setVisibility(View.GONE);
        }
        if (gotoPhoto) {
            List<Bitmap> bitmaps = BitmapCache.getBitmapList();
            if (bitmaps.size() > 0) {
                Bitmap bitmap = bitmaps.get(0);
                // The photo replaces any board image as originalImgBsee64, so the next submit
                // sends the photo.
                originalImgBsee64 = ImageCodec.bitmapToBase64(bitmap);
                page_correct.setImageBitmap(bitmap);
                page_correct.setVisibility(View.VISIBLE);
                imgRemove.setVisibility(View.VISIBLE);
                otherUserAnswerLayout.setVisibility(View.GONE);
                answerBoard.setVisibility(View.GONE);
                scroll_qita.setVisibility(View.VISIBLE);

            } else {
                otherUserAnswerLayout.setVisibility(View.VISIBLE);
                answerBoard.setVisibility(View.VISIBLE);
                scroll_qita.setVisibility(View.GONE);
            }
        }
        gotoPhoto = false;
        return true;
    }

    //学习计划查询服务器数据,默认获取的是第一条数据
    private boolean getPracticeInfo() {
        //开启动画等待效果
        bottomBtn.setVisibility(View.GONE);
        // The stem GIF stays until loadPracticeContent, onPageFinished or the error path hides it.
        Glide.with(mContext).asGif().override(gifWidth, gifHeight).load(R.drawable.wait).fitCenter().into(img_chiose_stem);
        img_chiose_stem.setVisibility(View.VISIBLE);

        // The request carries period, textbook version, the grade of the current textbook (empty
        // when textbookInfo has no entry for it), this node, and isChapterTest in test mode.
        // Unlike loadNextStemInfo it sends no pageIndex or onePageNum. Returns false only when
        // building the JSON fails.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("period", Discipline.getPeriod());
            jsonObject.put("textbookVersion", TextbookUtils.getTextbookVersion(mContext));
            JSONObject textbookInfo = TextbookUtils.getTextbookInfo(mContext);
            String grade = "";
            if (textbookInfo.has(Discipline.getTextbookName())) {
                grade = textbookInfo.getJSONObject(Discipline.getTextbookName()).getString("grade");
            }
            jsonObject.put("textbook", grade);
            jsonObject.put("kgnodes", new JSONArray() {
                {
                    put(kguri);
                }
            });
            if ("practiceTypeTest".equals(practiceType)) {
                jsonObject.put("isChapterTest", true);
            }
        } catch (JSONException e) {
            Log.e("PracticeApp", "exception", e);
            return false;
        }
        // A reply with a non-empty exercises array becomes the session sections and starts message
        // 0 for the exercise at globalIndex. An empty or malformed reply, or a failed request,
        // sends message 2 for the error dialog. The handler moves the work onto the main looper
        // whatever thread runs the callback.
        ApiClient.post(mContext, "/uni/v3/edu/check-exercises/getExercisesInfo", jsonObject, new ApiCallback() {
            @Override
            public void onFailure(int code, String message) {
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onSuccess(Object data) {
                try {
                    if(data instanceof JSONObject && ((JSONObject) data).has("exercises")){
                        JSONArray exercises = ((JSONObject) data).getJSONArray("exercises");
                        showFloatMenu(exercises);
                        if (exercises.length() > 0) {
                            // A set of one question makes its first submit the final one.
                            if (1 == exercises.length()) {
                                isNext = true;
                            }
                            globalExerciseLength = exercises.length();
                            globalExerciseTextLists = array2JSONObjectList(exercises);
                            correctContext.setSections(globalExerciseTextLists);
                            for (int i = 0; i < globalExerciseTextLists.size(); i++) {
                                // Each question is recorded as one section. loadSocketMessage
                                // reads this back as sectionnum for showTypeStemList.
                                correctContext.putExtraScore(i, 1);
                            }
                            handler.sendMessage(handler.obtainMessage(0, globalExerciseTextLists.get(globalIndex)));
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                } catch (JSONException e) {
                    Log.e("PracticeApp", "exception", e);
                }
            }
        });
        return true;
    }

    //得到用户已有的作答记录
    private void getPracticeUserAnswer() {
        // Refills the answer state from the stored record when a corrected question is shown
        // again. For a choice the letter is the last character of the first askanswer text, which
        // prepareAnswerJson wrote as 选项 plus the letter; for example, "选项B" gives "B". For a
        // fill-in each askanswer text becomes one entry of packAnwserList. A record without answer
        // clears the choice, and a record must exist at globalIndex.
        Integer stemType = getStemType(globalIndex);
        packAnwserList = null;
        if (stemType == 2 || stemType == 3) {
            JSONObject jsonObject = correctContext.getRecords().get(globalIndex);
            if (jsonObject.has("answer")) {
                try {
                    JSONArray asks = jsonObject.getJSONArray("answer").getJSONObject(0).getJSONArray("askanswer");
                    if (stemType == 2) {
                        String str = asks.getJSONObject(0).getString("text");
                        selectOrFillAnswer = str.substring(str.length() - 1);
                    } else if (stemType == 3) {
                        packAnwserList = new ArrayList<>();
                        for (int i = 0; i < asks.length(); i++) {
                            packAnwserList.add(asks.getJSONObject(i).getString("text"));
                        }
                    }
                } catch (JSONException e) {
                    Log.e("PracticeApp", "exception", e);
                }
            } else {
                selectOrFillAnswer = "";
            }
        }
    }

    //在后台解析html题干，完成后在界面上显示
    private void getElementsMethod(String html, boolean flag, String exerciseText) {
        // Converts stem HTML with HtmlUtil on the shared executor, then shows it on the UI thread.
        // A null Spanned falls back to exerciseText, as LaTeX or plain text depending on the mode.
        Glide.with(mContext).asGif().override(gifWidth, gifHeight).load(R.drawable.wait).fitCenter().into(img_chiose_stem);
        img_chiose_stem.setVisibility(View.VISIBLE);
        ExecutorHolder.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The current stem text size is passed in so the converted spans match it.
                float textSize = stemTextView.getTextSize();
                HtmlUtil util = new HtmlUtil();
                long currentTimeMillis = System.currentTimeMillis();
                Log.e("html", html);
                Spanned spanned = util.makeHttpToString(mContext, html, textSize, flag);
                Log.e("加载html总时间：", "" + (System.currentTimeMillis() - currentTimeMillis));
                // Posting to the UI thread needs an attached activity; any exception here is
                // logged and the stem GIF stays visible.
                try {
                    getActivity().runOnUiThread(() -> {
                        img_chiose_stem.setVisibility(View.GONE);
                        bottomBtn.setVisibility(View.VISIBLE);
                        if (spanned != null) {
                            stemTextView.setText(spanned);
                        } else if (AppConfig.isLatexMode()) {
                            stemTextView.setLatexText(FormulaWrapper.wrapFormulas(exerciseText));
                        } else {
                            stemTextView.setText(exerciseText);
                        }
                        stemTextView.setDrawLine(false);
                    });
                } catch (Exception e) {
                    Log.w("PracticeApp", "swallowed Exception", e);
                }
            }
        });
    }

    //加载服务器数据
    private boolean loadPracticeContent(JSONObject json) {
        // Renders one exercise: it refreshes the progress line and timer, builds the answer area
        // for its stemtype (1 when absent), shows the stem and any geometry figure, and sets the
        // type and difficulty labels. Returns false when JSON reading in this method fails, for
        // example when difficultlevel is missing.
        boolean ok = true;
        try {
            boolean showCheck = "practiceTypeTest".equals(practiceType);
            loadProgressBarImg(showCheck);
            loadTimer();

            int stemType = 1;
            if (json.has("stemtype")) {
                stemType = json.getInt("stemtype");
            }

            // These reset the stem area to its text defaults, since the previous question may have
            // used the web view or a figure.
            draft_btn.setVisibility(View.VISIBLE);
            stemGeometryLayout.setVisibility(View.GONE);
            idWebView.setVisibility(View.GONE);
            stemTextView.setVisibility(View.VISIBLE);
            loadAnswerPage(json, stemType);

            // With an .html stem the GIF stays up until myWebViewClient.onPageFinished hides it,
            // and no geometry figure is loaded.
            if (json.has("html") && json.getString("html").endsWith(".html")) {
                idWebView.loadUrl(json.getString("html"));
                idWebView.setVisibility(View.VISIBLE);
                stemTextView.setVisibility(View.GONE);
            } else {
                idWebView.setVisibility(View.GONE);
                stemTextView.setVisibility(View.VISIBLE);
                String loadjson = loadAnswerJson(json, stemType);
                loadjson = loadjson.replaceAll("\u9f17", "");
                if (AppConfig.isLatexMode()) {
                    stemTextView.setLatexText(FormulaWrapper.wrapFormulas(makeAndroidLatex(loadjson)));
                } else {
                    // "\dot{" and "\dot {" are cut to "{" before HTML parsing, which drops the
                    // command but keeps its argument; for example, "\dot{3}" becomes "{3}".
                    Spanned a = Html.fromHtml(
                            loadjson.replaceAll("\\\\dot \\{", "{").replaceAll("\\\\dot\\{", "{"));
                    stemTextView.setText(a);
                }
                JSONArray geometry = loadGeometry(json);
                loadGeometryFragment(geometry);
                img_chiose_stem.setVisibility(View.GONE);
            }
            stemTextView.setDrawLine(false);
            String procedureNoStr = "";
            if (json.has("procedureNo")) {
                procedureNoStr = json.getString("procedureNo");
            }
            // difficultlevel is read with getString, so an exercise without it ends here in the
            // catch and returns false.
            makeText(stemType, json.getString("difficultlevel"), procedureNoStr);
            bottomBtn.setVisibility(View.VISIBLE);
        }catch (JSONException e){
            Log.e("PracticeApp","exception",e);
            ok = false;
        }
        return ok;
    }

    /**
     * Sets the type label and difficulty stars. Types 1, 2 and 3 get their own labels and anything
     * else gets 其他. easy gives 3 stars, normal 4, difficult 5, and any other level 3.
     * difficultlevel_text is only made visible here; its text is not set.
     */
    private void makeText(int stemType, String level, String code){
        String typeText = "其他";
        if (stemType == 1) {
            typeText= "解答题";
        } else if (stemType == 2) {
            typeText = "选择题";
        } else if (stemType == 3) {
            typeText = "填空题";
        }else{
            typeText="其他";
        }
        if("easy".equals(level)){
            mRbRat.setRating(3);
        } else if ("normal".equals(level)) {
            mRbRat.setRating(4);
        }else if("difficult".equals(level)) {
            mRbRat.setRating(5);
        }else{
            mRbRat.setRating(3);
        }
        mRbRat.setVisibility(View.VISIBLE);
        stem_type_text.setText(typeText);
        difficultlevel_text.setVisibility(View.VISIBLE);
        stem_type_text.setVisibility(View.VISIBLE);
    }

    /**
     * Routes a display request for the current question. For choice and fill-in only
     * showTypeCorretResult does anything: it switches to the matching layout and draws the result
     * locally. Any other stem type hides both layouts and asks contentShowFragment to show the
     * named view. Always returns true.
     */
    private boolean loadSocketMessage(String type, boolean loadNewData){
        Integer stemType = getStemType(globalIndex);
        if (stemType == 2 || stemType == 3) {
            if ("showTypeCorretResult".equals(type)) {
                //设置答案
                getActivity().runOnUiThread(() -> {
                    if (stemType == 2) {
                        selectUserAnswerLayout.setVisibility(View.VISIBLE);
                        fillUserAnswerLayout.setVisibility(View.GONE);
                        bottom_sheet.setVisibility(View.GONE);
                        loadChoiceCorrect();
                    } else if (stemType == 3) {
                        selectUserAnswerLayout.setVisibility(View.GONE);
                        fillUserAnswerLayout.setVisibility(View.VISIBLE);
                        bottom_sheet.setVisibility(View.GONE);
                        loadPackCorrect();
                    }

                });
            }
        } else {
            getActivity().runOnUiThread(() -> {
                selectUserAnswerLayout.setVisibility(View.GONE);
                fillUserAnswerLayout.setVisibility(View.GONE);
            });
            JSONObject json = new JSONObject();
            try {
                json.put("userid", AppInfo.getUserId(mContext));
                json.put("sessionid", sessionid);
                // pageindex is the session score, which showCorrectResult, loadNextStemInfo and
                // openWebSocket set to a question index; sectionindex is the session total.
                json.put("pageindex", correctContext.getScore());
                json.put("sectionindex", correctContext.getTotal());
                if ("showTypeStemList".equals(type)) {
                    json.put("sectionnum", correctContext.getExtraScore(correctContext.getScore()));
                }
                json.put("showtype", type);
                // loadnewdata is added only when true, so a false value leaves the key out.
                if (loadNewData) {
                    json.put("loadnewdata", loadNewData);
                }
                // Called directly on the caller's thread, which for socket results is the EventBus
                // background thread.
                contentShowFragment.requestShow(json);
            }catch (JSONException e){
                Log.w("PracticeApp", "swallowed JSONException", e);
            }
        }
        return true;
    }
    /**
     * Refreshes the progress display. A one-shot layout listener sizes serial_line, and on the UI
     * thread the adapter is built on first use or rebound and scrolled so that globalIndex sits at
     * the left edge. visibility goes to the adapter's needMore flag. Always returns true.
     */
    private boolean loadProgressBarImg(boolean visibility){
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The width is divided before it is multiplied, so the bar grows in whole pixels
                // per question. Example: a width of 1080 with 5 questions at index 1 gives 216 * 2
                // = 432 pixels. The listener runs once, and the bar is set only when its width
                // changes.
                int width = view.getWidth()/globalExerciseLength*(globalIndex+1);
                if (serial_line.getLayoutParams() != null && serial_line.getLayoutParams().width == width) {
                    return;
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,2);
                serial_line.setLayoutParams(params);
            }
        });
        getActivity().runOnUiThread(() -> {
            // A null adapter, on the first load or after clearPageData, also gets a new horizontal
            // layout manager.
            if(serialNumberAdapter==null){
                serialNumberAdapter = new SerialNumberAdapter(mContext, globalExerciseLength);
                serialNumberAdapter.setNeedMore(visibility);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                progressList.setLayoutManager(linearLayoutManager);
                progressList.setAdapter(serialNumberAdapter);
                lastSelectIndex = 0;
            }else {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) progressList.getLayoutManager();
                // The offset of 0 puts the current question at the start of the visible list.
                linearLayoutManager.scrollToPositionWithOffset(globalIndex,0);
                serialNumberAdapter.setMore(true);
                serialNumberAdapter.notifyDataSetChanged();
                serialNumberAdapter.setNeedMore(visibility);
                lastSelectIndex = globalIndex;
            }
        });
        return true;
    }
    /**
     * Adds the last snapshot in time to finishTime, then restarts the clock only when timerView
     * still shows that snapshot, which is the case after paceageJson2Correct stopped it. For
     * example, time "01:30" with the view showing "01:30" adds 90 seconds and starts a new
     * TimerTask; a running clock is left alone. Always returns true.
     */
    private boolean loadTimer(){
        finishTime += getTime(time);
        if(time.equals(timerView.getText().toString())){
            // timerUtil is created together with the first timerTask, so a non-null timerUtil
            // means there is a task to cancel.
            if (timerUtil != null) {
                timerTask.cancel();
                timerTask = null;
                timerTask = timerUtil.timing(startTimehandler);
            } else {
                timerUtil = new TimerUtil();
                timerTask = timerUtil.timing(startTimehandler);
            }
        }
        return true;
    }
    /**
     * Shows or hides the stem figure. The first figure creates GeometryFragment with user, session
     * and page arguments and adds it with commitNow. Later figures show the existing fragment and
     * draw graphArray at 500 by 300. A null array hides both the layout and the fragment. Any
     * exception is logged.
     */
    private void loadGeometryFragment(JSONArray graphArray){
        try{
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if(graphArray!=null){
                stemGeometryLayout.setVisibility(View.VISIBLE);
                if(geometryTestFragment==null){
                    geometryTestFragment = new GeometryFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("userid", AppInfo.getUserId(mContext));
                    bundle.putString("sessionid", sessionid);
                    bundle.putInt("pageindex", globalIndex);
                    bundle.putInt("sectionindex", 0);
                    geometryTestFragment.setArguments(bundle);
                    fragmentTransaction.add(R.id.stemGeometryLayout,geometryTestFragment);
                    fragmentTransaction.commitNow();
                }else{
                    fragmentTransaction.show(geometryTestFragment);
                    fragmentTransaction.commit();
                    geometryTestFragment.drawFigureSized(graphArray,500,300);
                }
            }else{
                stemGeometryLayout.setVisibility(View.GONE);
                if(geometryTestFragment!=null){
                    fragmentTransaction.hide(geometryTestFragment);
                    fragmentTransaction.commit();
                }
            }
        }catch(Exception ex){
            Log.e("PracticeApp","exception",ex);
        }
    }

    /**
     * Shows a question that may already be corrected: it renders the question, points the session
     * score at globalIndex, and when section 0 has a correction it replays the vision, procedure
     * and result views with loadnewdata. Otherwise bottom_sheet is hidden. Always returns true.
     */
    private boolean showCorrectResult(JSONObject json) {
        //加载题干，已有批改结果时展示批改结果
       loadPracticeContent(json);
       // The score is set before the replays because loadSocketMessage sends it as pageindex.
       correctContext.setScore(globalIndex);
        if(correctContext.hasCorrectJson(globalIndex,0)){
            bottom_sheet.setVisibility(View.VISIBLE);
            loadSocketMessage("showTypeVision",true);
            loadSocketMessage("showTypeProcedure",true);
            loadSocketMessage("showTypeCorretResult", true);

        }else{
            bottom_sheet.setVisibility(View.GONE);
        }
        return true;
    }

    //显示加载的内容信息
    public void loadContenInfo() {
        // Replaces the ReviewFragment in bottom_sheet with a new compact one carrying userid and
        // sessionid. It is committed with commitNow so that loadSocketMessage can call requestShow
        // on it at once.
        clearFragment();
        submitButtonImgView.setVisibility(View.GONE);
        contentShowFragment = new ReviewFragment();
        contentShowFragment.setCompactMode(true);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        contentShowFragment.setPageListener(supportFragmentManager);
        //封装socket需要的数据
        Bundle bundle = new Bundle();
        bundle.putString("userid", AppInfo.getUserId(mContext));
        bundle.putString("sessionid", sessionid);
        contentShowFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.bottom_sheet, contentShowFragment);
        bottom_sheet.setVisibility(View.VISIBLE);
        fragmentTransaction.commitNow();
    }

    //MyAdapter做UI组件复用
    public class SerialNumberAdapter extends RecyclerView.Adapter<serialNumberViewHolder> {

        /**
         * num is fixed when the adapter is built, so the list length is the count from the first
         * request. more and needMore are flags set by loadProgressBarImg.
         */
        private int num;
        private Context context;
        private boolean more = true;
        private boolean needMore = true;

        public SerialNumberAdapter(Context context, int num) {
            this.context = context;
            this.num = num;
        }

        @Override
        public int getItemCount() {
            return num;
        }

        @Override
        public serialNumberViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View localview = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_serial_number, parent, false);
            return new serialNumberViewHolder(localview);
        }

        public void setMore(boolean more) {
            this.more = more;
        }

        public void setNeedMore(boolean needMore) {
            this.needMore = needMore;
        }

        /**
         * Colours each question by state: the current one blue; OK green; ERROR_NOANSWER red with
         * the no-answer mark; other results red; not yet corrected deep blue. "_GPT" is removed
         * before comparing. The click handler opens another question only once isfinish is set,
         * reloading its stored answer and correction and hiding submit and the board.
         */
        @Override
        public void onBindViewHolder(serialNumberViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
            viewHolder.serial_number_text.setText(String.valueOf(position + 1));
            // The question-to-result map is rebuilt from section 0 on every bind, so the colours
            // follow the latest corrections after notifyDataSetChanged.
            Map<Integer, Map<Integer, JSONObject>> correctJsons = correctContext.getCorrectJsons();
            Map<Integer, JSONObject> correctJsonMap = new HashMap<>();
            for (Integer key : correctJsons.keySet()) {
                correctJsonMap.put(key, correctJsons.get(key).get(0));
            }
            List<Integer> integerList = new ArrayList<>();
            integerList.addAll(correctJsonMap.keySet());
            Collections.sort(integerList);
            try {
                JSONObject jsonObject = correctJsonMap.get(position);

                if (position == globalIndex) {
                    viewHolder.serial_number_img.setImageResource(R.drawable.serial_shadow_blue);
                    viewHolder.serial_number_text.setTextColor(context.getColor(R.color.white));
                    viewHolder.serial_number_noAnswer.setVisibility(View.GONE);
                }
                else {
                    if (jsonObject != null && jsonObject.has("matchresult")) {
                        String matchresult = jsonObject.getString("matchresult").replaceAll("_GPT", "");
                        if ("OK".equals(matchresult)) {
                            viewHolder.serial_number_noAnswer.setVisibility(View.GONE);
                            viewHolder.serial_number_text.setTextColor(context.getColor(R.color.green));
                            viewHolder.serial_number_img.setImageResource(R.drawable.shape_oval_g15_b1_white);
                        } else if ("ERROR_NOANSWER".equals(matchresult)) {
                            viewHolder.serial_number_noAnswer.setVisibility(View.VISIBLE);
                            viewHolder.serial_number_text.setTextColor(context.getColor(R.color.red));
                            viewHolder.serial_number_img.setImageResource(R.drawable.shape_oval_r15_b1_white);
                        } else {
                            viewHolder.serial_number_noAnswer.setVisibility(View.GONE);
                            viewHolder.serial_number_text.setTextColor(context.getColor(R.color.red));
                            viewHolder.serial_number_img.setImageResource(R.drawable.shape_oval_r15_b1_white);
                        }
                    } else {
                        viewHolder.serial_number_noAnswer.setVisibility(View.GONE);
                        viewHolder.serial_number_text.setTextColor(context.getColor(R.color.deepblue));
                        viewHolder.serial_number_img.setImageResource(R.drawable.shape_oval_b15_b1_white);
                    }
                }
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Before the set is finished, a tap only shows a toast telling the user to
                        // finish all exercises first.
                        if (isfinish) {
                            if (globalIndex != position) {
                                //切换成点击项了
                                globalIndex = position;
                                getPracticeUserAnswer();
                                showCorrectResult(globalExerciseTextLists.get(globalIndex));
                                submitButtonImgView.setVisibility(View.GONE);
                                otherUserAnswerLayout.setVisibility(View.GONE);
                                answerBoard.setVisibility(View.GONE);
                                scroll_qita.setVisibility(View.VISIBLE);
                            }
                        } else {
                            CommonUtils.showToast(getActivity(), "完成全部习题后方可查看");

                        }
                    }
                });
            } catch (JSONException e) {
                Log.e("PracticeApp","exception",e);
            }
        }
    }

    //定义Adapter中的ViewHolder返回值
    public class serialNumberViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout recycler_body;
        public ImageView serial_number_rightError;
        public TextView serial_number_text;
        public ImageView serial_number_img;
        public ImageView serial_number_noAnswer;

        /**
         * Looks up the number text, the circle image and the no-answer mark from
         * recyclerview_serial_number.
         */
        public serialNumberViewHolder(View view) {
            super(view);
            serial_number_text = view.findViewById(R.id.serial_number_text);
            serial_number_img = view.findViewById(R.id.serial_number_img);
            serial_number_noAnswer = view.findViewById(R.id.serial_number_noAnswer);
        }
    }
    /**
     * Discards the answer image: it hides the image, clears originalImgBsee64, recycles the cached
     * camera bitmaps and shows the board again. When globalIndex is the last recorded entry, that
     * record is dropped too, so the next submit writes a new record instead of being skipped by
     * the size check in packageUserAnswer.
     */
    private void removeImg() {
        page_correct.setVisibility(View.GONE);
        imgRemove.setVisibility(View.GONE);
        originalImgBsee64 = "";
        BitmapCache.recycleAll();
        otherUserAnswerLayout.setVisibility(View.VISIBLE);
        answerBoard.setVisibility(View.VISIBLE);
        scroll_qita.setVisibility(View.GONE);
        if (globalIndex == correctContext.getRecords().size() - 1) {
            correctContext.removeLastEntry();
        }
    }

    //根据不同的题型加载答题区域
    private void loadAnswerPage(JSONObject json, int stemType) {
        // Builds the answer area from TextDescription after filterateText: options for a choice,
        // one editor per blank for a fill-in, and otherwise the handwriting board scrolled to the
        // top, cleared, with its seekBar at 0. The html test matches the one in
        // loadPracticeContent.
        try {
            String loadjson = json.getString("TextDescription");
            loadjson = filterateText(loadjson);

            boolean isHtml = false;

            if (json.has("html") && json.getString("html").endsWith(".html")) {
                isHtml = true;
            }
            if (stemType == 2) {
                //选择题
                initChoice(true, loadjson, isHtml);
                setAnswerAreaLayout(2, isHtml);
            } else if (stemType == 3) {
                initPack(loadjson, true, null, null, false);
                setAnswerAreaLayout(3, isHtml);
            } else {
                setAnswerAreaLayout(1, isHtml);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                //进来需要把答案域清零
                answerBoard.reset();
                //重置seekbar
                seekBar.setProgress(0);
            }
        }catch (JSONException e){
            Log.e("PracticeApp","exception",e);
        }
    }

    /**
     * change true prepares for answering, hiding the result panels and tick icons; false shows the
     * result panels. An html stem gets the dynamic grid from loadChioceHtml. A text stem uses the
     * four fixed rows, enabled with plain borders and filled by loadChoiceAnswer.
     */
    private void initChoice(boolean change, String json,boolean isHtml) {
        if (change) {
            img_wenzi.setVisibility(View.INVISIBLE);
            img_zhengque_anwser.setVisibility(View.INVISIBLE);
            anwser_explain_relative.setVisibility(View.INVISIBLE);
            answer_text_relative.setVisibility(View.INVISIBLE);
            correct_text_relative.setVisibility(View.INVISIBLE);
            answer_A_img.setVisibility(View.INVISIBLE);
            answer_B_img.setVisibility(View.INVISIBLE);
            answer_C_img.setVisibility(View.INVISIBLE);
            answer_D_img.setVisibility(View.INVISIBLE);
        } else {
            img_wenzi.setVisibility(View.VISIBLE);
            img_zhengque_anwser.setVisibility(View.VISIBLE);
            anwser_explain_relative.setVisibility(View.VISIBLE);
            answer_text_relative.setVisibility(View.VISIBLE);
            correct_text_relative.setVisibility(View.VISIBLE);
        }
        if (isHtml) {
            selectUserAnswerLayout.setVisibility(View.GONE);
            choiceUserAnswerLayout.setVisibility(View.VISIBLE);
            loadChioceHtml(json);
        } else {
            //判断文字，数字和图片,这里只做文字，数字逻辑
            choiceUserAnswerLayout.setVisibility(View.GONE);
            otherUserAnswerLayout.setVisibility(View.GONE);
            answerBoard.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
            this.btn_answer_A.setEnabled(true);
            btn_answer_B.setEnabled(true);
            btn_answer_C.setEnabled(true);
            btn_answer_D.setEnabled(true);
            selectUserAnswerLayout.setVisibility(View.VISIBLE);
            btn_answer_A.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_B.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_C.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            btn_answer_D.setBackground(mContext.getDrawable(R.drawable.back_bash_line_border));
            loadChoiceAnswer(json);
            makeGone();
        }
    }
    //初始化答案
    private void loadChioceHtml(String loadjson){
        // Inflates the twelve-option grid and shows as many options as there are \option markers
        // in the text. Up to 4 options hide rows two and three, and 5–8 hide row three. Options
        // from index howManyChoice onwards are INVISIBLE; for example, 6 options show A–F with G
        // and H blank. A count of 0 or above 8 hides no row.
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View currentView = layoutInflater.inflate(R.layout.item_practice_select, choiceUserAnswerLayout, false);
        int howManyChoice = PracticeStringUtils.getNum(loadjson,"\\option");
        TextView textView = currentView.findViewById(R.id.select_text_item);
        textView.setText("答题区域");
        View item_line = currentView.findViewById(R.id.select_line_one);
        View item_line2 = currentView.findViewById(R.id.select_line_two);
        View item_line3 = currentView.findViewById(R.id.select_line_three);
        chioceTextViewList = getChioceTextViewList(currentView);
        chioceViewList = getChioceViewList(currentView, chioceTextViewList);
        imageViewChioce = currentView.findViewById(R.id.choice_item_flag);
        if (howManyChoice > 0 && howManyChoice <= 4) {
            //显示4个选项
            item_line2.setVisibility(View.GONE);
            item_line3.setVisibility(View.GONE);
        } else if (howManyChoice > 4 && howManyChoice <= 8) {
            //显示8个选项
            item_line3.setVisibility(View.GONE);
        }
        for (int i = howManyChoice; i < chioceViewList.size(); i++) {
             chioceViewList.get(i).setVisibility(View.INVISIBLE);
         }
        // The previous question's grid is removed so only one grid is ever present.
        choiceUserAnswerLayout.removeAllViews();
        choiceUserAnswerLayout.addView(currentView);
    }

    /**
     * Fills the fixed A–D rows from the stem text. With \option markers the text is split on them:
     * part 0 is the question and parts 1–4 are options A–D, so "Q\option 1\option 2" fills A and B
     * only. A missing A, C or D is made INVISIBLE and a missing B is made GONE. Without markers
     * the option texts are cut out between their "A." to "D." labels.
     */
    private void loadChoiceAnswer(String answerJson){
        this.deleteDrawLine();
        int i = answerJson.indexOf("\\option");
        if(i>-1) {
            // The marker in braces is removed first so it does not end up inside an option.
            String[] strings = answerJson.replaceAll("\\{\u9f17\\}","").split("\\\\option");

            if(strings.length>1) {
                if (AppConfig.isLatexMode()) {
                    answer_A.setLatexText(FormulaWrapper.wrapFormulas(makeAndroidLatex(strings[1])));
                } else {
                    Spanned a = Html.fromHtml(strings[1].replaceAll("\\\\dot \\{", "{").replaceAll("\\\\dot\\{", "{"));
                    answer_A.setText(a);
                }
                btn_answer_A.setVisibility(View.VISIBLE);
            }else{
                btn_answer_A.setVisibility(View.INVISIBLE);
                answer_A.setText("");
            }

            if (strings.length>2) {
                if (AppConfig.isLatexMode()) {
                    answer_B.setLatexText(FormulaWrapper.wrapFormulas(makeAndroidLatex(strings[2])));
                } else {
                    Spanned a = Html.fromHtml(strings[2].replaceAll("\\\\dot \\{", "{").replaceAll("\\\\dot\\{", "{"));
                    answer_B.setText(a);
                }
                btn_answer_B.setVisibility(View.VISIBLE);
            } else {
                answer_B.setText("");
                btn_answer_B.setVisibility(View.GONE);
            }
            if (strings.length>3) {
                if (AppConfig.isLatexMode()) {
                    answer_C.setLatexText(FormulaWrapper.wrapFormulas(makeAndroidLatex(strings[3])));
                } else {
                    Spanned a = Html.fromHtml(strings[3].replaceAll("\\\\dot \\{", "{").replaceAll("\\\\dot\\{", "{"));
                    answer_C.setText(a);
                }
                btn_answer_C.setVisibility(View.VISIBLE);
            } else {
                answer_C.setText("");
                btn_answer_C.setVisibility(View.INVISIBLE);
            }
            if (strings.length>4) {
                if (AppConfig.isLatexMode()) {
                    answer_D.setLatexText(FormulaWrapper.wrapFormulas(makeAndroidLatex(strings[4])));
                } else {
                    Spanned  a = Html.fromHtml(strings[4].replaceAll("\\\\dot \\{","{").replaceAll("\\\\dot\\{","{"));
                    answer_D.setText(a);
                }
                btn_answer_D.setVisibility(View.VISIBLE);
            } else {
                answer_D.setText("");
                btn_answer_D.setVisibility(View.INVISIBLE);
            }
        }else {
            String[] strings = answerJson.split("\\{\u9f17\\}");
            String temp = answerJson;
            if (strings.length > 1) {
                temp = strings[strings.length - 1];
            }
            temp = temp.replaceAll("\uff0c",",").replaceAll("\uff0e",".");
            // Drops a space that stands right before "." or ","; the first and last characters are
            // always kept. For example, "A . 1" becomes "A. 1".
            StringBuilder s = new StringBuilder();
            for (int a = 0; a < temp.length() - 1; a++) {
                if (a - 1 >= 0) {
                    if (temp.charAt(a) == ' ' && (temp.charAt(a + 1) == '.' || temp.charAt(a + 1) == ',')) {
                        continue;
                    } else {
                        s.append(temp.charAt(a));
                    }
                } else {
                    s.append(temp.charAt(a));
                }
            }
            temp = (s + "") + temp.charAt(temp.length() - 1);
            // A comma right after A–D becomes a period, so "A,1" is labelled "A.1" like the other
            // options.
            StringBuilder temp_s = new StringBuilder();
            temp_s.append(temp.charAt(0));
            for (int i1 = 1; i1 < temp.length(); i1++) {
                if (temp.charAt(i1 - 1) == 'A' || temp.charAt(i1 - 1) == 'B' || temp.charAt(i1 - 1) == 'C' || temp.charAt(i1 - 1) == 'D') {
                    if (temp.charAt(i1) == ',') {
                        temp_s.append(".");
                    } else {
                        temp_s.append(temp.charAt(i1));
                    }
                } else {
                    temp_s.append(temp.charAt(i1));
                }
            }
            temp = temp_s.toString();
            // Each option runs from its own label to the next one, and D runs to the end. An
            // option is skipped when its label or the next label is missing. A failure while
            // cutting or converting shows the text in a long toast.
            int inx_A = temp.indexOf("A.");
            int inx_B = temp.indexOf("B.");
            int inx_C = temp.indexOf("C.");
            int inx_D = temp.indexOf("D.");
            try {
                if (inx_A > -1 && inx_B > -1) {
                    answer_A.setLatexText(FormulaWrapper.wrapFormulas(makeAndroidLatex(temp.substring(inx_A, inx_B))));
                }
                if (inx_B > -1 && inx_C > -1) {
                    answer_B.setLatexText(FormulaWrapper.wrapFormulas(makeAndroidLatex(temp.substring(inx_B, inx_C))));
                }
                if (inx_C > -1 && inx_D > -1) {
                    answer_C.setLatexText(FormulaWrapper.wrapFormulas(makeAndroidLatex(temp.substring(inx_C, inx_D))));
                }
                if (inx_D > -1) {
                    answer_D.setLatexText(FormulaWrapper.wrapFormulas(makeAndroidLatex(temp.substring(inx_D))));
                }
            } catch (Exception e) {
                Log.e("", temp);
                popupWindowL(temp);
            }
        }
    }
    private void initPack(String json, boolean change, List<String> myanswer, List<String> answer,boolean isJson) {
        if (ok == null || error == null || ok_border == null || error_border == null || ok_title == null || error_title == null) {
            ok = mContext.getDrawable(R.drawable.img_serial_right);
            error = mContext.getDrawable(R.drawable.img_serial_error);
            ok_border = mContext.getDrawable(R.drawable.ok_border);
            error_border = mContext.getDrawable(R.drawable.error_border);
            ok_title = mContext.getDrawable(R.mipmap.img_daduile);
            error_title = mContext.getDrawable(R.mipmap.img_dacuo);
        }
        // countStr adds to this field, so it is zeroed before counting.
        counter = 0;
        int howPackItem = countStr(json,"{\u9f17}");
        if(howPackItem==0){
            howPackItem = 1;
        }
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        if(packAnwserViewList==null){
            packAnwserViewList = new ArrayList<LaTexEditView>();
            packImageEditList = new ArrayList<>();
        }
        if (change){
            img_zhengque_anwser.setVisibility(View.INVISIBLE);
            anwser_explain_relative.setVisibility(View.INVISIBLE);
            answer_text_relative.setVisibility(View.INVISIBLE);
            correct_text_relative.setVisibility(View.INVISIBLE);
        } else {
            img_wenzi.setVisibility(View.VISIBLE);
            img_zhengque_anwser.setVisibility(View.VISIBLE);
            anwser_explain_relative.setVisibility(View.VISIBLE);
            answer_text_relative.setVisibility(View.VISIBLE);
            correct_text_relative.setVisibility(View.VISIBLE);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // The extra rows are INVISIBLE while answering, so they keep their space, and GONE in
        // results.
        for (int i = 0; i < howPackItem + 3; i++) {
            View currentView = layoutInflater.inflate(R.layout.item_practice_pack, layout, false);
            TextView tv = currentView.findViewById(R.id.pack_item);
            tv.setText("第" + (i + 1) + "空");
            LaTexEditView laTexEditView = currentView.findViewById(R.id.pack_item_edit);
            ImageView click_edit = currentView.findViewById(R.id.click_edit);
            latexKeyboard(click_edit, laTexEditView);
            // Only indexes below packAnwserList's size are refilled; the remaining editors start
            // empty.
            if(packAnwserList!=null&&packAnwserList.size()>i) {
                laTexEditView.setLinketext(FormulaWrapper.wrapFormulas(packAnwserList.get(i)));
            }
            packAnwserViewList.add(laTexEditView);
            packImageEditList.add(click_edit);
            if (null != myanswer && i < howPackItem) {
                ImageView imageView = currentView.findViewById(R.id.pack_item_img);
                ImageView pack_item_flag = currentView.findViewById(R.id.pack_item_flag);
                View viewParrent = currentView.findViewById(R.id.layout_pack_item);
                imageView.setImageDrawable(ok);
                // A result counts as OK after "_GPT" is removed. Each blank first gets the OK
                // icon, and a wrong result then replaces it.
                if ("OK".equals(myanswer.get(i).replaceAll("_GPT",""))) {
                    imageView.setImageDrawable(ok);
                    viewParrent.setBackground(ok_border);
                    pack_item_flag.setImageDrawable(ok_title);
                } else {
                    imageView.setImageDrawable(error);
                    viewParrent.setBackground(error_border);
                    pack_item_flag.setImageDrawable(error_title);
                }
            }
            if (isJson && answer != null && i < howPackItem) {
                View ll_answer = currentView.findViewById(R.id.pack_answer);
                ll_answer.setVisibility(View.VISIBLE);
                LaTexTextView textView = currentView.findViewById(R.id.pack_item_answer_text);
                if (AppConfig.isLatexMode()) {
                    textView.setLatexText(FormulaWrapper.wrapFormulas(answer.get(i)));
                } else {
                    textView.setText(answer.get(i));
                }
            } else {
                View ll_answer = currentView.findViewById(R.id.pack_answer);
                ll_answer.setVisibility(View.GONE);
            }
            laTexEditView.setEnabled(change);
            click_edit.setEnabled(change);
            layout.addView(currentView);
            if(i>=howPackItem){
                if(change){
                    currentView.setVisibility(View.INVISIBLE);
                }else {
                    currentView.setVisibility(View.GONE);
                }
            }
        }
        // The old rows are removed, so the scroll view holds one layout at a time.
        fillUserAnswerLayout.removeAllViews();
        fillUserAnswerLayout.addView(layout);
        // Scrolling is posted to the handler so it runs after the current UI work, once the new
        // rows are attached.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fillUserAnswerLayout.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    private String filterateText(String data) {
        if (AppConfig.isLatexMode()) {
            data = data.replaceAll("\\\\\uff05","\\\\%")
                    .replaceAll("\uff05","\\\\%")
                    .replaceAll("\\_+\\{\u9f17\\}", "\\{\u9f17\\}")
                    .replaceAll("\\_\\_+", "\\\\underline{(\\\\qquad\\\\qquad)}");
        } else {
            data = data.replaceAll("\\\\%","%")
                    .replaceAll("\\\\\uff05","\uff05")
                    .replaceAll("\\_+\\{\u9f17\\}","\\{\u9f17\\}");
        }
        return data;
    }

    /**
     * Counts non-overlapping matches of target by recursing on the text after each match. The
     * count accumulates in the counter field, not a local, so counter must be 0 beforehand; for
     * example, with counter at 0, "a{m}b{m}" with target "{m}" returns 2.
     */
    public int countStr(String str, String target) {
        if (str.indexOf(target) == -1) {
            return 0;
        } else {
            counter++;
            countStr(str.substring(str.indexOf(target) + target.length()), target);
            return counter;
        }

    }

    /**
     * Tapping the icon focuses its editor and opens either the LaTeX keyboard, at the screen width
     * minus 100, or the system soft keyboard, depending on the LaTeX mode.
     */
    private void latexKeyboard(ImageView iv, LaTexEditView et1) {
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et1.requestFocus();
                if (AppConfig.isLatexMode()) {
                    keyboardCursorUtils.directEditLateX(et1, new LaTexEditView(mContext),
                            CommonUtils.getScreenWidth(mContext) - 100);
                } else {
                    ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
    }
    /**
     * Creates the floating menu once, tied to correctContext. When records are given it also
     * receives the exercise list and this node as a one-item URI array. It is shown on the UI
     * thread on every call, so a null argument just shows it again.
     */
    private void showFloatMenu(JSONArray records){
        if (floatMenu == null) {
            floatMenu = new FloatMenu(getActivity(), correctContext);
        }
        if (records != null) {
            floatMenu.setPracticeRecords(records);
            JSONArray uris = new JSONArray();
            uris.put(kguri);
            floatMenu.setKgurisIds(uris);
        }
        getActivity().runOnUiThread(()->{
            floatMenu.show();
        });
    }
    /**
     * Draws fill-in results from the section-0 correction. Per-blank results come from
     * userstepmatch in stepresult, or in answerresult when stepresult is absent. The step names of
     * the first procedure become the explanation and its answer the reference; an array answer
     * gives one reference per blank and sets isJson. It returns early when there is no correction
     * or no matchresult.
     */
    private void loadPackCorrect() {
        List<String> myanswer = new ArrayList<>();
        List<String> answer = new ArrayList<>();
        try {
            JSONObject correctJson = correctContext.getCorrectJson(globalIndex, 0);
            if(correctJson==null||!correctJson.has("matchresult")){
                return;
            }
            String match = correctJson.getString("matchresult");
            // A "_GPT" result adds a note to the answer text saying that this correction was made
            // by the large model.
            String matchstatus = match.endsWith("_GPT")?"（本次批改为大模型数据批改）":"";
            if (correctJson != null) {
                String key = correctJson.has("stepresult") ? "stepresult" : "answerresult";
                if(correctJson.has(key)){
                    JSONArray userstepresult = correctJson.getJSONObject(key).getJSONArray("userstepresult");
                    if (userstepresult != null) {
                        for (int i = 0; i < userstepresult.length(); i++) {
                            JSONObject jsonObject = userstepresult.getJSONObject(i);
                            if (jsonObject.has("userstepmatch")) {
                                myanswer.add(jsonObject.getString("userstepmatch"));
                            } else {
                                myanswer.add("");
                            }
                        }
                    }
                }
            }

            boolean isJson = false;
            String explain = "";
            JSONObject solveProcedure = null;
            if(correctJson.has("solveprocedure")&&correctJson.get("solveprocedure")!=null){
                solveProcedure = correctJson.getJSONObject("solveprocedure");
            }
            if (solveProcedure != null) {
                JSONArray procedures = solveProcedure.getJSONArray("procedures");
                JSONObject procedure0 = procedures.getJSONObject(0);
                JSONArray jsonArray = procedure0.getJSONArray("step");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    explain = explain + name + "\n";
                }
                if (procedure0.has("answer")) {
                    if (procedure0.get("answer") instanceof JSONArray) {
                        JSONArray temp = procedure0.getJSONArray("answer");
                        if (temp != null && temp.length() > 0) {
                            for (int i = 0; i < temp.length(); i++) {
                                isJson = true;
                                answer.add(temp.getString(i));
                            }
                        } else {
                            // An empty answer array gives one text asking the user to report a
                            // wrong answer.
                            answer.add("答案错误,请反馈问题");
                        }
                    } else {
                        answer.add(procedure0.getString("answer"));
                    }
                }
            }

            String loadjson = "";
            try {
                loadjson = globalExerciseTextLists.get(globalIndex).getString("TextDescription");
            } catch (JSONException e) {
                Log.e("PracticeApp","exception",e);
            }


            // Without per-blank results, every blank gets the overall match unless the question
            // was unanswered. For example, "ERROR" with 3 blanks gives three wrong marks.
            if (myanswer.size() == 0 && !"ERROR_NOANSWER".equals(match)) {
                int count = countStr(loadjson, "{\u9f17}");
                for (int i = 0; i < count; i++) {
                    myanswer.add(match);
                }
            }
            // An empty list is passed as null so that initPack draws no marks.
            initPack(loadjson, false, myanswer.size() <= 0 ? null : myanswer, answer, isJson);
            if (isJson) {
                answer_text.setVisibility(View.GONE);
                answer_text_relative.setVisibility(View.GONE);
                img_zhengque_anwser.setVisibility(View.GONE);
                makeGone();
            } else {
                // Without per-blank references, an empty or absent packAnwserList shows the
                // unanswered notice. The first reference answer, or 暂无答案, plus the model note
                // becomes the answer text.
                boolean isAllEmpty = true;
                if(packAnwserList!=null) {
                    for (int i = 0; i < packAnwserList.size(); i++) {
                        if (!"".equals(packAnwserList.get(i))) {
                            isAllEmpty = false;
                            break;
                        }
                    }
                }
                if(isAllEmpty){
                    correct_text.setTextColor(mContext.getColor(R.color.choice_error));
                    correct_text.setText("未作答！");
                    correct_text.setVisibility(View.VISIBLE);
                }
                String newexplain = answer.size()>0?answer.get(0)+matchstatus:"暂无答案"+matchstatus;
                makePageGone(explain,newexplain);
            }
        } catch (Exception e) {
            Log.e("PracticeApp","exception",e);
        }
    }
    /**
     * Draws choice results. The reference comes from the first procedure's answer, using its first
     * element when it is an array, and its first non-space character is the correct letter. The
     * result counts as right when matchresult starts with OK. On the fixed rows the user's letter
     * gets a tick or a cross, a wrong pick also outlines the correct letter, and no pick outlines
     * the correct letter and shows the unanswered notice. The html grid is handed to
     * choiceErrorOk.
     */
    private void loadChoiceCorrect() {
        String myanswer = selectOrFillAnswer;
        boolean set_ok_not = false;
        String temp = "";
        String explain = "";
        try {
            JSONObject correctJson = correctContext.getCorrectJson(globalIndex, 0);
            if (correctJson != null && correctJson.has("solveprocedure")) {
                JSONObject solveprocedure = correctJson.getJSONObject("solveprocedure");
                JSONArray procedures = solveprocedure.getJSONArray("procedures");
                JSONObject obj = procedures.getJSONObject(0);
                JSONArray jsonArray = obj.getJSONArray("step");
                if (obj.has("answer")) {
                    if (obj.get("answer") instanceof JSONArray) {
                        temp = obj.getJSONArray("answer").getString(0);
                    } else {
                        temp = obj.getString("answer");
                    }
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    explain = explain + name + "\n";
                }
            } else {
                explain = "";
            }
            if(correctJson!=null){
                if (correctJson.has("matchresult")) {
                    String matchresult = correctJson.getString("matchresult");
                    set_ok_not = matchresult.startsWith("OK");
                    if (matchresult.endsWith("_GPT")) {
                        // temp only feeds tempChoice below, which keeps just its first non-space
                        // character.
                        temp += "（本次批改为大模型数据批改）";
                    }
                }
            }
        } catch (Exception e) {
            Log.e("PracticeApp","exception",e);
        }

        String tempChoice = "";
        if (temp.length() > 0) {
            // For example, " B. 3" gives "B".
            tempChoice = temp.replaceAll(" ", "").substring(0, 1);
        }

        String loadjson = "";
        try {
            loadjson = globalExerciseTextLists.get(globalIndex).getString("TextDescription");
        } catch (JSONException e) {
            Log.e("PracticeApp","exception",e);
        }

        boolean isHtml = false;
        // The layout in use is found from idWebView's visibility, which loadPracticeContent set
        // from the same html test that loadAnswerPage used.
        if (idWebView.getVisibility() == View.VISIBLE) {
            isHtml = true;
        }
        initChoice(false, loadjson, isHtml);
        // A missing answer shows 暂无正确答案 in the answer panel and matches none of the four rows.
        tempChoice = "".equals(tempChoice) ? "暂无正确答案" : tempChoice;
        Log.i("loadChoiceCorrect: ", "tempChoice: " + tempChoice + "myChoice: " + myanswer);
        if (!isHtml) {
            this.btn_answer_A.setEnabled(false);
            btn_answer_B.setEnabled(false);
            btn_answer_C.setEnabled(false);
            btn_answer_D.setEnabled(false);
            answer_A_img.setVisibility(View.INVISIBLE);
            answer_B_img.setVisibility(View.INVISIBLE);
            answer_C_img.setVisibility(View.INVISIBLE);
            answer_D_img.setVisibility(View.INVISIBLE);
            Drawable ok = mContext.getDrawable(R.drawable.img_zhengque);
            Drawable errors = mContext.getDrawable(R.drawable.img_cuowu_cha);
            Drawable ok_border = mContext.getDrawable(R.drawable.ok_border);
            Drawable error_border = mContext.getDrawable(R.drawable.error_border);

            // selectOrFillAnswer was refilled by getPracticeUserAnswer or kept from the tap, so an
            // empty value means no option was picked.
            if (!"".equals(myanswer)) {
                if (set_ok_not) {
                    if (myanswer.equals("A")) {
                        answer_A_img.setImageDrawable(ok);
                        answer_A_img.setVisibility(View.VISIBLE);
                        btn_answer_A.setBackground(ok_border);
                    }
                    if (myanswer.equals("B")) {
                        answer_B_img.setImageDrawable(ok);
                        answer_B_img.setVisibility(View.VISIBLE);
                        btn_answer_B.setBackground(ok_border);
                    }
                    if (myanswer.equals("C")) {
                        answer_C_img.setImageDrawable(ok);
                        answer_C_img.setVisibility(View.VISIBLE);
                        btn_answer_C.setBackground(ok_border);
                    }
                    if (myanswer.equals("D")) {
                        answer_D_img.setImageDrawable(ok);
                        answer_D_img.setVisibility(View.VISIBLE);
                        btn_answer_D.setBackground(ok_border);
                    }
                } else {
                    if (myanswer.equals("A")) {
                        answer_A_img.setImageDrawable(errors);
                        answer_A_img.setVisibility(View.VISIBLE);
                        btn_answer_A.setBackground(error_border);
                    }
                    if (myanswer.equals("B")) {
                        answer_B_img.setImageDrawable(errors);
                        answer_B_img.setVisibility(View.VISIBLE);
                        btn_answer_B.setBackground(error_border);
                    }
                    if (myanswer.equals("C")) {
                        answer_C_img.setImageDrawable(errors);
                        answer_C_img.setVisibility(View.VISIBLE);
                        btn_answer_C.setBackground(error_border);
                    }
                    if (myanswer.equals("D")) {
                        answer_D_img.setImageDrawable(errors);
                        answer_D_img.setVisibility(View.VISIBLE);
                        btn_answer_D.setBackground(error_border);
                    }
                    if (tempChoice.equals("A")) {
                        btn_answer_A.setBackground(ok_border);
                    }
                    if (tempChoice.equals("B")) {
                        btn_answer_B.setBackground(ok_border);
                    }
                    if (tempChoice.equals("C")) {
                        btn_answer_C.setBackground(ok_border);
                    }
                    if (tempChoice.equals("D")) {
                        btn_answer_D.setBackground(ok_border);
                    }
                }

                correct_text.setVisibility(View.GONE);
            } else {
                if (tempChoice.equals("A")) {
                    btn_answer_A.setBackground(ok_border);
                }
                if (tempChoice.equals("B")) {
                    btn_answer_B.setBackground(ok_border);
                }
                if (tempChoice.equals("C")) {
                    btn_answer_C.setBackground(ok_border);
                }
                if (tempChoice.equals("D")) {
                    btn_answer_D.setBackground(ok_border);
                }
                correct_text.setTextColor(mContext.getColor(R.color.choice_error));
                correct_text.setText("未作答！");
                correct_text.setVisibility(View.VISIBLE);
            }
        } else {
            choiceErrorOk(tempChoice,myanswer);
        }
        makePageGone(explain, tempChoice);
    }

    /**
     * Shows the explanation panel when explain is not empty and the answer panel when tempChoice
     * is not empty, hiding each one otherwise. makeGone then hides img_wenzi and
     * anwser_explain_relative in every case.
     */
    private void makePageGone(String explain, String tempChoice) {
        if (!"".equals(explain)) {
            answer_explain.setText(explain);
            answer_explain.setVisibility(View.VISIBLE);
            correct_text_relative.setVisibility(View.VISIBLE);
        } else {
            img_zhengque_anwser.setVisibility(View.INVISIBLE);
            img_wenzi.setVisibility(View.INVISIBLE);
            answer_explain.setVisibility(View.INVISIBLE);
            correct_text_relative.setVisibility(View.INVISIBLE);
            anwser_explain_relative.setVisibility(View.INVISIBLE);
        }
        if (!"".equals(tempChoice)) {
            if (AppConfig.isLatexMode()) {
                answer_text.setLatexText(FormulaWrapper.wrapFormulas(tempChoice));
            } else {
                answer_text.setText(tempChoice);
            }
            answer_text.setDrawLine(false);
            answer_text.setVisibility(View.VISIBLE);
            answer_text_relative.setVisibility(View.VISIBLE);
        } else {
            answer_text.setVisibility(View.INVISIBLE);
            answer_text_relative.setVisibility(View.INVISIBLE);
        }

        makeGone();
    }

    /**
     * Copies the array into a list in order. An element that is not an object stops the copy
     * there, and the items before it are returned.
     */
    public List<JSONObject> array2JSONObjectList(JSONArray jsonArray) {
        List<JSONObject> jsonObjectList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObjectList.add(jsonArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.w("PracticeApp", "swallowed JSONException", e);
        }
        return jsonObjectList;
    }

    //自主刷题下一题按钮调用的方法
    private boolean nextStemClickmethod() {

        //设置按钮展示逻辑
        bottom_sheet.setVisibility(View.GONE);
        // Exercise-mode next. A following question that is already corrected is shown from the
        // session, with submit hidden and next hidden on the last question; otherwise the next
        // exercise is fetched. On the last question only a toast appears.
        scroll.fullScroll(ScrollView.FOCUS_UP);
        if (globalIndex < globalExerciseTextLists.size() - 1) {
            //下一题已有批改结果时直接展示
            if (correctContext.hasCorrectJson(globalIndex + 1, 0)) {
                globalIndex++;
                getPracticeUserAnswer();
                showCorrectResult(globalExerciseTextLists.get(globalIndex));
                otherUserAnswerLayout.setVisibility(View.GONE);
                scroll_qita.setVisibility(View.VISIBLE);
                if (globalIndex == globalExerciseTextLists.size() - 1) {
                    nextStemButtonImgView.setVisibility(View.GONE);
                } else {
                    nextStemButtonImgView.setVisibility(View.VISIBLE);
                }
                submitButtonImgView.setVisibility(View.GONE);
            } else {
                loadNextStemInfo();
            }
        } else {
            CommonUtils.showToast(getActivity(), "当前已经是最后一题");
        }
        return true;
    }

    //提交答案或考试模式下一题按钮调用的方法
    private boolean submitAndDoNextClickmethod() {
        // Collects the current answer, then either asks for confirmation of an empty submit or
        // calls packageUserAnswer directly. Fill-in texts of every editor are appended to
        // selectOrFillAnswer; for example, "3" and "x" give "3x". This text only serves the empty
        // check, because packageUserAnswer reads the editors again. For type 1 with no photo the
        // board strokes become the image first.
        int flag = getStemType(globalIndex);
        //对答题区域的文字进行提取
        if (flag == 3) {
            //pack控件
            if (packAnwserViewList != null) {
                for (int i = 0; i < packAnwserViewList.size(); i++) {
                    selectOrFillAnswer = selectOrFillAnswer + packAnwserViewList.get(i).getText().toString();
                }
            }
        } else if (flag == 2 || flag == 3) {
            //选择框不做任何操作
        } else {
            if (originalImgBsee64.equals("")) {
                makeAnswerBoardBitmap();
            }
            otherUserAnswerLayout.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
        }
        // The submit counts as empty only when there is neither an image nor any text.
        if ((originalImgBsee64 == null || "".equals(originalImgBsee64)) && (selectOrFillAnswer == null || "".equals(selectOrFillAnswer))) {
            getActivity().runOnUiThread(() -> {
                if (submitdialog != null) {
                    if (!submitdialog.isShowing()) {
                        submitdialog.show();
                    }

                } else {
                    //初始化dialog
                    submitdialog = new AppDialog(mContext, R.style.mydialog);
                    //空白区域点击无法取消dialog
                    submitdialog.setCancelable(false);
                    submitdialog.setContentView(R.layout.dialog_hint);
                    TextView textView = submitdialog.findViewById(R.id.dialogText);
                    TextView text_one = submitdialog.findViewById(R.id.text_one);
                    TextView text_two = submitdialog.findViewById(R.id.text_two);
                    textView.setText("当前题未作答,确定提交批改吗");
                    text_one.setText("取消");
                    text_two.setText("确认提交");
                    // Confirm submits anyway. Cancel shows the answer area for the stem type
                    // again, using the html grid for an html choice, and shows the bar.
                    View.OnClickListener clickListener = v1 -> {
                        if (v1.getId() == R.id.btn_two) {
                            //提交操作
                            submitdialog.dismiss();
                            packageUserAnswer();
                        } else if (v1.getId() == R.id.btn_one) {
                            submitdialog.dismiss();
                            bottomBtn.setVisibility(View.VISIBLE);
                            Integer stemType = getStemType(globalIndex);
                            if (stemType == 2) {
                                //选择题
                                if (idWebView.getVisibility() == View.VISIBLE) {
                                    selectUserAnswerLayout.setVisibility(View.GONE);
                                    choiceUserAnswerLayout.setVisibility(View.VISIBLE);
                                } else {
                                    selectUserAnswerLayout.setVisibility(View.VISIBLE);
                                    choiceUserAnswerLayout.setVisibility(View.GONE);
                                }
                                fillUserAnswerLayout.setVisibility(View.GONE);
                                otherUserAnswerLayout.setVisibility(View.GONE);
                                answerBoard.setVisibility(View.GONE);
                                scroll_qita.setVisibility(View.VISIBLE);
                            } else if (stemType == 3) {
                                //填空题
                                selectUserAnswerLayout.setVisibility(View.GONE);
                                fillUserAnswerLayout.setVisibility(View.VISIBLE);
                                otherUserAnswerLayout.setVisibility(View.GONE);
                                scroll_qita.setVisibility(View.VISIBLE);
                            } else {
                                //解答题
                                selectUserAnswerLayout.setVisibility(View.GONE);
                                fillUserAnswerLayout.setVisibility(View.GONE);
                                otherUserAnswerLayout.setVisibility(View.VISIBLE);
                                scroll_qita.setVisibility(View.GONE);
                            }
                        }
                    };
                    submitdialog.findViewById(R.id.btn_one).setOnClickListener(clickListener);
                    submitdialog.findViewById(R.id.btn_two).setOnClickListener(clickListener);
                    submitdialog.show();
                }
            });


        } else {
            packageUserAnswer();
        }
        return true;
    }

    //把答题板上的笔迹转为图片
    private void makeAnswerBoardBitmap() {
        // A board with strokes is copied to a bitmap, stored as Base64 without newlines, shown in
        // page_correct, and the board is reset. A board with no strokes is only reset, and
        // originalImgBsee64 stays empty.
        if (answerBoard.getdrawImage()) {
            Bitmap drawViewBitmap = getDrawViewBitmap(answerBoard);
            originalImgBsee64 = ImageCodec.bitmapToBase64(drawViewBitmap).replaceAll("\\n", "");
            page_correct.setImageBitmap(drawViewBitmap);
            page_correct.setVisibility(View.VISIBLE);
            imgRemove.setVisibility(View.VISIBLE);
            otherUserAnswerLayout.setVisibility(View.GONE);
            answerBoard.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
            answerBoard.reset();
        } else {
            answerBoard.reset();
        }
    }

    private Bitmap getDrawViewBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view is cast to SurfaceView, so answerBoard must be one. PixelCopy.request needs API
        // level 24 or higher. The copy is waited for before the bitmap is returned.
        HandlerThread copyThread = new HandlerThread("PixelCopy");
        copyThread.start();
        // The listener counts down on copyThread's own looper, so await can return even though the
        // calling thread is blocked while it waits.
        CountDownLatch latch = new CountDownLatch(1);
        PixelCopy.request((SurfaceView) view, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                latch.countDown();
            }
        }, new Handler(copyThread.getLooper()));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        copyThread.quitSafely();
        return bitmap;
    }

    //加载下一题
    private void loadNextStemInfo() {
        // Fetches one exercise at page globalIndex + 1 with onePageNum 1 and the same node and
        // textbook fields as getPracticeInfo. A failure while building the JSON returns silently;
        // a failed request sends message 2.
        Glide.with(mContext).asGif().override(gifWidth, gifHeight).load(R.drawable.wait).fitCenter().into(img_chiose_stem);
        img_chiose_stem.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("period", Discipline.getPeriod());
            jsonObject.put("textbookVersion", TextbookUtils.getTextbookVersion(mContext));
            JSONObject textbookInfo = TextbookUtils.getTextbookInfo(mContext);
            String grade = "";
            if (textbookInfo.has(Discipline.getTextbookName())) {
                grade = textbookInfo.getJSONObject(Discipline.getTextbookName()).getString("grade");
            }
            jsonObject.put("textbook", grade);
            jsonObject.put("kgnodes", new JSONArray() {
                {
                    put(kguri);
                }
            });
            if ("practiceTypeTest".equals(practiceType)) {
                jsonObject.put("isChapterTest", true);
            }
            jsonObject.put("pageIndex", globalIndex + 1);
            jsonObject.put("onePageNum", 1);
        } catch (JSONException e) {
            Log.e("PracticeApp","exception",e);
            return;
        }
        ApiClient.post(mContext, "/uni/v3/edu/check-exercises/getExercisesInfo", jsonObject, new ApiCallback() {
            @Override
            public void onFailure(int code, String message) {
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onSuccess(Object data) {
                try {
                    if(data instanceof JSONObject && ((JSONObject) data).has("exercises"))  {
                        JSONArray exercises = ((JSONObject) data).getJSONArray("exercises");
                        if (exercises.length() > 0) {
                            JSONObject json = exercises.getJSONObject(0);
                            // The page is the question after globalIndex: it takes that place in
                            // the list (appended past its end), and globalIndex moves to it. The
                            // per-question answer state is cleared before the content message is
                            // sent.
                            globalIndex++;
                            if (globalIndex < globalExerciseTextLists.size()) {
                                globalExerciseTextLists.set(globalIndex, json);
                            } else {
                                globalExerciseTextLists.add(json);
                            }
                            correctContext.setScore(globalIndex);
                            selectOrFillAnswer = "";
                            originalImgBsee64 = "";
                            packAnwserViewList = null;
                            packImageEditList = null;
                            packAnwserList = null;
                            chioceTextViewList = null;
                            imageViewChioce = null;
                            chioceViewList = null;
                            handler.sendMessage(handler.obtainMessage(1, json));
                        } else {
                            CommonUtils.showToast(getActivity(), "请求下一题失败!");
                        }
                    } else {
                       CommonUtils.showToast(getActivity(), "请求下一题失败!");
                    }
                } catch (JSONException e) {
                    Log.e("PracticeApp", "exception", e);
                }
            }
        });
    }

    /**
     * Stores the answer and picks the next step. A record is written only when none exists for
     * globalIndex (records.size() <= globalIndex), so a resubmit keeps the first record unless
     * removeImg dropped it. Choice and fill-in add a null history entry and a JSON record; type 1
     * adds the Base64 image to history and to the user answers, with a null record. Always returns
     * true.
     */
    private boolean packageUserAnswer() {

        int flag = getStemType(globalIndex);
        List<JSONObject> records = correctContext.getRecords();
        if (records != null && records.size() <= globalIndex) {
            if (flag == 2) {
                //选择
                correctContext.addHistory(null);
                correctContext.putRecord(globalIndex, prepareAnswerJson(2, selectOrFillAnswer));
            } else if (flag == 3) {
                //填空
                correctContext.addHistory(null);
                // Without built editors the fill-in record falls back to the joined text in
                // selectOrFillAnswer.
                if (packAnwserViewList == null) {
                    correctContext.putRecord(globalIndex, prepareAnswerJson(3, selectOrFillAnswer));
                } else {
                    correctContext.putRecord(globalIndex, prepareAnswerJson(packAnwserViewList));
                }
            } else {
                //解答题
                correctContext.addHistory(originalImgBsee64);
                correctContext.addUserAnswer(globalIndex, 0, originalImgBsee64);
                correctContext.putRecord(globalIndex, null);
            }
        }
        if (isNext) {
            submitButtonImgView.setVisibility(View.GONE);
            imgRemove.setVisibility(View.GONE);
            // For the final submit a ReviewFragment is created when any question in the set is
            // neither choice nor fill-in; otherwise one is created only if none exists, with
            // bottom_sheet hidden.
            for (int a = 0; a < globalExerciseTextLists.size(); a++) {
                Integer type = getStemType(a);
                if (type != 2 && type != 3) {
                    loadContenInfo();
                    break;
                }
            }
            if (contentShowFragment == null) {
                loadContenInfo();
                bottom_sheet.setVisibility(View.GONE);
            }
            if (flag == 2 || flag == 3) {
                //选择
                bottom_sheet.setVisibility(View.GONE);
                openGifCorrect();
            }
            submitAnswer();
        } else {
            imgRemove.setVisibility(View.GONE);
            // Test mode stores the answer and fetches the next question without grading; grading
            // happens once isNext is reached. Exercise mode grades this question now.
            if ("practiceTypeTest".equals(practiceType)) {
                loadNextStemInfo();
                scroll.scrollTo(0, 0);
            } else if ("practiceTypeExercise".equals(practiceType)) {

                if (flag == 2 || flag == 3) {
                    if (contentShowFragment == null) {
                        loadContenInfo();
                    }
                    bottom_sheet.setVisibility(View.GONE);
                    openGifCorrect();
                } else {
                    loadContenInfo();
                }
                submitAnswer();
            }
        }
        return true;
    }
/**
 * Test mode sends the whole set (index −1); exercise mode sends only globalIndex. Errors are
 * logged.
 */
private void submitAnswer(){
    try {
        if ("practiceTypeTest".equals(practiceType)) {
            paceageJson2Correct(correctContext, -1);
        } else if ("practiceTypeExercise".equals(practiceType)) {
            paceageJson2Correct(correctContext, globalIndex);
        }
    }catch (Exception e){
        Log.e("PracticeApp","exception",e);
    }
}
    //响应socket操作,对整张试卷发起批改,-1为整张试卷,其他数字为对某一题进行批改
    private boolean paceageJson2Correct(QuizSession session, int index) {
        // Builds and sends a correction request. For the whole set, any non-empty history image
        // makes it a vision request with one paper per question; otherwise it is an mku request
        // with one suite per record. For one question an image gives a one-image vision request, a
        // record a one-section mku request, and neither an empty mku request. Returns false when
        // any step throws.
        boolean ok = false;
        try {
            List<String> answers = session.getHistory();
            List<JSONObject> records = session.getRecords();
            boolean isImg = false;
            JSONObject jsonObject;
            if(index<0){
                //整卷
                for(String answer: answers){
                    if(answer!=null&&!"".equals(answer)) {
                        isImg = true;
                        break;
                    }
                }
                if(isImg){
                    jsonObject = prepareVisionJsonByTest(answers);
                }else{
                    jsonObject = prepareMkuJsonByTest(records);
                }
            }else {
                String answer = null;
                JSONObject jrecord = null;
                if(answers.size()>index){
                    answer = answers.get(index);
                }
                if(records.size()>index){
                   jrecord = records.get(index);
                }
                if(answer!=null && !"".equals(answer)){
                    String base64 = answer;
                    jsonObject = prepareVisionJson(new ArrayList<String>(){{add(base64);}});
                } else if(jrecord!=null){
                    JSONObject curAnswerJson = jrecord;
                    jsonObject = prepareMkuJson(new ArrayList<JSONObject>(){{add(curAnswerJson);}});
                }else{
                    jsonObject = prepareMkuJson(new ArrayList<>());
                }
            }
            //停止计时

            if(timerTask != null){
                timerTask.cancel();
            }
            // The stopped clock text is kept in time so loadTimer can later resume from it and add
            // it to finishTime.
            time = timerView.getText().toString();
            openWebSocket(jsonObject, "PersonalStudent");
            bottomBtn.setVisibility(View.GONE);
            draft_btn.setVisibility(View.GONE);
            ok = true;
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * A non-empty answer with a type other than 2 or 3 gives an empty answer array.
     */
    private JSONObject prepareAnswerJson(int type, String anwser) {
        JSONObject jsonObject = new JSONObject();
        // A null or whitespace-only answer gives an empty object with no "answer" key. Type 2 and
        // type 3 build the same shape, with one askanswer item whose answerloc is 0,0,100,100.
        // A choice (type 2) is sent as 选项 and its letter.
        if (anwser != null && !"".equals(anwser.trim())) {
            try {
                jsonObject.put("answer", new JSONArray() {
                    {
                        if (type == 2) {
                            put(new JSONObject() {
                                {
                                    JSONArray askanswer = new JSONArray();
                                    JSONObject askitem = new JSONObject();
                                    askanswer.put(askitem);
                                    askitem.put("answerloc", new JSONArray() {{
                                        put(0);
                                        put(0);
                                        put(100);
                                        put(100);
                                    }});
                                    askitem.put("text", "选项" + anwser);
                                    askitem.put("type", "conclusion");
                                    put("askanswer", askanswer);
                                }
                            });
                        } else if (type == 3) {
                            put(new JSONObject() {
                                {
                                    JSONArray askanswer = new JSONArray();
                                    JSONObject askitem = new JSONObject();
                                    askanswer.put(askitem);
                                    askitem.put("answerloc", new JSONArray() {{
                                        put(0);
                                        put(0);
                                        put(100);
                                        put(100);
                                    }});
                                    askitem.put("text", anwser);
                                    askitem.put("type", "conclusion");
                                    put("askanswer", askanswer);
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("PracticeApp","exception",e);
            }

        }
        return jsonObject;
    }

    /**
     * Builds a fill-in record from the editors. The answer key is present only when at least one
     * editor, extra rows included, has text. There is one askanswer item per blank, meaning every
     * editor except the last three rows added by initPack, with "$" removed; for example, "$x^2$"
     * becomes "x^2". packAnwserList is rebuilt from those texts so a later view can refill the
     * editors.
     */
    private JSONObject prepareAnswerJson(List<LaTexEditView> edits) {
        JSONObject jsonObject = new JSONObject();
        if (edits != null && edits.size() >= 0) {
            try {
                JSONArray answers = new JSONArray();
                boolean isAnswer = false;
                for (int i = 0; i < edits.size(); i++) {
                    if (!edits.get(i).getText().toString().equals("")) {
                        isAnswer = true;
                    }
                }
                if (isAnswer) {
                    // answers is filled after it is put; org.json keeps the array reference, so
                    // the items still appear in the object.
                    jsonObject.put("answer", answers);
                }
                JSONObject answerItem = new JSONObject();
                answers.put(answerItem);
                JSONArray askanswer = new JSONArray();
                answerItem.put("askanswer", askanswer);
                packAnwserList = new ArrayList<>();
                for (int i = 0; i < edits.size() - 3; i++) {
                    String text = edits.get(i).getText().toString().replaceAll("[$]","");
                    packAnwserList.add(text);
                    JSONObject temp = new JSONObject();
                    temp.put("answerloc", new JSONArray() {{
                        put(0);
                        put(0);
                        put(100);
                        put(100);
                    }});
                    temp.put("text", text);
                    temp.put("type", "conclusion");
                    askanswer.put(temp);
                }
            } catch (Exception e) {
                Log.e("PracticeApp","exception",e);
            }

        }

        return jsonObject;
    }

    //组个mku的表示JSON请求
    private JSONObject prepareMkuJson(List<JSONObject> records) {
        // An mku request with a single suite whose sections hold one entry per record in question
        // order, copying answer when it is present. A record without answer gives an empty
        // section, which keeps the positions aligned. Returns null on error.
        JSONObject paper = new JSONObject();
        try {
            JSONArray sections = new JSONArray();
            paper.put("suites", new JSONArray(){{put(new JSONObject(){{put("sections",sections);put("paperloc",new JSONArray());}});}});
            paper.put("testpaperinfo", new JSONObject() {{put("PaperName", "");}});
            paper.put("userinfo", new JSONObject());
            paper.put("mku", true);
            paper.put("discipline", Discipline.getSubject());
            paper.put("correctfrom", "learningMachine");
            paper.put("subcmd", "doExercise");
            if (records.size() > 0) {
                for (int i = 0; i < records.size(); i++) {
                    JSONObject jSection = new JSONObject();
                    JSONObject record = records.get(i);
                    if (record != null && record.has("answer")) {
                        jSection.put("answer", record.getJSONArray("answer"));
                    }
                    sections.put(jSection);
                }
            }
            return paper;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same fields as prepareMkuJson, but with one suite per record, each holding a single section.
     * Returns null for a null or empty list.
     */
    private JSONObject prepareMkuJsonByTest(List<JSONObject> records) {
        JSONObject paper = new JSONObject();
        if (records == null || records.size() <= 0) {
            return null;
        }
        try {
            JSONArray suites = new JSONArray();
            paper.put("suites", suites);
            paper.put("testpaperinfo", new JSONObject() {{put("PaperName", "");}});
            paper.put("userinfo", new JSONObject());
            paper.put("mku", true);
            paper.put("discipline", Discipline.getSubject());
            paper.put("correctfrom", "learningMachine");
            paper.put("subcmd", "doExercise");
            if (records.size() > 0) {
                for (int i = 0; i < records.size(); i++) {
                    JSONArray sections = new JSONArray();
                    JSONObject suite = new JSONObject(){{put("sections",sections);put("paperloc",new JSONArray());}};
                    JSONObject jSection = new JSONObject();
                    JSONObject record = records.get(i);
                    if (record != null && record.has("answer")) {
                        jSection.put("answer", record.getJSONArray("answer"));
                    }
                    sections.put(jSection);
                    suites.put(suite);
                }
            }
            return paper;
        } catch (Exception e) {
            return null;
        }
    }

    //组个vision的表示JSON请求
    private JSONObject prepareVisionJson(List<String> answers) {
        // A vision request with one elecPenAnswer paper per Base64 image, named 0.jpg, 1.jpg and
        // so on, with newlines removed. Returns null for an empty list or a JSON error.
        JSONObject paper = new JSONObject();
        try {
            if (answers.size() > 0) {
                paper.put("vision", true);
                paper.put("subcmd", "doExercise");
                JSONArray papers = new JSONArray();
                paper.put("papers", papers);
                paper.put("discipline", Discipline.getSubject());
                paper.put("correctfrom", "learningMachine");
                for (int i = 0; i < answers.size(); i++) {
                    JSONObject answer = new JSONObject();
                    answer.put("filename", i + ".jpg");
                    answer.put("imagetype", "jpg");
                    answer.put("base64img", answers.get(i).replaceAll("\\n",""));
                    answer.put("papertype", "elecPenAnswer");
                    papers.put(answer);
                }
                return paper;
            }
        } catch (JSONException e) {}
        return null;
    }

    //整套试卷混合处理
    private JSONObject prepareVisionJsonByTest(List<String> answers) {
        // Mixed whole-set request. A question with a null history entry (choice or fill-in)
        // becomes a sections object built from its record, and one with an image becomes a paper,
        // so the papers stay in question order. Record i must exist for each null entry.
        JSONObject paper = new JSONObject();
        try {
            if (answers.size() > 0) {
                paper.put("vision", true);
                paper.put("subcmd", "doExercise");
                JSONArray papers = new JSONArray();
                paper.put("papers", papers);
                paper.put("discipline", Discipline.getSubject());
                paper.put("correctfrom", "learningMachine");
                for (int i = 0; i < answers.size(); i++) {
                    JSONObject answer;
                    if(answers.get(i)==null) {
                        JSONArray sections = new JSONArray();
                        answer = new JSONObject(){{put("sections",sections);put("paperloc",new JSONArray());}};
                        JSONObject jSection = new JSONObject();
                        JSONObject record = correctContext.getRecords().get(i);
                        if (record != null && record.has("answer")) {
                            jSection.put("answer", record.getJSONArray("answer"));
                        }
                        sections.put(jSection);
                    }else {
                        answer = new JSONObject();
                        answer.put("filename", i + ".jpg");
                        answer.put("imagetype", "jpg");
                        answer.put("base64img", answers.get(i).replaceAll("\\n",""));
                        answer.put("papertype", "elecPenAnswer");
                    }
                    papers.put(answer);
                }
                return paper;
            }
        } catch (JSONException e) {}
        return null;
    }

    /**
     * Returns graphjson as an array, or null when it is absent, JSON null or an empty string.
     * org.json's NULL equals null, which covers the JSON-null case; any other non-array value
     * throws here, is logged, and gives null.
     */
    private JSONArray loadGeometry(JSONObject json){
        try {
            if(json.has("graphjson")){
                Object object = json.get("graphjson");
                if(object.equals(null)||object.equals("")){
                    return null;
                }else {
                    return json.getJSONArray("graphjson");
                }
            }

        }catch (JSONException e){
            Log.e("PracticeApp","exception",e);
        }
        return null;
    }

    /**
     * Unregisters and then registers again so that exactly one EventBus subscription is live
     * before the request goes out; registering twice would throw. In test mode the request is
     * flagged as a chapter test and the score is set to the last index.
     */
    private void openWebSocket(JSONObject sendmessage, String subject) {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        if ("practiceTypeTest".equals(practiceType)) {
            try {
                sendmessage.put("isChapterTest", true);
            } catch (JSONException e) {
                Log.e("PracticeApp","exception",e);
            }
            correctContext.setScore(globalExerciseTextLists.size() - 1);
        }
        webSocketApi.sendCorrection(sendmessage, sessionid, subject, correctContext);
    }

    private String loadAnswerJson(JSONObject json, int stemType) {
        String loadjson = "";
        try {
            loadjson = json.getString("TextDescription");
            loadjson = filterateText(loadjson);
            if (stemType == 2) {
                int indexMulti = loadjson.indexOf("{\u9f17}");
                int indexTwo = loadjson.indexOf("\\option");
                if (indexMulti != -1) {
                    if (indexTwo > indexMulti) {
                        loadjson = loadjson.substring(0, indexMulti) + "(\u3000\u3000)" + loadjson.substring(indexMulti + 3, indexTwo);
                    } else {
                        loadjson = loadjson.substring(0, indexMulti) + "(\u3000\u3000)";
                    }
                } else {
                    if (indexTwo != -1) {
                        loadjson = loadjson.substring(0, indexTwo);
                    }
                }
                loadjson = loadjson.replaceAll("\\{\u9f17\\}", "");
            } else if (AppConfig.isLatexMode()) {
                loadjson = loadjson.replaceAll("\\( +\\)", "").replaceAll("\\{\u9f17\\}", "\\\\underline{(\\\\qquad\\\\qquad)}");
            } else {
                loadjson = loadjson.replaceAll("\\{\u9f17\\}", "_____");
            }
        }catch (JSONException e){
            Log.e("PracticeApp","exception",e);
        }

        return loadjson;
    }

    //获取题目类型，默认为解答题
    private Integer getStemType(int index) {

        // Type of the question at index: 1 when the list is not loaded or stemtype is missing.
        // index must be inside the list, because only JSON errors are caught here.
        Integer stemType = 1;
        try {
            if (globalExerciseTextLists!=null){
            JSONObject jsonObject = globalExerciseTextLists.get(index);
            if (jsonObject.has("stemtype")) {
                stemType = jsonObject.getInt("stemtype");
            }
            }
        }catch (JSONException e){
            Log.e("PracticeApp","exception",e);
        }
        return stemType;
    }

    /**
     * Parses "mm:ss" into seconds from exactly two minute digits and the digits after the
     * separator. For example, "12:05" gives 725.
     */
    public long getTime(String time) {
        String minuteStr = time.substring(0, 2);
        String secondStr = time.substring(3);
        int minute = Integer.parseInt(minuteStr);
        int second = Integer.parseInt(secondStr);
        return minute * 60L + second;
    }

    /**
     * Asks the user to confirm leaving. Confirm opens KGActivity at this node with
     * FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above it, and recycles the cached
     * camera bitmaps. A new dialog is built on every call.
     */
    private void showBackDialog() {
        getActivity().runOnUiThread(() -> {
            AppDialog dialog;
                //初始化dialog
                dialog = new AppDialog(mContext, R.style.mydialog);
                //空白区域点击无法取消dialog
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_hint);
                TextView textView = dialog.findViewById(R.id.dialogText);
                TextView text_one = dialog.findViewById(R.id.text_one);
                TextView text_two = dialog.findViewById(R.id.text_two);
                textView.setText("确认退出吗");
                text_one.setText("取消");
                text_two.setText("确认返回");
                View.OnClickListener clickListener = v1 -> {
                    if (v1.getId() == R.id.btn_two) {
                        dialog.dismiss();
                        Intent intent = new Intent(mContext,KGActivity.class);
                        intent.putExtra("uri",kguri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        BitmapCache.recycleAll();
                    }else {
                        dialog.dismiss();
                    }
                };
                dialog.findViewById(R.id.btn_one).setOnClickListener(clickListener);
                dialog.findViewById(R.id.btn_two).setOnClickListener(clickListener);
                dialog.show();
        });


    }

    public void popupWindowL(String text) {

        // Shows text in a long toast. Used to display option text that loadChoiceAnswer could not
        // split.
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    //提交后禁止再修改选择题答案
    public void makeChoice() {
        // Locks the fixed rows and the html grid together, so either layout is frozen after
        // submit.
        btn_answer_A.setEnabled(false);
        btn_answer_B.setEnabled(false);
        btn_answer_C.setEnabled(false);
        btn_answer_D.setEnabled(false);
        makeChioceOnClick(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext and handler are set before initView and initData because initData may start the
        // first request, whose callbacks post to handler.
        view = inflater.inflate(R.layout.child_activity_practice, container, false);
        //初始化Context上下文内容
        mContext = getActivity();
        //初始化handle
        handler = new MyHandler(this);
        //初始化键盘状态
        keyboardCursorUtils.setContext(mContext);
        //初始化socket请求体
        webSocketApi = new MessageSender(getActivity().getApplicationContext());
        ViewUtil.init(mContext);
        initView();
        initData();
        return view;
    }

    /**
     * Binds every view and its listener. The submit and next buttons and the retry image follow
     * practiceType as it is at this moment. The two DrawViews are given their undo, redo and
     * delete buttons, and the web view is set up for html stems.
     */
    private void initView() {
        //初始化公式编辑器
        AjLatexMath.init(mContext);
        fragmentManager = getChildFragmentManager();
        stemTextView = view.findViewById(R.id.stemTextView);
        stemGeometryLayout = view.findViewById(R.id.stemGeometryLayout);
        scroll = view.findViewById(R.id.scroll);
        timerView = view.findViewById(R.id.timerView);
        progressList = view.findViewById(R.id.progressList);
        serial_line = view.findViewById(R.id.serial_line);
        paizao_btn = view.findViewById(R.id.paizao_btn);
        draft_btn = view.findViewById(R.id.draft_btn);
        paizao_btn.setOnClickListener(onClickListener);
        draft_btn.setOnClickListener(onClickListener);
        drawview_draft = view.findViewById(R.id.drawview_draft);
        drawview_draft.setVisibility(View.GONE);
        delete_draft = view.findViewById(R.id.delete_draft);
        delete_draft.setOnClickListener(onClickListener);
        btn_draft_chexiao_left = view.findViewById(R.id.btn_draft_chexiao_left);
        btn_draft_chexiao_left.setOnClickListener(onClickListener);
        btn_draft_chexiao_right = view.findViewById(R.id.btn_draft_chexiao_right);
        btn_draft_chexiao_right.setOnClickListener(onClickListener);
        btn_close_layout = view.findViewById(R.id.btn_close_layout);
        btn_close_layout.setOnClickListener(onClickListener);
        selectUserAnswerLayout = view.findViewById(R.id.selectUserAnswerLayout);
        selectUserAnswerLayout.setVisibility(View.GONE);
        fillUserAnswerLayout = view.findViewById(R.id.fillUserAnswerLayout);
        fillUserAnswerLayout.setVisibility(View.GONE);
        otherUserAnswerLayout = view.findViewById(R.id.otherUserAnswerLayout);
        otherUserAnswerLayout.setVisibility(View.GONE);

        submitButtonImgView = view.findViewById(R.id.submitButtonImgView);
        submitButtonImgView.setOnClickListener(onClickListener);
        nextStemButtonImgView = view.findViewById(R.id.nextStemButtonImgView);
        nextStemButtonImgView.setOnClickListener(onClickListener);
        exerciseAgainButton = view.findViewById(R.id.exerciseAgainButton);
        exerciseAgainButton.setOnClickListener(onClickListener);
        // A practiceType still null here leaves both buttons as the layout defines them.
        if ("practiceTypeTest".equals(practiceType)) {
            submitButtonImgView.setVisibility(View.GONE);
            nextStemButtonImgView.setVisibility(View.VISIBLE);
            exerciseAgainButton.setImageResource(R.drawable.btn_test_again);
        } else if ("practiceTypeExercise".equals(practiceType)) {
            submitButtonImgView.setVisibility(View.VISIBLE);
            nextStemButtonImgView.setVisibility(View.GONE);
            exerciseAgainButton.setImageResource(R.drawable.btn_exercise_again);
        }
        goBackBtn = view.findViewById(R.id.goBackBtn);
        goBackBtn.setOnClickListener(onClickListener);
        bottom_sheet = view.findViewById(R.id.bottom_sheet);
        page_correct = view.findViewById(R.id.page_correct);
        baogao = view.findViewById(R.id.baogao);
        baogao.setOnClickListener(onClickListener);
        imgRemove = view.findViewById(R.id.img_remove);
        imgRemove.setOnClickListener(onClickListener);

        answer_A = view.findViewById(R.id.answer_A);
        answer_B = view.findViewById(R.id.answer_B);
        answer_C = view.findViewById(R.id.answer_C);
        answer_D = view.findViewById(R.id.answer_D);

        btn_answer_A = view.findViewById(R.id.btn_answer_A);
        btn_answer_B = view.findViewById(R.id.btn_answer_B);
        btn_answer_C = view.findViewById(R.id.btn_answer_C);
        btn_answer_D = view.findViewById(R.id.btn_answer_D);

        answer_A_img = view.findViewById(R.id.answer_A_img);
        answer_B_img = view.findViewById(R.id.answer_B_img);
        answer_C_img = view.findViewById(R.id.answer_C_img);
        answer_D_img = view.findViewById(R.id.answer_D_img);

        btn_answer_A.setOnClickListener(onClickListener);
        btn_answer_B.setOnClickListener(onClickListener);
        btn_answer_C.setOnClickListener(onClickListener);
        btn_answer_D.setOnClickListener(onClickListener);

        answer_text = view.findViewById(R.id.answer_text);
        answer_explain = view.findViewById(R.id.answer_explain);
        correct_text = view.findViewById(R.id.correct_text);

        anwser_explain_relative = view.findViewById(R.id.anwser_explain_relative);
        answer_text_relative = view.findViewById(R.id.answer_text_relative);
        correct_text_relative = view.findViewById(R.id.correct_text_relative);

        img_wenzi = view.findViewById(R.id.img_wenzi);
        img_zhengque_anwser = view.findViewById(R.id.img_zhengque_anwser);

        img_chiose_answer = view.findViewById(R.id.img_chiose_answer);
        img_chiose_answer.setVisibility(View.GONE);
        img_chiose_stem = view.findViewById(R.id.img_chiose_stem);
        img_chiose_stem.setVisibility(View.GONE);

        timeRelative = view.findViewById(R.id.timeRelative);
        gifWidth = CommonUtils.getScreenWidth(mContext);

        draft_drawview = view.findViewById(R.id.draft_drawview);
        // The draft board sits on top of the window with a transparent surface, so the page stays
        // visible under the scratch strokes.
        draft_drawview.setZOrderOnTop(true);
        draft_drawview.getHolder().setFormat(PixelFormat.TRANSPARENT);
        draft_drawview.setVisibility(View.GONE);
        draft_drawview.setRight(btn_draft_chexiao_right);
        draft_drawview.setLeft(btn_draft_chexiao_left);
        draft_drawview.setDelete(delete_draft);
        draft_drawview.setIsDraft(true);
        draft_drawview.setIsGray(true);
        draft_drawview.setNeedLine(false);

        btn_cachu = view.findViewById(R.id.btn_cachu);
        btn_cachu.setOnClickListener(onClickListener);
        btn_shanchu = view.findViewById(R.id.btn_shanchu);
        btn_shanchu.setOnClickListener(onClickListener);
        btn_chexiao_left = view.findViewById(R.id.btn_chexiao_left);
        btn_chexiao_left.setOnClickListener(onClickListener);
        btn_chexiao_right = view.findViewById(R.id.btn_chexiao_right);
        btn_chexiao_right.setOnClickListener(onClickListener);

        answerBoard = view.findViewById(R.id.answerBoard);
        answerBoard.setIsGray(false);
        answerBoard.setDelete(btn_shanchu);
        answerBoard.setLeft(btn_chexiao_left);
        answerBoard.setRight(btn_chexiao_right);

        scroll_qita = view.findViewById(R.id.scroll_qita);
        choiceUserAnswerLayout = view.findViewById(R.id.choiceUserAnswerLayout);
        difficultlevel_text = view.findViewById(R.id.difficultlevel_text);
        stem_type_text = view.findViewById(R.id.stem_type_text);
        bottomBtn = view.findViewById(R.id.bottomBtn);
        idWebView = view.findViewById(R.id.idWebView);
        // The web view fits wide pages to the screen, pinch-zooms without on-screen controls, runs
        // JavaScript, loads images, skips the cache, and on API 21+ allows mixed content in
        // compatibility mode.
        WebSettings settings = idWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //support zoom
        settings.setSupportZoom(true);
        //enable js
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        idWebView.setVisibility(View.GONE);

        idWebView.setWebViewClient(new myWebViewClient());
        // clearCache(true) also deletes the disk cache, in line with LOAD_NO_CACHE.
        idWebView.clearCache(true);
        seekBar = view.findViewById(R.id.draw_view_bar);
        scrollView = view.findViewById(R.id.draw_view_scroll_view);
        ScrollBindHelper.bind(seekBar, scrollView, lastMsgHandler);
        mRbRat = view.findViewById(R.id.fragment_rb_rat);
    }

    /**
     * Hides the explanation icon and panel; called after every result and text-choice layout.
     */
    private void makeGone(){
        img_wenzi.setVisibility(View.GONE);
        anwser_explain_relative.setVisibility(View.GONE);
    }

    /**
     * Sets whether the html grid options can be clicked. Does nothing before a grid is built.
     */
    private void makeChioceOnClick(boolean isOnClick){
        if (chioceViewList != null && chioceViewList.size() > 0) {
            for (int a = 0; a < chioceViewList.size(); a++) {
                chioceViewList.get(a).setClickable(isOnClick);
            }
        }
    }
    private void deleteDrawLine() {
        answer_A.setDrawLine(false);
        answer_B.setDrawLine(false);
        answer_C.setDrawLine(false);
        answer_D.setDrawLine(false);
    }

    /**
     * Enables or disables every fill-in editor and keyboard icon. Does nothing until initPack has
     * created both lists.
     */
    private void makePackOnClick(boolean isOnClick){
        if (packImageEditList != null && packAnwserViewList != null) {
            for (int i = 0; i < packAnwserViewList.size(); i++) {
                packAnwserViewList.get(i).setEnabled(isOnClick);
            }
            for (int i = 0; i < packImageEditList.size(); i++) {
                packImageEditList.get(i).setEnabled(isOnClick);
            }
        }
    }

    /**
     * Stores the support manager and passes it to the keyboard helper, which needs it to show the
     * LaTeX keyboard.
     */
    public void setFragmentManager(androidx.fragment.app.FragmentManager supportFragmentManager) {
        this.supportFragmentManager = supportFragmentManager;
        keyboardCursorUtils.setFragmentManager(supportFragmentManager);
    }

    /**
     * Creates the session id and the QuizSession before reading the arguments. kguri falls back to
     * a fixed geometry node when the argument lacks it. The first request starts only when
     * arguments exist and are not empty; otherwise nothing loads.
     */
    private void initData() {
        sessionid = String.valueOf(SocketManager.generateSessionId());
        correctContext = QuizSessionCache.create(AppInfo.getUserId(mContext), sessionid);
        correctContext.setNote("Test");
        if (getArguments() != null && getArguments().size() != 0) {
            Bundle args = getArguments();
            if (args.containsKey("kguri")) {
                kguri = args.getString("kguri");
            } else {
                kguri = "axskg:math/geometry/rules/三角形内角和";
            }
            if (args.containsKey("practicetype")) {
                practiceType = args.getString("practicetype");
            }
            args.containsKey("type");
            args.containsKey("");
            getPracticeInfo();
        }
    }
    /**
     * Drops the session from QuizSessionCache. loadWebSocketAcceptMessage finds or creates one
     * again if a result still arrives.
     */
    public void practiceClearCorrect(){
        if (correctContext != null) {
            QuizSessionCache.remove(AppInfo.getUserId(mContext), sessionid);
            correctContext = null;
        }
    }
    /**
     * Shows one answer container for the type and hides every result view and the answer image,
     * leaving the area ready for a fresh answer. Only type 1 enables the board. Always returns
     * true.
     */
    private boolean setAnswerAreaLayout(int flagType,boolean isHtml){
        if (flagType == 2) {
            //选择题
            if (isHtml) {
                selectUserAnswerLayout.setVisibility(View.GONE);
                choiceUserAnswerLayout.setVisibility(View.VISIBLE);
            } else {
                selectUserAnswerLayout.setVisibility(View.VISIBLE);
                choiceUserAnswerLayout.setVisibility(View.GONE);
            }
            fillUserAnswerLayout.setVisibility(View.GONE);
            otherUserAnswerLayout.setVisibility(View.GONE);
            answerBoard.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
        } else if (flagType == 3) {
            //填空题
            selectUserAnswerLayout.setVisibility(View.GONE);
            choiceUserAnswerLayout.setVisibility(View.GONE);
            fillUserAnswerLayout.setVisibility(View.VISIBLE);
            otherUserAnswerLayout.setVisibility(View.GONE);
            answerBoard.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
        } else {
            //解答题
            selectUserAnswerLayout.setVisibility(View.GONE);
            choiceUserAnswerLayout.setVisibility(View.GONE);
            fillUserAnswerLayout.setVisibility(View.GONE);
            otherUserAnswerLayout.setVisibility(View.VISIBLE);
            answerBoard.setVisibility(View.VISIBLE);
            scroll_qita.setVisibility(View.GONE);
            answerBoard.setEnabled(true);
        }
        imgRemove.setVisibility(View.GONE);
        correct_text_relative.setVisibility(View.GONE);
        correct_text.setVisibility(View.GONE);
        img_zhengque_anwser.setVisibility(View.GONE);
        answer_text_relative.setVisibility(View.GONE);
        img_wenzi.setVisibility(View.GONE);
        anwser_explain_relative.setVisibility(View.GONE);
        page_correct.setVisibility(View.GONE);
        return true;
    }
    /**
     * Re-enables answering after a failed correction. Choice rows are enabled and fill-in is left
     * as it is. Type 1 shows the board when there is no image, or otherwise the image with its
     * remove button.
     */
    private void errorPageRender(){
        Integer stemType = getStemType(globalIndex);
        draft_btn.setVisibility(View.VISIBLE);
        if (stemType == 2) {
            //选择题
            btn_answer_A.setEnabled(true);
            btn_answer_B.setEnabled(true);
            btn_answer_C.setEnabled(true);
            btn_answer_D.setEnabled(true);
        } else if (stemType == 3) {
            //填空题
        } else {
            //解答题
            if (originalImgBsee64.equals("")) {
                otherUserAnswerLayout.setVisibility(View.VISIBLE);
                answerBoard.setVisibility(View.VISIBLE);
                scroll_qita.setVisibility(View.GONE);
            } else {
                page_correct.setVisibility(View.VISIBLE);
                imgRemove.setVisibility(View.VISIBLE);
                otherUserAnswerLayout.setVisibility(View.GONE);
                scroll_qita.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the default buttons for the mode. On the last test question it switches to submit
     * and sets isNext, so that this submit grades the whole set.
     */
    private void showNextOrSubButton(){
        if(practiceType.equals("practiceTypeTest")){
            submitButtonImgView.setVisibility(View.GONE);
            nextStemButtonImgView.setVisibility(View.VISIBLE);
        }else{
            submitButtonImgView.setVisibility(View.VISIBLE);
            nextStemButtonImgView.setVisibility(View.GONE);
        }
        if (globalIndex == globalExerciseTextLists.size() - 1 && practiceType.equals("practiceTypeTest") ) {
            isNext = true;
            submitButtonImgView.setVisibility(View.VISIBLE);
            nextStemButtonImgView.setVisibility(View.GONE);
        }
        bottomBtn.setVisibility(View.VISIBLE);
    }
    /**
     * Main-looper handler that holds the fragment weakly, so queued messages do not keep a
     * destroyed fragment alive; a collected fragment drops them. Message 0 loads the first content
     * and checks isNext, 1 sets the buttons and then loads a fetched question, and 2 shows the
     * error dialog.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<PracticeFragment> content;

        private MyHandler(PracticeFragment fragment) {
            // Uses the activity's main looper, so it must be built while the fragment is attached,
            // as onCreateView does.
            super(fragment.getActivity().getMainLooper());
            content = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PracticeFragment fragment = content.get();
            if (fragment != null) {
                switch (msg.what) {
                    case 0:
                        //请求学习计划首次加载内容相应情况
                        try {
                            fragment.loadPracticeContent((JSONObject) msg.obj);
                            fragment.isNextButtomShow();
                        }catch (Exception e){
                            Log.e("PracticeApp","exception",e);
                        }
                        break;
                    case 1:
                        //新增加一题相应情况
                        fragment.showNextOrSubButton();
                        try {
                            fragment.loadPracticeContent((JSONObject) msg.obj);
                        }catch (Exception e){
                            Log.e("PracticeApp","exception",e);
                        }
                        break;
                    case 2:
                        //查询数据失败
                        fragment.errorDialogShow("查询数据失败,请重新尝试");
                        break;
                    default:
                        break;
                }

            }
        }
    }
    /**
     * When the only or last question is shown, submit replaces next.
     */
    private void isNextButtomShow(){
        if (isNext) {
            submitButtonImgView.setVisibility(View.VISIBLE);
            nextStemButtonImgView.setVisibility(View.GONE);
        }
    }
    public boolean getIsFinish(){
        return isfinish;
    }
    /**
     * Hides the float menu and posts a learning record for this node on every pause. A failed post
     * sends message 2, which shows the error dialog.
     */
    @Override
    public void onPause() {
        if (floatMenu != null) {
            floatMenu.hide();
        }
        //知识点学习时间
        try{
            JSONObject json = new JSONObject();
            json.put("subject",Discipline.getSubject());
            json.put("businessDiversion","personal");
            JSONArray nodes = new JSONArray();
            nodes.put(kguri);
            json.put("uri",nodes);
            ApiClient.post(mContext, "/uni/v3/edu/learning-situation/record", json, new ApiCallback() {
                @Override
                public void onFailure(int code, String message) {
                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onSuccess(Object data) {
                }
            });
        } catch (JSONException e) {
            Log.w("PracticeApp", "swallowed JSONException", e);
        }
        super.onPause();
    }
    /**
     * Hides the stem GIF when the html stem finishes loading. Load errors are ignored, so the GIF
     * goes away only in onPageFinished.
     */
    public class myWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }
        //加载完成
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            img_chiose_stem.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on an EventBus background thread, so view changes are posted to the UI thread. A
     * message with LocalCode is a connection event: 100 and 101 end an unfinished attempt with a
     * tip or busy dialog, 102 starts a one-time notice thread, and 103 counts heartbeats. Any
     * other message is a result; it resets the heartbeat count and interrupts the notice thread
     * before it is parsed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(final SocketMessage message) {
        String body = message.getMessage();
        try {
            JSONObject jsonObject = new JSONObject(body);
            if (jsonObject.has("LocalCode")) {
                switch (jsonObject.getInt("LocalCode")) {
                    case 100:
                        // Once the set is finished, later 100 and 101 events are ignored.
                        if(!isfinish) {
                            webSocketApi.close();
                            getActivity().runOnUiThread(() -> {
                                bottom_sheet.setVisibility(View.GONE);
                                submitButtonImgView.setVisibility(View.VISIBLE);
                            });
                            closeGifCorrect();
                            new TipDialog(getActivity());
                            sign_connection = -1;
                        }
                        break;
                    case 101:
                        if(!isfinish) {
                            webSocketApi.close();
                            getActivity().runOnUiThread(() -> {
                                bottom_sheet.setVisibility(View.GONE);
                                submitButtonImgView.setVisibility(View.VISIBLE);
                            });
                            closeGifCorrect();
                            errorDialogShow("系统繁忙，请稍后重试。");
                            sign_connection = -1;
                        }
                        break;
                    case 102:
                        if (reconnection) {
                            getActivity().runOnUiThread(() -> CommonUtils.showToast(getActivity(), "开启重连"));
                            mThread = new Thread() {
                                @Override
                                public void run() {
                                    try{
                                        webSocketApi.close();
                                        getActivity().runOnUiThread(() -> {
                                            bottom_sheet.setVisibility(View.GONE);
                                            submitButtonImgView.setVisibility(View.VISIBLE);
                                        });
                                        closeGifCorrect();
                                        errorDialogShow("服务器繁忙，请稍后重试。");
                                    }catch (Exception e){
                                        Log.e("PracticeApp","exception",e);
                                    }
                                }
                            };
                            mThread.start();
                            reconnection = false;
                        }
                        break;
                    case 103:
                        // Heartbeats count up from the last reset. Reaching 36 without a result
                        // closes the socket and shows the server error dialog, and −1 stops
                        // further counting. Each heartbeat also interrupts the notice thread.
                        if (sign_connection != -1) {
                            sign_connection++;
                            if (mThread != null) {
                                try {
                                    mThread.interrupt();

                                } catch (Exception e) {
                                    Log.e("PracticeApp","exception",e);
                                }
                            }
                            Log.e("", "心跳计时: " + sign_connection);
                            if (sign_connection == 36) {
                                webSocketApi.close();
                                getActivity().runOnUiThread(() -> {
                                    bottom_sheet.setVisibility(View.GONE);
                                    submitButtonImgView.setVisibility(View.VISIBLE);
                                });
                                closeGifCorrect();
                                errorDialogShow("服务器开小差了，请返回重试~");
                                sign_connection = -1;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                sign_connection = 0;
                if (mThread != null) {
                    try {
                        mThread.interrupt();
                        mThread = null;
                    } catch (Exception e) {
                        Log.e("PracticeApp","exception",e);
                    }
                }
                loadWebSocketAcceptMessage(jsonObject);
            }
        } catch (Exception e) {
            Log.e("PracticeApp","exception",e);
        }
    }
    private boolean loadWebSocketAcceptMessage(JSONObject jsonObject) {
        // Applies a correction result. With resultcode 200, a suitejson, sectionjson, layoutjson,
        // sectionprocedurejson or sectionstepcorrectjson is merged into correctContext for
        // curIndex (−1 in test mode) and the matching view is refreshed. A finish marker ends the
        // session. A 500 or any other code closes the session and shows an error dialog. Returns
        // true for a handled 200 and for a message from another session.
        boolean ok = false;
        try {
            // The socket is opened for this session, and SocketManager hands its results on as
            // {resultcode, content} without a session id; such a message belongs to this session.
            String sid = jsonObject.optString("sessionid", sessionid);
            if (!sid.equals(sessionid)) {
                return true;
            }
            if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode")) && jsonObject.has("content")) {
                JSONObject content = jsonObject.getJSONObject("content");
                String userId = AppInfo.getUserId(mContext);
                // The session may have been removed by practiceClearCorrect, so it is found again
                // or recreated before merging.
                if (correctContext == null) {
                    correctContext = QuizSessionCache.find(userId, sessionid);
                    if (correctContext == null) {
                        correctContext = QuizSessionCache.create(userId, sessionid);
                    }
                }
                int curIndex = "practiceTypeTest".equals(practiceType) ? -1 : globalIndex;
                if (content.has("suitejson")) {
                    if (content.has("layoutjson")) {
                        SolutionRestorer.applyLayout(correctContext,content,curIndex);
                        loadSocketMessage("showTypeVision",false);
                    }
                    // Once the session is passed, suitejson is not merged again; the view is only
                    // refreshed when the fragment has not loaded its correction yet.
                    if(!correctContext.isPassed()) {
                        if (SolutionRestorer.applySectionJsons(correctContext, content.getJSONObject("suitejson"), curIndex)) {
                            String showType = contentShowFragment.getCurrentShowType();
                            loadSocketMessage(showType, false);
                        }
                    }else{
                        if(!contentShowFragment.isCorrectLoaded()) {
                            String showType = contentShowFragment.getCurrentShowType();
                            loadSocketMessage(showType, false);
                        }
                    }
                } else if (content.has("sectionjson")) {
                    if (SolutionRestorer.applySections(correctContext,content,curIndex)) {
                        loadSocketMessage("showTypeCorretResult", false);
                    }
                } else if (content.has("layoutjson")) {
                    if (SolutionRestorer.applyLayout(correctContext,content,curIndex)) {
                        loadSocketMessage("showTypeVision", false);
                    }
                } else if (content.has("sectionprocedurejson")) {
                    if (SolutionRestorer.applyProcedure(correctContext,content,curIndex)){
                        loadSocketMessage("showTypeProcedure", false);
                    }
                } else if (content.has("sectionstepcorrectjson")) {
                    if(SolutionRestorer.applyStepCorrect(correctContext,content,curIndex)){
                        loadSocketMessage("showTypeCorretResult", false);
                    }
                }
                if (content.has("finish")) {
                    AppConfig.correctFinished = Boolean.TRUE;
                    loadSocketMessage("showTypeCorretResult", false);
                    closeGifCorrect();
                    webSocketApi.finishSession();
                    // Refreshes the progress colours with the new result.
                    loadProgressBarImg("practiceTypeTest".equals(practiceType));
                    EventBus.getDefault().unregister(this);
                    getActivity().runOnUiThread(() -> {
                        submitButtonImgView.setVisibility(View.GONE);
                        // A question that is not the last only brings up next. The last one opens
                        // the summary, shows baogao and sets isfinish.
                        if (globalIndex != globalExerciseTextLists.size() - 1) {
                            nextStemButtonImgView.setVisibility(View.VISIBLE);
                        } else {
                            nextStemButtonImgView.setVisibility(View.GONE);
                            exerciseResultDialogShow();
                            baogao.setVisibility(View.VISIBLE);
                            isfinish = true;
                        }
                    });
                }
                ok = true;
            } else if ((jsonObject.has("resultcode") && "500".equals(jsonObject.getString("resultcode")))
                    || (jsonObject.has("resultCode") && "500".equals(jsonObject.getString("resultCode")))){
                closeGifCorrect();
                webSocketApi.finishSession();
                EventBus.getDefault().unregister(this);
                JSONObject content = jsonObject.getJSONObject("content");
                if (content.has("finish")) {
                    // A failure on the last question still marks the set finished, so the progress
                    // list opens for review.
                    if (globalIndex == globalExerciseTextLists.size() - 1) {
                        isfinish = true;
                        AppConfig.correctFinished = Boolean.TRUE;
                    }
                    String msg = "";
                    String cause = content.getString("cause");

                    // Recognition data that is broken or null asks for a new photo, an unsupported
                    // question shows a busy notice, and any other cause shows an unknown-error
                    // notice.
                    switch (cause) {
                        case "识别或layout解析数据异常":
                            correctContext.getCourse();
                            msg = "无有效识别内容，请重新上传图片。";
                            break;
                        case "识别或layout解析数据为null":
                            correctContext.getCourse();
                            msg = "无有效识别内容，请重新上传图片。";
                            break;
                        case "当前题暂不支持,换个题试试吧!":
                            msg = "系统繁忙，请稍后重试。";
                            break;
                        default:
                            msg = "出现未知异常，请反馈问题或跳过题目。";
                            break;
                    }
                    errorDialogShow(msg);
                    loadProgressBarImg("practiceTypeTest".equals(practiceType));
                }
            } else {
                closeGifCorrect();
                webSocketApi.finishSession();
                EventBus.getDefault().unregister(this);
                JSONObject content = jsonObject.getJSONObject("content");
                if (content.has("finish")) {
                    if (globalIndex == globalExerciseTextLists.size() - 1) {
                        isfinish = true;
                        AppConfig.correctFinished = Boolean.TRUE;
                    }
                    errorDialogShow("数据格式异常");
                    loadProgressBarImg("practiceTypeTest".equals(practiceType));
                }
            }
        } catch (JSONException e) {

        }
    return ok;
    }
    private String makeAndroidLatex(String s) {
            s = s.replaceAll("\\\\option", "")
                    .replaceAll("\\\\triangle", "\\\\triangle ")
                    .replaceAll("\\\\angle", "\\\\angle ")
                    .replaceAll("\\\\lt", "\\\\lt ")
                    .replaceAll("\\\\gt", "\\\\gt ")
                    .replaceAll("\\\\cdot", "\\\\cdot ")
                    .replaceAll("\\\\odot", "\\\\odot ")
                    .replaceAll("\\\\leq(?!slant)", "\\\\leq ")
                    .replaceAll("\\\\geqslant", "\\\\geqslant ")
                    .replaceAll("\\\\leqslant", "\\\\leqslant ")
                    .replaceAll("\\\\pi", "\\\\pi ")
                    .replaceAll("\\\\\uff05", "\\\\%")
                    .replaceAll("\uff05", "\\\\%")
                    .replaceAll("\u9f17", "");
        return s;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerTask != null) {
            timerTask.cancel();
        }
        EventBus.getDefault().unregister(this);
        if (correctContext != null) {
            QuizSessionCache.remove(AppInfo.getUserId(mContext), sessionid);
            correctContext = null;
        }

        if (null != idWebView) {
            idWebView.destroy();
            ViewGroup parent = ((ViewGroup) idWebView.getParent());
            if (parent != null) {
                parent.removeView(idWebView);
            }
            idWebView = null;
        }
    }

    //关闭socket连接
    @Override
    public void onDestroyView() {
        // The socket is closed together with the view; the session and the EventBus subscription
        // are released later, in onDestroy.
        super.onDestroyView();
        if (webSocketApi != null) {
            webSocketApi.close();
        }
    }
}
