/*
 * Runs one quiz session on a single screen. It creates an evaluation on the server from the
 * fragment arguments and fetches the questions one at a time. The student answers by picking an
 * option, filling blanks, or drawing or photographing a worked answer, and each answer is posted
 * for correction. Answers and corrections live in a QuizSession held in QuizSessionCache, keyed by
 * the evaluation's user id and id, and globalIndex marks the current question. Network callbacks
 * hand results to the nested MyHandler on the main looper, giving the chain createPractice,
 * getPracticeInfo, loadPracticeContent per question, correctionRecords, the polling
 * getCorrectionRecords, loadWebSocketAcceptMessage and the polling requestTestResultData, which
 * ends in a result dialog or the report screen. Once isfinish is set, the progress strip and the
 * handler's UPDATA_PAGE message let the student revisit any question through changePage.
 */
package edu.zenveza.knowledgegraph.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.daldera.restore.SolutionRestorer;
import app.edu.floatmenu.FloatMenu;
import app.edu.floatmenu.PracticeWebViewClient;
import app.exercise.editor.ReviewFragment;
import app.image.BitmapCache;
import app.image.ImageCodec;
import app.latex.FormulaWrapper;
import app.ui.TipDialog;
import app.ui.progress.ResultProgressPanel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.ImgRelation.CircleProgressView;
import com.ralvirix.common.bean.AiIntelTestRecordInfo;
import com.ralvirix.common.bean.EvaluationBean;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.latexview.latex.LaTexTextView;
import edu.zenveza.knowledgegraph.Bean.EvaluationReturnData;
import edu.zenveza.knowledgegraph.Bean.ExerciseInfo;
import edu.zenveza.knowledgegraph.Bean.PracticeDataBean;
import edu.zenveza.knowledgegraph.Bean.UpdatePracticeMessage;
import edu.zenveza.knowledgegraph.Common.DrawViewScrollView;
import edu.zenveza.knowledgegraph.Common.LastMsgHandler;
import edu.zenveza.knowledgegraph.Common.ScrollBindHelper;
import edu.zenveza.knowledgegraph.Common.VerticalSeekbar;
import edu.zenveza.knowledgegraph.Components.Vision.KeyboardCursorUtils;
import edu.zenveza.knowledgegraph.EvaluationReportActivity;
import edu.zenveza.knowledgegraph.NewKGActivity;
import edu.zenveza.knowledgegraph.R;
import edu.zenveza.knowledgegraph.Utils.PracticeContentUtils;
import edu.zenveza.knowledgegraph.Utils.PracticeStringUtils;
import edu.zenveza.knowledgegraph.Utils.ViewUtil;
import edu.zenveza.shared.kg.DrawView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import lib.base.common.AppDialog;
import lib.base.common.user.AppInfo;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;
import lib.log.core.AppLog;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scilab.forge.jlatexmath.core.AjLatexMath;
import platform.app.thread.ThreadUtils;
import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;

/**
 * @description 新刷题页面
 */
public class NewPracticeFragment extends Fragment {                           //知识点

    /**创建练习**/
    private static final int MODE_CREATE_PRACTISE_CALLBACK = 101;
    /**
     * Each key serves twice: createPractice reads it from the fragment arguments and also uses it
     * as a field name in the create-evaluation request body.
     */
    private static final String ARG_KGPOINTS = "kgPoints";
    private static final String ARG_CHAPTERS = "chapters";
    private static final String ARG_SUBJECT = "subject";
    private static final String ARG_TEXTBOOK_VERSION = "textbookVersion";
    private static final String ARG_TEXTBOOK = "textbook";
    private static final String ARG_PERIOD = "period";
    private static final String ARG_USER_ID = "userId";
    private static final String ARG_INDEPENDENT = "independent";
    private static final String ARG_CAPACITY = "capacity";

    /**
     * Read with getInt only in the branch that has no kguri or mKgUri argument; the
     * knowledge-point branch always sends category 1.
     */
    private static final String ARG_CATEGORY = "category";
    private static final String TAG = "NewPracticeFragment";
    /**
     * Set to the host activity in onCreateView. Nearly every drawable, colour, inflater and API
     * call below goes through it, so no method here may run before onCreateView.
     */
    private Context mContext;
    /**
     * 练习类型 分为两类
     */
    public final String Study_Test = "practiceTypeTest";

    /**
     * Instance twins of the static practice-type strings below, holding the same text, so
     * practiceType is compared with either form.
     */
    public final String Study_Exercise = "practiceTypeExercise";
    public static final String practiceTypeTest = "practiceTypeTest";
    public static final String practiceTypeExercise = "practiceTypeExercise";

    /**
     * Root view inflated in onCreateView; initView looks up every widget under it.
     */
    private View view;
    /**
     * 底下滑动控件的容器
     */
    private RelativeLayout bottom_sheet;
    /**
     * Child fragment manager assigned in initView. loadContenInfo adds the ReviewFragment into the
     * bottom_sheet container through it, and clearFragment removes it again.
     */
    private FragmentManager fragmentManager;
    /**
     * Supplied from outside through setFragmentManager and handed on to the LaTeX keyboard helper
     * and to each new ReviewFragment as its page listener.
     */
    private androidx.fragment.app.FragmentManager supportFragmentManager;
    /**
     * 显示下一页还是提交
     */
    private ConstraintLayout bottomBtn;
    /**
     * 浮框
     */
    private FloatMenu floatMenu;
    /**
     * 拍照按钮
     */
    private ImageView paizao_btn;

    /**
     * 题号
     */
    private TextView procedureNo;
    /**
     * 进度条adapter
     */
    private SerialNumberAdapter serialNumberAdapter;
    /**
     * 底部index 列表
     */
    private RecyclerView progressList;

    /**
     * 知识点的图谱adapter
     */
    private RelatedKgAdapter mRelatedKgAdapter;
    /**
     * 提交按钮
     */
    private RelativeLayout submitButtonImgView;
    /**
     * 下一题按钮
     */
    private RelativeLayout nextStemButtonImgView;
    /**
     * 答题
     */
    private DrawView answerBoard;
    /**
     * 草稿图
     */
    private DrawView draft_drawview;
    /**
     * 选择题用户答案界面
     */
    private RelativeLayout choiceUserAnswerLayout;
    /**
     * 填空判断题用户答案界面
     */
    private LinearLayout fillUserAnswerLayout;
    /**
     * Correct-answer heading; hidden while answering and shown with the solution block once a
     * correction is on screen.
     */
    private ImageView img_zhengque_anwser;
    /**
     * 原有答案布局
     */
    private RelativeLayout otherUserAnswerLayout;
    /**
     * 解析布局
     */
    private RelativeLayout anwser_explain_relative;
    /**
     * Answer-result area. The drawing and photo code shows either this or otherUserAnswerLayout
     * with the board, so only one answer surface is visible at a time.
     */
    private ScrollView scroll_qita;
    private TextView answer_explain;

    private ImageView img_chiose_stem;
    private ImageView img_chiose_answer;

    private TextView difficultlevel_text;
    private TextView stem_type_text;

    private RelativeLayout btnNot;

    /**
     * Evaluation returned by createPractice. Its id and user id key the QuizSession in
     * QuizSessionCache and form most request paths, so the request methods assume it is already
     * set.
     */
    private EvaluationBean evaluationBean;

    /**
     * Correction results parsed in loadWebSocketAcceptMessage. updateBitmap takes the entry at
     * bitmapNum - 1 to label each uploaded screenshot.
     */
    private List<EvaluationReturnData> evaluationReturnDataList;

    /**
     *  返回键 布局
     */
    private Dialog dialogBack;

    /**
     * 橡皮擦
     */
    private ImageView btn_cachu;
    /**
     * 删除
     */
    private ImageView btn_shanchu;
    /**
     * 撤销左
     */
    private ImageView btn_chexiao_left;
    /**
     * 撤销右
     */
    private ImageView btn_chexiao_right;

    /**
     * 草稿
     */
    private ImageView draft_btn;
    /**
     * 删除 草稿
     */
    private ImageView delete_draft;
    /**
     * 撤销左 草稿
     */
    private ImageView btn_draft_chexiao_left;
    /**
     * 撤销右 草稿
     */
    private ImageView btn_draft_chexiao_right;
    /**
     * 关闭 草稿
     */
    private RelativeLayout btn_close_layout;

    /**
     * Container of the draft canvas. The draft button shows it and hides the float menu, and the
     * close button does the reverse.
     */
    private PercentRelativeLayout drawview_draft;
    /**
     * 时钟
     */
    private Chronometer chronometer;

    /**
     * Row that holds the timer; hidden when a result dialog opens.
     */
    private LinearLayout timeRelative;

    /**
     * Vertical bar bound to scrollView through ScrollBindHelper. It is reset to 0 whenever the
     * drawing board is cleared for a question.
     */
    private VerticalSeekbar seekBar;

    /**
     * Label views for the twelve options A to L of the current choice question. Index i stands for
     * letter 'A' + i. loadChioceHtml rebuilds these lists and newPracticeDataClear sets them to
     * null between questions.
     */
    private List<TextView> chioceTextViewList = null;

    private List<View> chioceViewList = null;

    /**
     * Test result dialog built by diagnoseDialog. back2Map and onPause dismiss it, and a tap on
     * one of its result items dismisses it after asking the handler for that page.
     */
    private Dialog mDialog;

    /**
     * Result flag and error-book icon inside the choice layout; both are replaced each time
     * loadChioceHtml inflates a new layout.
     */
    private ImageView imageViewChioce = null;
    private ImageView imgErrorBook = null;

    /**
     * Option drawables loaded on first use by choiceSelect and choiceErrorOk and reused for every
     * later question.
     */
    private Drawable choiceBackgroud = null;

    private Drawable choiceSelect = null;

    private Drawable choiceSelectOK = null;

    private Drawable choiceSelectERROR = null;

    /**
     * 退出按钮
     */
    private ImageView mIvBack;
    /**
     * Overlay that is given the shared click listener. The listener has no branch for its id, so a
     * tap on it is taken with no further action.
     */
    private RelativeLayout mRlMongolianLayerPractice;
    /**
     * 题目解析布局
     */
    private LinearLayout mLlProblemAnalysis;
    /**
     * 关闭解析按钮
     */
    private TextView mtvProblemBack;

    /**
     * Opens the outcome: the report screen for an evaluation, the in-page result dialog otherwise.
     * It is shown after the score arrives.
     */
    private RelativeLayout viewReport;

    /**
     * Layout handed to PracticeWebViewClient as its page layout in initView.
     */
    private LinearLayout mLlEvaluationReportBm;

    /**
     * Target of the worked-solution image loaded by showProblemAnalysis; a failed load swaps in a
     * placeholder through FAIL_IMG.
     */
    private ImageView mIvProblemAnalysisImg;

    /**
     * Preview of the drawn or photographed answer. It is shown together with imgRemove whenever an
     * image answer is held in originalImgBsee64.
     */
    private ImageView page_correct;

    /**
     * Difficulty shown as one to five stars, set by makeText.
     */
    private RatingBar mRbRat;
    /**
     * 相关知识点
     */
    private RecyclerView mRvRelatedKg;
    private TextView mTvRelatedKg;
    /**
     * Number of knowledge points covered. It is set from the correction nodes and again from the
     * test record, and diagnoseDialog passes 0 as 1.
     */
    private int kgPointSize;
    /**
     * 是否是评测
     */
    private boolean isEvaluation = false;
    /**
     * 评测走分章节走这里
     */
    private JSONArray chapterJson;
    /**
     * 知识点 uri
     */
    private String kguri = "";
    /**
     * Chapter value from the arguments. createPractice sends it as a one-element chapter list when
     * no mChapters list is given, and it suppresses a kguri equal to it.
     */
    private String chapters = "";

    /**
     * Label of the enter-map button, set by makeButtonName.
     */
    private TextView mTvmapText;

    /**
     * Button that opens the worked-solution image. makeGone shows it only when answerurlList holds
     * a non-empty URL for the current question.
     */
    private ImageView mIvfragmentBtnJiexi;
    /**
     * 认为是错题的id
     */
    private Map<Integer, String> errorDataId;

    /**
     * Either practiceTypeTest or practiceTypeExercise, taken from the practicetype argument or
     * from changeType. It chooses the result dialog, the business type reported and which buttons
     * show. When no value was supplied it stays null, and every equals check against it is false.
     */
    private String practiceType;

    /**
     * Heading above the explanation text; hidden while answering.
     */
    private ImageView img_wenzi;

    /**
     * Questions fetched so far, in order, so entry i is question i. loadPracticeContent appends
     * only while the set is unfinished, so the size counts fetched questions.
     * showNextOrSubmitButton and NO_TOPIC compare that size with globalExerciseLength.
     */
    private List<PracticeDataBean> practiceDataBeanList = new ArrayList<>();

    /**
     * Match result for a partly correct answer. diagnoseDialog counts it as half a point, and the
     * progress strip shows it in orange.
     */
    private static final String OK_AND_ERROR = "OKANDERROR";
    /**
     * Message codes: FAIL_IMG when the solution image fails to load, UPDATA_ERROR after the
     * error-book ids for every question are filled in.
     */
    public static final int FAIL_IMG = 110;
    public static final int UPDATA_ERROR = 111;


    /**
     * Marker stored in errorDataId for a question that has no error-book entry. It is also the
     * match result of a correct answer.
     */
    private final static String OK = "OK";

    /**
     * Codes dispatched by MyHandler.handleMessage. GET_EXERCISES_TEXT has the same value, 101, as
     * MODE_CREATE_PRACTISE_CALLBACK, and the handler routes 101 to getPracticeInfo.
     */
    private final static int GET_EXERCISES_TEXT = 101;
    private final static int GET_PRACTICE_DATA = 102;
    private final static int CORRECTION_RECORD_DATA = 103;
    private final static int UPDATA_PAGE = 104;
    private final static int NO_TOPIC = 105;
    private final static int GOTO_EVALUATION_ACTIVITY = 106;
    /*请求考试结果对话框*/
    private final static int REQUEST_TEST_RESULT_SUCCESS = 107;
    /**
     * Also starts the score request. loadWebSocketAcceptMessage sends it once, and
     * requestTestResultData resends it after 500 ms on every miss.
     */
    private final static int REQUEST_TEST_RESULT_FAILED = 108;
    /**
     * The handler expects obj to be a String: it passes it to updateBitmap, then advances the
     * screenshot loop. practiceWebViewClient holds this handler from initView.
     */
    public static final int GET_LAYOUT_BITMAP = 109;

    /**
     * 题目数量
     */
    private int globalExerciseLength = 10;
    /**
     * Reused handle. internalErrorDialogShow builds a new dialog whenever this one is absent or
     * not showing.
     */
    private Dialog errordialog;
    /**
     * Used for two things: the submit confirmation built in internalDialogShow and the practice
     * result dialog built in exciseDialog. After exciseDialog replaces it, internalDialogShow
     * reshows whatever dialog is stored here.
     */
    private Dialog dialog;
    /**
     * 答题失败的对话框
     */
    private Dialog dialogAnsweredFailed;

    /**
     * Confirmation for finishing the set early through btnNot; built once and reshown afterwards.
     */
    private Dialog dialogBtnNot;
    /**
     * 当前在第几个
     */
    private int globalIndex = -1;

    /**
     * Correction viewer placed in bottom_sheet. loadSocketMessage sends it display requests for
     * questions other than choice and fill, so it has to exist before those requests are made.
     */
    private ReviewFragment contentShowFragment;

    /**
     * Textbook version. createPractice fills it, together with subject and period, from the
     * arguments or from Discipline defaults. All three travel with records, error-book entries and
     * map navigation.
     */
    private String textbookName;

    private String subject;

    private String period;

    /**
     * Client of idWebView. It receives the stem loading image, the page layout and this fragment's
     * handler, and getErrorDataBitmap switches its capture flag on and off.
     */
    private PracticeWebViewClient practiceWebViewClient;

    /**
     * Passed to ScrollBindHelper together with the seek bar and scroll view.
     */
    private LastMsgHandler lastMsgHandler = new LastMsgHandler();

    /**
     * Per-blank text answers. getPracticeUserAnswer reads them back from the session, and initPack
     * prefills the editors from them. The editors themselves live in packAnwserViewList, which
     * always has three more entries than there are blanks.
     */
    private List<String> packAnwserList;

    private List<LaTexEditView> packAnwserViewList;
    private List<ImageView> packImageEditList;

    /**
     * Removes the current image answer; see removeImg.
     */
    private ImageView imgRemove;

    /**
     * 整个答题界面
     */
    private DrawViewScrollView scrollView;

    /**
     * 用户当前选择的答案
     */
    private String selectOrFillAnswer = "";
    /**
     * 提交到服务器的图片
     */
    private String originalImgBsee64 = "";

    /**
     * Optional lists from the mChapters and mKgUri arguments. When they are not empty, they
     * replace the single chapters and kguri values in the create request.
     */
    private ArrayList<String> mChapters;
    private ArrayList<String> mKgUri;
    /**
     * Set once the last allowed question is loaded or the server runs out. From then on btnNot and
     * submit finish the whole set instead of loading another question, and the submit button stays
     * hidden after correcting.
     */
    private boolean isNext = false;

    /**
     * 进入图谱按钮
     */
    private RelativeLayout enterTheMap;
    /**
     * LaTeX editing helper. onCreateView calls setContext on it and setFragmentManager calls
     * setFragmentManager on it, and both must have happened before latexKeyboard's handler runs in
     * LaTeX mode.
     */
    private KeyboardCursorUtils keyboardCursorUtils = new KeyboardCursorUtils();

    /**
     * Optional text from the arguments, embedded in the study start and end events.
     */
    private String description;

    /**
     * Shows the question page loaded from the exercise htmlUrl, with JavaScript on and caching
     * off. getErrorBookBitmap draws it into a bitmap for the error book.
     */
    private WebView idWebView;

    /**
     * Match result per question index, with any _GPT suffix removed. getVisionJson(-1) fills it
     * from the corrections. The result dialogs count its values, and getErrorDataBitmap walks it
     * to find wrong questions.
     */
    private Map<Integer, String> oKOrError;

    /**
     * True between gotoPhoto() and the next loadCameraImg. loadCameraImg reads the captured bitmap
     * only when this is set and then always clears it.
     */
    private boolean gotoPhoto = false;

    /**
     * Drawables for the fill-in rows, loaded together on first use by initPack.
     */
    private Drawable ok = null;
    private Drawable error = null;
    private Drawable ok_title = null;
    private Drawable error_title = null;

    /**
     * Not-answered flag; loaded by either choiceErrorOk or initPack.
     */
    private Drawable img_weizuoda = null;

    /**
     * 用户进入练习界面到结束退出全程时间
     */
    private String time = "00:00";

    /**
     * Main-looper handler created in onCreateView and set to null in onDestroy. Callbacks check it
     * for null to tell that the fragment has been torn down.
     */
    private MyHandler mHandler;

    /**
     * Elapsed time value. loadTimer adds the parsed time to it each time a question loads, and
     * both result dialogs overwrite it with the parsed time before binding the duration.
     */
    private long finishTime = 0L;

    /**
     * Accumulator for countStr's recursion. initPack resets it to 0 before it counts blanks.
     */
    private int counter = 0;

    /**
     * Session for this evaluation. It holds image answers as history, text answers as records, the
     * correction JSON for each question, and per-question position data. createPractice creates
     * it, and onDestroy or practiceClearCorrect removes it from the cache.
     */
    private QuizSession correctContext;

    /**
     * 是否已结束
     */
    private boolean isfinish = false;

    /**
     * Page screenshot for each question, in question order, with null where no capture was
     * possible. getVisionJson reads entry i for question i.
     */
    private List<Bitmap> bitmapList = new ArrayList<>();

    /**
     * 试卷分数
     */
    private int score = -1;

    /**
     * Selects the new-practice branch wherever the flow splits on it; its initializer sets it to
     * true.
     */
    private boolean isNew = true;

    /**
     * Set together with isfinish once corrections are applied. It hides btnNot, enables tapping
     * the progress strip, and keeps onDestroyView from reporting the record and ending the
     * evaluation a second time.
     */
    private boolean isNextFinish = false;

    /**
     * 是否是提交
     */
    private boolean isSubmit = true;

    /**
     * One-shot gate for opening the report. While it is false, the next trigger only sets it back
     * to true instead of sending GOTO_EVALUATION_ACTIVITY.
     */
    private boolean isOkGoEvaluation = true;

    /**
     * Solution image URL per question index, with an empty string where there is none;
     * makeAnswerurlList fills it by position.
     */
    private List<String> answerurlList = new ArrayList<>();

    private long mStartStudy = 0L;

    /**
     * One listener for almost every button, dispatching on view id. The photo, submit, report,
     * next and btnNot branches ignore rapid repeat taps through CommonUtils.isFastClick.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.paizao_btn) {
                if (CommonUtils.isFastClick()) return;
                gotoPhoto();
            } else if (id == R.id.problem_back) {
                mLlProblemAnalysis.setVisibility(View.GONE);
            } else if (id == R.id.draft_btn) {
                // The draft canvas opens over the question, and the float menu is hidden so it
                // does not cover the canvas.
                floatMenu.setContainerVisible(false);
                drawview_draft.setVisibility(View.VISIBLE);
                draft_drawview.setVisibility(View.VISIBLE);
            } else if (id == R.id.delete_draft) {
                draft_drawview.clear();
            } else if (id == R.id.btn_close_layout) {
                drawview_draft.setVisibility(View.GONE);
                draft_drawview.setVisibility(View.GONE);
                floatMenu.setContainerVisible(true);
            } else if (id == R.id.btn_draft_chexiao_left) {
                draft_drawview.undo();
            } else if (id == R.id.btn_draft_chexiao_right) {
                draft_drawview.redo();
            } else if (id == R.id.submitButtonImgView) {
                if (CommonUtils.isFastClick()) return;
                /*提交*/
                AppLog.info("submit btn clicked ");
                // The bottom buttons are hidden before the submit flow starts; later callbacks
                // such as closeGifCorrect or the failure dialogs show them again.
                bottomBtn.setVisibility(View.GONE);
                submitUserClickmethod();
            } else if (id == R.id.view_report) {
                if (CommonUtils.isFastClick()) return;
                // An evaluation goes straight to the report screen; a practice session shows the
                // in-page result dialog.
                if (isEvaluation) {
                    mHandler.sendEmptyMessage(GOTO_EVALUATION_ACTIVITY);
                } else {
                    exerciseResultDialogShow();
                }
            } else if (id == R.id.nextStemButtonImgView) {
                if (CommonUtils.isFastClick()) return;
                /*下一道*/
                AppLog.info("next btn clicked ");
                // In the new flow, next() stores and posts the current answer, and the next
                // question is fetched only after that post succeeds. The draft is cleared first so
                // it does not carry over.
                if (isNew) {
                    bottomBtn.setVisibility(View.GONE);
                    clearDraft();
                    next();
                } else {
                    bottomBtn.setVisibility(View.GONE);
                    clearDraft();
                    nextStemClickmethod();
                }
            } else if (id == R.id.img_remove) {
                removeImg();
            } else if (id == R.id.activity_iv_back) {
                dialogBackShow();
            } else if (id == R.id.btn_cachu) {
                // Switches the board to erasing; the other three buttons clear, undo and redo
                // strokes.
                answerBoard.setIsDelete(true);
            } else if (id == R.id.btn_shanchu) {
                answerBoard.clear();
            } else if (id == R.id.btn_chexiao_left) {
                answerBoard.undo();
            } else if (id == R.id.btn_chexiao_right) {
                answerBoard.redo();
            } else if (id == R.id.btn_not) {
                if (CommonUtils.isFastClick()) return;
                // btnNot finishes early. Once isNext is set it submits, or, if isSubmit was
                // cleared because the server ran out of questions, it asks for confirmation first.
                // Before isNext it acts like the next button.
                if (isNew) {
                    if (isNext) {
                        if (isSubmit) {
                            bottomBtn.setVisibility(View.GONE);
                            submitUserClickmethod();
                        } else {
                            dialogShowBtnNot();
                        }
                    } else {
                        bottomBtn.setVisibility(View.GONE);
                        clearDraft();
                        next();
                    }
                } else {
                    if (Study_Test.equals(practiceType)) {
                        bottomBtn.setVisibility(View.GONE);
                        clearDraft();
                        nextStemClickmethod();
                    } else {
                        bottomBtn.setVisibility(View.GONE);
                        submitUserClickmethod();
                    }
                }
            } else if (id == R.id.enter_the_map) {
                back2Map();
            } else if (id == R.id.fragment_btn_jiexi) {
                mLlProblemAnalysis.setVisibility(View.VISIBLE);
                // The solution image is loaded for the question currently shown.
                showProblemAnalysis(globalIndex);
            }
        }
    };

    /**
     * Scan position for getErrorDataBitmap. It is 0 before any capture; after a capture is
     * requested it sits one past that question's index.
     */
    private int bitmapNum = 0;

    /**
     * 把指定题目加入错题本
     */
    private void addErrorBookData(int num) {
        AppLog.info("addErrorBookData " + num + " start ");
        JSONObject visionJson;
        try {
            // num is a question index, or -1 to add every wrong question at once. getVisionJson
            // builds the body and returns null for a guest role, and in that case nothing is sent.
            visionJson = getVisionJson(num);
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
            visionJson = null;
        }
        if (visionJson == null) {
            return;
        }
        ApiClient.post(getActivity(), "/uni/v3/edu/wrong-books/tie", visionJson, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                AppLog.error("addErrorBookData " + num + " error: " + msg);
            }

            @Override
            public void onSuccess(Object result) {
                // Only an object reply carries the ids that makeErrorDataId reads.
                if (!(result instanceof JSONObject)) {
                    return;
                }
                JSONObject object = (JSONObject) result;
                AppLog.info("addErrorBookData " + num + " succeed ");
                makeErrorDataId(object, num);
                // The bulk call made after correcting (num -1) adds entries without a toast.
                if (getActivity() != null && !getActivity().isDestroyed() && num != -1) {
                    CommonUtils.showToast(getActivity(), "添加成功");
                }
            }
        });
    }

    /**
     * 上报本次练习记录
     */
    private void addExercisesRecord() {
        // problemSolveTime is PracticeStringUtils.getTime applied to the stored timer text, times
        // 1000. The same figure appears in all three log lines.
        AppLog.info("addExercisesRecord " + PracticeStringUtils.getTime(time) * 1000L + " start ");
        JSONObject object = new JSONObject();
        try {
            object.put("businessDiversion", "personal");
            // An evaluation sends the chapter array built in createPractice; a knowledge-point
            // practice sends its single kguri.
            if (isEvaluation) {
                object.put("kgUri", chapterJson);
            } else {
                object.put("kgUri", new JSONArray().put(kguri));
            }
            object.put("subject", subject);
            object.put("textbookName", textbookName);
            object.put("period", period);
            // Test sessions are reported as test, all others (including a null practiceType) as
            // practice.
            if (Study_Test.equals(practiceType)) {
                object.put("businessType", "test");
            } else {
                object.put("businessType", "practice");
            }
            object.put("problemSolveTime", PracticeStringUtils.getTime(time) * 1000L);
            ApiClient.post(mContext, "/uni/v3/edu/study-report/exercise-records", object, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String msg) {
                    AppLog.error("addExercisesRecord " + PracticeStringUtils.getTime(time) * 1000L + " error: " + msg);
                }

                @Override
                public void onSuccess(Object result) {
                    AppLog.info("addExercisesRecord " + PracticeStringUtils.getTime(time) * 1000L + " succeed ");
                }
            });
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    private void back2Map() {
        // Leaves for the knowledge-graph screen with the current textbook, subject and period,
        // then finishes the host activity so that back does not return here.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        Intent intent = new Intent(getContext(), NewKGActivity.class);
        intent.putExtra("globalVersion", textbookName);
        intent.putExtra("subject", subject);
        intent.putExtra("period", period);
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void changePage(int globalIndex) {
        // Switches the display to an already fetched question. The index has to be below both
        // globalExerciseLength and the list size, otherwise nothing happens. showCorrectResult
        // reloads that question's page and correction.
        if (globalIndex < globalExerciseLength && practiceDataBeanList.size() > globalIndex) {
            this.globalIndex = globalIndex;
            showCorrectResult(practiceDataBeanList.get(globalIndex));
            otherUserAnswerLayout.setVisibility(View.GONE);
            answerBoard.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
            // needMore false keeps the last strip item showing its number instead of the
            // more-questions image while the student is navigating.
            serialNumberAdapter.setNeedMore(false);
            // After the set is finished, the submit and next buttons stay hidden on every page.
            if (isfinish) {
                submitButtonImgView.setVisibility(View.GONE);
                nextStemButtonImgView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 标出选择题的正确答案和用户答错的选项
     */
    private void choiceErrorOk(String correctAnswer, String userAnswer) {
        // Flag and option drawables are loaded on first use and kept for later questions.
        if (choiceSelectOK == null) {
            choiceSelectOK = mContext.getDrawable(R.drawable.choice_select_ok);
        }
        if (choiceSelectERROR == null) {
            choiceSelectERROR = mContext.getDrawable(R.drawable.choice_select_error);
        }
        if (ok_title == null) {
            ok_title = mContext.getDrawable(R.mipmap.img_daduile);
        }
        if (error_title == null) {
            error_title = mContext.getDrawable(R.mipmap.img_dacuo);
        }
        if (img_weizuoda == null) {
            img_weizuoda = mContext.getDrawable(R.mipmap.img_weizuoda);
        }
        // Letters map to indices by subtracting 'A'. For example, correctAnswer C and userAnswer A
        // colour index 2 as correct and index 0 as wrong, and set the wrong-answer flag. A
        // correctAnswer that is not a letter A to L, such as the no-answer text, matches no
        // option.
        for (int i = 0; i < chioceViewList.size(); i++) {
            View choiceView = chioceViewList.get(i);
            // Options become read-only once the result is shown.
            choiceView.setClickable(false);
            // 选项字母 A、B、C… 对应下标 0、1、2…
            if (!TextUtils.isEmpty(correctAnswer) && correctAnswer.charAt(0) - 'A' == i) {
                choiceView.setBackground(choiceSelectOK);
                chioceTextViewList.get(i).setTextColor(mContext.getColor(R.color.choice_ok_select_text));
                if (userAnswer.equals(correctAnswer)) {
                    imageViewChioce.setImageDrawable(ok_title);
                }
            }
            if (!TextUtils.isEmpty(userAnswer) && !correctAnswer.equals(userAnswer) && userAnswer.charAt(0) - 'A' == i) {
                choiceView.setBackground(choiceSelectERROR);
                chioceTextViewList.get(i).setTextColor(mContext.getColor(R.color.choice_error_select_text));
                imageViewChioce.setImageDrawable(error_title);
            }
            // This check runs on every iteration, so an empty user answer always ends with the
            // not-answered flag, whatever was set above.
            if (TextUtils.isEmpty(userAnswer)) {
                imageViewChioce.setImageDrawable(img_weizuoda);
            }
        }
        // errorDataId holds OK (no error-book entry) or the entry's id for this question, and the
        // icon reflects which. With no entry the layout's default icon stays.
        if (errorDataId.get(globalIndex) != null) {
            if (OK.equals(errorDataId.get(globalIndex))) {
                imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book));
            } else {
                imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book_s));
            }
        }
        // Tapping the icon toggles the error-book entry through onErrorBookClick.
        imgErrorBook.setOnClickListener(v -> onErrorBookClick(v));
    }

    /**
     * 高亮用户选中的选项
     */
    private void choiceSelect(List<View> views, List<TextView> textViews, String answer) {
        AppLog.info("multiple-choice question select answer start");
        if (choiceSelect == null) {
            choiceSelect = mContext.getDrawable(R.drawable.choice_select);
        }
        if (choiceBackgroud == null) {
            choiceBackgroud = mContext.getDrawable(R.drawable.select_border);
        }
        // Acts as a radio group: the option at answer's first letter minus 'A' gets the selected
        // look, and every other option is reset. For example, answer B highlights index 1. answer
        // must be non-empty, or charAt(0) throws.
        for (int index = 0; index < views.size(); index++) {
            AppLog.info("multiple-choice question select " + (index + 1) + " answer");
            if (answer.charAt(0) - 'A' == index) {
                views.get(index).setBackground(choiceSelect);
                textViews.get(index).setTextColor(mContext.getColor(R.color.choice_select_text));
            } else {
                views.get(index).setBackground(choiceBackgroud);
                textViews.get(index).setTextColor(mContext.getColor(R.color.textblack3));
            }
        }
        AppLog.info("multiple-choice question select answer complete");
    }

    private void clearDraft() {
        AppLog.info("clear draft ");
        // The canvas is hidden, reset and then removed from layout, so each question starts with
        // an empty draft that takes no space.
        draft_drawview.setVisibility(View.INVISIBLE);
        draft_drawview.reset();
        draft_drawview.setVisibility(View.GONE);
    }

    private void clearFragment() {
        // Does nothing until a ReviewFragment has been created once. After that it removes
        // whatever sits in bottom_sheet, committed synchronously so that loadContenInfo can add a
        // new one right away.
        if (contentShowFragment != null) {
            fragmentManager.beginTransaction()
                    .remove(fragmentManager.findFragmentById(R.id.bottom_sheet))
                    .commitNow();
        }
    }

    private void closeGifCorrect() {
        // Callers include network callbacks and the handler, so the UI work is posted to the UI
        // thread; getActivity() must still be attached.
        getActivity().runOnUiThread(() -> closeGifCorrectOnUiThread());
    }

    /**
     * 上传批改记录
     */
    private void correctionRecords(JSONArray array) {
        // Posts the packaged answers to this evaluation's correction records. Which questions the
        // package covers depends on the caller: next, submitAnswer or the retry dialog.
        AppLog.info("get correct result for "+(globalIndex + 1) + " practise");
        ApiClient.request(mContext, "POST",
                "/uni/v3/edu/evaluations/" + evaluationBean.getId() + "/exercises/correction-records", array,
                new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                AppLog.error("correct for " + (globalIndex + 2) + " practise error: " + msg);
                // A failure opens a dialog whose retry button resends the current question's
                // package.
                getActivity().runOnUiThread(() -> dialogUploadAnsweredResultFailed());
            }

            @Override
            public void onSuccess(Object object) {
                AppLog.error("correct for " + (globalIndex + 1) + " practise succeed ");
                // After the last question, or outside the new flow, the next step is polling for
                // every correction. Otherwise the next question is fetched on the UI thread,
                // because getPracticeInfo touches views.
                if (globalIndex == globalExerciseLength - 1) {
                    getCorrectionRecords();
                } else if (!isNew) {
                    getCorrectionRecords();
                } else {
                    getActivity().runOnUiThread(() -> getPracticeInfo());
                }
            }
        });
    }

    /**
     * 创建评测
     */
    private void createPractice(Bundle args) {
        // Two request shapes. A kguri or mKgUri argument means knowledge-point practice: category
        // 1, capacity globalExerciseLength, and any missing period, textbook version or subject
        // taken from the Discipline defaults. Otherwise every value is read from the arguments,
        // and the chapters list becomes chapterJson.
        AppLog.info("createPractice: create practice start ");
        //创建DIA测试的参数
        JSONObject jsonRequest = new JSONObject();
        try {
            if(args.containsKey("kguri") || args.containsKey("mKgUri")) {
                jsonRequest.put(ARG_CATEGORY, 1);
                jsonRequest.put(ARG_CAPACITY, globalExerciseLength);
                jsonRequest.put(ARG_INDEPENDENT, args.getBoolean(ARG_INDEPENDENT,false));
                jsonRequest.put(ARG_USER_ID, AppInfo.getUserId(mContext));

                if(args.containsKey(ARG_SUBJECT)) {
                    subject = args.getString(ARG_SUBJECT);
                }

                if(args.containsKey("globalVersion")) {
                    textbookName = args.getString("globalVersion");
                }

                if(args.containsKey("period")) {
                    period = args.getString("period");
                }
                if(TextUtils.isEmpty(period))
                    period = Discipline.getPeriod();

                if(args.containsKey("mKgUri")) {
                    // The mKgUri and mChapters arguments are read only in this branch.
                    mKgUri=args.getStringArrayList("mKgUri");
                }

                if(args.containsKey("mChapters")) {
                    mChapters=args.getStringArrayList("mChapters");
                }

                jsonRequest.put(ARG_PERIOD, period);
                jsonRequest.put(ARG_TEXTBOOK, "");
                if(TextUtils.isEmpty(textbookName)){
                    textbookName = Discipline.getVersion();
                }
                jsonRequest.put(ARG_TEXTBOOK_VERSION, textbookName);
                if(TextUtils.isEmpty(subject))
                    subject = Discipline.getSubject();
                jsonRequest.put(ARG_SUBJECT, subject);
                // A non-empty mChapters list wins; otherwise the single chapters value is wrapped
                // in an array, even if it is null or empty.
                if(mChapters!=null&&!mChapters.isEmpty()){
                    jsonRequest.put(ARG_CHAPTERS, new JSONArray(mChapters));
                }else{
                    jsonRequest.put(ARG_CHAPTERS, new JSONArray().put(chapters));
                }

                if(mKgUri!=null&&!mKgUri.isEmpty()){
                    jsonRequest.put(ARG_KGPOINTS, new JSONArray(mKgUri));
                }else{
                    // kguri is sent as a knowledge point only when it is non-empty and differs
                    // from chapters. For example, kguri x with chapters x sends an empty kgPoints
                    // array.
                    if(kguri != null && !TextUtils.isEmpty(kguri) && !kguri.equals(chapters)) {
                        jsonRequest.put(ARG_KGPOINTS, new JSONArray().put(kguri));
                    } else {
                        jsonRequest.put(ARG_KGPOINTS, new JSONArray());
                    }
                }
            } else {
                // getInt and getBoolean return 0 and false for missing keys, so absent values are
                // sent as those defaults.
                jsonRequest.put(ARG_CATEGORY, args.getInt(ARG_CATEGORY));
                jsonRequest.put(ARG_CAPACITY, args.getInt(ARG_CAPACITY));
                jsonRequest.put(ARG_INDEPENDENT, args.getBoolean(ARG_INDEPENDENT));
                jsonRequest.put(ARG_USER_ID, AppInfo.getUserId(mContext));
                period=args.getString(ARG_PERIOD);
                jsonRequest.put(ARG_PERIOD, period);
                jsonRequest.put(ARG_TEXTBOOK, args.getString(ARG_TEXTBOOK));
                textbookName = args.getString(ARG_TEXTBOOK_VERSION);
                jsonRequest.put(ARG_TEXTBOOK_VERSION, textbookName);
                subject= args.getString(ARG_SUBJECT);
                jsonRequest.put(ARG_SUBJECT, subject);
                ArrayList<String> chapters = args.getStringArrayList("chapters");
                chapterJson = new JSONArray();
                if (chapters != null) {
                    for (int i = 0; i < chapters.size(); i++) {
                        chapterJson.put(chapters.get(i));
                    }
                }
                jsonRequest.put(ARG_CHAPTERS, chapterJson);
                if(mKgUri!=null&&!mKgUri.isEmpty()){
                    jsonRequest.put(ARG_KGPOINTS, new JSONArray(mKgUri));
                }else{
                    jsonRequest.put(ARG_KGPOINTS, new JSONArray());
                }
            }
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
        // The map button label is set before the request, independent of its outcome.
        makeButtonName();

        ApiClient.post(mContext, "/uni/v3/edu/evaluations", jsonRequest, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                AppLog.error("createPractice: create practice failed: " + msg);
                // Without a created evaluation the screen cannot work, so a failure closes the
                // host activity.
                if (getActivity() != null) {
                    CommonUtils.showToast(getActivity(), "创建评测失败");
                    getActivity().finish();
                }
            }

            @Override
            public void onSuccess(Object object) {
                AppLog.info("createPractice: create practice succeed ");
                // mHandler is null after onDestroy, so a late reply is dropped.
                if (mHandler == null) {
                    return;
                }

                if (!(object instanceof JSONObject)) {
                    return;
                }

                // A fresh session is created for this evaluation's user and id, and both result
                // maps are reset, before the first question is requested through the handler.
                evaluationBean = new Gson().fromJson(object.toString(), EvaluationBean.class);
                correctContext = QuizSessionCache.create(evaluationBean.getUserId(), evaluationBean.getId());
                correctContext.setNote("Test");

                errorDataId = new HashMap<>();
                oKOrError = new HashMap<>();
                mHandler.sendEmptyMessage(MODE_CREATE_PRACTISE_CALLBACK);
            }
        });
    }

    /**
     * 判断是否所有题目都已批改或已完成
     */
    private boolean determineData(JSONObject jsonObject){
        boolean determineState=false;
        try {
            // True only when data is a non-empty array and every entry has a content object that
            // holds either a correctResultJson or a finished flag set to true. For example, a
            // single entry with null content gives false, and so does any JSON error.
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            if(jsonArray.length()>0){
                for (int i=0;i<jsonArray.length();i++){
                    JSONObject object=jsonArray.getJSONObject(i);
                    if(object.isNull("content")||(object.getJSONObject("content").isNull("correctResultJson")&&(object.getJSONObject("content").isNull("finished")||!object.getJSONObject("content").getBoolean("finished")))){
                        return determineState;
                    }
                }
                determineState=true;
            }
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
        return determineState;
    }

    /**
     * 诊断报告对话框
     */
    private void diagnoseDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        // The result dialog is rebuilt each time from score, oKOrError and the elapsed time; any
        // previous one is dismissed first.
        mDialog = new AppDialog(getActivity(), R.style.mydialog );
        mDialog.setContentView(R.layout.dialog_diagnose);
        View diagnoseReport = mDialog.findViewById(R.id.diagnose_report);
        mDialog.findViewById(R.id.goto_altas).setOnClickListener(v -> onDiagnoseGotoAtlasClick(v));
        mDialog.findViewById(R.id.exit).setOnClickListener(v -> onDiagnoseExitClick(v));
        CircleProgressView overallAccuracyProgressView = mDialog.findViewById(R.id.activity_evaluation_report_overall_analysis_cp_accuracy);
        CircleProgressView overallKnowledgeProgressView = mDialog.findViewById(R.id.activity_evaluation_report_overall_analysis_cp_knowledge);
        CircleProgressView overallDurationProgressView = mDialog.findViewById(R.id.activity_evaluation_report_overall_analysis_cp_duration);
        TextView overallAccuracyTextView = mDialog.findViewById(R.id.activity_evaluation_report_overall_analysis_tv_accuracy);
        TextView overallKnowledgeTextView = mDialog.findViewById(R.id.activity_evaluation_report_overall_analysis_tv_knowledge);
        TextView overallDurationTextView = mDialog.findViewById(R.id.activity_evaluation_report_overall_analysis_tv_duration);
        TextView overallGradeTextView = mDialog.findViewById(R.id.activity_evaluation_report_overall_analysis_tv_score);
        TextView overallTipTextView = mDialog.findViewById(R.id.activity_evaluation_report_overall_analysis_tv_tip);
        TextView overallDialogTitle = mDialog.findViewById(R.id.tv_title);
        String tip;
        overallDialogTitle.setText(R.string.diagnose_dialog);

        // Tip bands: 85 and above, 60 to 84, and below 60. A score still at -1 falls into the
        // lowest band.
        if (score >= 85) {
            tip = getString(R.string.evaluation_report_grade_overall_tip_a);
        } else if (score >= 60) {
            tip = getString(R.string.evaluation_report_grade_overall_tip_b);
        } else {
            tip = getString(R.string.evaluation_report_grade_overall_tip_c);
        }
        overallGradeTextView.setText(String.valueOf(score));
        overallTipTextView.setText(tip);

        ImageView emptyView = mDialog.findViewById(R.id.activity_evaluation_report_overall_analysis_iv_title);
        RecyclerView recyclerView = mDialog.findViewById(R.id.activity_evaluation_report_overall_analysis_rv_result);

        diagnoseReport.setVisibility(View.VISIBLE);

        finishTime = PracticeStringUtils.getTime(time);
        ArrayList<String> evaluationResultList = new ArrayList<>();
        float totalAccuracy = 0.0F;
        // OK counts as 1 and OKANDERROR as 0.5. For example, OK, OKANDERROR and ERROR give 1.5,
        // and 1.5 * 100 / 3 = 50.
        for (String value:oKOrError.values()) {
            evaluationResultList.add(value);
            if(TextUtils.equals("OK",value)){
                totalAccuracy = totalAccuracy + 1;
            }else if(TextUtils.equals("OKANDERROR",value)){
                totalAccuracy = totalAccuracy + 0.5f;
            }
        }
        ResultProgressPanel progressPanel = new ResultProgressPanel(getActivity());
        progressPanel.hideView(emptyView);
        float progress =0;
        //生成圆环进度条
        if(evaluationResultList.size() != 0) {
            progress = totalAccuracy * 100 / evaluationResultList.size();
        }
        // A kgPointSize of 0 is passed as 1.
        progressPanel.bindProgress(progress, kgPointSize==0?1:kgPointSize, finishTime, overallAccuracyProgressView, overallKnowledgeProgressView, overallDurationProgressView,
                overallAccuracyTextView, overallKnowledgeTextView, overallDurationTextView);
        //生成结果列表
        progressPanel.initDotList(recyclerView,evaluationResultList, position -> onDiagnoseResultItemClick(position));

        WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
        // The dialog takes 80% of the screen width and height, as exciseDialog does too.
        layoutParams.width = (int) (CommonUtils.getScreenWidth(getActivity()) * 0.8);
        layoutParams.height = (int) (CommonUtils.getScreenHeight(getActivity()) * 0.8);
        mDialog.getWindow().setAttributes(layoutParams);

        mDialog.show();
    }

    private void dialogBackShow() {
        // Runs at once on the main thread, otherwise posts itself there; back presses may come
        // from either.
        if (ThreadUtils.isMainThread()){
            internalDialogBackShow();
            return;
        }
        getActivity().runOnUiThread(this::internalDialogBackShow);
    }

    private void dialogShow() {
        // These three helpers all post to the UI thread and need an attached activity.
        getActivity().runOnUiThread(() -> internalDialogShow());
    }

    private void dialogShowBtnNot(){
        getActivity().runOnUiThread(() -> internalDialogShowBtnNot());
    }

    /**
     * 上传作答结果失败时在主线程弹框
     */
    private void dialogUploadAnsweredResultFailed(){
        getActivity().runOnUiThread(() -> internalDialogUploadAnsweredResultFailed());
    }

    /**
     * 结束评测
     */
    private void endEvaluation() {
        AppLog.info("end evaluation start ");
        // Marks the evaluation completed on the server. It is skipped when createPractice never
        // produced one, and the outcome is only logged.
        if (evaluationBean == null) {
            return;
        }
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("state", "completed");
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
        ApiClient.update(mContext, "/uni/v3/edu/evaluations/" + evaluationBean.getId(), jsonRequest, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                AppLog.error("end evaluation error: " + msg);
            }

            @Override
            public void onSuccess(Object object) {
                AppLog.info("end evaluation succeed ");
            }
        });
    }

    private void errorDialogShow(String msg) {
        // Skipped when the activity is gone or destroyed, so late failures do not open a dialog on
        // a dead window.
        if (getActivity() != null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(() -> internalErrorDialogShow(msg));
        }
    }

    /**
     * 按题型显示答错后的页面
     */
    private void errorPageRender() {
        // Returns to an editable answer area after the error dialog. Choice options are made
        // clickable again and fill questions are left as they are. Other types show the drawing
        // board when no image is held, or the image preview otherwise.
        Integer stemType = getStemType(globalIndex);
        draft_btn.setVisibility(View.VISIBLE);
        if (stemType == 2) {
            makeChioceOnClick(true);
        } else if (stemType != 3) {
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

    private void exciseDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        // Practice result dialog built on the same layout as the test dialog, with its practice
        // section shown instead.
        dialog = new AppDialog(getActivity(), R.style.mydialog );
        dialog.setContentView(R.layout.dialog_diagnose);

        ConstraintLayout testReportLayout = dialog.findViewById(R.id.test_report);
        dialog.findViewById(R.id.exit).setOnClickListener(view -> onExciseExitClick(view));


        //得分
        TextView excisepercentAge = dialog.findViewById(R.id.activity_evaluation_report_overall_analysis_tv_score_excise);
        //跳转图谱
        TextView entergraph = dialog.findViewById(R.id.goto_altas);
        TextView exciseDialogTitle = dialog.findViewById(R.id.tv_title);
        exciseDialogTitle.setText(R.string.excise_dialog);

        entergraph.setText("进入图谱");
        testReportLayout.setVisibility(View.VISIBLE);
        entergraph.setOnClickListener(view -> onExciseGotoAtlasClick(view));

        finishTime = PracticeStringUtils.getTime(time);
        ArrayList<String> evaluationResultList = new ArrayList<>();
        int rightCount=0;
        int noAsnwerNum=0;
        // Wrong is derived as total minus unanswered minus correct, so OKANDERROR counts as wrong
        // here. For example, 10 results with 6 OK and 1 ERROR_NOANSWER show 3 wrong.
        for (String value:oKOrError.values()) {
            evaluationResultList.add(value);
            if(TextUtils.equals("OK",value)){
                rightCount++;
            }
            if(TextUtils.equals("ERROR_NOANSWER",value)){
                noAsnwerNum++;
            }
        }

        TextView questionNum = dialog.findViewById(R.id.tv_question_num);
        TextView errorNum = dialog.findViewById(R.id.tv_error_num);
        TextView rightNum = dialog.findViewById(R.id.tv_right_num);
        TextView noanswerNum = dialog.findViewById(R.id.tv_null_num);

        textTOSpan(questionNum,evaluationResultList.size()+"题");
        textTOSpan(errorNum,(evaluationResultList.size()-noAsnwerNum-rightCount)+"题");
        textTOSpan(rightNum,rightCount+"题");
        textTOSpan(noanswerNum,noAsnwerNum+"题");
        excisepercentAge.setText(String.valueOf(score));

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (CommonUtils.getScreenWidth(getActivity()) * 0.8);
        layoutParams.height = (int) (CommonUtils.getScreenHeight(getActivity()) * 0.8);

        dialog.getWindow().setAttributes(layoutParams);

        dialog.show();
    }


    private void exerciseResultDialogShow(){
        if(getActivity() != null && !getActivity().isDestroyed()) {
            // The timer is stopped and the remove button hidden before either dialog opens; the
            // dialog type follows practiceType.
            chronometer.stop();
            timeRelative.setVisibility(View.GONE);
            imgRemove.setVisibility(View.GONE);

            if ("practiceTypeTest".equals(practiceType)) {
                diagnoseDialog();
            } else {
                exciseDialog();
            }
        }
    }

    /***
     * 获取选项A到L的文本控件
     * @return
     */
    private List<TextView> getChioceTextViewList(View view){
        // Order matters: index i has to be letter 'A' + i, the mapping that choiceSelect and
        // choiceErrorOk rely on.
        List<TextView> list = new ArrayList<>();
        TextView textA = view.findViewById(R.id.select_text_A);
        TextView textB = view.findViewById(R.id.select_text_B);
        TextView textC = view.findViewById(R.id.select_text_C);
        TextView textD = view.findViewById(R.id.select_text_D);
        TextView textE = view.findViewById(R.id.select_text_E);
        TextView textF = view.findViewById(R.id.select_text_F);
        TextView textG = view.findViewById(R.id.select_text_G);
        TextView textH = view.findViewById(R.id.select_text_H);
        TextView textI = view.findViewById(R.id.select_text_I);
        TextView textJ = view.findViewById(R.id.select_text_J);
        TextView textK = view.findViewById(R.id.select_text_K);
        TextView textL = view.findViewById(R.id.select_text_L);
        list.add(textA);
        list.add(textB);
        list.add(textC);
        list.add(textD);
        list.add(textE);
        list.add(textF);
        list.add(textG);
        list.add(textH);
        list.add(textI);
        list.add(textJ);
        list.add(textK);
        list.add(textL);
        return list;
    }

    private List<View> getChioceViewList(View lv, List<TextView> chioceTextViewList) {
        List<View> chiceViewList = new ArrayList<>();
        final View choice_A = lv.findViewById(R.id.select_A);
        final View choice_B = lv.findViewById(R.id.select_B);
        final View choice_C = lv.findViewById(R.id.select_C);
        final View choice_D = lv.findViewById(R.id.select_D);
        final View choice_E = lv.findViewById(R.id.select_E);
        final View choice_F = lv.findViewById(R.id.select_F);
        final View choice_G = lv.findViewById(R.id.select_G);
        final View choice_H = lv.findViewById(R.id.select_H);
        final View choice_I = lv.findViewById(R.id.select_I);
        final View choice_J = lv.findViewById(R.id.select_J);
        final View choice_K = lv.findViewById(R.id.select_K);
        final View choice_L = lv.findViewById(R.id.select_L);

        // One listener for all twelve options stores the tapped letter in selectOrFillAnswer and
        // re-highlights. That field is what storeUserAnswerData later saves for the question.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int vid = v.getId();
                if (vid == R.id.select_A){
                    selectOrFillAnswer = "A";
                }else if (vid == R.id.select_B){
                    selectOrFillAnswer = "B";
                }else if (vid == R.id.select_C){
                    selectOrFillAnswer = "C";
                }else if (vid == R.id.select_D){
                    selectOrFillAnswer = "D";
                }else if (vid == R.id.select_E){
                    selectOrFillAnswer = "E";
                }else if (vid == R.id.select_F){
                    selectOrFillAnswer = "F";
                }else if (vid == R.id.select_G){
                    selectOrFillAnswer = "G";
                } else if (vid == R.id.select_H) {
                    selectOrFillAnswer = "H";
                } else if (vid == R.id.select_I) {
                    selectOrFillAnswer = "I";
                } else if (vid == R.id.select_J) {
                    selectOrFillAnswer = "J";
                } else if (vid == R.id.select_K) {
                    selectOrFillAnswer = "K";
                } else if (vid == R.id.select_L) {
                    selectOrFillAnswer = "L";
                }
                choiceSelect(chiceViewList, chioceTextViewList, selectOrFillAnswer);
            }
        };

        chiceViewList.add(choice_A);
        chiceViewList.add(choice_B);
        chiceViewList.add(choice_C);
        chiceViewList.add(choice_D);
        chiceViewList.add(choice_E);
        chiceViewList.add(choice_F);
        chiceViewList.add(choice_G);
        chiceViewList.add(choice_H);
        chiceViewList.add(choice_I);
        chiceViewList.add(choice_J);
        chiceViewList.add(choice_K);
        chiceViewList.add(choice_L);
        // Every option gets the listener, including those that loadChioceHtml then makes
        // invisible.
        for (int i = 0; i < chiceViewList.size(); i++) {
            chiceViewList.get(i).setOnClickListener(listener);
        }
        return chiceViewList;
    }

    private void getCorrectionRecords() {
        // Polls until determineData reports every question done, retrying every 2 seconds after a
        // failure or incomplete data, for as long as mHandler exists.
        AppLog.info("get all correct result for the practise start ");
        JSONArray array = new JSONArray();
        if(!"practiceTypeTest".equals(practiceType)) {
            array.put(practiceDataBeanList.get(globalIndex).getExerciseId());
        }
        // The query parameter stays empty, which covers all exercises, except outside the new flow
        // in practice mode, where it names the current evaluation exercise.
        String exerciseidstr = "";
        if (!isNew && !"practiceTypeTest".equals(practiceType)) {
            exerciseidstr = practiceDataBeanList.get(globalIndex).getId();
        }
        String url = "/uni/v3/edu/evaluations/" + evaluationBean.getId() + "/exercises/correction-records?evaluationExerciseIds=" + exerciseidstr;
        ApiClient.get(mContext, url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                AppLog.error("all correct result error: "+msg);
                if (mHandler != null)
                    mHandler.postDelayed(() -> getCorrectionRecords(), 2000);
            }

            @Override
            public void onSuccess(Object result) {
                AppLog.info("all correct result succeed ");
                if (mHandler == null)
                    return;
                if (result instanceof JSONArray) {
                    try{
                        JSONObject resultObject = new JSONObject();
                        // The array is wrapped under data so that determineData and
                        // loadWebSocketAcceptMessage read it as one object.
                        resultObject.put("data", result);
                        if (determineData(resultObject))
                            mHandler.sendMessage(mHandler.obtainMessage(CORRECTION_RECORD_DATA, resultObject));
                        else
                            mHandler.postDelayed(() -> getCorrectionRecords(), 2000);
                    }catch (JSONException e){
                        Log.e("StudyApp", "exception", e);
                    }
                }
            }
        });
    }

    /**
     * lv must be a SurfaceView, or the cast throws. PixelCopy reports on a background looper and
     * this waits for the copy before returning; the result code is not checked.
     */
    private Bitmap getDrawViewBitmap(View lv) {
        Bitmap bitmap = Bitmap.createBitmap(lv.getWidth(), lv.getHeight(), Bitmap.Config.ARGB_8888);
        HandlerThread copyThread = new HandlerThread("PixelCopy");
        copyThread.start();
        CountDownLatch latch = new CountDownLatch(1);
        // The callback only releases the latch. The caller's thread waits for it, so calling this
        // on the main thread blocks it until the copy completes.
        PixelCopy.request((SurfaceView) lv, bitmap, i -> latch.countDown(), new Handler(copyThread.getLooper()));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The helper thread exists only for this one copy and is stopped afterwards.
        copyThread.quitSafely();
        return bitmap;
    }

    private void getErrorBookBitmap() {
        try {
            // Captures only when no bitmap exists yet for globalIndex, so a revisit keeps the
            // first capture. The content height is scaled to pixels; for example, content height
            // 1000 at scale 1.5 gives a 1500-pixel-high bitmap.
            if (globalIndex >= bitmapList.size()) {
            float scale = idWebView.getScale();
            int webViewContentHeight = (int) (idWebView.getContentHeight() * scale);
            if (webViewContentHeight > 0 && idWebView.getWidth() > 0) {
                Bitmap contentBitmap = Bitmap.createBitmap(
                        idWebView.getWidth(),
                        webViewContentHeight,
                        Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(contentBitmap);
                idWebView.draw(canvas);

                // When the page has no size yet, or anything throws, null is appended instead so
                // that later indices stay aligned with question numbers.
                bitmapList.add(globalIndex, contentBitmap);
            } else
                bitmapList.add(null);
            }
        }catch (Exception e){
            bitmapList.add(null);
        }
    }

    private void getErrorDataBitmap() {
        // The correcting animation is hidden on the first pass of the capture loop.
        if (bitmapNum == 0)
            img_chiose_answer.setVisibility(View.GONE);
        // Screenshot loop for wrong questions. Starting at bitmapNum it finds the next index whose
        // result is not OK, turns capture on and shows that page through UPDATA_PAGE.
        // GET_LAYOUT_BITMAP returns the capture and calls this again. For example, OK, ERROR, OK,
        // ERROR show pages 1 and then 3 and leave bitmapNum at 4.
        if (bitmapNum < oKOrError.size()) {
            // 找下一道错题去截图，bitmapNum只在找到时前移
            for (int index = bitmapNum; index < oKOrError.size(); index++)
                if (!"OK".equals(oKOrError.get(index))) {
                    practiceWebViewClient.setCapturePending(true);
                    mHandler.sendMessage(mHandler.obtainMessage(UPDATA_PAGE, index));
                    bitmapNum = index + 1;
                    return;
                }
            // No wrong question remains: capture is turned off and the report opens, unless
            // isOkGoEvaluation is false, in which case it is only reset to true.
            practiceWebViewClient.setCapturePending(false);
            if (isOkGoEvaluation)
                mHandler.sendEmptyMessage(GOTO_EVALUATION_ACTIVITY);
            else
                isOkGoEvaluation = true;
        }
        else {
            practiceWebViewClient.setCapturePending(false);
            if (isOkGoEvaluation)
                mHandler.sendEmptyMessage(GOTO_EVALUATION_ACTIVITY);
            else
                isOkGoEvaluation = true;
        }
    }

    private void getPracticeInfo() {
        AppLog.info("getPracticeInfo: get " + (globalIndex + 1) + " practice start ");
        bottomBtn.setVisibility(View.GONE);

        // The loading animation fills the stem area until the question arrives.
        Glide.with(mContext).asGif().load(R.drawable.wait).fitCenter().into(img_chiose_stem);
        img_chiose_stem.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();
        try {
            // 只下载一道题
            jsonObject.put("quantity", 1);
        } catch (JSONException e) {
            Log.e("StudyApp","exception", e);
        }
        String url = "/uni/v3/edu/evaluations/" + evaluationBean.getId() + "/exercises";
        ApiClient.post(mContext, url, jsonObject, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                AppLog.error("getPracticeInfo: get " + (globalIndex + 1) + " practice failed: " + msg);
                if (getActivity() != null) {
                    // A failure before any question loaded (globalIndex -1) means the topic has no
                    // questions, so the screen closes. Later, it means the pool is used up, and
                    // NO_TOPIC ends the set with the questions already fetched.
                    if (globalIndex == -1) {
//                    没有这种题
                        CommonUtils.showToast(getActivity(), "该知识点下没有题目");
                        getActivity().finish();
                    } else {
                        mHandler.sendEmptyMessage(NO_TOPIC);
                    }
                }
            }

            @Override
            public void onSuccess(Object result) {
                AppLog.info("getPracticeInfo: get " + (globalIndex + 1) + " practice succeed ");
                if (mHandler == null)
                    return;
                try {
                    if (result instanceof JSONArray){
                        JSONArray array = (JSONArray) result;
                        if (array.length() > 0) {
                            // Only the first element is used, since one question was requested.
                            PracticeDataBean bean = new Gson().fromJson(array.getJSONObject(0).toString(), PracticeDataBean.class);
                            mHandler.sendMessage(mHandler.obtainMessage(GET_PRACTICE_DATA, bean));
                        } else {
                            if (globalIndex == -1) {
//                    没有这种题
                                CommonUtils.showToast(getActivity(), "该知识点下没有题目");
                                getActivity().finish();
                            } else {
                                mHandler.sendEmptyMessage(NO_TOPIC);
                            }
                        }
                    }
                }catch (JSONException e){
                    Log.e("StudyApp","exception", e);
                }
            }
        });
    }

    private void getPracticeUserAnswer(int globalIndex) {
        // Restores a question's saved answer from the session. Choice questions read the first
        // textAnswers entry into selectOrFillAnswer, fill questions read every entry into
        // packAnwserList, and other types read the stored image into originalImgBsee64.
        Integer stemType = getStemType(globalIndex);
        packAnwserList = new ArrayList<>();
        if (stemType == 2 || stemType == 3) {
            JSONObject jsonObject = correctContext.getRecords().get(globalIndex);
            if (!jsonObject.isNull("textAnswers")) {
                try {
                    JSONArray array = jsonObject.getJSONArray("textAnswers");
                    if (stemType == 2) {
                        selectOrFillAnswer = array.getString(0);
                    }
                    else {
                        for (int i = 0; i < array.length(); i++)
                            packAnwserList.add(array.getString(i));
                    }
                } catch (JSONException e) {
                    Log.e("StudyApp","exception", e);
                }
            }
            else {
                // A text record with no textAnswers clears the selection.
                selectOrFillAnswer = "";
            }
        }
        else{
                originalImgBsee64 = correctContext.getHistory().get(globalIndex);
        }
    }

    private Integer getStemType(int globalIndex) {
        // Stem type codes used throughout: 1 free answer, 2 choice, 3 fill-in, as labelled by
        // makeText. Any index outside the fetched list, including -1 before the first question,
        // counts as 1.
        if (globalIndex < 0 || practiceDataBeanList == null || practiceDataBeanList.size() <= globalIndex)
            return 1;
        return practiceDataBeanList.get(globalIndex).getExerciseInfo().getStemType();
    }

    /**
     * Builds the error-book request body. With -1 it walks every captured question, stores each
     * question's match result (without _GPT) in oKOrError, and adds a wrongbooks entry with
     * screenshot, exerciseId and section index for each question that is not OK. With an index it
     * adds a single entry holding only the screenshot and section 0.
     */
    private JSONObject getVisionJson(int position) throws JSONException {
        JSONObject userInfo = AppInfo.getUserInfo(mContext);
        JSONObject visonObject = new JSONObject();
        visonObject.put("subject", subject);
        visonObject.put("period", period);
        visonObject.put("studentuserid", evaluationBean.getUserId());
        JSONArray wrongbooks = new JSONArray();
        visonObject.put("wrongbooks", wrongbooks);
        Map<Integer, Map<Integer, JSONObject>> correctJsonMap = this.correctContext.getCorrectJsons();
        Map<Integer, JSONObject> correctMap = new HashMap<>();
        // Only the first correction (key 0) of each question is used.
        for(Integer key : correctJsonMap.keySet()){
            correctMap.put(key, correctJsonMap.get(key).get(0));
        }
        List<Integer> keys = new ArrayList<>();
        keys.addAll(correctMap.keySet());
        if (position == -1) {
//            所有错题
            for (int i = 0; i < bitmapList.size(); i++) {
                JSONObject correctJson = correctMap.get(i);
                // Expects a correction for every captured question index below bitmapList.size().
                if (!correctJson.isNull("matchresult")) {
                    String result = correctJson.getString("matchresult").replaceAll("_GPT", "");
                    if (!"OK".equals(result)) {
                        JSONObject wrongBook = new JSONObject();
//                    没有截图时base64为空
                        if (bitmapList.get(i) != null)
                            wrongBook.put("base64", ImageCodec.bitmapToBase64(bitmapList.get(i)).replaceAll("\\n", ""));
                        else
                            wrongBook.put("base64", "");
                        wrongBook.put("exerciseId", practiceDataBeanList.get(i).getExerciseId());

                        if (correctContext != null) {
                            int scorePosition = correctContext.getScore();
                            Map<Integer, Integer> totalScore = correctContext.getExtraScores();
                            // The section index is the sum of the extra scores before the
                            // session's score position, plus getTotal. For example, extra scores
                            // 1, 1, 1 with position 3 and total 0 give 3.
                            int sectionIndex = 0;
                            for (int j = 0; j < scorePosition; j++)
                                sectionIndex += totalScore.get(j);
                            sectionIndex += correctContext.getTotal();

                            wrongBook.put("sectionindex", String.valueOf(sectionIndex));
                        } else
                            wrongBook.put("sectionindex", "0");
                        wrongbooks.put(wrongBook);
                        oKOrError.put(i, result);
                    } else {
                        oKOrError.put(i, result);
                    }
                }
            }
        }
        else {
            JSONObject wrongBook = new JSONObject();
            if (bitmapList.get(position) != null)
                wrongBook.put("base64", ImageCodec.bitmapToBase64(bitmapList.get(position)).replaceAll("\\n", ""));
            else
                wrongBook.put("base64", "");
            wrongBook.put("sectionindex", String.valueOf(0));
            wrongbooks.put(wrongBook);
        }
        // The body is always built, including the oKOrError side effects, but a guest role gets
        // null so that nothing is posted.
        if (!userInfo.isNull("roleName") && "游客".equals(userInfo.getString("roleName")))
            return null;
        return visonObject;
    }

    private void gotoCorrectionRecords(JSONArray jsonArray) {
        if (jsonArray == null)
            return;
        // The timer text is saved at the moment of submission, so later duration reports use that
        // value.
        time = chronometer.getText().toString();
        chronometer.stop();
        bottomBtn.setVisibility(View.GONE);
        draft_btn.setVisibility(View.GONE);
        AppLog.info("submit answers : "+jsonArray);
        // With isSubmit cleared (the server ran out of questions) nothing is posted and the
        // corrections are only polled.
        if (isSubmit)
            correctionRecords(jsonArray);
        else
            getCorrectionRecords();
    }

    /**
     * 跳转测评报告
     */
    private void gotoEvaluationActivity() {
        // The correcting animation is closed and the report button revealed before the report
        // screen opens.
        closeGifCorrect();
        viewReport.setVisibility(View.VISIBLE);
        Intent intent = new Intent(getContext(), EvaluationReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("data_from_page", "practice");
        // The duration is the parsed time cast to int and multiplied by 1000.
        evaluationBean.setDuration((int) PracticeStringUtils.getTime(time) * 1000);
        bundle.putSerializable("ai_intelligent_select_test_data", evaluationBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 跳转拍照界面
     */
    private void gotoPhoto(){
        // The flag makes the next loadCameraImg pick the photo up from BitmapCache. The camera
        // screen is started by class name within this package.
        gotoPhoto = true;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity().getPackageName(),
                "com.ralvirix.camera.customCamera.CameraActivity"));
        getActivity().startActivity(intent);
    }

    private void initChoice(boolean clearFlag, String anwser){
        // clearFlag true means answering, with the solution parts hidden; false means showing the
        // result. The same flag tells loadChioceHtml whether to restore the stored selection.
        if (clearFlag){
            img_wenzi.setVisibility(View.INVISIBLE);
            img_zhengque_anwser.setVisibility(View.INVISIBLE);
            anwser_explain_relative.setVisibility(View.INVISIBLE);
            mTvRelatedKg.setVisibility(View.INVISIBLE);
            mRvRelatedKg.setVisibility(View.INVISIBLE);
        }else{
            img_wenzi.setVisibility(View.VISIBLE);
            img_zhengque_anwser.setVisibility(View.VISIBLE);
            anwser_explain_relative.setVisibility(View.VISIBLE);
            mTvRelatedKg.setVisibility(View.VISIBLE);
            mRvRelatedKg.setVisibility(View.VISIBLE);
        }
        choiceUserAnswerLayout.setVisibility(View.VISIBLE);
        loadChioceHtml(clearFlag, anwser);
    }

    private void initData() {
        // Without arguments nothing is created and the screen stays empty.
        if (getArguments() == null || getArguments().size() == 0)
            return;
        Bundle para = getArguments();
        if (para.containsKey("description"))
            description = para.getString("description");

        // A kguri or mKgUri argument means knowledge-point practice, otherwise an evaluation. In
        // both cases mExerciseLength, when present, overrides the question count.
        if (para.containsKey("kguri") || para.containsKey("mKgUri")) {
            //跳转知识点
            isEvaluation = false;
            if (para.containsKey("kguri"))
                kguri = para.getString("kguri");
            chapters = para.getString("chapters");
            if (para.containsKey("practicetype")) {
                practiceType = para.getString("practicetype");
                if (practiceType.equals("practiceTypeTest")) {
                    globalExerciseLength = 10;
                }
                else{
                    globalExerciseLength = 10;
                }
            }
            if (para.containsKey("mExerciseLength"))
                globalExerciseLength = para.getInt("mExerciseLength");
        } else {
            // 跳转测试
            isEvaluation = true;
            // For an evaluation, the count comes from capacity, read only when practicetype is
            // also present.
            if (para.containsKey("practicetype"))
                globalExerciseLength = para.getInt("capacity");
            if (para.containsKey("mExerciseLength"))
                globalExerciseLength = para.getInt("mExerciseLength");
        }

        createPractice(para);
    }

    /**
     * Builds one editor row per blank marker in the stem (at least 1), plus three extra rows,
     * which are invisible while answering and gone when showing results. In result mode, wenzi
     * holds the match result of each blank, and answerText holds the correct answers, shown when
     * ListAnswer is true. For example, a stem with 2 markers builds 5 rows, and rows 3 to 5 are
     * hidden.
     */
    private void initPack(String result, boolean answerEditable, List<String> wenzi, List<String> answerText, boolean ListAnswer) {
        if (ok == null || error == null || ok_title == null || error_title == null) {
            ok = mContext.getDrawable(R.drawable.img_serial_right);
            error = mContext.getDrawable(R.drawable.img_serial_error);
            ok_title = mContext.getDrawable(R.mipmap.img_daduile);
            error_title = mContext.getDrawable(R.mipmap.img_dacuo);
            img_weizuoda = mContext.getDrawable(R.mipmap.img_weizuoda);
        }
        // countStr accumulates in this field, so it has to start from zero here.
        counter = 0;
        int num = countStr(result, "{\u9f17}");
        if (num == 0) {
            num = 1;
        }

        packAnwserViewList = new ArrayList<>();
        packImageEditList = new ArrayList<>();
        if (packAnwserList == null) packAnwserList = new ArrayList<>();
        if (answerEditable) {
            img_zhengque_anwser.setVisibility(View.INVISIBLE);
            anwser_explain_relative.setVisibility(View.INVISIBLE);
            mTvRelatedKg.setVisibility(View.INVISIBLE);
            mRvRelatedKg.setVisibility(View.INVISIBLE);

        } else {
            img_wenzi.setVisibility(View.VISIBLE);
            img_zhengque_anwser.setVisibility(View.VISIBLE);
            anwser_explain_relative.setVisibility(View.VISIBLE);
            mTvRelatedKg.setVisibility(View.VISIBLE);
            mRvRelatedKg.setVisibility(View.VISIBLE);
        }
        fillUserAnswerLayout.removeAllViews();

        for (int i = 0; i < num + 3; i++) {
            Drawable drawable = mContext.getDrawable(R.drawable.ok_border);
            Drawable drawable_error = mContext.getDrawable(R.drawable.error_border);
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_practice_pack, fillUserAnswerLayout, false);
            TextView packItem = itemView.findViewById(R.id.pack_item);
            packItem.setText("第" + (i + 1) + "空");
            LaTexEditView packItemEdit = itemView.findViewById(R.id.pack_item_edit);
            ImageView imgEdit = itemView.findViewById(R.id.click_edit);
            ImageView packItemFlag = itemView.findViewById(R.id.pack_item_flag);

            ImageView image = itemView.findViewById(R.id.pack_item_img);
            View layoutPackItem = itemView.findViewById(R.id.layout_pack_item);
            ImageView errorBookImg = itemView.findViewById(R.id.img_error_book);
            // Rows are prefilled from the stored answers, wrapped for formula rendering.
            if (packAnwserList != null && packAnwserList.size() > i)
                packItemEdit.setLinketext(FormulaWrapper.wrapFormulas(packAnwserList.get(i)));
            latexKeyboard(imgEdit, packItemEdit);
            packAnwserViewList.add(packItemEdit);
            packImageEditList.add(imgEdit);
            if (wenzi != null && i < num) {
                // A blank with empty text is marked not answered whatever its result says. A
                // result of OK_GPT counts as correct once the suffix is stripped.
                if (!TextUtils.isEmpty(packAnwserList.get(i))) {
                    String str = wenzi.get(i);
                    if ("OK".equals(str.replaceAll("_GPT", ""))) {
                        image.setImageDrawable(ok);
                        layoutPackItem.setBackground(drawable);
                        packItemFlag.setImageDrawable(ok_title);
                    } else {
                        image.setImageDrawable(error);
                        layoutPackItem.setBackground(drawable_error);
                        packItemFlag.setImageDrawable(error_title);
                    }
                } else {
                    image.setImageDrawable(error);
                    layoutPackItem.setBackground(drawable_error);
                    packItemFlag.setImageDrawable(img_weizuoda);
                }
                errorBookImg.setOnClickListener(v -> showErrorBookDialog(errorBookImg, v));
            }
            // Showing results with no match data marks every row not answered.
            if (wenzi == null && !answerEditable) {
                image.setImageDrawable(error);
                layoutPackItem.setBackground(drawable_error);
                packItemFlag.setImageDrawable(img_weizuoda);
            }
            // Only the first row carries the question's error-book toggle, and only after the set
            // is finished.
            if (i == 0) {
                if (isfinish && errorDataId.get(globalIndex) != null) {
                    if ("OK".equals(errorDataId.get(globalIndex))) {
                        errorBookImg.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book));
                    } else {
                        errorBookImg.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book_s));
                    }
                    errorBookImg.setOnClickListener( v -> {
                        errorOK(errorBookImg,v);
                    });

                }
            }
            // Correct answers appear only for the real blanks, not the three extra rows.
            if (ListAnswer && answerText != null && i < num) {
                itemView.findViewById(R.id.pack_answer).setVisibility(View.VISIBLE);
                LaTexTextView laTexTextView = itemView.findViewById(R.id.pack_item_answer_text);
                if (AppConfig.isLatexMode()) {
                    laTexTextView.setLatexText(FormulaWrapper.wrapFormulas(answerText.get(i)));
                } else {
                    laTexTextView.setText(answerText.get(i));
                }
            } else {
                itemView.findViewById(R.id.pack_answer).setVisibility(View.GONE);
            }
            packItemEdit.setEnabled(answerEditable);
            imgEdit.setEnabled(answerEditable);


            fillUserAnswerLayout.addView(itemView);
            if (i >= num) {
                if (answerEditable) itemView.setVisibility(View.INVISIBLE);
                else itemView.setVisibility(View.GONE);
            }
        }
        // Posted so the scroll to the top runs after the new rows are laid out.
        mHandler.post(() -> {
            onPackItemsLaidOut();
        });
    }

    private void initRvRelatedKg(List<ExerciseInfo.RelatedKgInfo> relatedKgInfos) {
        // An empty list hides the related-points section entirely.
        if (relatedKgInfos == null || relatedKgInfos.isEmpty()) {
            mTvRelatedKg.setVisibility(View.GONE);
            mRvRelatedKg.setVisibility(View.GONE);
            return;
        }
        // The adapter keeps the textbook, period and subject it was created with; later calls only
        // swap the list.
        if (mRelatedKgAdapter == null) {
            mRelatedKgAdapter = new RelatedKgAdapter(getActivity(), textbookName, period, subject, relatedKgInfos);
            mRvRelatedKg.setAdapter(mRelatedKgAdapter);
        } else {
            mRelatedKgAdapter.updateData(relatedKgInfos);
        }
    }

    private void initView() {
        // Must run after view is inflated and mHandler exists, because the web client receives
        // mHandler here.
        AjLatexMath.init(mContext);
        fragmentManager = getChildFragmentManager();
        fillUserAnswerLayout = view.findViewById(R.id.fillUserAnswerLayout);
        fillUserAnswerLayout.setVisibility(View.GONE);
        fillUserAnswerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Activity activity = getActivity();
                // A touch down anywhere in the fill area except an EditText hides the soft
                // keyboard. Returning false lets the touch still reach the children.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !(v instanceof EditText)) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
        otherUserAnswerLayout = view.findViewById(R.id.otherUserAnswerLayout);
        otherUserAnswerLayout.setVisibility(View.GONE);
        chronometer = view.findViewById(R.id.timerView);
        progressList = view.findViewById(R.id.progressList);
        paizao_btn = view.findViewById(R.id.paizao_btn);
        draft_btn = view.findViewById(R.id.draft_btn);
        paizao_btn.setOnClickListener(onClickListener);
        draft_btn.setOnClickListener(onClickListener);
        drawview_draft = view.findViewById(R.id.drawview_draft);
        drawview_draft.setVisibility(View.GONE);
        drawview_draft.setOnClickListener(onClickListener);
        delete_draft = view.findViewById(R.id.delete_draft);
        delete_draft.setOnClickListener(onClickListener);
        btn_draft_chexiao_left = view.findViewById(R.id.btn_draft_chexiao_left);
        btn_draft_chexiao_left.setOnClickListener(onClickListener);
        btn_draft_chexiao_right = view.findViewById(R.id.btn_draft_chexiao_right);
        btn_draft_chexiao_right.setOnClickListener(onClickListener);
        btn_close_layout = view.findViewById(R.id.btn_close_layout);
        btn_close_layout.setOnClickListener(onClickListener);
        submitButtonImgView = view.findViewById(R.id.submitButtonImgView);
        submitButtonImgView.setOnClickListener(onClickListener);
        nextStemButtonImgView = view.findViewById(R.id.nextStemButtonImgView);
        nextStemButtonImgView.setOnClickListener(onClickListener);
        bottom_sheet = view.findViewById(R.id.bottom_sheet);
        page_correct = view.findViewById(R.id.page_correct);
        imgRemove = view.findViewById(R.id.img_remove);
        imgRemove.setOnClickListener(onClickListener);
        answer_explain = view.findViewById(R.id.answer_explain);
        anwser_explain_relative = view.findViewById(R.id.anwser_explain_relative);
        img_wenzi = view.findViewById(R.id.img_wenzi);
        img_zhengque_anwser = view.findViewById(R.id.img_zhengque_anwser);
        mTvRelatedKg = view.findViewById(R.id.tv_answer_related_kg);
        mRvRelatedKg = view.findViewById(R.id.rv_answer_related_kg);
        mRvRelatedKg.setLayoutManager(new LinearLayoutManager(getActivity()));
        //图片
        img_chiose_answer = view.findViewById(R.id.img_chiose_answer);
        img_chiose_answer.setVisibility(View.GONE);
        img_chiose_stem = view.findViewById(R.id.img_chiose_stem);
        img_chiose_stem.setVisibility(View.GONE);
        //时间
        timeRelative = view.findViewById(R.id.timeRelative);
        draft_drawview = view.findViewById(R.id.draft_drawview);
        // The draft canvas is drawn above the window with a transparent surface, so the question
        // stays visible under the strokes.
        draft_drawview.setZOrderOnTop(true);
        draft_drawview.getHolder().setFormat(PixelFormat.TRANSPARENT);
        draft_drawview.setVisibility(View.GONE);
        // The canvas is given its own undo, redo and delete buttons, separate from those of the
        // answer board.
        draft_drawview.setRight(btn_draft_chexiao_right);
        draft_drawview.setLeft(btn_draft_chexiao_left);
        draft_drawview.setDelete(delete_draft);
        draft_drawview.setIsGray(true);
        draft_drawview.setIsDraft(true);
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
        mLlEvaluationReportBm = view.findViewById(R.id.ll_evaluation_report_bm);
        bottomBtn = view.findViewById(R.id.bottomBtn);
        idWebView = view.findViewById(R.id.idWebView);
        WebSettings ws = idWebView.getSettings();
        ws.setUseWideViewPort(true);//将图片调整到适合WebView的大小
        ws.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        ws.setBuiltInZoomControls(true);  //启用支持缩放
        ws.setDisplayZoomControls(false);
        ws.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        ws.setSupportZoom(true);
        ws.setJavaScriptEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The client receives the stem image view, which it can hide once the page has loaded.
        practiceWebViewClient = new PracticeWebViewClient(img_chiose_stem);
        practiceWebViewClient.setPageLayout(mLlEvaluationReportBm);
        practiceWebViewClient.setCapturePending(false);
        practiceWebViewClient.setHandler(mHandler);
        idWebView.setWebViewClient(practiceWebViewClient);
        idWebView.clearCache(true);
        seekBar = view.findViewById(R.id.draw_view_bar);
        scrollView = view.findViewById(R.id.draw_view_scroll_view);
        // Scrolling and the seek bar are tied together so that the tall drawing board can be moved
        // with the bar.
        ScrollBindHelper.bind(seekBar, scrollView, lastMsgHandler);
        mRbRat = view.findViewById(R.id.fragment_rb_rat);
        mIvBack = view.findViewById(R.id.activity_iv_back);
        mIvBack.setOnClickListener(onClickListener);
        btnNot = view.findViewById(R.id.btn_not);
        viewReport = view.findViewById(R.id.view_report);
        enterTheMap = view.findViewById(R.id.enter_the_map);
        btnNot.setOnClickListener(onClickListener);
        viewReport.setOnClickListener(onClickListener);
        enterTheMap.setOnClickListener(onClickListener);
        procedureNo = view.findViewById(R.id.procedure_no);
        mTvmapText = view.findViewById(R.id.enter_the_map_tv_text);
        mLlProblemAnalysis = view.findViewById(R.id.fragment_ll_problem_analysis);
        mtvProblemBack = view.findViewById(R.id.problem_back);
        mtvProblemBack.setOnClickListener(onClickListener);
        mIvProblemAnalysisImg = view.findViewById(R.id.problem_analysis_img);
        mIvfragmentBtnJiexi= view.findViewById(R.id.fragment_btn_jiexi);
        mIvfragmentBtnJiexi.setOnClickListener(onClickListener);
        mRlMongolianLayerPractice = view.findViewById(R.id.mongolian_layer_practice);
        mRlMongolianLayerPractice.setOnClickListener(onClickListener);
        // choiceUserAnswerLayout is looked up a second time here, to the same view.
        choiceUserAnswerLayout = view.findViewById(R.id.choiceUserAnswerLayout);
    }

    private void internalDialogBackShow() {
        // Built once; later calls reshow the same dialog, which cannot be cancelled by touching
        // outside.
        if (dialogBack == null) {
            dialogBack = new AppDialog(getContext(), R.style.mydialog);
            dialogBack.setCancelable(false);
            dialogBack.setContentView(R.layout.practice_fragment_dialog);
            TextView textView = dialogBack.findViewById(R.id.test);
            textView.setText("确定退出吗？");
            TextView cancelButton = dialogBack.findViewById(R.id.lastBtn_one);
            cancelButton.setText("取消退出");
            TextView confirmButton = dialogBack.findViewById(R.id.lastBtn_two);
            confirmButton.setText("确定退出");
            // both buttons share one listener that tells them apart by view
            View.OnClickListener listener = v -> onDialogBackButtonClick(v);
            cancelButton.setOnClickListener(listener);
            confirmButton.setOnClickListener(listener);
            dialogBack.show();
        } else {
            dialogBack.show();
        }
    }

    private void onErrorBookClick(View view) {
        // Toggles the error-book entry. OK means not added yet, so it adds the question and shows
        // the filled icon. Any other value is an entry id, which is deleted and replaced by OK at
        // once, without waiting for the reply.
        if (getActivity() != null && getActivity() != null) {
            if ("OK".equals(errorDataId.get(globalIndex))) {
                addErrorBookData(globalIndex);
                imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book_s));
            } else {
                deleteErrorData(errorDataId.get(globalIndex));
                imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book));
                errorDataId.put(globalIndex, "OK");
            }
        }
    }

    private void showCorrectResultState(int st) {
        // Only choice and fill questions draw their correction here; other types are drawn by the
        // ReviewFragment.
        if (st == 2) {// 选择题
            fillUserAnswerLayout.setVisibility(View.GONE);
            bottom_sheet.setVisibility(View.GONE);
            loadChoiceCorrect(globalIndex);
        } else if (st == 3) {// 笔答
            fillUserAnswerLayout.setVisibility(View.VISIBLE);
            bottom_sheet.setVisibility(View.GONE);
            getPracticeUserAnswer(globalIndex);
            loadPackCorrect(globalIndex);
        }
    }

    private void onResumeDelayed() {
        // Reports the study start; onResume schedules it 10 seconds after each resume.
        uploadStudyState(1);
    }

    private void showFloatMenuNow() {
        floatMenu.show();
    }


    private void closeGifCorrectOnUiThread() {
        int stemType =  getStemType(globalIndex);

        // Choice and fill questions lose the correcting animation, and the submit button returns
        // unless isNext is set. The bottom bar is shown for every type.
        if (stemType == 2 || stemType == 3) {
            img_chiose_answer.setVisibility(View.GONE);
            if (isNext) {
                submitButtonImgView.setVisibility(View.GONE);
            } else {
                submitButtonImgView.setVisibility(View.VISIBLE);
            }
        }
        bottomBtn.setVisibility(View.VISIBLE);
    }

    private void loadAnswerPage(PracticeDataBean entity) {
        AppLog.info("loadAnswerPage " + (globalIndex + 1) + " start ");
        // Prepares an empty answer area by type: options from the stem text, blank editors, or a
        // cleared drawing board scrolled back to the top.
        int stemType = entity.getExerciseInfo().getStemType();
        String textDescription = entity.getExerciseInfo().getTextDescription();
        if (!TextUtils.isEmpty(textDescription)) {
            textDescription = PracticeStringUtils.filterateText(textDescription);
        }
        if (stemType == 2) {
            initChoice(true, textDescription);
            setAnswerAreaLayout(2);
        } else if (stemType == 3) {
            initPack(textDescription, true, null, null, false);
            setAnswerAreaLayout(3);
        } else {
            setAnswerAreaLayout(1);
            scrollView.fullScroll(View.FOCUS_UP);
            answerBoard.clear();
            seekBar.setProgress(0);
        }
        AppLog.info("loadAnswerPage " + (globalIndex + 1) + " complete ");
    }

    private void showLoadingState() {
        fillUserAnswerLayout.setVisibility(View.GONE);
    }

    private void loadChioceHtml(boolean loadStudentAnswer, String textDescription) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_practice_select, choiceUserAnswerLayout, false);
        // The option count is the number of option tokens in the stem. Rows two and three are
        // hidden for up to 4 options, and row three for up to 8. For example, 6 options hide row
        // three and make G to L invisible, which keeps their layout space. With 0 options all
        // twelve are invisible and every row shows.
        int optionLength = PracticeStringUtils.getNum(textDescription, "\\option");
        TextView textView = view.findViewById(R.id.select_text_item);
        textView.setText("答题区域");
        View lineOne = view.findViewById(R.id.select_line_one);
        View lineTwo = view.findViewById(R.id.select_line_two);
        View lineThree = view.findViewById(R.id.select_line_three);
        chioceTextViewList = getChioceTextViewList(view);
        chioceViewList = getChioceViewList(view, chioceTextViewList);
        imageViewChioce = view.findViewById(R.id.choice_item_flag);
        imgErrorBook = view.findViewById(R.id.img_error_book);//收藏图标

        if (optionLength > 0 && optionLength <= 4) {
            lineTwo.setVisibility(View.GONE);
            lineThree.setVisibility(View.GONE);
        } else if (optionLength > 4 && optionLength <= 8) {
            lineThree.setVisibility(View.GONE);
        }

        for (int i = optionLength; i < chioceViewList.size(); i++) {
            chioceViewList.get(i).setVisibility(View.INVISIBLE);
        }
        choiceUserAnswerLayout.removeAllViews();
        choiceUserAnswerLayout.addView(view);

        // In answering mode a stored selection, from a revisit or restore, is highlighted again.
        if (loadStudentAnswer) {
            if (!TextUtils.isEmpty(selectOrFillAnswer)) {
                choiceSelect(chioceViewList, chioceTextViewList, selectOrFillAnswer);
            }
        }
    }

    /**
     * Reads the first procedure of the stored correction: its answer (first element when it is an
     * array) is the correct option text, and its steps, one per line, form the explanation. A _GPT
     * match result appends a note that a large model did the grading.
     */
    private void loadChoiceCorrect(int practiceCount) {
        String studentAnswer = selectOrFillAnswer;
        String errorSolution = "";
        String solution = "";
        try {
            JSONObject correctJson = correctContext.getCorrectJson(practiceCount, 0);
            if (correctJson != null && !correctJson.isNull("solveprocedure")) {
                JSONObject temp = correctJson.getJSONObject("solveprocedure")
                        .getJSONArray("procedures").getJSONObject(0);
                JSONArray options = temp.getJSONArray("step");
                if (!temp.isNull("answer")) {
                    if (temp.get("answer") instanceof JSONArray) {
                        errorSolution = temp.getJSONArray("answer").getString(0);
                    } else {
                        errorSolution = temp.getString("answer");
                    }
                }

                for (int i = 0; i < options.length(); i++) {
                    solution += options.getJSONObject(i).getString("name") + "\n";
                }
            }
            if (correctJson != null) {
                if (!correctJson.isNull("matchresult")) {
                    String matchResult = correctJson.getString("matchresult");
                    matchResult.startsWith("OK");
                    if (matchResult.endsWith("_GPT")) {
                        errorSolution += "（本次批改为大模型数据批改）";

                    }
                }
            }
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }

        String myChoice = "";
        if(errorSolution.length()>0) {
            // The correct letter is the first non-space character; for example, " B " gives B. An
            // empty answer leaves myChoice empty, and the no-answer text is then passed on, which
            // matches no option.
            myChoice = errorSolution.replaceAll(" ", "").substring(0, 1);
            // For display, the answer is cut down to at most four distinct capital letters.
            errorSolution = makeAnswerString(errorSolution);
        }

        String textDescription = practiceDataBeanList.get(practiceCount).getExerciseInfo().getTextDescription();

        idWebView.getVisibility();
        initChoice(false, textDescription);
        String selectAnswerStr;
        if (("").equals(myChoice)){
            selectAnswerStr = "暂无正确答案";
        }else{
            selectAnswerStr = myChoice;
        }
        AppLog.info("loadChoiceCorrect tempChoice = " + selectAnswerStr + ", myChoice = " + studentAnswer);

        choiceErrorOk(selectAnswerStr, studentAnswer);

        makePageGone(solution, errorSolution);
    }


    private void onDialogBackButtonClick(View view) {
        // Cancel only closes the dialog; confirm finishes the host activity.
        if (view.getId() == R.id.lastBtn_one) {
            dialogBack.dismiss();
        } else if (view.getId() == R.id.lastBtn_two) {
            getActivity().finish();
            dialogBack.dismiss();
        }
    }

    private void refreshProgressBar() {
        // The first creation shows globalIndex + 2 items, so one placeholder follows the current
        // question.
        if (serialNumberAdapter == null) {
            serialNumberAdapter = new SerialNumberAdapter(mContext, globalIndex + 2);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            progressList.setLayoutManager(linearLayoutManager);
            serialNumberAdapter.setNeedMore(true);
            progressList.setAdapter(serialNumberAdapter);
        } else {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) progressList.getLayoutManager();
            linearLayoutManager.scrollToPositionWithOffset(globalIndex,0);
            boolean newQuestionFlag;
            // Items number globalIndex + 2 while more questions fit, so the last item is the
            // more-questions placeholder; otherwise globalIndex + 1. For example, with 10
            // questions, globalIndex 8 gives 10 items with a placeholder, and globalIndex 9 gives
            // 10 items without one.
            if (globalIndex + 2 <= globalExerciseLength) {
                newQuestionFlag = true;
            } else {
                newQuestionFlag = false;
            }

            // After finishing, the count is frozen so that navigating does not shrink the strip.
            if (!isfinish) {
                serialNumberAdapter.upData(newQuestionFlag ? globalIndex + 2 : globalIndex + 1);
            }

            serialNumberAdapter.setNeedMore(newQuestionFlag);
            serialNumberAdapter.notifyDataSetChanged();
        }
    }

    private void internalErrorDialogShow(String errorText) {
        // A new dialog is built whenever the previous one is not showing. Both buttons dismiss it,
        // restore the submit button, hide the map and report buttons for tests, and return to the
        // editable answer area.
        if (errordialog == null || !errordialog.isShowing()) {
            errordialog = new AppDialog(mContext, R.style.mydialog);
            errordialog.setCancelable(false);
            errordialog.setContentView(R.layout.dialog_tips);

            errordialog.findViewById(R.id.dialogText).setVisibility(View.VISIBLE);
            ((TextView) errordialog.findViewById(R.id.dialogText)).setText(errorText);

            ((TextView) errordialog.findViewById(R.id.dialog_btn_text)).setText("确定");

            ImageView dialogImg = (ImageView) errordialog.findViewById(R.id.dialogImg);
            bottom_sheet.setVisibility(View.GONE);
            dialogImg.setImageResource(R.drawable.img_shibie_temp);

            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    errordialog.dismiss();
                    submitButtonImgView.setVisibility(View.VISIBLE);
                    if (("practiceTypeTest").equals(practiceType)) {
                        enterTheMap.setVisibility(View.GONE);
                        viewReport.setVisibility(View.GONE);
                    }
                    errorPageRender();
                }
            };
            errordialog.findViewById(R.id.dialogButton).setOnClickListener(onClickListener);
            errordialog.findViewById(R.id.guanbi).setOnClickListener(onClickListener);
            errordialog.show();
        }
    }

    private void onPackItemsLaidOut() {
        // Brings the freshly built answer rows into view from the top.
        scroll_qita.fullScroll(View.FOCUS_UP);
    }


    /**
     * Error-book toggle for a fill-in row. It uses the same OK-or-id rule as onErrorBookClick but
     * updates the icon passed in.
     */
    private void showErrorBookDialog(ImageView imgErrorBook, View view) {

        if (getActivity() == null){
            return;
        }
        if (("OK").equals(errorDataId.get(globalIndex))){
            addErrorBookData(globalIndex);
            imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book_s));
        }else{
            deleteErrorData(errorDataId.get(globalIndex));
            imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book));
            errorDataId.put(globalIndex,"OK");
        }
    }
    private void errorOK(ImageView imgErrorBook, View view) {
        // Unlike showErrorBookDialog, this does nothing when the current question has no entry at all.
        if (getActivity() == null || errorDataId.get(globalIndex) == null){
            return;
        }
        if (("OK").equals(errorDataId.get(globalIndex))){
            addErrorBookData(globalIndex);
            imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book_s));
        }else{
            deleteErrorData(errorDataId.get(globalIndex));
            imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book));
            errorDataId.put(globalIndex,"OK");
        }
    }

    private void onExciseGotoAtlasClick(View view) {
        back2Map();
    }

    private void onExciseExitClick(View view) {
        dialog.dismiss();
    }

    private void latexKeyboard(ImageView keyboardTool, LaTexEditView idLatex) {
        // Outside LaTeX mode the system keyboard is forced open for the field. In LaTeX mode the
        // formula editor opens over it at screen width minus 100.
        keyboardTool.setOnClickListener(v -> {
            idLatex.requestFocus();
            if (!AppConfig.isLatexMode()) {
                InputMethodManager inputMsgManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMsgManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                keyboardCursorUtils.directEditLateX(idLatex, new LaTexEditView(mContext), CommonUtils.getScreenWidth(mContext) - 100);
            }
        });
    }

    private void internalDialogUploadAnsweredResultFailed() {
        // Built once and reshown. Retry resends only the current question's package, and cancel
        // brings the bottom buttons back.
        if (dialogAnsweredFailed == null) {
            dialogAnsweredFailed = new AppDialog(getContext(), R.style.mydialog);
            dialogAnsweredFailed.setCancelable(false);
            dialogAnsweredFailed.setContentView(R.layout.practice_fragment_dialog_answer_failed);
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (v.getId() == R.id.lastBtn_one) {
                        bottomBtn.setVisibility(View.VISIBLE);
                        dialogAnsweredFailed.dismiss();
                    } else if (v.getId() == R.id.lastBtn_two) {
                        correctionRecords(paceageJson2Correct(correctContext, globalIndex));

                        bottomBtn.setVisibility(View.GONE);
                        dialogAnsweredFailed.dismiss();
                    }
                }
            };
            dialogAnsweredFailed.findViewById(R.id.lastBtn_one).setOnClickListener(onClickListener);
            dialogAnsweredFailed.findViewById(R.id.lastBtn_two).setOnClickListener(onClickListener);
            dialogAnsweredFailed.show();
        } else {
            dialogAnsweredFailed.show();
        }
    }

    private void internalDialogShowBtnNot() {
        // Confirming stops the timer, keeps its text as the elapsed time, hides the next button
        // and polls the corrections for all questions instead of posting anything.
        if (dialogBtnNot == null) {
            dialogBtnNot = new AppDialog(getContext(), R.style.mydialog);
            dialogBtnNot.setCancelable(false);
            dialogBtnNot.setContentView(R.layout.practice_fragment_dialog);
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (v.getId() == R.id.lastBtn_one) {
                        bottomBtn.setVisibility(View.VISIBLE);
                        dialogBtnNot.dismiss();
                    } else if (v.getId() == R.id.lastBtn_two) {
                        getCorrectionRecords();

                        chronometer.stop();

                        bottomBtn.setVisibility(View.GONE);
                        time = chronometer.getText().toString();
                        img_chiose_stem.setVisibility(View.GONE);
                        nextStemButtonImgView.setVisibility(View.GONE);//下一题
                        closeGifCorrect();
                        dialogBtnNot.dismiss();
                    }
                }
            };
            dialogBtnNot.findViewById(R.id.lastBtn_one).setOnClickListener(onClickListener);
            dialogBtnNot.findViewById(R.id.lastBtn_two).setOnClickListener(onClickListener);

            dialogBtnNot.show();
        } else {
            dialogBtnNot.show();
        }

    }

    private void internalDialogShow() {
        // Submit confirmation. Confirm runs packageUserAnswer, and cancel restores the bottom
        // buttons.
        if (dialog == null) {
            dialog = new AppDialog(getContext(), R.style.mydialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.practice_fragment_dialog);
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (v.getId() == R.id.lastBtn_one) {
                        bottomBtn.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    } else if (v.getId() == R.id.lastBtn_two) {
                        packageUserAnswer();
                        dialog.dismiss();
                    }
                }
            };
            dialog.findViewById(R.id.lastBtn_one).setOnClickListener(onClickListener);
            dialog.findViewById(R.id.lastBtn_two).setOnClickListener(onClickListener);

            dialog.show();
        } else {
            dialog.show();
        }

    }

    private void onDiagnoseExitClick(View view) {
        mDialog.dismiss();
    }

    private void onDiagnoseGotoAtlasClick(View view) {
        back2Map();
    }

    private void onDiagnoseResultItemClick(int position) {
        // position travels as the message's obj, boxed to an Integer.
        mHandler.sendMessage(mHandler.obtainMessage(UPDATA_PAGE,position));
        mDialog.dismiss();
    }

  /**
   * Shows a fill question's correction. answerList gets each blank's userstepmatch from
   * stepresult, or from answerresult when stepresult is absent, and formulaList gets the correct
   * answers. A correction that has no matchresult shows nothing.
   */
  private void loadPackCorrect(int index) {
    List<String> answerList = new ArrayList<>();
    List<String> formulaList = new ArrayList<>();
    boolean formulaBoo = false;
    try {
      //过程答案
      JSONObject correct = correctContext.getCorrectJson(index,0);

      if (null != correct && correct.isNull("matchresult")) {
        return;
      }

      String matchResult = correct.getString("matchresult");
      String link = "";
      if (matchResult.endsWith("_GPT")) {
        link = "（本次批改为大模型数据批改）";
      }
      String keyword = "stepresult";
      if (correct.isNull(keyword)) {
        keyword = "answerresult";
      }
      if (!correct.isNull(keyword)) {
        JSONArray stepJson = correct.getJSONObject(keyword).getJSONArray("userstepresult");
        for (int i = 0; i < stepJson.length(); i++) {
          JSONObject valueJson = stepJson.getJSONObject(i);
          if (!valueJson.isNull("userstepmatch")) {
            answerList.add(valueJson.getString("userstepmatch"));
          } else {
            answerList.add(("") );
          }
        }
      }

      String explain = "";
      if (!correct.isNull("solveprocedure")) {
        //标准答案
        JSONObject solveprocedureJson = correct.getJSONObject("solveprocedure");
        JSONObject procedureJson = solveprocedureJson.getJSONArray("procedures").getJSONObject(0);
        JSONArray step = procedureJson.getJSONArray("step");
        for (int i = 0; i < step.length(); i++) {
          JSONObject value = step.getJSONObject(i);
          explain = explain + value.getString("name") + "\n";
        }
        if (!procedureJson.isNull("answer")) {
          if (procedureJson.get("answer") instanceof JSONArray) {
            JSONArray answerJsonArray = procedureJson.getJSONArray("answer");
            if (answerJsonArray.length() > 0){
              for (int i = 0; i < answerJsonArray.length(); i++) {
                formulaList.add(answerJsonArray.getString(i));
              }
              // formulaBoo is true only for a non-empty answer array. In that case the answers
              // appear per blank and the shared solution parts are hidden.
              formulaBoo = true;
            }else{
              //没有答案
              formulaList.add("答案错误,请反馈问题");
              formulaBoo = false;
            }
          }else {
            formulaList.add(procedureJson.getString("answer"));
          }
        }
      }

      String stringStem = practiceDataBeanList.get(index).getExerciseInfo().getTextDescription();

      // When there are no per-blank results and the answer was not empty, every blank gets the
      // overall match result, once per marker in the stem.
      if (answerList.size() == 0 && !"ERROR_NOANSWER".equals(matchResult)) {
        int conut = countStr(stringStem,"{\u9f17}");
        for (int i = 0; i < conut; i++) {
          answerList.add(matchResult);
        }
      }
      initPack(stringStem, false, answerList.size() > 0 ? answerList:null, formulaList, formulaBoo);
      if (formulaBoo) {
        img_zhengque_anwser.setVisibility(View.GONE);
        mTvRelatedKg.setVisibility(View.GONE);
        mRvRelatedKg.setVisibility(View.GONE);
        makeGone();
      } else {
        if (null != packAnwserList) {
          for (int i = 0; i < packAnwserList.size() && "".equals(packAnwserList.get(i)); i++) {
          }
        }

        // Otherwise the first correct answer, or a no-answer text, goes to the explanation area,
        // followed by any model-grading note.
        makePageGone(explain, formulaList.size()>0?formulaList.get(0)+link:"暂无答案"+link);
      }
    }catch (Exception e) {
      Log.e("MathPractice", "exception", e);
    }

  }



  private void loadPracticeContent(PracticeDataBean practiceDataBean) {
    AppLog.info("loadPracticeContent " + (globalIndex + 1) + " start ");
    if (practiceDataBean.getExerciseInfo() != null) {
      String htmlUrl = practiceDataBean.getExerciseInfo().getHtmlUrl();
      // http page URLs are rewritten to https before loading.
      if (htmlUrl != null && htmlUrl.startsWith("http:")) {
        practiceDataBean.getExerciseInfo().setHtmlUrl(htmlUrl.replace("http:", "https:"));
      }
      htmlUrl = practiceDataBean.getExerciseInfo().getHtmlUrl();
      // Only a URL ending in .html counts as a usable question; anything else triggers a request
      // for another question.
      if (!TextUtils.isEmpty(htmlUrl) && htmlUrl.endsWith(".html")) {
        // While the set is unfinished, a new question advances globalIndex, is stored and restarts
        // the timer. After finishing, the same call only redisplays the question.
        if (!isfinish) {
          ++ globalIndex;
          // The question's position is recorded in the session, both here and with setScore below;
          // getVisionJson and loadSocketMessage read it back.
          correctContext.putExtraScore(globalIndex, 1);
          practiceDataBeanList.add(practiceDataBean);
          loadTimer();
        }
        loadProgressBarImg();
        newPracticeDataClear();
        draft_btn.setVisibility(View.VISIBLE); //草稿纸按钮
        loadAnswerPage(practiceDataBean);
        idWebView.loadUrl(htmlUrl);
        makeText(practiceDataBean);
        bottomBtn.setVisibility(View.VISIBLE);
        //写入分数
        correctContext.setScore(globalIndex);

        showNextOrSubmitButton();
        AppLog.info("loadPracticeContent " + (globalIndex + 1) + " complete ");
      } else {
        AppLog.info("loadPracticeContent " + (globalIndex + 1) + " error, request again ");
        getPracticeInfo();
      }
    } else {
      AppLog.info("loadPracticeContent " + (globalIndex + 2) + " error, request again ");
      getPracticeInfo();
    }
  }

  /**
   * 进度条图片改变
   */
  private void loadProgressBarImg() {
    if (getActivity() != null && !getActivity().isDestroyed()) {
      // Posted to the UI thread since it may be called from the handler or from network callbacks.
      getActivity().runOnUiThread(() -> refreshProgressBar());
    }
  }

  /**
   * 发送指令给js
   *
   * @param showType 显示类型
   * @param restarLoad 是否重新加载数据
   */
  private boolean loadSocketMessage(String showType, boolean restarLoad) {
    // Choice and fill questions never use the ReviewFragment. For them only showTypeCorretResult
    // does anything, drawing the result locally, and the method returns at once.
    int stemType= getStemType(globalIndex);
    if (stemType == 2 || stemType == 3) {
      if ("showTypeCorretResult".equals(showType)) {
        getActivity().runOnUiThread(() -> showCorrectResultState(stemType));
      }
      return true;
    }
    getActivity().runOnUiThread(() -> showLoadingState());
    // Other types send the ReviewFragment a JSON request with the session ids, the page and
    // section indices and the show type. contentShowFragment must exist by now. The method always
    // returns true.
    JSONObject showTypeJson = new JSONObject();
    try {
      showTypeJson.put("userid", evaluationBean.getUserId());
      showTypeJson.put("sessionid", evaluationBean.getId());
      showTypeJson.put("pageindex", correctContext.getScore());
      showTypeJson.put("sectionindex", correctContext.getTotal());
      //获取相应批改数据
      if ("showTypeStemList".equals(showType)) {
        showTypeJson.put("sectionnum", correctContext.getExtraScore(correctContext.getScore()));
      }
      showTypeJson.put("showtype", showType);
      if (restarLoad) {
        showTypeJson.put("loadnewdata", restarLoad);
      }
      contentShowFragment.requestShow(showTypeJson);
    } catch (JSONException e) {
      Log.w("MathPractice", "swallowed JSONException", e);
    }
    return true;
  }

  private void loadTimer() {
    // The local time shadows the field. Each loaded question adds the parsed elapsed time to
    // finishTime before the chronometer is started again.
    long time = PracticeStringUtils.getTime(this.time);       //获取初始时间
    finishTime = finishTime + time;
    //开始计时
    chronometer.start();    //start计时
  }

  /**
   * 处理websocket消息数据
   *
   * @param data 需要解析的json数据
   */
  private void loadWebSocketAcceptMessage(JSONObject data) {
    // Applies the complete correction data. Each fetched question's sections and layout are
    // restored into the session through SolutionRestorer, and the solution image URLs are
    // collected. Then, in both modes, the set is marked finished, the evaluation ended, the record
    // reported, the bulk error-book entries requested, and the score poll started.
    try {
      if (correctContext == null) {
        correctContext = QuizSessionCache.find(evaluationBean.getUserId(), evaluationBean.getId());
      }
      JSONArray dataArray = data.getJSONArray("data");
      kgPointSize = PracticeContentUtils.getNodesSet(dataArray).size();
      evaluationReturnDataList = Arrays.asList(new Gson().fromJson(dataArray.toString(), EvaluationReturnData[].class));
      for (int i = 0; i < evaluationReturnDataList.size(); i++) {
        EvaluationReturnData bean = evaluationReturnDataList.get(i);

        for (int k = 0; k < practiceDataBeanList.size(); k++) {
          if (practiceDataBeanList.get(k) != null
              && practiceDataBeanList.get(k).getId() != null
              && practiceDataBeanList.get(k).getId().equals(bean.getEvaluationExerciseId())) {
            JSONObject content;
            // A single result is read from entry 0; otherwise the content is read at the matched
            // question index k, so the server's order has to match the order in which questions
            // were fetched.
            if (evaluationReturnDataList.size() == 1) {
              content = dataArray.getJSONObject(0).getJSONObject("content");
            } else {
              content = dataArray.getJSONObject(k).getJSONObject("content");
            }

            if (!content.isNull("correctResultJson") && !content.getJSONObject("correctResultJson").isNull("sectionjson")) {
              JSONObject correctResultJson = content.getJSONObject("correctResultJson");
              SolutionRestorer.applySections(correctContext,correctResultJson, k);
              SolutionRestorer.applyLayout(correctContext,content, k);
            }
            makeAnswerurlList(content, k);
          }
        }
      }
      AppConfig.correctFinished = true;
      loadSocketMessage("showTypeCorretResult",false);
      loadProgressBarImg();
      submitButtonImgView.setVisibility(View.GONE);
      if ("practiceTypeTest".equals(practiceType)) {
        //查看考试成绩
        endEvaluation();
        addExercisesRecord();
        isNext = true;
        isfinish = true;
        isNextFinish = true;
        addErrorBookData(-1);
        submitButtonImgView.setVisibility(View.GONE);
        nextStemButtonImgView.setVisibility(View.GONE);
        btnNot.setVisibility(View.GONE);
        if (!isEvaluation) {
          enterTheMap.setVisibility(View.VISIBLE);
        }
      } else {
        submitButtonImgView.setVisibility(View.GONE);
        addExercisesRecord();
        enterTheMap.setVisibility(View.VISIBLE);
        btnNot.setVisibility(View.GONE);
        endEvaluation();
        nextStemButtonImgView.setVisibility(View.GONE);
        btnNot.setVisibility(View.GONE);
        isNext = true;
        isfinish = true;
        isNextFinish = true;
        addErrorBookData(-1);
      }

      if (null != mHandler) {
        // This code is used here to start the score request, and requestTestResultData then
        // retries by itself.
        mHandler.sendEmptyMessage(REQUEST_TEST_RESULT_FAILED);
      }
    } catch (JSONException e) {
      Log.e("MathPractice", "exception", e);
    }
  }

  /**
   * 将草稿纸内容生成bitmap
   */
  private void makeAnswerBoardBitmap() {
    // Only a board with strokes is captured. The copy becomes the Base64 answer (newlines
    // stripped), is shown as a preview, and the board is cleared. An empty board is just cleared.
    if (answerBoard.getdrawImage()) {
      Bitmap bitmap = getDrawViewBitmap(answerBoard);
      // 转成可以上传后台的base64
      originalImgBsee64 = ImageCodec.bitmapToBase64(bitmap).replaceAll("\\n", "");
      page_correct.setImageBitmap(bitmap);
      page_correct.setVisibility(View.VISIBLE);
      imgRemove.setVisibility(View.VISIBLE);

      otherUserAnswerLayout.setVisibility(View.GONE);
      answerBoard.setVisibility(View.GONE);
      scroll_qita.setVisibility(View.VISIBLE);
      answerBoard.clear();
    } else {
      answerBoard.clear();
    }
  }

  /**
   * 获取到选择，或者填空题答案字符串截取题卡答案数量
   *
   * @param answer 填空题的整个答案
   * @return 填空题截取后的答案
   */
  private String makeAnswerString(String answer) {
    // Keeps distinct capital letters in the order first seen and stops at four. For example, " A C
    // A B D E" gives ACBD.
    if (answer == null || TextUtils.isEmpty(answer)) return "";

    String s = answer.replaceAll(" ", "");
    if (s.isEmpty()) return "";
    List<String> nameList = new ArrayList<>();
    String result = "";

    for (int i = 0; i < s.length(); i++) {
      if (nameList.size() >= 4) {
        return result;
      }

      char ch = s.charAt(i);
      if (ch > '@' && ch < '[') { //ASCII码：'A'（65）... 'Z'（90）
        String answerString = s.substring(i, i + 1);
        if (!TextUtils.isEmpty(answerString) && !nameList.contains(answerString)) {
          nameList.add(s.substring(i, i + 1));
          result = result + answerString;
        }
      }
    }
    return result;
  }

  private void makeAnswerurlList(JSONObject jSONObject, int k) {

    try {
      if (!jSONObject.isNull("correctResultJson")) {
        JSONObject correct = jSONObject.getJSONObject("correctResultJson");
        if (!correct.isNull("sectionjson")) {
          //标准答案
          JSONObject sectionJson = correct.getJSONObject("sectionjson");
          if (!sectionJson.isNull("solveprocedure")) {
            JSONObject valueJson = sectionJson.getJSONObject("solveprocedure");
            if (!valueJson.isNull("answerurl")) {
              // add(k, …) needs k to be at most the current size, so the list lines up with
              // question indices only when the entries arrive in index order.
              answerurlList.add(k, valueJson.getString("answerurl"));
            } else {
              answerurlList.add(k, "");
            }
          } else {
            answerurlList.add(k, "");
          }
        } else {
          answerurlList.add(k, "");
        }
      } else {
        answerurlList.add(k, "");
      }
    } catch (JSONException e) {
      Log.e("MathPractice", "exception", e);
    }

  }

  private void makeButtonName() {
    // The map button always reads enter map, whatever the session type.
    mTvmapText.setText("进入图谱");
  }

  /**
   * 选择题按钮可否点击
   *
   * @param enable true可以点击
   */
  private void makeChioceOnClick(boolean enable) {
    if (chioceViewList != null && chioceViewList.size() > 0) {
      for (int i = 0; i < chioceViewList.size(); i++) {
        chioceViewList.get(i).setClickable(enable);
      }
    }
  }

  /**
   * 解析后台返回的题目id
   *
   * @param bonusJsonData 后台返回的json
   */
  private void makeErrorDataId(JSONObject bonusJsonData, int k) {
    try {
      // For -1, the returned ids go in order to the questions whose oKOrError value is not OK, and
      // OK questions get OK. For example, OK, ERROR, ERROR with ids x and y map to OK, x, y. The
      // handler then redraws the current page.
      if (k == -1) {
        if (!bonusJsonData.isNull("result")) {
          JSONArray result = bonusJsonData.getJSONArray("result");
          int jsonI = 0;
          for (int i = 0; i < oKOrError.size(); i++) {
            String message = oKOrError.get(i);
            if ("OK".equals(message)) {
              errorDataId.put(i, "OK");
            } else {
              errorDataId.put(i, result.getString(jsonI));
              jsonI = jsonI + 1;
            }
          }
        }
        mHandler.sendEmptyMessage(UPDATA_ERROR);
      } else {
        // For a single question, that index gets the first returned id.
        if (!bonusJsonData.isNull("result")) {
          JSONArray result = bonusJsonData.getJSONArray("result");
          errorDataId.put(k, result.getString(0));
        }
      }
    } catch (JSONException e) {
      Log.e("MathPractice", "exception", e);
    }
  }

  //做完题后隐藏views

  private void makeGone() {
    img_wenzi.setVisibility(View.GONE);
    anwser_explain_relative.setVisibility(View.GONE);
    // The solution button appears only when a non-empty URL exists for the current question.
    if (!answerurlList.isEmpty() && answerurlList.size() > globalIndex && !"".equals(answerurlList.get(globalIndex))) {
      mIvfragmentBtnJiexi.setVisibility(View.VISIBLE);
    } else {
      mIvfragmentBtnJiexi.setVisibility(View.GONE);
    }
    // Related points show only when the current question lists knowledge URIs.
    if (!practiceDataBeanList.isEmpty() && practiceDataBeanList.size() > globalIndex){
      PracticeDataBean practiceDataBean = practiceDataBeanList.get(globalIndex);
      //设置相关的知识点
      if (practiceDataBean!= null && practiceDataBean.getExerciseInfo() != null && practiceDataBean.getExerciseInfo().getKgUris() != null && !practiceDataBean.getExerciseInfo().getKgUris().isEmpty()) {
        mTvRelatedKg.setVisibility(View.VISIBLE);
        mRvRelatedKg.setVisibility(View.VISIBLE);
        initRvRelatedKg(practiceDataBean.getExerciseInfo().getKgUris());
      } else {
        mTvRelatedKg.setVisibility(View.GONE);
        mRvRelatedKg.setVisibility(View.GONE);
      }
    } else {
      mTvRelatedKg.setVisibility(View.GONE);
      mRvRelatedKg.setVisibility(View.GONE);
    }

  }

  /**
   * 填空题对应的可以点击空间
   *
   * @param isTrue true可以点击
   */
  private void makePackOnClick(boolean isTrue) {
    if (packImageEditList != null && packAnwserViewList != null) {
      for (int i = 0; i < packAnwserViewList.size(); i++) {
        packAnwserViewList.get(i).setEnabled(isTrue);
      }
      for (int i = 0; i < packImageEditList.size(); i++) {
        packImageEditList.get(i).setEnabled(isTrue);
      }
    }
  }

  //做完题后隐藏views
  private void makePageGone(String explain, String answer) {
    // An empty explanation hides the whole solution block; otherwise the steps are shown in
    // answer_explain.
    if (!"".equals(explain)) {
      answer_explain.setText(explain);
      answer_explain.setVisibility(View.VISIBLE);
    } else {
      img_zhengque_anwser.setVisibility(View.INVISIBLE);
      mTvRelatedKg.setVisibility(View.INVISIBLE);
      mRvRelatedKg.setVisibility(View.INVISIBLE);
      img_wenzi.setVisibility(View.INVISIBLE);
      answer_explain.setVisibility(View.INVISIBLE);
      anwser_explain_relative.setVisibility(View.INVISIBLE);
    }
    makeGone();
  }

  /**
   * 题目头部显示类型标签，星级，题号
   *
   * @param practiceDataBean 需要的题目文本
   */
  private void makeText(PracticeDataBean practiceDataBean) {
    // Labels come from the stem type codes. Difficulty words map to one to five stars, and
    // anything unknown shows three.
    int stemType = practiceDataBean.getExerciseInfo().getStemType();
    String difficultLevel = practiceDataBean.getExerciseInfo().getDifficultLevel();
    String stem_type = "";
    if (stemType == 1) {
      stem_type = "解答题";
    }else if(stemType == 2) {
      stem_type = "选择题";
    }else if(stemType == 3) {
      stem_type = "填空题";
    }else{
      stem_type = "其他";
    }
    if ("easy".equals(difficultLevel)) {
      mRbRat.setRating(1f);
    } else if ("simple".equals(difficultLevel)) {
      mRbRat.setRating(2f);
    } else if ("normal".equals(difficultLevel)) {
      mRbRat.setRating(3f);
    } else if ("complex".equals(difficultLevel)) {
      mRbRat.setRating(4f);
    } else if ("difficult".equals(difficultLevel)) {
      mRbRat.setRating(5f);
    } else {
      mRbRat.setRating(3f);
    }
    mRbRat.setVisibility(View.VISIBLE);

    stem_type_text.setText(stem_type);
    difficultlevel_text.setVisibility(View.VISIBLE);
    stem_type_text.setVisibility(View.VISIBLE);

    String procedureNo = practiceDataBean.getExerciseInfo().getProcedureNo();
    // Numbers longer than 8 characters are truncated to the first 8; shorter ones are shown whole.
    // The local variable shadows the field, hence this.procedureNo.
    if (!TextUtils.isEmpty(procedureNo) && procedureNo.length()>8) {
      this.procedureNo.setText("题号： " + procedureNo.substring(0,8));
    } else {
      this.procedureNo.setText("题号： " + (procedureNo == null ? "" : procedureNo));
    }
  }

  /**
   * 下一题时清除需要新id
   */
  private void newPracticeDataClear() {
    // Before a new question, the stored answer and the option and blank views are cleared. After
    // finishing, the saved answer of the question being shown is restored instead.
    if (!isfinish) {
      selectOrFillAnswer = "";
      originalImgBsee64 = "";
      packAnwserViewList = null;
      packImageEditList = null;
      packAnwserList = null;

      chioceTextViewList = null;
      imageViewChioce = null;
      imgErrorBook = null;
      chioceViewList = null;
    } else {
      getPracticeUserAnswer(globalIndex);
    }
  }

  /**
   * 保存答案并提交批改记录
   */
  private void next() {
    // Stores the current answer, then posts only this question's package. correctionRecords
    // decides what follows once the post succeeds.
    storeUserAnswerData();
    JSONArray paceage = paceageJson2Correct(correctContext, globalIndex);
    correctionRecords(paceage);
  }

  private boolean nextStemClickmethod() {
    //做完题点击进入下一题
    AppLog.info("right_bottom bottom show next and clicked ");

    bottom_sheet.setVisibility(View.GONE);

    // The answer is stored before moving on, so returning to this question restores it.
    storeUserAnswerData();

    // An already corrected next question is shown from the session; otherwise a new one is
    // fetched. At the last index only a toast appears.
    if (globalIndex < globalExerciseLength - 1) {
      if (correctContext.hasCorrectJson(globalIndex + 1,0)) {
        AppLog.info("show correct result ");
        globalIndex = globalIndex + 1;
        showCorrectResult(practiceDataBeanList.get(globalIndex));

        otherUserAnswerLayout.setVisibility(View.GONE);
        scroll_qita.setVisibility(View.VISIBLE);
      } else {
        getPracticeInfo();
      }
    } else {
      CommonUtils.showToast(getActivity(), "当前已经是最后一题");
    }
    return true;
  }

  private void openGifCorrect() {
    // Shows the correcting animation and locks the blanks, the board and the options until the
    // result arrives.
    Glide
        .with(mContext)
        .asGif()
        .load(edu.zenveza.knowledgegraph.R.drawable.wait)
        .fitCenter()
        .into(img_chiose_answer);
    img_chiose_answer.setVisibility(View.VISIBLE);
    bottomBtn.setVisibility(View.GONE);
    submitButtonImgView.setVisibility(View.GONE);
    //使填空题不可以被点击
    makePackOnClick(false);
    //草稿纸不可编辑
    answerBoard.setEnabled(false);
    makeChioceOnClick(false);
  }

  private JSONArray paceageJson2Correct(QuizSession session, int index) {
    JSONArray paceage = new JSONArray();

    try {
      List<String> anwsers = session.getHistory();
      List<JSONObject> vision = session.getRecords();

      // Index -1 packages every question. Image answers are sent when any history entry is
      // non-empty; otherwise the stored text records are sent, and an empty list gives null.
      if (index < 0) {
        boolean visionFlag = false;
        for(String anwser : anwsers){
          if(null != anwser && !"".equals(anwser)){
            visionFlag = true;
            break;
          }
        }
        return visionFlag ? prepareVisionJsonByTest(anwsers, session)
                : prepareMkuJsonByTest(vision);

      } else {
        String anwser = anwsers.size() > index ? anwsers.get(index) : null;
        JSONObject detail = vision.size() > index ? vision.get(index) : null;

        // For one question, a non-empty image answer wins over the text record. When neither
        // exists, the array is empty.
        if (anwser != null && !"".equals(anwser)) {
          paceage.put(prepareAnswerVisionJson(anwser, index));

        } else if (detail != null) {
          paceage.put(detail);
        }
      }
    } catch (Exception e) {
      Log.e("MathPractice", "exception", e);
    }

    return paceage;
  }



    /**
     * 收集用户答案 数据到服务器的时候，刷新或者更换题目的时候
     * 题型不一样，需要的服务器上数据格式不一样，所以在这里需要格式化
     */
    private boolean packageUserAnswer() {
        AppLog.info("collect user answers start ");
        int type = getStemType(globalIndex);
        //正常逻辑
        storeUserAnswerData();
        // With isNext set this is the final submission; otherwise it is a single step in test or
        // practice mode.
        if (this.isNext) {
            AppLog.info("right_bottom bottom show next ");
            submitButtonImgView.setVisibility(View.GONE);
            imgRemove.setVisibility(View.GONE);
            //获取题型,并设置contentShowFragment是否渲染题干
            for (int i = 0; i < practiceDataBeanList.size(); i++) {
                if (getStemType(i).intValue() != 2 && getStemType(i).intValue() != 3) {
                    loadContenInfo();
                    break;
                }
            }
            if (contentShowFragment == null) {
                loadContenInfo();
                bottom_sheet.setVisibility(View.GONE);
            }
            // Choice and fill results are drawn locally, so the sheet is hidden and the correcting
            // animation covers the wait.
            if (type == 2 || type == 3) {
                bottom_sheet.setVisibility(View.GONE);
                //选择题或填空题打开GIF动画（代表正在批改）
                openGifCorrect();
            }
            this.submitAnswer();
        } else {
            imgRemove.setVisibility(View.GONE);
            if ("practiceTypeTest".equals(this.practiceType)) {
                getPracticeInfo();
            } else if ("practiceTypeExercise".equals(this.practiceType)) {
                if (type == 2 || type == 3) {
                    if (contentShowFragment == null) {
                        loadContenInfo();
                    }
                    bottom_sheet.setVisibility(View.GONE);
                    //选择题或填空题打开GIF动画（代表正在批改）
                    openGifCorrect();
                } else {
                    loadContenInfo();
                }
                this.submitAnswer();
            }
        }
        return true;
    }

    /**
     * 拼接纯文本答案
     */
    private JSONObject prepareAnswerJson(String selectOrFillAnswer, int index) {
        // A choice answer is sent as a one-element text answer list tied to the question's
        // evaluation, exercise and procedure ids.
        JSONObject answerObj = new JSONObject();
        try {
            PracticeDataBean dataBean = practiceDataBeanList.get(index);
            answerObj.put("evaluationExerciseId", dataBean.getId());
            answerObj.put("exerciseId", dataBean.getExerciseId());
            answerObj.put("procedureId", dataBean.getExerciseInfo().getProcedureId());
            answerObj.put("correctType", "correctAnswer");
            answerObj.put("answerType", "text");
            JSONArray textAnswers = new JSONArray();
            textAnswers.put(selectOrFillAnswer);
            answerObj.put("textAnswers", textAnswers);
        } catch (Exception exception) {
            Log.e("DaldeRa", "exception", exception);
        }
        return answerObj;
    }




    private JSONObject prepareAnswerVisionJson(String base64str, int index) {
        JSONObject answerObj = new JSONObject();
        PracticeDataBean dataBean = practiceDataBeanList.get(index);
        try {
            // An empty image is sent as a text answer with an empty answer list. Otherwise the
            // Base64 image is sent as a jpg image answer.
            if ("".equals(base64str)) {
                answerObj.put("evaluationExerciseId", dataBean.getId());
                answerObj.put("exerciseId", dataBean.getExerciseId());
                answerObj.put("procedureId", dataBean.getExerciseInfo().getProcedureId());
                answerObj.put("correctType", "correctAnswer");
                answerObj.put("answerType", "text");
                JSONArray textAnswers = new JSONArray();
                answerObj.put("textAnswers", textAnswers);
            } else {
                answerObj.put("evaluationExerciseId", dataBean.getId());
                answerObj.put("exerciseId", dataBean.getExerciseId());
                answerObj.put("procedureId", dataBean.getExerciseInfo().getProcedureId());
                answerObj.put("imageAnswer", base64str);
                answerObj.put("answerType", "img");
                answerObj.put("imageType", "jpg");
                answerObj.put("correctType", "correctAnswer");
                AppLog.info("prepareVisionJsonByTest: " + answerObj);
            }
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
        return answerObj;
    }

    /**
     * 将答案对象列表拼成JSONArray，列表为空时返回null
     */
    private JSONArray prepareMkuJsonByTest(List<JSONObject> jsonList) {
        // Returns null instead of an empty array for no records, and gotoCorrectionRecords then
        // sends nothing.
        if (jsonList == null || jsonList.isEmpty()) {
            return null;
        }
        JSONArray answerArray = new JSONArray();

        for (int i = 0; i < jsonList.size(); i++) {
            answerArray.put(jsonList.get(i));
        }
        return answerArray;
    }

    private JSONArray prepareVisionJsonByTest(List<String> base64List, QuizSession correctContext) {
        if (base64List.size() > 0) {
            JSONArray answerArray = new JSONArray();
            for (int i = 0; i < base64List.size(); i++) {
                // A null history entry marks a question answered as text, so its record is sent
                // instead.
                if (base64List.get(i) == null) {
                    answerArray.put(correctContext.getRecords().get(i));
                } else {
                    answerArray.put(prepareAnswerVisionJson(base64List.get(i).replaceAll("\\n", ""), i));
                }
            }
            return answerArray;
        } else {
            return null;
        }
    }

    //删除照片
    private void removeImg() {
        // Returns to the drawing board and frees the cached photos.
        page_correct.setVisibility(View.GONE);
        imgRemove.setVisibility(View.GONE);
        this.originalImgBsee64 = "";
        BitmapCache.recycleAll();
        otherUserAnswerLayout.setVisibility(View.VISIBLE);
        answerBoard.setVisibility(View.VISIBLE);
        scroll_qita.setVisibility(View.GONE);
        // When the current question holds the latest session record, that record is dropped too.
        if (globalIndex == correctContext.getRecords().size() - 1) {
            correctContext.removeLastEntry();
        }
    }

    /**
     * 获取当前测评的做题结果，根据得分通知Handler，未出结果时延时重试
     */
    private void requestTestResultData() {
        // Fetches this evaluation's record for its score. An evaluation opens the report, subject
        // to isOkGoEvaluation. Practice keeps polling every 500 ms while the score is -1, then
        // signals success. Any failure or empty reply retries after 500 ms while mHandler exists.
        AppLog.info("requestTestResultData start ");
        String url = "/uni/v3/edu/evaluations?offset=0&limit=10&evaluationId=" + evaluationBean.getId();
        ApiClient.get(getContext(), url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String errmsg) {
                AppLog.error("requestTestResultData error: " + errmsg);
                if (mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(REQUEST_TEST_RESULT_FAILED, 500);
                }
            }

            @Override
            public void onSuccess(Object obj) {
                AppLog.info("requestTestResultData succeed ");
                if (obj instanceof JSONObject) {
                    AiIntelTestRecordInfo aiIntelTestRecordInfo = new Gson().fromJson(obj.toString(), AiIntelTestRecordInfo.class);
                    if (aiIntelTestRecordInfo != null && aiIntelTestRecordInfo.items != null && !aiIntelTestRecordInfo.items.isEmpty()) {
                        if (mHandler == null) {
                            return;
                        }
                        score = aiIntelTestRecordInfo.items.get(0).getScore();
                        // The knowledge point count from the record replaces the one taken from
                        // the corrections.
                        kgPointSize = aiIntelTestRecordInfo.items.get(0).getKgPoints().size();
                        if (isEvaluation) {
                            if (isOkGoEvaluation) {
                                mHandler.sendEmptyMessage(GOTO_EVALUATION_ACTIVITY);
                            } else {
                                isOkGoEvaluation = true;
                            }
                        } else {
                            if (score == -1) {
                                mHandler.sendEmptyMessageDelayed(REQUEST_TEST_RESULT_FAILED, 500);
                                return;
                            } else {
                                mHandler.sendEmptyMessage(REQUEST_TEST_RESULT_SUCCESS);
                            }
                      }
                    } else {
                        if (mHandler != null) {
                            mHandler.sendEmptyMessageDelayed(REQUEST_TEST_RESULT_FAILED, 500);
                        }
                    }
                } else {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(REQUEST_TEST_RESULT_FAILED, 500);
                    }
                }
            }
        });
    }

    /**
     * 校验答案区的布局:选择题，填空题跟其他题型答案区中的布局
     */
    private boolean setAnswerAreaLayout(int type) {
        // Shows exactly one answer area for the type: options, blanks, or the drawing board, which
        // is re-enabled. The solution block and the image preview are always hidden.
        if (type == 2) {
            choiceUserAnswerLayout.setVisibility(View.VISIBLE);
            fillUserAnswerLayout.setVisibility(View.GONE);
            otherUserAnswerLayout.setVisibility(View.GONE);
            answerBoard.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
        } else if (type == 3) {//填空题
            choiceUserAnswerLayout.setVisibility(View.GONE);
            fillUserAnswerLayout.setVisibility(View.VISIBLE);
            otherUserAnswerLayout.setVisibility(View.GONE);
            answerBoard.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
        } else {//其他题型中准备好解答区的布局
            choiceUserAnswerLayout.setVisibility(View.GONE);
            fillUserAnswerLayout.setVisibility(View.GONE);
            otherUserAnswerLayout.setVisibility(View.VISIBLE);
            answerBoard.setVisibility(View.VISIBLE);
            scroll_qita.setVisibility(View.GONE);
            answerBoard.setEnabled(true);
        }
        imgRemove.setVisibility(View.GONE);
        img_zhengque_anwser.setVisibility(View.GONE);
        mTvRelatedKg.setVisibility(View.GONE);
        mRvRelatedKg.setVisibility(View.GONE);
        img_wenzi.setVisibility(View.GONE);
        anwser_explain_relative.setVisibility(View.GONE);
        page_correct.setVisibility(View.GONE);
        return true;
    }

    /**
     * 展示答案的预览
     */
    private void showCorrectResult(PracticeDataBean dataBean) {
        AppLog.info("show correct result start ");
        //显示题目解答区内容
        loadPracticeContent(dataBean);
        correctContext.setScore(globalIndex);
        //根据type设置试题答案区
        if (correctContext.hasCorrectJson(globalIndex, 0)) {
            bottom_sheet.setVisibility(View.VISIBLE);
            loadSocketMessage("showTypeVision", true);
            loadSocketMessage("showTypeProcedure", true);
            loadSocketMessage("showTypeCorretResult", true);
        } else {
            bottom_sheet.setVisibility(View.GONE);
            int exerciseStemType = dataBean.getExerciseInfo().getStemType();
            if (exerciseStemType != 2 && exerciseStemType != 3) {
                if ("".equals(this.originalImgBsee64)) {
                    this.scrollView.fullScroll(ScrollView.FOCUS_UP);
                    this.answerBoard.reset();
                    this.seekBar.setProgress(0);
              /*设置本地画板的样式*/
                    otherUserAnswerLayout.setVisibility(View.VISIBLE);
                    answerBoard.setVisibility(View.VISIBLE);
                    scroll_qita.setVisibility(View.VISIBLE);
                } else {
                    page_correct.setImageBitmap(ImageCodec.base64ToBitmap(this.originalImgBsee64));
                    page_correct.setVisibility(View.VISIBLE);
                    imgRemove.setVisibility(View.VISIBLE);
                }
            }
        }
        AppLog.info("show correct result complete ");
    }


    private void showFloatMenu(JSONArray list) {
        if (getActivity() == null || getActivity().isDestroyed()) {
            return;
        }
        // The float menu is created once with the session. A record list, when given, is set
        // together with kguri as its knowledge URI list.
        if (floatMenu == null) {
            floatMenu = new FloatMenu(getActivity(), correctContext);
        }
        if (list != null) {
            floatMenu.setPracticeRecords(list);
            JSONArray kgurisIds = new JSONArray();
            kgurisIds.put(kguri);
            floatMenu.setKgurisIds(kgurisIds);
        }
        // The activity is checked again on the UI thread, since it may have been destroyed between
        // posting and running.
        getActivity().runOnUiThread(()->{
            if (getActivity() == null || getActivity().isDestroyed()) {
                    return;
                }
            showFloatMenuNow();// 添加悬浮窗
        });
    }


    private void showNextOrSubmitButton() {
        // Once the fetched count reaches globalExerciseLength, next becomes submit and isNext is
        // set; for example, with 10 questions this happens on the tenth.
        if (isNew) {
            this.submitButtonImgView.setVisibility(View.GONE);
            this.nextStemButtonImgView.setVisibility(View.VISIBLE);
            this.btnNot.setVisibility(View.VISIBLE);
            if (practiceDataBeanList.size() == globalExerciseLength) {
                this.isNext = true;
                nextStemButtonImgView.setVisibility(View.GONE);
                submitButtonImgView.setVisibility(View.VISIBLE);
            }
            if (this.isNextFinish) {
                this.btnNot.setVisibility(View.GONE);
            }
        } else {
            if ("practiceTypeTest".equals(this.practiceType)) {
                this.submitButtonImgView.setVisibility(View.GONE);
                this.nextStemButtonImgView.setVisibility(View.VISIBLE);
            } else if ("practiceTypeExercise".equals(this.practiceType)) {
                this.submitButtonImgView.setVisibility(View.VISIBLE);
                this.nextStemButtonImgView.setVisibility(View.GONE);
            }
            this.btnNot.setVisibility(View.VISIBLE);
            if ("practiceTypeTest".equals(this.practiceType) && practiceDataBeanList.size() == globalExerciseLength) {
                this.isNext = true;
                nextStemButtonImgView.setVisibility(View.GONE);
                submitButtonImgView.setVisibility(View.VISIBLE);
            }
            if (practiceDataBeanList.size() == globalExerciseLength) {
                this.btnNot.setVisibility(View.GONE);
            }
        }
    }

    private void showProblemAnalysis(int index) {
        // answerurlList must have an entry at index. The image loads at full size with no disk
        // cache, and a failure shows a placeholder through FAIL_IMG.
        Glide.with(mContext)
                .load(answerurlList.get(index))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        mHandler.sendEmptyMessage(FAIL_IMG);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(mIvProblemAnalysisImg);
    }

    /**
     * 存储用户答案数据
     */
    private void storeUserAnswerData() {
        // Captures the page for the error book first, then writes the current answer into the
        // session.
        AppLog.info("storeUserAnswerData start ");
        this.getErrorBookBitmap();
        int type = getStemType(this.globalIndex);
        /*截取本地画板中的内容，此处最大的问题是，如果本地画板新写了笔画，这里如何处理？ 待解决*/
        if (type != 2 && type != 3) {
            if (this.originalImgBsee64.equals("")) {
                makeAnswerBoardBitmap();
            }
        }
        // Choice and fill answers are stored as text records with the image history cleared. Other
        // types are stored as image history plus a user answer, with the record cleared, so
        // paceageJson2Correct picks the right form.
        if (type == 2) {
            //清楚老的照片数据，现在设置的是选择题的答案
            this.correctContext.putHistory(null, globalIndex);
            this.correctContext.putRecord(globalIndex, this.prepareAnswerJson(selectOrFillAnswer, globalIndex));
        } else if (type == 3) {//填空题
            this.correctContext.putHistory(null, globalIndex);
            this.correctContext.putRecord(globalIndex, this.prepareAnswerJson(packAnwserViewList, globalIndex));
        } else {
            //存放本地画板或照片的数据,覆盖老的照片数据
            this.correctContext.putHistory(this.originalImgBsee64, globalIndex);
            this.correctContext.addUserAnswer(globalIndex, 0, this.originalImgBsee64);
            this.correctContext.putRecord(globalIndex, null);
        }
        AppLog.info("storeUserAnswerData complete ");
    }

    /**
     * 向服务器提交答案
     */
    private void submitAnswer() {
        AppLog.info("right_bottom bottom show submit and clicked ");
        // Stores the answer again before packaging, so the package reflects the latest input.
        this.storeUserAnswerData();
        //按模式打包答案数据后提交批改
        try {
            JSONArray jsonArray = null;
            // Only a test outside the new flow packages every question at once; all other cases
            // package the current question.
            if (isNew) {
                jsonArray = paceageJson2Correct(correctContext, this.globalIndex);
            } else {
                if ("practiceTypeTest".equals(this.practiceType)) {
                    jsonArray = paceageJson2Correct(correctContext, -1);
                } else if ("practiceTypeExercise".equals(this.practiceType)) {
                    jsonArray = paceageJson2Correct(correctContext, this.globalIndex);
                }
            }
            AppLog.info("request to submit answers ");
            this.gotoCorrectionRecords(jsonArray);
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }
    }

    /**
     * 点击提交之后需要执行的操作
     */
    private void submitUserClickmethod() {
        // For drawn answers the board is turned into an image before the dialog, and the preview
        // replaces the board.
        int type = getStemType(globalIndex);
        if (type != 2 && type != 3) {
            if (this.originalImgBsee64.equals("")) {
                makeAnswerBoardBitmap();
            }
            otherUserAnswerLayout.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
        }
        // In the new flow every submission goes through the confirmation dialog.
        if(isNew){
            dialogShow();
        }else{
            if (this.globalIndex == globalExerciseLength - 1 && "practiceTypeTest".equals(this.practiceType)) {
                dialogShow();
            }else{
                packageUserAnswer();
            }
        }
    }

    /**
     * 加粗字体&修改字体大小
     */
    private void textTOSpan(TextView tv, String text) {
        // Enlarges and bolds all but the last character; for example, 12题 gets the spans on 12.
        SpannableString content = new SpannableString(text);
        content.setSpan(new RelativeSizeSpan(2f), 0, content.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        //加粗
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tv.setText(content);
    }

    private void updateBitmap(String base64) {
       // bitmapNum - 1 is the index last sent for capture and picks the evaluationReturnDataList
       // entry the screenshot belongs to; an index outside the list sends nothing. This method
       // does not advance bitmapNum.
       int shotIndex = bitmapNum - 1;
       if(shotIndex < 0 || shotIndex>=evaluationReturnDataList.size())return;
        AppLog.info("updateBitmap start ");
        JSONArray params = new JSONArray();
        JSONObject param = new JSONObject();
        params.put(param);
        try {
            param.put("evaluationExerciseId", evaluationReturnDataList.get(shotIndex).getEvaluationExerciseId());
            param.put("evaluationCorrectResultId", evaluationReturnDataList.get(shotIndex).getId());
            param.put("errorScreenShot", base64);
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
        String url = "/uni/v3/edu/evaluations/" + evaluationBean.getId() + "/aggregations/user-error-screen-shot";
        ApiClient.request(mContext, "POST", url, params, new ApiClient.ApiCallback() {

            @Override
            public void onFailure(int code, String errmsg) {
                AppLog.error("updateBitmap error: " + errmsg);
            }

            @Override
            public void onSuccess(Object obj) {
                AppLog.info("updateBitmap succeed ");
            }

        });
    }

    /**
     * 上报学习状态(开始或结束测评)
     * @param type 1为开始，其他为结束
     */
    private void uploadStudyState(int type) {
        // Reports a study start (type 1) or end (any other value). The event time is set 10
        // seconds before now, and each event gets a random UUID.
        AppLog.info("uploadStudyState start ");
        try {
            String userId = AppInfo.getUserId(mContext);
            JSONObject object = new JSONObject();
            object.put("userId", userId);
            object.put("eventDate", System.currentTimeMillis() - 10000);
            object.put("eventInstanceId", UUID.randomUUID());
            object.put("eventName", "practice");
            object.put("eventDescription", "做题");
            String eventAtion = type ==1 ? "开始":"结束";
            object.put("eventResource", eventAtion + "测评[" + description + "]");
            JSONArray params = new JSONArray().put(object);
            ApiClient.request(mContext, "POST", "/uni/v3/edu/events", params, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String msg) {
                    AppLog.error("uploadStudyState error: " + msg);

                }

                @Override
                public void onSuccess(Object data) {
                    AppLog.info("uploadStudyState succeed ");
                }
            });
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
    }
    /**
     * 更改练习类型(测试 or 练习)
     */
    public void changeType(String type) {
        // Changes only practiceType; views update the next time they are drawn.
        this.practiceType = type;
    }

    /**
     * Counts non-overlapping occurrences of target by recursing on the text after each match. The
     * running total lives in counter, so callers reset it first. For example, aXbXc with target X
     * gives 2: two matches, then a call on c that returns 0 and is ignored.
     */
    public int countStr(String str, String target) {
        if (str == null || TextUtils.isEmpty(str) || target == null || TextUtils.isEmpty(target)) {
            return 0;
        }
        if (str.contains(target)) {
            counter++;
            countStr(str.substring(str.indexOf(target) + target.length()), target);
        } else {
            return 0;
        }
        return counter;
    }

    //当题为错题时，删除该错题本中的该错题
    public void deleteErrorData(String errorBooksId) {
        // Deletes one error-book entry by id; the outcome is only shown as a toast.
        AppLog.info("deleteErrorData " + errorBooksId + " start ");
        String url = "/uni/v3/edu/wrong-books";
        JSONObject param = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            // An empty id falls back to the error-book id stored for the current question.
            if ("".equals(errorBooksId)) {
                ids.put(0, errorDataId.get(globalIndex));
            } else {
                ids.put(0, errorBooksId);
            }
            param.put("ids", ids);
            ApiClient.request(getActivity(), "DELETE", url, param, new ApiClient.ApiCallback() {

                @Override
                public void onFailure(int code, String msg) {
                    AppLog.error("deleteErrorData " + errorBooksId + " error: " + msg);
                    if (getActivity() == null || getActivity().isDestroyed()) {
                        return;
                    }
                    CommonUtils.showToast(getActivity(), "删除失败");
                }

                @Override
                public void onSuccess(Object data) {
                    AppLog.info("deleteErrorData " + errorBooksId + " succeed ");
                    if (getActivity() == null || getActivity().isDestroyed()) {
                        return;
                    }
                    CommonUtils.showToast(getActivity(), "删除成功");
                }
            });
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
    }


    //判断当前题目是否做完
    public boolean getIsFinish() {
        // True once corrections are applied and the set is finished.
        return this.isfinish;
    }

    /**
     * 根据当前题型和拍照结果刷新答题区
     */
    public boolean loadCameraImg() {
        // Runs when the screen comes back, for example from the camera. It reshows the float menu,
        // hides the draft, and sets the board visibility from the held image. When a photo was
        // requested, the first cached bitmap becomes the image answer.
        showFloatMenu(null);
        drawview_draft.setVisibility(View.GONE);
        draft_drawview.setVisibility(View.GONE);
        if (getStemType(globalIndex).intValue() != 2 && getStemType(globalIndex).intValue() != 3) {
            if (!this.originalImgBsee64.equals("")) {
                answerBoard.setVisibility(View.GONE);
            } else {
                if (otherUserAnswerLayout.getVisibility() == View.VISIBLE) {
                    answerBoard.setVisibility(View.VISIBLE);
                } else {
                    answerBoard.setVisibility(View.GONE);
                }
            }
        }
        // After finishing, the board never shows.
        if (isfinish) {
            answerBoard.setVisibility(View.GONE);
        }
        if (this.gotoPhoto) {
            List<Bitmap> list = BitmapCache.getBitmapList();
            if (list.size() > 0) {
                Bitmap bitmap = list.get(0);
                this.originalImgBsee64 = ImageCodec.bitmapToBase64(bitmap);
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
        this.gotoPhoto = false;
        return true;
    }//是新练习还是历史

    public void loadContenInfo() {
        //清理掉旧的fragment
        clearFragment();
        submitButtonImgView.setVisibility(View.GONE);
        contentShowFragment = new ReviewFragment();
        contentShowFragment.setCompactMode(true);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        contentShowFragment.setPageListener(supportFragmentManager);
        Bundle args = new Bundle();
        args.putString("userid", evaluationBean.getUserId());
        args.putString("sessionid", evaluationBean.getId());
        contentShowFragment.setArguments(args);
        fragmentTransaction.add(R.id.bottom_sheet, contentShowFragment);
        bottom_sheet.setVisibility(View.VISIBLE);
        fragmentTransaction.commitNow();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: mContext and mHandler come first, because initView hands mHandler to the
        // web client and initData starts requests whose callbacks use both. Registering with
        // EventBus is undone in onDestroyView.
        view = inflater.inflate(R.layout.new_child_activity_practice, container, false);
        mContext = getActivity();
        mHandler = new MyHandler(this);
        keyboardCursorUtils.setContext(mContext);
        ViewUtil.init(mContext);
        initView();
        initData();
        EventBus.getDefault().register(this);
        return view;
    }


    public void practiceClearCorrect() {
        // Drops the session from the cache, as onDestroy does, so nothing keeps it alive after
        // this call.
        if (correctContext != null) {
            QuizSessionCache.remove(this.evaluationBean.getUserId(), this.evaluationBean.getId());
            this.correctContext = null;
        }
    }

    /**
     * Must be set before loadContenInfo runs or before latexKeyboard opens the editor in LaTeX
     * mode, since both read it.
     */
    public void setFragmentManager(androidx.fragment.app.FragmentManager supportFragmentManager) {
        this.supportFragmentManager = supportFragmentManager;
        this.keyboardCursorUtils.setFragmentManager(this.supportFragmentManager);
    }

    /**
     * Reads every editor except the last three, which initPack adds beyond the blank count, and
     * strips $ signs. For example, 5 editors for 2 blanks send 2 answers.
     */
    private JSONObject prepareAnswerJson(List<LaTexEditView> addViews, int globalIndex) {
        JSONObject jsonAnswer = new JSONObject();
        try {
            PracticeDataBean practiceDataBean = practiceDataBeanList.get(globalIndex);
            jsonAnswer.put("evaluationExerciseId",practiceDataBean.getId());
            jsonAnswer.put("exerciseId", practiceDataBean.getExerciseId());
            jsonAnswer.put("procedureId", practiceDataBean.getExerciseInfo().getProcedureId());
            jsonAnswer.put("correctType", "correctAnswer");
            jsonAnswer.put("answerType", "text");
            JSONArray answers = new JSONArray();
            for (int i = 0; i < addViews.size() - 3; i++) {
                String answer = addViews.get(i).getText().toString().replaceAll("[$]", "");
                answers.put(answer);
            }
            jsonAnswer.put("textAnswers",answers);
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }
        return jsonAnswer;
    }



    /**
     * Holds the fragment weakly and runs on the activity's main looper, so network threads can
     * pass results to UI code. Messages are dropped once the fragment is gone.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<NewPracticeFragment> content;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NewPracticeFragment fragment = content.get();
            if (fragment == null || fragment.getActivity().isDestroyed()) {
                return;
            }
            switch (msg.what) {
                // Code 2 comes from a failed learning-situation record in onPause.
                case 2:
                    fragment.errorDialogShow("查询数据失败,请重新尝试");
                    break;
                case MODE_CREATE_PRACTISE_CALLBACK:
                    fragment.getPracticeInfo();
                    break;
                case GET_PRACTICE_DATA:
                    PracticeDataBean practiceDataBean = (PracticeDataBean) msg.obj;
                    fragment.loadPracticeContent(practiceDataBean);
                    break;
                case CORRECTION_RECORD_DATA:
                    JSONObject object = (JSONObject) msg.obj;
                    fragment.loadWebSocketAcceptMessage(object);
                    break;
                case UPDATA_PAGE:
                    // obj is a boxed Integer, unboxed here.
                    int position = (int) msg.obj;
                    fragment.changePage(position);
                    break;
                case NO_TOPIC:
                    // No more questions: the set shrinks to what was fetched and the evaluation's
                    // capacity is updated. isSubmit is cleared, so finishing polls the corrections
                    // instead of posting again.
                    if (fragment.isNew) {
                        //新练习
                        fragment.globalExerciseLength = fragment.practiceDataBeanList.size();
                        fragment.evaluationBean.setCapacity(fragment.globalExerciseLength);
                        fragment.isSubmit = false;
                        fragment.isNext = true;
                        fragment.closeGifCorrect();
                        fragment.loadProgressBarImg();
                        fragment.submitButtonImgView.setVisibility(View.VISIBLE);
                        fragment.img_chiose_stem.setVisibility(View.GONE);
                        fragment.nextStemButtonImgView.setVisibility(View.GONE);
                    } else {
                        //历史练习
                        fragment.getCorrectionRecords();
                        fragment.chronometer.stop();
                        fragment.time = fragment.chronometer.getText().toString();
                        fragment.img_chiose_stem.setVisibility(View.GONE);
                        fragment.nextStemButtonImgView.setVisibility(View.GONE);
                        fragment.closeGifCorrect();
                    }
                    break;
                case GOTO_EVALUATION_ACTIVITY:
                    fragment.gotoEvaluationActivity();
                    break;
                case REQUEST_TEST_RESULT_SUCCESS:
                    fragment.closeGifCorrect();
                    if ("practiceTypeTest".equals(fragment.practiceType)) {
                        fragment.viewReport.setVisibility(View.VISIBLE);
                        fragment.exerciseResultDialogShow();
                    } else {
                        if (fragment.globalIndex == fragment.globalExerciseLength - 1) {
                            fragment.viewReport.setVisibility(View.VISIBLE);
                            fragment.exerciseResultDialogShow();
                        }
                    }
                    break;
                case REQUEST_TEST_RESULT_FAILED:
                    fragment.requestTestResultData();
                    break;
                case GET_LAYOUT_BITMAP:
                    //下载错误解析图片
                    String url = (String) msg.obj;
                    // updateBitmap reads bitmapNum - 1 before getErrorDataBitmap moves bitmapNum
                    // on, so these two calls must stay in this order.
                    fragment.updateBitmap(url);
                    fragment.getErrorDataBitmap();
                    break;
                case FAIL_IMG:
                    fragment.mIvProblemAnalysisImg.setImageDrawable(fragment.mContext.getDrawable(R.drawable.wjt));
                    break;
                case UPDATA_ERROR:
                    // Redraws the current page so that its error-book icons pick up the new ids.
                    fragment.changePage(fragment.globalIndex);
                    break;
                default:
            }
        }

        private MyHandler(NewPracticeFragment fragment) {
            // Needs the fragment attached, since it takes the activity's main looper.
            super(fragment.getActivity().getMainLooper());
            this.content = new WeakReference<>(fragment);
        }
    }

    /**
     * @descriptionr 序号Adapter
     */
    public class SerialNumberAdapter extends RecyclerView.Adapter<SerialNumberViewHolder> {
        /**
         * Progress strip with num items: one per question plus an optional placeholder. needMore
         * turns the last item into the more-questions image while the set is unfinished.
         */
        private Context context;
        private int num;
        private boolean needMore;

        public SerialNumberAdapter(Context context, int num) {
            this.context = context;
            this.num = num;
        }

        @Override
        public int getItemCount() {
            return num;
        }

        public void setNeedMore(boolean needMore) {
            this.needMore = needMore;
        }

        public void upData(int num) {
            this.num = num;
        }

        @Override
        public void onBindViewHolder(SerialNumberViewHolder holder, @SuppressLint("RecyclerView") int i) {
            holder.serial_number_text.setText(String.valueOf(i + 1));
            // Each bind rebuilds the map from question index to its first correction.
            Map<Integer, Map<Integer, JSONObject>> correctJsons = correctContext.getCorrectJsons();
            Map<Integer, JSONObject> correctJsonObj = new HashMap<>();
            for (Integer indexId : correctJsons.keySet()) {
                correctJsonObj.put(indexId, correctJsons.get(indexId).get(0));
            }
            List<Integer> key = new ArrayList<>();
            key.addAll(correctJsonObj.keySet());
            Collections.sort(key);
            try {
                JSONObject jsonObject = correctJsonObj.get(i);
                // The current question gets the blue marker plus a result icon. The others are
                // coloured by result: green for OK, red for wrong or unanswered, orange for half
                // right, and blue when there is no correction yet.
                if (i == globalIndex) {
                    //当前题
                    holder.serial_number_img.setImageResource(R.drawable.serial_shadow_blue);
                    holder.serial_number_text.setTextColor(context.getColor(R.color.white));
                    if (jsonObject != null && !jsonObject.isNull("matchresult")) {
                        String matchresult = jsonObject.getString("matchresult").replaceAll("_GPT", "");
                        if ("OK".equals(matchresult)) {
                            holder.serial_number_noAnswer.setVisibility(View.GONE);
                            holder.serial_number_answer.setVisibility(View.VISIBLE);
                            holder.serial_number_answer.setImageResource(R.mipmap.img_zhengque);
                        } else if ("ERROR_NOANSWER".equals(matchresult)) {
                            holder.serial_number_noAnswer.setVisibility(View.VISIBLE);
                            holder.serial_number_answer.setVisibility(View.GONE);
                            holder.serial_number_noAnswer.setImageResource(R.mipmap.img_weizuo);
                        } else if ("OKANDERROR".equals(matchresult)) {
                            holder.serial_number_noAnswer.setVisibility(View.GONE);
                            holder.serial_number_answer.setVisibility(View.VISIBLE);
                            holder.serial_number_answer.setImageResource(R.mipmap.img_bandui);
                        } else {
                            holder.serial_number_noAnswer.setVisibility(View.GONE);
                            holder.serial_number_answer.setVisibility(View.VISIBLE);
                            holder.serial_number_answer.setImageResource(R.mipmap.img_cuowu);
                        }
                    } else {
                        holder.serial_number_noAnswer.setVisibility(View.GONE);
                        holder.serial_number_answer.setVisibility(View.GONE);
                    }
                } else {
                    if (jsonObject != null && !jsonObject.isNull("matchresult")) {
                        String matchresult = jsonObject.getString("matchresult").replaceAll("_GPT", "");
                        if ("OK".equals(matchresult)) {
                            holder.serial_number_answer.setVisibility(View.VISIBLE);
                            holder.serial_number_answer.setImageResource(R.mipmap.img_zhengque);
                            holder.serial_number_text.setTextColor(context.getColor(R.color.text_green));
                            holder.serial_number_img.setImageResource(R.drawable.shape_oval_g15_b1_white);
                            holder.serial_number_noAnswer.setVisibility(View.GONE);
                        } else if ("ERROR_NOANSWER".equals(matchresult)) {
                            holder.serial_number_answer.setVisibility(View.GONE);
                            holder.serial_number_noAnswer.setImageResource(R.mipmap.img_weizuo);
                            holder.serial_number_text.setTextColor(context.getColor(R.color.practice_red));
                            holder.serial_number_img.setImageResource(R.drawable.shape_oval_r15_b1_white);
                            holder.serial_number_noAnswer.setVisibility(View.VISIBLE);
                        } else if ("OKANDERROR".equals(matchresult)) {
                            holder.serial_number_answer.setVisibility(View.VISIBLE);
                            holder.serial_number_answer.setImageResource(R.mipmap.img_bandui);
                            holder.serial_number_text.setTextColor(context.getColor(R.color.orange_f73));
                            holder.serial_number_img.setImageResource(R.drawable.shape_oval_r15_b1_white);
                            holder.serial_number_noAnswer.setVisibility(View.GONE);
                        } else {
                            holder.serial_number_answer.setVisibility(View.VISIBLE);
                            holder.serial_number_answer.setImageResource(R.mipmap.img_cuowu);
                            holder.serial_number_text.setTextColor(context.getColor(R.color.practice_red));
                            holder.serial_number_img.setImageResource(R.drawable.shape_oval_r15_b1_white);
                            holder.serial_number_noAnswer.setVisibility(View.GONE);
                        }
                    } else {
                        holder.serial_number_answer.setVisibility(View.GONE);
                        holder.serial_number_noAnswer.setVisibility(View.GONE);
                        holder.serial_number_text.setTextColor(context.getColor(R.color.deepblue));
                        holder.serial_number_img.setImageResource(R.drawable.shape_oval_b15_b1_white);
                    }
                }

                if (getItemCount() - 1 == i) {
                    if (needMore && !isfinish) {
                        holder.serial_number_img.setImageResource(R.mipmap.img_gengduoti);
                        holder.serial_number_text.setText("");
                    }
                }
                // Taps navigate only after the set is finished and corrections are applied, and
                // never to the question already shown. The current answer is stored before the
                // switch.
                holder.itemView.setOnClickListener(v -> {
                    if (isfinish && isNextFinish && globalIndex != i) {
                        storeUserAnswerData();
                        if (mHandler != null) {
                            mHandler.sendMessage(mHandler.obtainMessage(UPDATA_PAGE, i));
                        }
                    }
                });
            } catch (JSONException e) {
                Log.e("DaldeRa", "exception", e);
            }
        }

        @Override
        public SerialNumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recyclerview_serial_number, viewGroup, false);
            return new SerialNumberViewHolder(itemView);
        }


    }

    /**
     * 序号ViewHolder
     */
    public class SerialNumberViewHolder extends RecyclerView.ViewHolder {
        public TextView serial_number_text;
        public ImageView serial_number_img;
        public ImageView serial_number_noAnswer;
        public ImageView serial_number_answer;

        /**
         * Holds the number text, its background, and two result icons: one for unanswered and one
         * for graded.
         */
        public SerialNumberViewHolder(View itemView) {
            super(itemView);
            serial_number_text = itemView.findViewById(R.id.serial_number_text);
            serial_number_img = itemView.findViewById(R.id.serial_number_img);
            serial_number_noAnswer = itemView.findViewById(R.id.serial_number_noAnswer);
            serial_number_answer = itemView.findViewById(R.id.serial_number_answer);

        }
    }


    /**
     * @description 相关知识点点ViewHolder
     */
    public static class RelatedKgViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvName;

        public RelatedKgViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.layout_exercise_related_kg_tv_name);
        }
    }

    /**
     * @description 相关知识点 适配器
     */
    public static class RelatedKgAdapter extends RecyclerView.Adapter<RelatedKgViewHolder> {
        /**
         * Lists related knowledge points. A tap asks the server where that point sits in the
         * personal knowledge order and opens the graph screen with the reply.
         */
        private String subject;
        private String period;
        private List<ExerciseInfo.RelatedKgInfo> data;
        private String globalVersion;
        private Activity context;

        public RelatedKgAdapter(Activity context, String version, String period, String subject, List<ExerciseInfo.RelatedKgInfo> data) {
            this.context = context;
            globalVersion = version;
            this.period = period;
            this.subject = subject;
            this.data = data;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<ExerciseInfo.RelatedKgInfo> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull RelatedKgViewHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.mTvName.setText(data.get(position).name);
            holder.itemView.setOnClickListener(v -> {
                //查看知识图谱
                final String ruleUri = data.get(position).uri;
                loadMapByKgUri(ruleUri);
            });
        }

        @Override
        public RelatedKgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_exercise_related_kg_item, parent, false);
            return new RelatedKgViewHolder(itemView);
        }

        /**
         * 根据kguri查看知识图谱
         */
        public void loadMapByKgUri(final String ruleUri) {
            AppLog.info("loadMapByKgUri " + ruleUri + " start ");
            try {
                JSONObject request = new JSONObject();
                request.put("superioruri", ruleUri);
                request.put("pressname", this.globalVersion);
                ApiClient.post(context, "/uni/v3/edu/kg/personal-kno-order", request, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (!(data instanceof JSONObject)) {
                            return;
                        }
                        JSONObject jsonObject = (JSONObject) data;
                        AppLog.info("loadMapByKgUri " + ruleUri + " succeed ");
                        try {
                            // A message or msg field in the reply is treated as an error text and
                            // shown as a toast. An empty object also counts as a failure.
                            if (!jsonObject.isNull("message")) {
                                Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } else if (!jsonObject.isNull("msg")) {
                                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                if (jsonObject.length() > 0) {
                                    Intent intent = new Intent(context, NewKGActivity.class);
                                    intent.putExtra("kgcontent", jsonObject.toString());
                                    intent.putExtra("subject", subject);
                                    intent.putExtra("globalVersion", globalVersion);
                                    intent.putExtra("period", period);
                                    intent.putExtra("fromPage", "EvaluationReport");
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(context, "根据该知识点获取图谱位置失败!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("DaldeRa", "exception", e);
                        }
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        AppLog.error("loadMapByKgUri " + ruleUri + " error: " + error);
                        // A failure with code -1 additionally shows a tip dialog; other failures
                        // are only logged.
                        if (code == -1) {
                            context.runOnUiThread(() -> new TipDialog(context));
                        }
                    }
                });
            } catch (JSONException e) {
                Log.e("DaldeRa", "exception", e);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(UpdatePracticeMessage message) {
        int position = message.getPosition();
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(UPDATA_PAGE, position));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When the set was not completed through corrections, leaving still records the elapsed
        // time and ends the evaluation.
        if (!isNextFinish) {
            time = chronometer.getText().toString();
            addExercisesRecord();
            endEvaluation();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the session from the cache, destroys and detaches the WebView, and clears
        // pending handler messages. Setting mHandler to null makes late network callbacks return
        // early.
        if (this.correctContext != null) {
            QuizSessionCache.remove(this.evaluationBean.getUserId(), this.evaluationBean.getId());
            this.correctContext = null;
        }
        if (idWebView != null) {
            idWebView.destroy();
            ViewGroup parent = (ViewGroup) idWebView.getParent();
            if (parent != null) {
                parent.removeView(idWebView);
            }
            idWebView = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;

    }


    @Override
    public void onPause() {
        // Hides the float menu and the test result dialog, reports the study end, and records the
        // learning situation for kguri. A failed record shows an error dialog through message code
        // 2.
        if (floatMenu != null) {
            floatMenu.hide();
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        uploadStudyState(2);
        try {
            JSONObject request = new JSONObject();
            request.put("subject", subject);
            request.put("businessDiversion", "personal");
            JSONArray array = new JSONArray();
            array.put(kguri);
            request.put("uri", array);
            ApiClient.post(mContext.getApplicationContext(), "/uni/v3/edu/learning-situation/record", request, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(Object data) {
                }

                @Override
                public void onFailure(int code, String error) {
                    if (mHandler == null) {
                        return;
                    }
                    mHandler.sendEmptyMessage(2);
                }
            });
        } catch (JSONException e) {
            Log.w("DaldeRa", "swallowed JSONException", e);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delays the start report by 10 seconds; mHandler must already exist, which onCreateView
        // ensures.
        mHandler.postDelayed(() -> onResumeDelayed(), 10000L);
    }}
