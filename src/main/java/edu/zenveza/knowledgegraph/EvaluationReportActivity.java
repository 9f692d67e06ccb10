/*
 * Shows the report for one evaluation, whose EvaluationBean arrives in the launching intent, and
 * exports it as a shareable PDF. initData fills the header and placeholders, then starts three
 * requests whose callbacks set completion flags and post coded messages to
 * EvaluationReportHandler, which redraws sections and chains follow-ups: records lead to
 * difficulty levels, point names to mastery degrees, an empty or failed point lookup to chapters.
 * The scored result is polled for up to two minutes. The loading overlay hides only when all five
 * flags are true. Printing snapshots views on the main thread, builds the PDF on an executor, then
 * uploads it for a QR code.
 */
package edu.zenveza.knowledgegraph;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.ImgRelation.CircleProgressView;
import com.ralvirix.common.bean.AiIntelTestRecordInfo;
import com.ralvirix.common.bean.EvaluationBean;
import com.ralvirix.common.bean.ExerciseQuestInfo;
import com.ralvirix.common.bean.KnowledgePointResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfDocumentInfo;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.properties.TextAlignment;

import edu.zenveza.knowledgegraph.Bean.ChaptersMasteryDegreeResult;
import edu.zenveza.knowledgegraph.Bean.UpdatePracticeMessage;

import feature.study.learning.TextbookLoader;
import app.course.model.TextbookListBean;
import app.edu.floatmenu.FloatMenu;
import app.edu.floatmenu.PracticeWebViewClient;
import base.app.util.ExecutorHolder;

import lib.base.common.AppDialog;
import lib.base.common.user.AppInfo;
import app.ui.TipDialog;
import com.app.common.share.wechat.WeChatShareUtil;
import lib.base.common.util.CommonUtils;
import shared.base.common.util.DateUtils;
import lib.base.common.data.FileUtils;
import lib.base.net.http.ApiClient;
import app.res.LayoutIds;
import app.res.ViewIds;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 测评报告界面
 */
public class EvaluationReportActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "EvaluationReportActivity";
    /**
     * Message codes for EvaluationReportHandler, grouped three per request as success, failure and
     * empty; the handler's switch dispatches on them, so each new code needs a matching case there
     * or it only hides the overlay.
     */
    private static final int REQUEST_CORRECT_RECORD_RESULT_SUCCESS = 101;
    private static final int REQUEST_CORRECT_RECORD_RESULT_FAILED = 102;
    private static final int REQUEST_CORRECT_RECORD_RESULT_EMPTY = 103;
    private static final int REQUEST_KG_POINT_MASTERY_DEGREE_SUCCESS = 104;
    private static final int REQUEST_KG_POINT_MASTERY_DEGREE_FAILED = 105;
    private static final int REQUEST_KG_POINT_MASTERY_DEGREE_EMPTY = 106;
    private static final int REQUEST_EVALUATE_KG_POINT_NAME_SUCCESS = 107;
    private static final int REQUEST_EVALUATE_KG_POINT_NAME_FAILED = 108;
    private static final int REQUEST_EVALUATE_KG_POINT_NAME_EMPTY = 109;
    private static final int REQUEST_EVALUATE_QUEST_DIFFICULT_SUCCESS = 110;
    private static final int REQUEST_EVALUATE_QUEST_DIFFICULT_FAILED = 111;
    private static final int REQUEST_EVALUATE_QUEST_DIFFICULT_EMPTY = 112;
    private static final int REQUEST_EVALUATE_RESULT_SUCCESS = 113;
    private static final int REQUEST_EVALUATE_RESULT_FAILED = 114;
    /**
     * Two minutes in milliseconds (2 × 60 × 1000 = 120000); the handler compares the time since
     * mStartTime with this before polling the evaluation result again.
     */
    private static final long REQUEST_EVALUATION_RESULT_MAX_TIME = 2 * 60 * 1000;

    private ImageView mLlBack;
    private ImageView mIvPrint;
    private ImageView mIvHome;
    private ImageView mIvSchedule;
    private NestedScrollView mNestedScrollView;
    private TextView mTvSubject;
    private TextView mTvGrade;
    private TextView mTvDuration;
    private TextView mTvDateTime;
    private TextView mTvScore;
    private TextView mTvOverallTip;
    private CircleProgressView mCpAccuracy;
    private CircleProgressView mCpKnowledgePoints;
    private CircleProgressView mCpDuration;
    private TextView mTvAccuracy;
    private TextView mTvKnowledgePoints;
    private TextView mTvTestDuration;
    private RecyclerView mRvTestResult;
    private ImageView mIvGrade;
    private TextView mTvEASubject;
    private TextView mTvEAQuestNum;
    private TextView mTvEAKnowledgeNum;
    private TextView mTvEATotalScore;
    private TextView mTvEASCore;
    private TextView mTvEAKnowledgePointsTitle;
    private RecyclerView mRvEAKnowledgePoints;
    private TextView mTvEAShowAll;
    private CircleProgressView mCpEAMasterLevel;
    private CircleProgressView mCpEAAccuracy;
    private TextView mTvEAMasterLevel;
    private TextView mTvEAAccuracy;
    private TextView mTvEAMasteryOverall;
    private TextView mTvEAAccuracyOverall;
    private TableRow mTrEAEasy;
    private TableRow mTrEASimple;
    private TableRow mTrEANormal;
    private TableRow mTrEAComplex;
    private TableRow mTrEADifficult;
    private TextView mTvEAEasyQuestionNum;
    private TextView mTvEAEasyScorePercent;
    private TextView mTvEAEasyCorrectNum;
    private TextView mTvEAEasyIncorrectNum;
    private TextView mTvEAEasyCorrectAccuracy;
    private TextView mTvEASimpleQuestionNum;
    private TextView mTvEASimpleScorePercent;
    private TextView mTvEASimpleCorrectNum;
    private TextView mTvEASimpleIncorrectNum;
    private TextView mTvEASimpleCorrectAccuracy;
    private TextView mTvEANormalQuestionNum;
    private TextView mTvEANormalScorePercent;
    private TextView mTvEANormalCorrectNum;
    private TextView mTvEANormalIncorrectNum;
    private TextView mTvEANormalCorrectAccuracy;
    private TextView mTvEAComplexQuestionNum;
    private TextView mTvEAComplexScorePercent;
    private TextView mTvEAComplexCorrectNum;
    private TextView mTvEAComplexIncorrectNum;
    private TextView mTvEAComplexCorrectAccuracy;
    private TextView mTvEADifficultQuestionNum;
    private TextView mTvEADifficultScorePercent;
    private TextView mTvEADifficultCorrectNum;
    private TextView mTvEADifficultIncorrectNum;
    private TextView mTvEADifficultCorrectAccuracy;
    private TextView mTvEAWeakPointsTitle;
    private TableLayout mTlEAWeakPointsTitle;
    private RecyclerView mRvEAWeakPoints;
    private RecyclerView mRvEAErrorBook;
    private TextView mTvEAErrorBookTitle;
    private View mTvEAErrorBookDivide;
    private FrameLayout mFlProgress;
    private ImageView mIvProgress;
    /**
     * Compared against "history": that value makes the error book use server screenshot URLs and
     * turns a grid tap into a throttled toast instead of returning to practice.
     */
    private String mFromPage;
    /**
     * Today's dated folder under the app files directory, set by checkDownloadFiles; the PDF path
     * is built from it, so it must be set before that path is derived.
     */
    private String mLocalDirPath;
    /**
     * Stays null until a poll returns an item whose score is not -1; the result-rendering method
     * and the duration ring's label both depend on it being set.
     */
    private EvaluationBean mTestScoreInfo = null;
    /**
     * The bean from the intent; the handler, the PDF builder, the schedule requests and the map
     * loader all read its id, subject, period or textbook version.
     */
    private EvaluationBean mTestResultInfo;
    /**
     * Parsed knowledge-point or chapter names; it is replaced on each successful name request, so
     * after a chapter fallback it holds chapter names.
     */
    private KnowledgePointResult mKnowledgePointResult;
    /**
     * Completion flags for the five request chains; hideProgress waits for all of them, so each
     * failure or empty path must set its flag or the overlay stays up.
     */
    private boolean mCorrectionRecordComplete = false;
    private boolean mEvaluationResultComplete = false;
    private boolean mKgPointMasterDegreeComplete = false;
    /**
     * Whether the knowledge list shows all names or only the first 30; the print action sets it to
     * true so the PDF table gets every name.
     */
    private boolean mShowAllKgPoints = false;
    private boolean mEvaluationKgNameComplete = false;
    private boolean mEvaluationQuestDifficult = false;
    /**
     * True when point names could not be used and chapters stand in; then the knowledge count and
     * ring come from chapters instead of points.
     */
    private boolean mKgPointsEmpty = false;
    /**
     * Start of the current polling run; 0 means no run is active, so only the first request of a
     * run stamps it and a graded result resets it.
     */
    private long mStartTime = 0;
    private KnowledgePointAdapter mKnowledgePointAdapter;
    private WeaknessPointAdapter mWeaknessPointAdapter;
    private EvaluationAdapter mEvaluationAdapter;
    /**
     * One entry per correction record, in server order; difficulty levels are written into these
     * same objects later, and both result renderers read them.
     */
    private List<ExerciseQuestInfo> mExerciseQuestInfoList;
    /**
     * Error-book adapter for screenshot URLs (type 0), used for history reports; the other one
     * below shows cached bitmaps (type 1) otherwise.
     */
    private ErrorBookAdapter<String> mErrorBookStrAdapter;
    private ErrorBookAdapter<Bitmap> mErrorBookBtAdapter;
    /**
     * Path and name of the finished PDF, set by onPdfCreated only after generation succeeds; the
     * share button refuses to act while either is null or empty.
     */
    private String filePath;
    private String fileName;
    private AppDialog mScheduleDialog;
    private PopupWindow mPopUpWindow;
    /**
     * Chosen study minutes; 0 means nothing picked yet, and the confirm button rejects that value.
     */
    private Integer selectedTime = 0;
    private ImageView mDialogIvQRCode;
    private ImageView mDialogClQRCodeBigPic;
    private FloatMenu mFloatMenu;
    /**
     * File name without extension, also drawn in each page header; the path below appends ".pdf"
     * to it inside mLocalDirPath.
     */
    private String mPdfFileName;
    private String mPdfFilePath;
    /**
     * Set in initData and cleared in onDestroy; request callbacks test it for null so replies that
     * arrive after destruction post nothing.
     */
    private EvaluationReportHandler mHandler;

    /**
     * Timestamp pattern stored as the PDF creator field: year, month, day, hour and minute joined
     * by underscores.
     */
    private static final String defaultTimePattern = "yyyy_MM_dd_HH_mm";
    /**
     * Chinese date pattern printed on the cover page below the student name.
     */
    private static final String chineseTimePattern = "yyyy年MM月dd日";
    /**
     * Margin in PDF points used by the page event handler for the header text, the two rules and
     * the page number position.
     */
    private static final float pageMarginSize = 32;
    /**
     * Colours for the PDF: titles, body text, table borders and section headings, given as 0 to
     * 255 RGB components.
     */
    private static final Color title_color = new DeviceRgb(68, 91, 141);
    private static final Color text_color = new DeviceRgb(102, 102, 102);
    private static final Color table_color = new DeviceRgb(218, 218, 218);
    private static final Color content_color = new DeviceRgb(51, 51, 51);

    /**
     * Reads the intent, fills the header, puts placeholders in every analysis field and starts the
     * first three requests. It writes to views, so initView must run before it; each early return
     * leaves the screen with those placeholders and no requests sent.
     */
    @SuppressLint({"SetTextI18n", "ResourceType", "UseCompatLoadingForDrawables"})
    private void initData() {

        // Created here rather than in onCreate; onResume calls show on it without a null check, so
        // this must run before the first resume.
        mFloatMenu = new FloatMenu(EvaluationReportActivity.this);
        // The handler binds to the thread that creates it, which is the main thread inside
        // onCreate, so its messages always update views on the UI thread.
        mHandler = new EvaluationReportHandler(EvaluationReportActivity.this);

        // Must run before mPdfFilePath is built below, because that path starts with
        // mLocalDirPath.
        checkDownloadFiles();

        Intent intent = getIntent();
        if (intent == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        // Source page marker; "history" switches the error book and grid click behaviour in
        // updateUIByEvaluationResultData.
        mFromPage = bundle.getString("data_from_page");
        // From API 33 the typed getSerializable overload is used; older releases need the untyped
        // call and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mTestResultInfo = bundle.getSerializable("ai_intelligent_select_test_data", EvaluationBean.class);
        } else {
            mTestResultInfo = (EvaluationBean) bundle.getSerializable("ai_intelligent_select_test_data");
        }

        // Without the bean there is no evaluation id, so nothing below can run; no requests start
        // and the handler never receives a message.
        if (mTestResultInfo == null) return;

        // The nickname becomes part of the PDF file name; a missing or blank nickname gives the
        // fixed fallback, while absent user info leaves the name empty.
        JSONObject mUserInfo = AppInfo.getUserInfo(this);
        String mUserName = "";
        if (mUserInfo != null) {

            try {
                mUserName = mUserInfo.getString("nickname");
            } catch (JSONException e) {
                Log.e("SampleLearning", "exception", e);
            }

            if (mUserName.isEmpty()) {
                mUserName = "未命名";
            }
        }

        // Press name of the textbook edition, or an empty string when no matching edition is
        // found; it is shown before the textbook name and used in the file name.
        String mGlobalVersionPress = getGlobalVersionPress(mTestResultInfo.getSubject(), mTestResultInfo.getPeriod(), mTestResultInfo.getTextbookVersion());
        // The format string takes five values in this order: user name, press, subject name,
        // textbook and formatted creation date.
        mPdfFileName = String.format(getString(R.string.evaluation_report_export_file_name), mUserName, mGlobalVersionPress, Discipline.getSubjectName(mTestResultInfo.getSubject()),
                mTestResultInfo.getTextbook(), CommonUtils.formatDate(mTestResultInfo.getCreatedDate()));
        // The file is written into today's folder, so a report printed on another day goes into
        // that day's folder.
        mPdfFilePath = mLocalDirPath + "/" + mPdfFileName + ".pdf";

        mTvSubject.setText(Discipline.getSubjectName(mTestResultInfo.getSubject()));
        mTvGrade.setText(mGlobalVersionPress + mTestResultInfo.getTextbook());
        // A creation time of 0 or less shows nothing instead of a formatted date.
        mTvDateTime.setText(mTestResultInfo.getCreatedDate() > 0 ? CommonUtils.formatDateTime(mTestResultInfo.getCreatedDate()) : "");
        // Duration arrives in milliseconds, the unit formatDuration takes.
        mTvDuration.setText(CommonUtils.formatDuration(mTestResultInfo.getDuration()));
        // A score of -1 means grading has not finished; the header shows a question mark until the
        // polled result replaces it.
        mTvScore.setText(mTestResultInfo.getScore() != -1 ? String.valueOf(mTestResultInfo.getScore()) : "？");

        int gradeImgId;
        int gradeTipId;
        // Grades: 85 and above is A, 60 to 84 is B, anything lower is C. A score of 72 gets the B
        // image and tip; an ungraded -1 shows C until the real score arrives.
        if (mTestResultInfo.getScore() >= 85) {
            gradeImgId = R.mipmap.img_grade_a;
            gradeTipId = R.string.evaluation_report_grade_overall_tip_a;
        } else if (mTestResultInfo.getScore() >= 60) {
            gradeImgId = R.mipmap.img_grade_b;
            gradeTipId = R.string.evaluation_report_grade_overall_tip_b;
        } else {
            gradeImgId = R.mipmap.img_grade_c;
            gradeTipId = R.string.evaluation_report_grade_overall_tip_c;
        }
        mIvGrade.setImageDrawable(getDrawable(gradeImgId));
        mTvOverallTip.setText(getText(gradeTipId));

        // Every analysis field starts as "-" and every optional section starts hidden; the update
        // methods overwrite them as each request returns.
        mTvEASubject.setText(Discipline.getSubjectName(mTestResultInfo.getSubject()));
        mTvEAQuestNum.setText("-");
        mTvEAKnowledgeNum.setText("-");
        // The total score is always shown as 100.
        mTvEATotalScore.setText(String.valueOf(100));
        mTvEASCore.setText(mTestResultInfo.getScore() != -1 ? String.valueOf(mTestResultInfo.getScore()) : "-");

        mTvEAKnowledgePointsTitle.setVisibility(View.GONE);
        mRvEAKnowledgePoints.setVisibility(View.GONE);
        mTvEAShowAll.setVisibility(View.GONE);
        // Both rings start at zero progress; the real values animate in once result data and
        // mastery degrees arrive.
        mCpEAMasterLevel.setProgressWithAnimation(0, 1000);
        mCpEAAccuracy.setProgressWithAnimation(0, 1000);
        // Both summary strings take two values; dashes fill them until real counts are known.
        mTvEAMasteryOverall.setText(String.format(getString(R.string.knowledge_mastery_overall), "-", "-"));
        mTvEAAccuracyOverall.setText(String.format(getString(R.string.test_accuracy_overall), "-", "-"));
        mTvEAEasyQuestionNum.setText("-");
        mTvEAEasyScorePercent.setText("-");
        mTvEAEasyCorrectNum.setText("-");
        mTvEAEasyIncorrectNum.setText("-");
        mTvEAEasyCorrectAccuracy.setText("-");
        mTvEASimpleQuestionNum.setText("-");
        mTvEASimpleScorePercent.setText("-");
        mTvEASimpleCorrectNum.setText("-");
        mTvEASimpleIncorrectNum.setText("-");
        mTvEASimpleCorrectAccuracy.setText("-");
        mTvEANormalQuestionNum.setText("-");
        mTvEANormalScorePercent.setText("-");
        mTvEANormalCorrectNum.setText("-");
        mTvEANormalIncorrectNum.setText("-");
        mTvEANormalCorrectAccuracy.setText("-");
        mTvEAComplexQuestionNum.setText("-");
        mTvEAComplexScorePercent.setText("-");
        mTvEAComplexCorrectNum.setText("-");
        mTvEAComplexIncorrectNum.setText("-");
        mTvEAComplexCorrectAccuracy.setText("-");
        mTvEADifficultQuestionNum.setText("-");
        mTvEADifficultScorePercent.setText("-");
        mTvEADifficultCorrectNum.setText("-");
        mTvEADifficultIncorrectNum.setText("-");
        mTvEADifficultCorrectAccuracy.setText("-");
        mTvEAWeakPointsTitle.setVisibility(View.GONE);
        mTlEAWeakPointsTitle.setVisibility(View.GONE);
        mRvEAWeakPoints.setVisibility(View.GONE);
        mTvEAErrorBookTitle.setVisibility(View.GONE);
        mTvEAErrorBookDivide.setVisibility(View.GONE);
        mRvEAErrorBook.setVisibility(View.GONE);

        Log.i(TAG, "start request network data!");
        String userId = AppInfo.getUserId(this);
        String evaluationId = mTestResultInfo.getId();

        // Both ids are needed by every request URL; if either is empty the screen stays on
        // placeholders.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(evaluationId)) {
            Log.e(TAG, "initData userId or evaluationId is empty");
            return;
        }

        // All three start together and finish in any order; each calls showProgress, and the
        // renderers check their own flags so the last arrival draws complete data.
        requestCorrectionRecordsData(userId, evaluationId);
        requestEvaluationResultData(userId, evaluationId);
        requestEvaluationKgName(1, userId, evaluationId);
    }

    /**
     * 初始化本地文件目录
     */
    private void checkDownloadFiles() {
        // One subfolder per day, named yyyy-MM-dd, under intelligenttest in the app files
        // directory. The folder name does not depend on the evaluation, so every report made that
        // day lands in the same folder.
        String localDirPath = getFilesDir().getAbsolutePath() + "/intelligenttest/";
        mLocalDirPath = localDirPath + DateUtils.format("yyyy-MM-dd");
        File localFileDir = new File(mLocalDirPath);
        // Only on the first visit of a day: FileUtils.deleteExpiredFiles runs in the background on
        // the parent folder, and the new folder is created immediately.
        if (!localFileDir.exists()) {
            // The cleanup runs on the shared executor, so it does not block onCreate; it gets the
            // parent folder and the argument 7.
            ExecutorHolder.getExecutor().submit(()->FileUtils.deleteExpiredFiles(localDirPath, 7));
            localFileDir.mkdirs();
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {

        // Binds every view used by the screen and the PDF export; all later methods assume these
        // fields are set.
        mLlBack = findViewById(R.id.activity_evaluation_report_ll_back);
        mIvPrint = findViewById(R.id.activity_evaluation_report_iv_print);
        mIvHome = findViewById(R.id.activity_evaluation_report_iv_home);
        mIvSchedule = findViewById(R.id.activity_evaluation_report_iv_schedule);
        mNestedScrollView = findViewById(R.id.activity_evaluation_report_nest_sv);
        mTvSubject = findViewById(R.id.activity_evaluation_report_tv_subject);
        mTvGrade = findViewById(R.id.activity_evaluation_report_tv_grade);
        mTvDuration = findViewById(R.id.activity_evaluation_report_tv_duration);
        mTvDateTime = findViewById(R.id.activity_evaluation_report_tv_date);
        mTvScore = findViewById(R.id.activity_evaluation_report_overall_analysis_tv_score);
        mTvOverallTip = findViewById(R.id.activity_evaluation_report_overall_analysis_tv_tip);
        mCpAccuracy = findViewById(R.id.activity_evaluation_report_overall_analysis_cp_accuracy);
        mCpKnowledgePoints = findViewById(R.id.activity_evaluation_report_overall_analysis_cp_knowledge);
        mCpDuration = findViewById(R.id.activity_evaluation_report_overall_analysis_cp_duration);
        mTvAccuracy = findViewById(R.id.activity_evaluation_report_overall_analysis_tv_accuracy);
        mTvKnowledgePoints = findViewById(R.id.activity_evaluation_report_overall_analysis_tv_knowledge);
        mTvTestDuration = findViewById(R.id.activity_evaluation_report_overall_analysis_tv_duration);
        mRvTestResult = findViewById(R.id.activity_evaluation_report_overall_analysis_rv_result);
        mIvGrade = findViewById(R.id.activity_evaluation_report_grade_rate_iv_grade);
        mTvEASubject = findViewById(R.id.activity_evaluation_report_ea_tv_subject);
        mTvEAQuestNum = findViewById(R.id.activity_evaluation_report_ea_tv_quest_num);
        mTvEAKnowledgeNum = findViewById(R.id.activity_evaluation_report_ea_tv_knowledge_num);
        mTvEATotalScore = findViewById(R.id.activity_evaluation_report_ea_tv_total_score);
        mTvEASCore = findViewById(R.id.activity_evaluation_report_ea_tv_score);
        mTvEAKnowledgePointsTitle = findViewById(R.id.activity_evaluation_report_ea_tv_knowledge_title);
        mRvEAKnowledgePoints = findViewById(R.id.activity_evaluation_report_ea_rv_knowledge_points);
        mTvEAShowAll = findViewById(R.id.activity_evaluation_report_ea_tv_show_all);
        // Initial label is "show all"; onClick swaps it with "pick up" as the list expands and
        // collapses.
        mTvEAShowAll.setText(getString(R.string.knowledge_point_show_all));
        mCpEAMasterLevel = findViewById(R.id.activity_evaluation_report_ea_cp_knowledge_mastery_level);
        mCpEAAccuracy = findViewById(R.id.activity_evaluation_report_ea_cp_accuracy);
        mTvEAMasterLevel = findViewById(R.id.activity_evaluation_report_ea_tv_knowledge_mastery_level);
        mTvEAAccuracy = findViewById(R.id.activity_evaluation_report_ea_tv_accuracy);
        mTvEAMasteryOverall = findViewById(R.id.activity_evaluation_report_ea_tv_knowledge_mastery_overall);
        mTvEAAccuracyOverall = findViewById(R.id.activity_evaluation_report_ea_tv_accuracy_overall);
        mTrEAEasy = findViewById(R.id.activity_evaluation_report_ea_tr_easy_degree);
        mTrEASimple = findViewById(R.id.activity_evaluation_report_ea_tr_simple_degree);
        mTrEANormal = findViewById(R.id.activity_evaluation_report_ea_tr_normal_degree);
        mTrEAComplex = findViewById(R.id.activity_evaluation_report_ea_tr_complex_degree);
        mTrEADifficult = findViewById(R.id.activity_evaluation_report_ea_tr_difficult_degree);
        mTvEAEasyQuestionNum = findViewById(R.id.activity_evaluation_report_ea_tv_question_num1);
        mTvEAEasyScorePercent = findViewById(R.id.activity_evaluation_report_ea_tv_score_percent1);
        mTvEAEasyCorrectNum = findViewById(R.id.activity_evaluation_report_ea_tv_correct_num1);
        mTvEAEasyIncorrectNum = findViewById(R.id.activity_evaluation_report_ea_tv_incorrect_num1);
        mTvEAEasyCorrectAccuracy = findViewById(R.id.activity_evaluation_report_ea_tv_correct_accuracy1);
        mTvEASimpleQuestionNum = findViewById(R.id.activity_evaluation_report_ea_tv_question_num2);
        mTvEASimpleScorePercent = findViewById(R.id.activity_evaluation_report_ea_tv_score_percent2);
        mTvEASimpleCorrectNum = findViewById(R.id.activity_evaluation_report_ea_tv_correct_num2);
        mTvEASimpleIncorrectNum = findViewById(R.id.activity_evaluation_report_ea_tv_incorrect_num2);
        mTvEASimpleCorrectAccuracy = findViewById(R.id.activity_evaluation_report_ea_tv_correct_accuracy2);
        mTvEANormalQuestionNum = findViewById(R.id.activity_evaluation_report_ea_tv_question_num3);
        mTvEANormalScorePercent = findViewById(R.id.activity_evaluation_report_ea_tv_score_percent3);
        mTvEANormalCorrectNum = findViewById(R.id.activity_evaluation_report_ea_tv_correct_num3);
        mTvEANormalIncorrectNum = findViewById(R.id.activity_evaluation_report_ea_tv_incorrect_num3);
        mTvEANormalCorrectAccuracy = findViewById(R.id.activity_evaluation_report_ea_tv_correct_accuracy3);
        mTvEAComplexQuestionNum = findViewById(R.id.activity_evaluation_report_ea_tv_question_num4);
        mTvEAComplexScorePercent = findViewById(R.id.activity_evaluation_report_ea_tv_score_percent4);
        mTvEAComplexCorrectNum = findViewById(R.id.activity_evaluation_report_ea_tv_correct_num4);
        mTvEAComplexIncorrectNum = findViewById(R.id.activity_evaluation_report_ea_tv_incorrect_num4);
        mTvEAComplexCorrectAccuracy = findViewById(R.id.activity_evaluation_report_ea_tv_correct_accuracy4);
        mTvEADifficultQuestionNum = findViewById(R.id.activity_evaluation_report_ea_tv_question_num5);
        mTvEADifficultScorePercent = findViewById(R.id.activity_evaluation_report_ea_tv_score_percent5);
        mTvEADifficultCorrectNum = findViewById(R.id.activity_evaluation_report_ea_tv_correct_num5);
        mTvEADifficultIncorrectNum = findViewById(R.id.activity_evaluation_report_ea_tv_incorrect_num5);
        mTvEADifficultCorrectAccuracy = findViewById(R.id.activity_evaluation_report_ea_tv_correct_accuracy5);
        mTvEAWeakPointsTitle = findViewById(R.id.activity_evaluation_report_ea_tv_weak_point_title);
        mTlEAWeakPointsTitle = findViewById(R.id.activity_evaluation_report_ea_tl_weak_point);
        mRvEAWeakPoints = findViewById(R.id.activity_evaluation_report_ea_rv_weak_points);
        mTvEAErrorBookTitle = findViewById(R.id.activity_evaluation_report_ea_tv_error_book_title);
        mTvEAErrorBookDivide = findViewById(R.id.activity_evaluation_report_ea_v_error_book_divide);
        mRvEAErrorBook = findViewById(R.id.activity_evaluation_report_ea_rv_error_book);

        mFlProgress = findViewById(R.id.activity_evaluation_report_fl_progress);
        mIvProgress = findViewById(R.id.activity_evaluation_report_iv_progress);
        // The overlay starts hidden because showProgress does nothing when it is already visible.
        mFlProgress.setVisibility(View.GONE);

        // Each ring gets the label view its animation text goes to and a maximum of 100; the
        // percentage listeners divide by that maximum.
        mCpAccuracy.setTextView(mTvAccuracy);
        mCpAccuracy.setMaxNum(100);
        mCpAccuracy.setAssociated(true);
        mCpKnowledgePoints.setTextView(mTvKnowledgePoints);
        mCpKnowledgePoints.setMaxNum(100);
        mCpKnowledgePoints.setAssociated(false);
        mCpDuration.setTextView(mTvTestDuration);
        mCpDuration.setMaxNum(100);
        mCpDuration.setAssociated(false);
        mCpEAMasterLevel.setTextView(mTvEAMasterLevel);
        mCpEAMasterLevel.setMaxNum(100);
        mCpEAMasterLevel.setAssociated(true);
        mCpEAAccuracy.setTextView(mTvEAAccuracy);
        mCpEAAccuracy.setMaxNum(100);
        mCpEAAccuracy.setAssociated(true);
    }

    /**
     * 初始化控件监听
     */
    private void initListener() {
        mLlBack.setOnClickListener(this);
        mIvPrint.setOnClickListener(this);
        mIvHome.setOnClickListener(this);
        mIvSchedule.setOnClickListener(this);
        mTvEAShowAll.setOnClickListener(this);
        // Label for the accuracy ring: the animated value as a percentage with two decimals. With
        // updateNumber 75, maxNum 100 and interpolatedTime 0.5 the label reads 37.5%; at the end
        // of the animation it reads 75.0%.
        mCpAccuracy.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public String howToChangeText(float interpolatedTime, float updateNumber, float maxNum) {
                return new BigDecimal(interpolatedTime * updateNumber * 100 / maxNum).setScale(2, RoundingMode.HALF_UP).floatValue() + "%";
            }

            @Override
            public void howTiChangeProgressColor(Paint mPaint, float interpolatedTime, float updateNumber, float maxNum) {
            }
        });
        // The knowledge ring shows a plain count with the unit suffix, not a percentage, and does
        // not follow the animation's progress.
        mCpKnowledgePoints.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public String howToChangeText(float interpolatedTime, float updateNumber, float maxNum) {
                return ((int) updateNumber) + "个";
            }

            @Override
            public void howTiChangeProgressColor(Paint mPaint, float interpolatedTime, float updateNumber, float maxNum) {
            }
        });
        // The duration ring's label is the formatted duration from mTestScoreInfo; the ring is
        // only animated in updateUIByEvaluationResultData, after that field has been set.
        mCpDuration.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public String howToChangeText(float interpolatedTime, float updateNumber, float maxNum) {
                return CommonUtils.formatDuration(mTestScoreInfo.getDuration());
            }

            @Override
            public void howTiChangeProgressColor(Paint mPaint, float interpolatedTime, float updateNumber, float maxNum) {
            }
        });
        // Same percentage label as the accuracy ring, for the accuracy ring in the analysis
        // section.
        mCpEAAccuracy.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public String howToChangeText(float interpolatedTime, float updateNumber, float maxNum) {
                return new BigDecimal(interpolatedTime * updateNumber * 100 / maxNum).setScale(2, RoundingMode.HALF_UP).floatValue() + "%";
            }

            @Override
            public void howTiChangeProgressColor(Paint mPaint, float interpolatedTime, float updateNumber, float maxNum) {
            }
        });
        // Same percentage label, for the mastery ring; its value is the average mastery computed
        // from the mastery degrees.
        mCpEAMasterLevel.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public String howToChangeText(float interpolatedTime, float updateNumber, float maxNum) {
                return new BigDecimal(interpolatedTime * updateNumber * 100 / maxNum).setScale(2, RoundingMode.HALF_UP).floatValue() + "%";
            }

            @Override
            public void howTiChangeProgressColor(Paint mPaint, float interpolatedTime, float updateNumber, float maxNum) {
            }
        });
    }

    /**
     * Routes taps for back, print, home, schedule and the show-all toggle; the other views have no
     * listener from this class.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_evaluation_report_ll_back:
                // Fast-click guard so a double tap does not finish twice.
                if (CommonUtils.isFastClick()) return;
                finish();
                break;
            // Print disables itself until the share dialog is dismissed and shows the overlay,
            // which hideProgress will only remove once all five request flags are true.
            case R.id.activity_evaluation_report_iv_print:
                if (CommonUtils.isFastClick()) return;
                Log.e(TAG, "onClick : " + System.currentTimeMillis());
                mIvPrint.setClickable(false);
                showProgress();
                // The list is expanded first so the PDF table and snapshots include every
                // knowledge point; the 100 ms delay lets the new rows lay out before the views are
                // drawn. It is left expanded after printing.
                if (!mShowAllKgPoints) {
                    mShowAllKgPoints = true;
                    mTvEAShowAll.setText(getString(R.string.knowledge_point_pick_up));
                    updateUIByEvaluationKgNames();
                    mNestedScrollView.postInvalidate();
                    mHandler.postDelayed(()-> showShareDialog(mPdfFilePath), 100);
                } else {
                    showShareDialog(mPdfFilePath);
                }
                break;
            // Opens the main screen of the app by explicit component name and closes this report.
            case R.id.activity_evaluation_report_iv_home:
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getPackageName(), "edu.zenveza.learningmachineandroidapp.MainActivity"));
                startActivity(intent);
                finish();
                break;
            // Toggles the expanded state. When collapsing, the scroll correction is delayed 100 ms
            // so it measures heights after the shorter list has been laid out.
            case R.id.activity_evaluation_report_ea_tv_show_all:
                mShowAllKgPoints = !mShowAllKgPoints;
                if (!mShowAllKgPoints) {
                    mTvEAShowAll.setText(getString(R.string.knowledge_point_show_all));
                    mHandler.postDelayed(()->calculateViewHeight(), 100);
                }else {
                    mTvEAShowAll.setText(getString(R.string.knowledge_point_pick_up));
                }
                updateUIByEvaluationKgNames();
                break;
            case R.id.activity_evaluation_report_iv_schedule:
                showScheduleDialog();
                break;
        }
    }

    /**
     * 收起知识点后，滚动到知识点列表下方的位置
     */
    private void calculateViewHeight() {

        // Scrolls to just below the knowledge-point list after it collapses. It adds the heights
        // of every child of the scroll container except the last, then, inside that last
        // ConstraintLayout, its first two children and whichever knowledge title, list and toggle
        // are visible. With 300 and 500 above, 80 and 60 for the first two, 40 for the title, 600
        // for the list and 50 for the toggle, it scrolls to 1631 plus the status bar height.
        int totalHeight = 0;
        // The casts require a LinearLayout as the scroll view's only child and a ConstraintLayout
        // as its last child; another layout would throw here.
        LinearLayout nestedContainer = (LinearLayout) mNestedScrollView.getChildAt(0);
        for (int i = 0; i < nestedContainer.getChildCount(); i++) {
            View childView = nestedContainer.getChildAt(i);
            if (i != (nestedContainer.getChildCount() - 1)) {
                totalHeight += childView.getHeight();
            }
        }
        ConstraintLayout cl = (ConstraintLayout) nestedContainer.getChildAt(nestedContainer.getChildCount() - 1);
        if (cl != null) {
            View childView1 = cl.getChildAt(0);
            View childView2 = cl.getChildAt(1);
            totalHeight += (childView1.getHeight() + childView2.getHeight());

            if (mTvEAKnowledgePointsTitle.getVisibility() == View.VISIBLE) {
                totalHeight += mTvEAKnowledgePointsTitle.getHeight();
            }
            if (mRvEAKnowledgePoints.getVisibility() == View.VISIBLE) {
                totalHeight += mRvEAKnowledgePoints.getHeight();
            }
            if (mTvEAShowAll.getVisibility() == View.VISIBLE) {
                totalHeight += mTvEAShowAll.getHeight();
            }
            mNestedScrollView.scrollTo(0, totalHeight + 1 + CommonUtils.getStatusBarHeight(getResources()));
        }
    }

    /**
     * Sets up the share helper and window, inflates the layout, then binds views, attaches
     * listeners and loads data, in that order because each step uses fields the previous one set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatShareUtil.init(this);
        CommonUtils.initWindow(getWindow());
        setContentView(R.layout.activity_evaluation_report);

        initView();
        initListener();
        initData();
    }

    /**
     * Builds the share dialog and starts PDF generation at once; the share and QR controls work
     * off fields that the generation callback fills later.
     */
    private void showShareDialog(String filePath) {
        AppDialog shareDialog = new AppDialog(this, R.style.mydialog);
        shareDialog.setContentView(R.layout.share_dialog);

        ViewGroup clWechat = shareDialog.findViewById(R.id.share_dialog_wechat);
        ViewGroup clQRCode = shareDialog.findViewById(R.id.share_dialog_QRCode);
        ViewGroup clQRCodeBig = shareDialog.findViewById(R.id.share_dialog_QRCode_big);
        mDialogClQRCodeBigPic = shareDialog.findViewById(R.id.share_dialog_QRCode_big_pic);
        ImageView ivBigCancel = shareDialog.findViewById(R.id.share_dialog_QRCode_big_cancel);
        mDialogIvQRCode = shareDialog.findViewById(R.id.share_dialog_iv_qrcode);

        // Returns at once: generation runs on the executor, and on success onPdfCreated and
        // getShareQRCode fill the fields the buttons below rely on.
        createPdfFile(filePath);

        // Uses this.filePath, set only after generation succeeds, not the parameter of the same
        // name; until then a tap only shows a "still generating" toast.
        clWechat.setOnClickListener(v -> {
            if (fileName == null || this.filePath == null || fileName.isEmpty() || this.filePath.isEmpty()) {
                CommonUtils.showToast(this, "文件生成中，请稍后！");
                return;
            }
            shareToWechat(this.filePath, fileName);
        });
        // The large QR panel covers the dialog, so the two buttons are made unclickable until its
        // cancel icon restores them.
        clQRCode.setOnClickListener(v -> {
            clQRCodeBig.setVisibility(View.VISIBLE);
            clWechat.setClickable(false);
            clQRCode.setClickable(false);
        });
        ivBigCancel.setOnClickListener(v -> {
            clQRCodeBig.setVisibility(View.GONE);
            clWechat.setClickable(true);
            clQRCode.setClickable(true);
        });
        // Print was disabled when the tap started; dismissal is the only place that makes it
        // clickable again.
        shareDialog.setOnDismissListener(dialog -> mIvPrint.setClickable(true));

        shareDialog.show();
    }

    private void showScheduleDialog() {

        // The adapter only exists once mastery degrees returned at least one weak entry, so
        // without it there is nothing to plan.
        if (mWeaknessPointAdapter == null) {
            CommonUtils.showToast(this, "暂无薄弱点,无法生成学习计划！");
            return;
        }
        // The dialog object is kept in a field because the schedule success callback dismisses it.
        mScheduleDialog = new AppDialog(this, R.style.mydialog);
        mScheduleDialog.setContentView(R.layout.dialog_evaluation_schedule);
        // Size in pixels from the screen size: on a 1920 by 1200 screen the width is 1284 and the
        // height 999.
        WindowManager.LayoutParams params = mScheduleDialog.getWindow().getAttributes();
        params.width = (int)(CommonUtils.getScreenWidth(this) * 0.669);
        params.height = (int)(CommonUtils.getScreenHeight(this) * 0.833);

        // Reset so a time picked in an earlier dialog does not carry over.
        selectedTime = 0;
        // Checkbox order Monday to Sunday; the confirm handler sends index plus one, so Monday is
        // day 1 and Sunday day 7.
        List<CheckBox> cbList = new ArrayList<>();
        cbList.add(mScheduleDialog.findViewById(R.id.cb_monday));
        cbList.add(mScheduleDialog.findViewById(R.id.cb_tuesday));
        cbList.add(mScheduleDialog.findViewById(R.id.cb_wednesday));
        cbList.add(mScheduleDialog.findViewById(R.id.cb_thursday));
        cbList.add(mScheduleDialog.findViewById(R.id.cb_friday));
        cbList.add(mScheduleDialog.findViewById(R.id.cb_saturday));
        cbList.add(mScheduleDialog.findViewById(R.id.cb_sunday));
        ViewGroup cl = mScheduleDialog.findViewById(R.id.cl_time);
        TextView tvConfirm = mScheduleDialog.findViewById(R.id.tv_confirm);
        TextView tvCancel = mScheduleDialog.findViewById(R.id.tv_cancel);

        // Requested before the dialog shows; the reply fills the title, weak-point count, minutes
        // and days once it arrives.
        getTotalTime(mScheduleDialog);

        // Checks run in order: days, then time, then weak points, and only the first failing
        // reason is toasted. Checking Monday, Wednesday and Friday with 60 minutes sends days [1,
        // 3, 5] and timeMinutes 60.
        tvConfirm.setOnClickListener(v-> {
            ArrayList<Integer> bacWeekDay = new ArrayList<>();
            for (int i = 0; i < cbList.size(); i++) {
                if (cbList.get(i).isChecked()) {
                    bacWeekDay.add(i + 1);
                }
            }
            if (bacWeekDay.isEmpty() || selectedTime == 0 ||
                    mWeaknessPointAdapter == null || mWeaknessPointAdapter.getMData().isEmpty()) {

                if (bacWeekDay.isEmpty()) {
                    CommonUtils.showToast(this, "请选择计划学习的日期！");
                }else if (selectedTime == 0) {
                    CommonUtils.showToast(this, "请选择计划学习的时间！");
                }else {
                    CommonUtils.showToast(this, "暂无薄弱知识点！");
                }
                return;
            }
            mScheduleDialog.dismiss();
            getEvaluationSchedule(bacWeekDay, selectedTime);
        });

        tvCancel.setOnClickListener(v-> mScheduleDialog.dismiss());

        cl.setOnClickListener(v-> showPopUpWindow(mScheduleDialog));

        mScheduleDialog.show();
    }

    private void getTotalTime(AppDialog scheduleDialog) {
        // A "#" in the first weak entry's uri marks chapter uris; only that entry decides, and
        // evaluationScheduleContent uses the same rule for uriType.
        String params = mWeaknessPointAdapter.getMData().get(0).uri.contains("#") ? "/chapters" : "/kgPoints";
        String url = "/uni/v3/edu/learning-schedule/evaluation/" + mTestResultInfo.getId() + "/learning-duration" + params;

        // The request body is a JSON array of every weak uri, in adapter order.
        JSONArray uriArray = new JSONArray();
        for (ChaptersMasteryDegreeResult.MasteryDegrees masteryDegrees : mWeaknessPointAdapter.getMData()) {
            uriArray.put(masteryDegrees.uri);
        }

        ApiClient.request(this, "POST", url, uriArray, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errCode, final String message) {

            }

            @Override
            public void onSuccess(Object total) {
                // A non-numeric reply gives 0. The value is divided by 60 for minutes, then
                // minutes by 60 per day for the "middle" period and by 45 otherwise: 5400 gives 90
                // minutes, which is 1 day for middle and 2 days for any other period.
                runOnUiThread(()-> {
                    int value = 0;
                    if (total instanceof Number) {
                        value = ((Number) total).intValue();
                    }

                    TextView tvMin = scheduleDialog.findViewById(R.id.tv_study_min);
                    TextView tvDay = scheduleDialog.findViewById(R.id.tv_study_day);
                    TextView tvNum = scheduleDialog.findViewById(R.id.tv_weak_num);

                    TextView tvTitle = scheduleDialog.findViewById(R.id.tv_title);

                    // Only these five subjects set a title; any other subject keeps the title from
                    // the layout.
                    switch (mTestResultInfo.getSubject()) {
                        case "english":
                            tvTitle.setText("英语学习计划生成");
                            break;
                        case "physics":
                            tvTitle.setText("物理学习计划生成");
                            break;
                        case "math":
                            tvTitle.setText("数学学习计划生成");
                            break;
                        case "chemistry":
                            tvTitle.setText("化学学习计划生成");
                            break;
                        case "chinese":
                            tvTitle.setText("语文学习计划生成");
                            break;
                    }


                    tvNum.setText(String.valueOf(mWeaknessPointAdapter.getMData().size()));
                    int min = value / 60;
                    tvMin.setText(String.valueOf(min));
                    if (mTestResultInfo.getPeriod().equals("middle")) {
                        tvDay.setText(String.valueOf(min / 60));
                    }else {
                        tvDay.setText(String.valueOf(min / 45));
                    }
                });
            }
        });
    }

    private void showPopUpWindow(AppDialog dialog) {
        // Offers study durations in a drop-down under the time field. The popup is square, as wide
        // and as tall as that field, shifted 30 px left and 10 px down.
        View contentView = LayoutInflater.from(this).inflate(R.layout.evaluation_schedule_popup_window, null);

        mPopUpWindow = new PopupWindow(
                contentView, dialog.findViewById(R.id.cl_time).getWidth(), dialog.findViewById(R.id.cl_time).getWidth());
        mPopUpWindow.setContentView(contentView);
        mPopUpWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mPopUpWindow.setOutsideTouchable(true);
        // Not focusable, so the dialog behind keeps input while outside taps close the popup.
        mPopUpWindow.setFocusable(false);
        mPopUpWindow.showAsDropDown(dialog.findViewById(R.id.cl_time), -30, 10);
        ListView scheduleLv = contentView.findViewById(R.id.evaluation_schedule_lv);

        List<Integer> timeList = new ArrayList<>();
        // Options from 30 to 240 minutes in steps of 15, which gives 15 entries: 30, 45, 60 up to
        // 240.
        for (int i = 30; i <= 240; i+=15) {
            timeList.add(i);
        }
        List<String> list = new ArrayList<>();
        for (int i : timeList) {
            list.add(i + "分钟");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        scheduleLv.setAdapter(adapter);
        // Stores the minutes behind the chosen row in selectedTime and shows its label in the
        // dialog's time field.
        scheduleLv.setOnItemClickListener((parent, view1, position, id) -> {
            setSelectedTime(timeList.get(position));
            ((TextView)dialog.findViewById(R.id.time)).setText(list.get(position));
            mPopUpWindow.dismiss();
        });
    }
    private void setSelectedTime(Integer selectedTime) {
        this.selectedTime = selectedTime;
    }

    /**
     * Posts the plan for this evaluation; on failure a toast asks for a retry, on success the
     * dialog is dismissed and a toast confirms.
     */
    private void getEvaluationSchedule(ArrayList<Integer> bacWeekDay, int selectedTime) {
        ApiClient.post(this, "/uni/v3/edu/learning-schedule/evaluation/" + mTestResultInfo.getId(), evaluationScheduleContent(bacWeekDay, selectedTime), new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errCode, final String message) {
                runOnUiThread(()-> {
                    CommonUtils.showToast(EvaluationReportActivity.this, "计划生成失败，请重新生成！");
                });
            }

            @Override
            public void onSuccess(Object object) {
                runOnUiThread(()->{
                    mScheduleDialog.dismiss();
                    CommonUtils.showToast(EvaluationReportActivity.this, "计划生成成功！");
                });

            }
        });
    }

    /**
     * Request body with the chosen days, minutes and whether the weak uris are chapters or
     * knowledge points. A JSONException returns null instead of a body.
     */
    private JSONObject evaluationScheduleContent(ArrayList<Integer> bacWeekDay, int selectedTime) {
        JSONObject params = new JSONObject();
        try {
            params.put("days", new JSONArray(bacWeekDay));
            params.put("timeMinutes", selectedTime);
            // Same first-entry rule as in getTotalTime, so both requests agree on the uri type.
            params.put("uriType", mWeaknessPointAdapter.getMData().get(0).uri.contains("#") ? "chapters" : "kgPoints");

            return params;
        }catch (JSONException e) {
            return null;
        }
    }

    /**
     * Uploads the finished PDF with the user id and turns the returned text into a QR code shown
     * in both the small and the enlarged image. Both callbacks return early if the activity is
     * finishing or destroyed, so no toast or image load reaches a dead screen.
     */
    private void getShareQRCode() {
        ApiClient.upload(this, "/uni/v3/edu/resources/upLoadAndroidResource", new File(filePath), AppInfo.getUserId(this), new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errCode, final String message) {
                runOnUiThread(()-> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    CommonUtils.showToast(EvaluationReportActivity.this, "获取二维码失败！");
                });
            }

            @Override
            public void onSuccess(Object object) {
                runOnUiThread(()-> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // Only a JSONObject reply is read; its "result" string becomes the QR content,
                    // and other replies leave it empty.
                    String content = "";
                    if (object instanceof JSONObject){
                        JSONObject result = (JSONObject) object;
                        content = result.optString("result");
                    }
                    // Drops the first and last character, so a value like [abc] becomes abc;
                    // strings of two characters or fewer are kept as they are.
                    if (content != null && content.length() > 2){
                        content = content.substring(1, content.length() - 1);
                    }
                    // 350 by 350 pixels; a null bitmap leaves both image views unchanged.
                    Bitmap bm = generateQRCodeBitmap(content, 350, 350);
                    if (bm != null) {

                        Glide.with(EvaluationReportActivity.this)
                                .load(bm)
                                .into(mDialogIvQRCode);

                        Glide.with(EvaluationReportActivity.this)
                                .load(bm)
                                .into(mDialogClQRCodeBigPic);
                    }
                });
            }
        });
    }

    /**
     * 根据内容生成二维码图片
     */
    private Bitmap generateQRCodeBitmap(String content, int width, int height) {
        // Encodes content as a UTF-8 QR code and draws it into an ARGB bitmap. Each set module
        // becomes a black pixel and each clear one white, row by row, so pixel (x, y) sits at
        // index y × width + x. An encoding failure returns null.
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int matrixWidth = bitMatrix.getWidth();
            int matrixHeight = bitMatrix.getHeight();
            int[] pixels = new int[matrixWidth * matrixHeight];
            for (int y = 0; y < matrixHeight; y++) {
                for (int x = 0; x < matrixWidth; x++) {
                    pixels[y * matrixWidth + x] = bitMatrix.get(x, y) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, matrixWidth, matrixHeight);
            return bitmap;
        } catch (WriterException e) {
            Log.e("SampleLearning", "exception", e);
            return null;
        }
    }

    /**
     * 获取教材版本对应的出版社
     * @param subjectEName 科目
     * @param period 学段
     * @param localversion 本地版本
     * @return 与本地版本匹配的全局版本的出版社
     */
    private String getGlobalVersionPress(String subjectEName, String period, String localversion) {
        // Finds the press for a textbook edition: loads the edition list for the period and
        // subject, then returns the press of the first entry whose globalversion equals
        // localversion. An empty subject or period, no list, or no match gives an empty string.
        // For example, if the second entry's globalversion matches, its press is returned at once
        // and later entries are not read.
        String globalVersionPress = "";
        if (TextUtils.isEmpty(subjectEName) || TextUtils.isEmpty(period)) {
            Log.e(TAG, "RecordAdapter_getGlobalVersionPress: subjectEName or period is empty");
        } else {
            TextbookListBean subjectBooksBean = TextbookLoader.load(EvaluationReportActivity.this, period, subjectEName);
            if (subjectBooksBean != null && !subjectBooksBean.data.isEmpty()) {
                for (int i = 0; i < subjectBooksBean.data.size(); i++) {
                    if (!TextUtils.isEmpty(subjectBooksBean.data.get(i).globalversion) &&
                            subjectBooksBean.data.get(i).globalversion.equals(localversion)) {
                        return subjectBooksBean.data.get(i).press;
                    }
                }
                Log.e(TAG, "RecordAdapter_getGlobalVersionPress: cannot find a version");
            } else {
                Log.e(TAG, "RecordAdapter_getGlobalVersionPress: subjectBooksBean is empty");
            }
        }
        return globalVersionPress;
    }

    /**
     * 获取纠错记录结果数据
     */
    private void requestCorrectionRecordsData(String userId, String evaluationId) {
        // Fetches the correction record of every exercise in the evaluation. A non-empty array is
        // parsed first and may start the difficulty request; only then is success posted.
        showProgress();
        String url = "/uni/v3/edu/evaluations/"+evaluationId+"/exercises/correction-records?evaluationExerciseIds=";
        ApiClient.get(this, url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errCode, final String message) {
                Log.e(TAG, "requestCorrectionRecordsData_onFailure: " + message);
                // On failure the difficulty request will never be sent, so its flag is set here
                // too, or the overlay would never hide.
                mCorrectionRecordComplete = true;
                mEvaluationQuestDifficult = true;
                if (mHandler == null) return;
                mHandler.sendEmptyMessage(REQUEST_CORRECT_RECORD_RESULT_FAILED);
            }

            @Override
            public void onSuccess(Object object) {
                // Set before the handler check so the flag is correct even when no message can be
                // posted.
                mCorrectionRecordComplete = true;
                if (mHandler == null) return;
                if (object instanceof JSONArray) {
                    JSONArray recordArray = (JSONArray) object;
                    // An empty array or a reply that is not an array counts as empty, and the
                    // difficulty flag is set because no ids exist to ask about.
                    if (recordArray.length() > 0) {
                        parseCorrectionRecordsData(recordArray);
                        mHandler.sendEmptyMessage(REQUEST_CORRECT_RECORD_RESULT_SUCCESS);
                    } else {
                        mEvaluationQuestDifficult = true;
                        mHandler.sendEmptyMessage(REQUEST_CORRECT_RECORD_RESULT_EMPTY);
                    }
                } else {
                    mEvaluationQuestDifficult = true;
                    mHandler.sendEmptyMessage(REQUEST_CORRECT_RECORD_RESULT_EMPTY);
                }
            }
        });
    }

    /**
     * 获取测评结果数据
     */
    private void requestEvaluationResultData(String userId, String evaluationId) {
        // Polls the evaluation list filtered by this id until the first item carries a score. Each
        // failure or ungraded reply schedules REQUEST_EVALUATE_RESULT_FAILED after 500 ms, and the
        // handler either polls again or, once two minutes have passed since mStartTime, finishes
        // the activity.
        showProgress();
        String url = "/uni/v3/edu/evaluations?offset=0&limit=10&evaluationId=" + evaluationId;
        // Only the first poll of a run stamps the start, so the two-minute limit counts from the
        // first attempt, not the latest.
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
        ApiClient.get(this, url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errCode, final String message) {
                Log.e(TAG, "requestEvaluationResultData_onFailure: " + message);
                if (mHandler == null) return;
                mHandler.sendEmptyMessageDelayed(REQUEST_EVALUATE_RESULT_FAILED, 500);
            }

            @Override
            public void onSuccess(Object object) {
                // A reply that is not a JSON object ends the callback without any message.
                if (!(object instanceof JSONObject)) return;
                JSONObject testResult = (JSONObject) object;
                Log.i(TAG, "requestEvaluationResultData_onResponse: " + testResult.toString());
                if (mHandler == null) return;
                AiIntelTestRecordInfo aiIntelTestRecordInfo = new Gson().fromJson(String.valueOf(testResult), AiIntelTestRecordInfo.class);
                if (aiIntelTestRecordInfo == null || aiIntelTestRecordInfo.items == null || aiIntelTestRecordInfo.items.isEmpty()) {
                    mHandler.sendEmptyMessageDelayed(REQUEST_EVALUATE_RESULT_FAILED, 500);
                } else {
                    List<EvaluationBean> testInfoList = aiIntelTestRecordInfo.items;
                    // Only the first item is used; the URL filters by evaluation id.
                    mTestScoreInfo = testInfoList.get(0);
                    // -1 means still being graded: the field is cleared so the renderers keep
                    // waiting, and another poll is scheduled.
                    if (mTestScoreInfo.getScore() == -1) {
                        mTestScoreInfo = null;
                        mHandler.sendEmptyMessageDelayed(REQUEST_EVALUATE_RESULT_FAILED, 500);
                    } else {
                        // Clearing mStartTime ends this polling run, so any later run starts a new
                        // two-minute window.
                        mStartTime = 0;
                        mEvaluationResultComplete = true;
                        mHandler.sendEmptyMessage(REQUEST_EVALUATE_RESULT_SUCCESS);
                    }
                }
            }
        });
    }

    /**
     * 获取各章节或知识点的掌握程度
     */
    private void requestKgPointMasteryDegree(boolean isChapter, String userId, String evaluationId) {
        // Fetches mastery per chapter or per knowledge point, depending on which kind of names the
        // name request returned. The flag is set on every outcome, including a reply that is not a
        // JSON object.
        showProgress();
        String url = "/uni/v3/edu/evaluations/" + evaluationId + "/aggregations/" + (isChapter ? "chapters-mastery-degree" : "kg-points-mastery-degree");
        ApiClient.get(this, url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errCode, final String message) {
                Log.e(TAG, "requestKgPointMasteryDegree_onFailure: " + message);
                mKgPointMasterDegreeComplete = true;
                if (mHandler == null) return;
                mHandler.sendEmptyMessage(REQUEST_KG_POINT_MASTERY_DEGREE_FAILED);
            }

            @Override
            public void onSuccess(Object object) {
                mKgPointMasterDegreeComplete = true;
                if (mHandler == null) return;
                if (!(object instanceof JSONObject)) {
                    mHandler.sendEmptyMessage(REQUEST_KG_POINT_MASTERY_DEGREE_EMPTY);
                    return;
                }
                ChaptersMasteryDegreeResult masteryDegreeResult = new Gson().fromJson(String.valueOf(object), ChaptersMasteryDegreeResult.class);
                if (masteryDegreeResult == null || masteryDegreeResult.masteryDegrees == null || masteryDegreeResult.masteryDegrees.isEmpty()) {
                    mHandler.sendEmptyMessage(REQUEST_KG_POINT_MASTERY_DEGREE_EMPTY);
                } else {
                    // The parsed result travels in the message, so the handler renders exactly
                    // this reply.
                    mHandler.sendMessage(mHandler.obtainMessage(REQUEST_KG_POINT_MASTERY_DEGREE_SUCCESS, masteryDegreeResult));
                }
            }
        });
    }

    /**
     * 获取测评涉及知识点
     */
    public void requestEvaluationKgName(int kgEvaluateCode, String userId, String evaluationId) {
        // Asks for the names covered by the evaluation: code 1 for knowledge points, code 2 for
        // chapters (needChapters true). Code 1 replies that are empty or failed make the handler
        // retry with code 2; a successful reply of either kind starts the matching mastery
        // request.
        try {
            JSONObject params = new JSONObject();
            params.put("evaluationId", evaluationId);
            params.put("businessDiversion", "common");
            params.put("needChapters", kgEvaluateCode == 2);

            showProgress();
            ApiClient.post(this, "/uni/v3/edu/evaluations/kg-name", params, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int errCode, final String message) {
                    Log.i(TAG, "requestEvaluationKgName_onFailure: " + message);
                    // errCode -1 leaves the flag false and only shows TipDialog; any other error
                    // counts as complete with no point names, so chapters are used.
                    mEvaluationKgNameComplete = (errCode != -1);
                    if (errCode != -1) {
                        mKgPointsEmpty = true;
                    }
                    if (mHandler == null) return;
                    if (errCode == -1) {
                        runOnUiThread(()-> new TipDialog(EvaluationReportActivity.this));
                    } else {
                        // The tag tells the handler which kind failed: "kg" leads to a chapter
                        // retry, "chapter" only resets the mastery ring.
                        Message msg = mHandler.obtainMessage(REQUEST_EVALUATE_KG_POINT_NAME_FAILED, kgEvaluateCode == 1 ? "kg" : "chapter");
                        mHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (!(object instanceof JSONObject)) return;
                    JSONObject kgPointResult = (JSONObject) object;
                    Log.i(TAG, "requestEvaluationKgName_onResponse: " + kgPointResult.toString());
                    mEvaluationKgNameComplete = true;
                    if (mHandler == null) return;
                    try {
                        // A "message" or "msg" key is treated as a server error: it is toasted and
                        // no handler message is posted.
                        if (kgPointResult.has("message")) {
                            String error = kgPointResult.getString("message");
                            popupWindow(error);
                        } else if (kgPointResult.has("msg")) {
                            String error = kgPointResult.getString("msg");
                            popupWindow(error);
                        } else {
                            mKnowledgePointResult = new Gson().fromJson(String.valueOf(kgPointResult), KnowledgePointResult.class);
                            int mCode = REQUEST_EVALUATE_KG_POINT_NAME_SUCCESS;
                            // A usable point reply clears the chapter fallback that an earlier
                            // failure may have set.
                            if (kgEvaluateCode == 1) {
                                mKgPointsEmpty = false;
                            }
                            // Empty names: for code 1 the flag is set back to false so the overlay
                            // waits for the chapter retry; for code 2 no mastery request follows,
                            // so the mastery flag is set instead.
                            if (mKnowledgePointResult == null || mKnowledgePointResult.result == null || mKnowledgePointResult.result.isEmpty()) {
                                mCode = REQUEST_EVALUATE_KG_POINT_NAME_EMPTY;
                                if (kgEvaluateCode == 1) {
                                    mKgPointsEmpty = true;
                                    mEvaluationKgNameComplete = false;
                                } else {
                                    mKgPointMasterDegreeComplete = true;
                                }
                            }
                            // Sent for both success and empty replies, with the same kind tag as
                            // the failure path.
                            Message msg = mHandler.obtainMessage(mCode, kgEvaluateCode == 1 ? "kg" : "chapter");
                            mHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        Log.e("SampleLearning", "exception", e);
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("SampleLearning", "exception", e);
        }
    }

    /**
     * 获取测评试题的难度等级数据
     */
    public void requestEvaluationQuestDifficult(JSONArray exerciseIds) {
        // Fetches difficulty levels for the given exercise ids and writes each level into the
        // matching entry of mExerciseQuestInfoList. The flag is set on every outcome except a
        // reply that is not a JSON object; errCode -1 shows TipDialog instead of posting a
        // failure.
        try {
            JSONObject params = new JSONObject();
            params.put("businessDiversion", "common");
            params.put("exerciseIds", exerciseIds);

            showProgress();
            ApiClient.post(this, "/uni/v3/edu/evaluations/topics-detail", params, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int errCode, final String message) {
                    Log.e(TAG, "requestEvaluationQuestDifficult_onFailure: " + message);
                    mEvaluationQuestDifficult = true;
                    if (mHandler == null) return;
                    if (errCode == -1) {
                        runOnUiThread(()-> new TipDialog(EvaluationReportActivity.this));
                    } else {
                        mHandler.sendEmptyMessage(REQUEST_EVALUATE_QUEST_DIFFICULT_FAILED);
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (!(object instanceof JSONObject)) return;
                    JSONObject topicsResult = (JSONObject) object;
                    Log.i(TAG, "requestEvaluationQuestDifficult_onResponse: " + topicsResult.toString());
                    mEvaluationQuestDifficult = true;
                    if (mHandler == null) return;
                    try {
                        if (topicsResult.has("message")) {
                            String error = topicsResult.getString("message");
                            popupWindow(error);
                        } else if (topicsResult.has("msg")) {
                            String error = topicsResult.getString("msg");
                            popupWindow(error);
                        } else {
                            // A missing or empty "result" array posts the empty code, which the
                            // handler does not render, so the difficulty table keeps its dashes.
                            JSONArray resultArray = topicsResult.optJSONArray("result");
                            if (resultArray == null || resultArray.length() == 0) {
                                mHandler.sendEmptyMessage(REQUEST_EVALUATE_QUEST_DIFFICULT_EMPTY);
                            } else {
                                for (int i = 0; i < resultArray.length(); i++) {
                                    JSONObject itemResultInfo = resultArray.getJSONObject(i);
                                    // Each item's "_id" object holds the exercise id under "$oid";
                                    // the first entry with an equal exerciseId takes the level,
                                    // and unmatched items are skipped.
                                    JSONObject exerciseInfo = itemResultInfo.getJSONObject("_id");
                                    if (mExerciseQuestInfoList == null || mExerciseQuestInfoList.size() <= 0) continue;
                                    for (ExerciseQuestInfo info : mExerciseQuestInfoList) {
                                        if (TextUtils.isEmpty(info.exerciseId)) continue;
                                        if (info.exerciseId.equals(exerciseInfo.optString("$oid"))) {
                                            info.difficultLevel = itemResultInfo.optString("difficultLevel");
                                            break;
                                        }
                                    }
                                }
                                mHandler.sendEmptyMessage(REQUEST_EVALUATE_QUEST_DIFFICULT_SUCCESS);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("SampleLearning", "exception", e);
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("SampleLearning", "exception", e);
        }
    }

    /**
     * 解析纠错记录结果
     */
    public void parseCorrectionRecordsData(JSONArray resultArray) {
        // Turns correction records into ExerciseQuestInfo entries, one per record in array order,
        // even when a record has no usable id or result. It then asks for difficulty levels of the
        // ids it found; a JSONException midway keeps the entries parsed so far and marks
        // difficulty as done.
        mExerciseQuestInfoList = new ArrayList<>();
        JSONArray mExerciseIDs = new JSONArray();
        try {
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject itemResult = resultArray.getJSONObject(i);
                ExerciseQuestInfo info = new ExerciseQuestInfo();
                if (itemResult.has("exerciseId")) {
                    String exerciseId = itemResult.getString("exerciseId");
                    // Empty ids and the literal text "null" are left out of the request, and that
                    // entry keeps no exerciseId.
                    if (!TextUtils.isEmpty(exerciseId) && !exerciseId.equals("null")) {
                        mExerciseIDs.put(exerciseId);

                        info.exerciseId = exerciseId;
                    }
                }
                if (itemResult.has("content")) {
                    JSONObject content = itemResult.getJSONObject("content");
                    if (content.has("correctResultJson")) {
                        JSONObject correctResultJson = content.getJSONObject("correctResultJson");
                        if (correctResultJson.has("sectionjson")) {
                            JSONObject sectionJson = correctResultJson.getJSONObject("sectionjson");
                            if (sectionJson.has("matchresult")) {
                                // Read from content.correctResultJson.sectionjson.matchresult;
                                // removing "_GPT" turns "OK_GPT" into "OK", so both forms score
                                // the same.
                                info.matchResult = sectionJson.getString("matchresult").replaceAll("_GPT", "");
                            }
                        }
                    }
                }
                // The screenshot the practice screen uploaded for a wrong answer, if any.
                info.errorScreenShotUrl = itemResult.optString("errorScreenShotUrl");
                mExerciseQuestInfoList.add(info);
            }
            // With no ids, the difficulty request is not sent and its flag is set here.
            if (mExerciseIDs.length() > 0) {
                requestEvaluationQuestDifficult(mExerciseIDs);
            } else {
                mEvaluationQuestDifficult = true;
            }
        } catch (JSONException e) {
            mEvaluationQuestDifficult = true;
            Log.e("SampleLearning", "exception", e);
        }
    }

    /**
     * UI设置测评数据
     */
    @SuppressLint({"ResourceType", "UseCompatLoadingForDrawables", "SetTextI18n", "StringFormatMatches"})
    private void updateUIByEvaluationResultData() {
        // Renders score, grade, counts, answer grid and error book. Both the correction and the
        // result success codes call it; it returns until records and a graded result are both
        // present, so whichever reply arrives second draws the screen.
        if (!mCorrectionRecordComplete || !mEvaluationResultComplete || mExerciseQuestInfoList == null || mTestScoreInfo == null || mExerciseQuestInfoList.isEmpty() || mTestScoreInfo.getScore() == -1) {
            return;
        }

        // Only non-empty match results enter the grid list, so the grid can have fewer cells than
        // there are questions.
        List<String> successStatus = new ArrayList<>();
        float totalScore = 0;
        float correctRate = 0;
        int knowledgeCount = 0;
        int examCount = mExerciseQuestInfoList.size();
        List<String> errorSrcList = null;
        if (examCount > 0) {
            errorSrcList = new ArrayList<>();
            for (ExerciseQuestInfo mExerciseQuestInfo : mExerciseQuestInfoList) {
                if (!TextUtils.isEmpty(mExerciseQuestInfo.matchResult)) {
                    successStatus.add(mExerciseQuestInfo.matchResult);
                    // OK counts 1, OKANDERROR 0.5, anything else 0. Ten questions with 6 OK, 2
                    // OKANDERROR and 2 ERROR give totalScore 7 and correctRate 70.0.
                    if ("OK".equals(mExerciseQuestInfo.matchResult)) {
                        totalScore += 1;
                    } else if ("OKANDERROR".equals(mExerciseQuestInfo.matchResult)) {
                        totalScore += 0.5;
                    }
                }
                // Screenshot URLs are only collected for history reports, and the literal text
                // "null" is skipped.
                if (!TextUtils.isEmpty(mFromPage) && mFromPage.equals("history") && !TextUtils.isEmpty(mExerciseQuestInfo.errorScreenShotUrl) && !mExerciseQuestInfo.errorScreenShotUrl.equals("null")) {
                    errorSrcList.add(mExerciseQuestInfo.errorScreenShotUrl);
                }
            }

            // Percentage of the total question count rounded half-up to two decimals: 2 out of 3
            // gives 66.67.
            correctRate = new BigDecimal(totalScore * 100 / mExerciseQuestInfoList.size()).setScale(2, RoundingMode.HALF_UP).floatValue();
        }

        if (mTestScoreInfo.getKgPoints() != null) {
            knowledgeCount = mTestScoreInfo.getKgPoints().size();
        }
        // When chapters stand in for knowledge points, the count comes from the chapter list, or 0
        // if there is none.
        if (mKgPointsEmpty) {
            if (mTestScoreInfo.getChapters() != null) {
                knowledgeCount = mTestScoreInfo.getChapters().size();
            } else {
                knowledgeCount = 0;
            }
        }

        mTvScore.setText(String.valueOf(mTestScoreInfo.getScore()));
        int gradeImgId;
        int gradeTipId;
        if (mTestScoreInfo.getScore() >= 85) {
            gradeImgId = R.mipmap.img_grade_a;
            gradeTipId = R.string.evaluation_report_grade_overall_tip_a;
        } else if (mTestScoreInfo.getScore() >= 60) {
            gradeImgId = R.mipmap.img_grade_b;
            gradeTipId = R.string.evaluation_report_grade_overall_tip_b;
        } else {
            gradeImgId = R.mipmap.img_grade_c;
            gradeTipId = R.string.evaluation_report_grade_overall_tip_c;
        }
        mIvGrade.setImageDrawable(getDrawable(gradeImgId));
        mTvOverallTip.setText(getText(gradeTipId));
        mTvEAQuestNum.setText(String.valueOf(mExerciseQuestInfoList.size()));
        mTvEAKnowledgeNum.setText(String.valueOf(knowledgeCount));
        mTvEASCore.setText(String.valueOf(mTestScoreInfo.getScore()));
        // The two slots get totalScore and the remainder; in the example above that is 7.0 and
        // 3.0.
        mTvEAAccuracyOverall.setText(String.format(getString(R.string.test_accuracy_overall), totalScore, mExerciseQuestInfoList.size() - totalScore));

        // Array holder so the lambda can update the last toast time; it limits the toast to once
        // every 5 seconds.
        final long[] lastToastTime = {0};
        Toast toast = Toast.makeText(this, "温馨提示：暂时不支持查看试题详情", Toast.LENGTH_LONG);

        if (mEvaluationAdapter == null) {
            // The adapter is made once; later calls only swap its data, so the click behaviour
            // chosen here holds for the life of the screen.
            mEvaluationAdapter = new EvaluationAdapter(this, successStatus, idx-> {
                if (!TextUtils.isEmpty(mFromPage) && mFromPage.equals("history")) {

                    if (lastToastTime[0] == 0 || System.currentTimeMillis() - lastToastTime[0] >= 5000) {
                        lastToastTime[0] = System.currentTimeMillis();
                        if (toast != null) {
                            toast.show();
                        }
                    }
                } else {
                    // Outside history the index of the tapped question is broadcast over EventBus
                    // and this screen closes, so the practice screen can return to it.
                    EventBus.getDefault().post(new UpdatePracticeMessage(idx));
                    finish();
                }
            });
            // Ten cells per row, with 2 dp side and 4 dp top and bottom offsets on every cell.
            mRvTestResult.setLayoutManager(new GridLayoutManager(this, 10));
            // SpaceItemDecoration takes dp and converts them to px itself.
            mRvTestResult.addItemDecoration(new SpaceItemDecoration(this, 2, 4));
            mRvTestResult.setAdapter(mEvaluationAdapter);
        } else {
            mEvaluationAdapter.updateData(successStatus);
        }
        mCpAccuracy.setProgressWithAnimation(correctRate, 1000);
        mCpKnowledgePoints.setProgressWithAnimation(knowledgeCount, 1000);
        mCpDuration.setProgressWithAnimation(100, 1000);
        mCpEAAccuracy.setProgressWithAnimation(correctRate, 1000);

        // History reports show the downloaded screenshots; other reports show
        // PracticeWebViewClient.bitmapCache, and each section hides when its source is empty.
        if (!TextUtils.isEmpty(mFromPage) && mFromPage.equals("history")) {
            if (errorSrcList != null && !errorSrcList.isEmpty()) {
                mTvEAErrorBookTitle.setVisibility(View.VISIBLE);
                mTvEAErrorBookDivide.setVisibility(View.VISIBLE);
                mRvEAErrorBook.setVisibility(View.VISIBLE);
                if (mErrorBookStrAdapter == null) {
                    mErrorBookStrAdapter = new ErrorBookAdapter<>(this, 0, errorSrcList);
                    mRvEAErrorBook.setLayoutManager(new LinearLayoutManager(this));
                    DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                    divider.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.divide_line_eb)));
                    mRvEAErrorBook.addItemDecoration(divider);
                    mRvEAErrorBook.setAdapter(mErrorBookStrAdapter);
                } else {
                    mErrorBookStrAdapter.updateData(0, errorSrcList);
                }
            } else {
                mTvEAErrorBookTitle.setVisibility(View.GONE);
                mTvEAErrorBookDivide.setVisibility(View.GONE);
                mRvEAErrorBook.setVisibility(View.GONE);
            }
        } else {
            // The cache is a static list on PracticeWebViewClient; the adapter gets that list
            // itself, so it shows what the practice screen put there.
            if (PracticeWebViewClient.bitmapCache.isEmpty()) {
                mTvEAErrorBookTitle.setVisibility(View.GONE);
                mTvEAErrorBookDivide.setVisibility(View.GONE);
                mRvEAErrorBook.setVisibility(View.GONE);
            } else {
                mTvEAErrorBookTitle.setVisibility(View.VISIBLE);
                mTvEAErrorBookDivide.setVisibility(View.VISIBLE);
                mRvEAErrorBook.setVisibility(View.VISIBLE);
                if (mErrorBookBtAdapter == null) {
                    mErrorBookBtAdapter = new ErrorBookAdapter<>(this, 1, PracticeWebViewClient.bitmapCache);
                    mRvEAErrorBook.setLayoutManager(new LinearLayoutManager(this));
                    DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                    divider.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.divide_line_eb)));
                    mRvEAErrorBook.addItemDecoration(divider);
                    mRvEAErrorBook.setAdapter(mErrorBookBtAdapter);
                } else {
                    mErrorBookBtAdapter.updateData(1, PracticeWebViewClient.bitmapCache);
                }
            }
        }
    }

    /**
     * UI设置知识点名称
     */
    private void updateUIByEvaluationKgNames() {
        // Shows the knowledge-point names as a two-column grid. It returns until names are
        // available, so the show-all and print taps before then only change the toggle label.
        if (!mEvaluationKgNameComplete) return;
        if (mKnowledgePointResult == null || mKnowledgePointResult.result == null || mKnowledgePointResult.result.isEmpty()) {
            return;
        }
        // Under the chapter fallback the knowledge ring and count show the number of chapter
        // names.
        if (mKgPointsEmpty) {
            mCpKnowledgePoints.setProgressWithAnimation(mKnowledgePointResult.result.size(), 1000);
            mTvEAKnowledgeNum.setText(String.valueOf(mKnowledgePointResult.result.size()));
        }

        mTvEAKnowledgePointsTitle.setVisibility(View.VISIBLE);
        mRvEAKnowledgePoints.setVisibility(View.VISIBLE);
        List<KnowledgePointResult.KnowledgePointInfo> mKgPointList = new ArrayList<>();
        // More than 30 names show the toggle and, while collapsed, only the first 30; 45 names
        // show 30 until expanded. Thirty or fewer hide the toggle and show all.
        if (mKnowledgePointResult.result.size() > 30) {
            mTvEAShowAll.setVisibility(View.VISIBLE);
            if (!mShowAllKgPoints) {
                for (int i = 0; i < 30; i++) {
                    mKgPointList.add(mKnowledgePointResult.result.get(i));
                }
            } else {
                mKgPointList.addAll(mKnowledgePointResult.result);
            }
        } else {
            mTvEAShowAll.setVisibility(View.GONE);
            mKgPointList.addAll(mKnowledgePointResult.result);
        }

        // Created once; later calls give the adapter a new list, which the PDF table also reads
        // through getData.
        if (mKnowledgePointAdapter == null) {
            mKnowledgePointAdapter = new KnowledgePointAdapter(mKgPointList);
            mRvEAKnowledgePoints.setLayoutManager(new GridLayoutManager(this, 2));
            mRvEAKnowledgePoints.setAdapter(mKnowledgePointAdapter);
        } else {
            mKnowledgePointAdapter.updateData(mKgPointList);
        }
    }

    /**
     * UI设置各知识点掌握程度
     */
    @SuppressLint("StringFormatMatches")
    private void updateUIByKgPointMasteryDegree(List<ChaptersMasteryDegreeResult.MasteryDegrees> mChapterMasteryDegree) {
        // Splits mastery degrees into weak and mastered entries and averages them. Each
        // testerMastery is a percent string parsed with the default locale's percent format, so
        // "72%" becomes 0.72 and then 72. Values outside 0 to 100 are skipped, and 85 or below is
        // weak. For 80%, 90% and 60% the average is 76.67 with two weak entries.
        Log.i(TAG, "updateUIByKgPointMasteryDegree start");
        float averageDegree = 0;
        int weaknessCount = 0;
        int masteryCount = 0;
        List<ChaptersMasteryDegreeResult.MasteryDegrees> mWeaknessDegree = null;
        // The flag and a non-empty list are both required; otherwise the summary shows 0 and 0 and
        // the ring goes to zero.
        if (mKgPointMasterDegreeComplete && mChapterMasteryDegree != null && !mChapterMasteryDegree.isEmpty()) {
            NumberFormat formatter = NumberFormat.getPercentInstance();
            float masterDegree = 0;
            try {
                mWeaknessDegree = new ArrayList<>();
                for (ChaptersMasteryDegreeResult.MasteryDegrees mDegree : mChapterMasteryDegree) {
                    float mMasterDegree = Objects.requireNonNull(formatter.parse(mDegree.testerMastery)).floatValue() * 100;
                    if (mMasterDegree < 0 || mMasterDegree > 100) {
                        continue;
                    }
                    masteryCount++;
                    masterDegree += mMasterDegree;
                    if (mMasterDegree <= 85) {
                        mWeaknessDegree.add(mDegree);
                    }
                }
            } catch (ParseException e) {
                // A parse failure stops the loop; entries read before it still count, later ones
                // are ignored.
                Log.e(TAG, "initWeaknessPoints parse masterDegree error: " + e.getLocalizedMessage());
            }
            if (mWeaknessDegree.size() > 0) {
                mTvEAWeakPointsTitle.setVisibility(View.VISIBLE);
                mTlEAWeakPointsTitle.setVisibility(View.VISIBLE);
                mRvEAWeakPoints.setVisibility(View.VISIBLE);
                // Only the first render creates the adapter, which is what showScheduleDialog
                // checks for; tapping an entry opens its knowledge map.
                if (mWeaknessPointAdapter == null) {
                    final List<ChaptersMasteryDegreeResult.MasteryDegrees> weaknessList = mWeaknessDegree;
                    mWeaknessPointAdapter = new WeaknessPointAdapter(this, mWeaknessDegree, position-> {
                        String uri = weaknessList.get(position).uri;
                        loadMapByKgUri(uri);
                    });
                    mRvEAWeakPoints.setLayoutManager(new LinearLayoutManager(this));
                    DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                    divider.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.divide_line_eb)));
                    mRvEAWeakPoints.addItemDecoration(divider);
                    mRvEAWeakPoints.setAdapter(mWeaknessPointAdapter);
                } else {
                    mWeaknessPointAdapter.updateData(mWeaknessDegree);
                }
            }
            // Average over valid entries only; with no valid entries it is 0 instead of a division
            // by zero.
            averageDegree = masteryCount > 0 ? masterDegree / masteryCount : 0;
            // Worked numbers: 5 valid entries, 2 of them at or below 85, give weaknessCount 2 and
            // masteryCount 3. They fill the format's two slots in that order.
            int validCount = masteryCount;
            weaknessCount = mWeaknessDegree != null ? mWeaknessDegree.size() : 0;
            masteryCount = mWeaknessDegree != null ? (validCount - mWeaknessDegree.size()) : 0;
        }
        // Counts are passed as strings because the failure path sends dashes to the same method.
        updateCpEAMasterLevel(String.valueOf(weaknessCount), String.valueOf(masteryCount), averageDegree);
    }

    /**
     * UI设置各难度试题掌握程度情况
     */
    private void updateUIByEvaluationQuestDifficult() {
        // Fills the five difficulty rows: question count, share of all questions, correct count,
        // wrong count and accuracy. Called only for a successful difficulty reply; the flag and a
        // non-empty list are required.
        if (!mEvaluationQuestDifficult) return;
        if (mExerciseQuestInfoList == null || mExerciseQuestInfoList.isEmpty())
            return;
        float easyCorrectDegree = 0;
        float simpleCorrectDegree = 0;
        float normalCorrectDegree = 0;
        float complexCorrectDegree = 0;
        float difficultCorrectDegree = 0;
        int easyQuestNum = 0;
        int simpleQuestNum = 0;
        int normalQuestNum = 0;
        int complexQuestNum = 0;
        int difficultQuestNum = 0;
        for (ExerciseQuestInfo info : mExerciseQuestInfoList) {
            // A missing level and any level not among the five known names both count as easy, so
            // every question lands in exactly one row.
            if (TextUtils.isEmpty(info.difficultLevel)) {
                easyQuestNum += 1;
                // Same scoring as the overall accuracy: OK is 1, OKANDERROR is 0.5, others 0.
                if (!TextUtils.isEmpty(info.matchResult) && "OK".equals(info.matchResult)) {
                    easyCorrectDegree += 1;
                } else if ("OKANDERROR".equals(info.matchResult)){
                    easyCorrectDegree += 0.5;
                }
            } else {
                if ("easy".equals(info.difficultLevel)) {
                    easyQuestNum += 1;
                    if (!TextUtils.isEmpty(info.matchResult) && "OK".equals(info.matchResult)) {
                        easyCorrectDegree += 1;
                    } else if ("OKANDERROR".equals(info.matchResult)){
                        easyCorrectDegree += 0.5;
                    }
                } else if ("simple".equals(info.difficultLevel)) {
                    simpleQuestNum += 1;
                    if (!TextUtils.isEmpty(info.matchResult) && "OK".equals(info.matchResult)) {
                        simpleCorrectDegree += 1;
                    } else if ("OKANDERROR".equals(info.matchResult)){
                        simpleCorrectDegree += 0.5;
                    }
                } else if ("normal".equals(info.difficultLevel)) {
                    normalQuestNum += 1;
                    if (!TextUtils.isEmpty(info.matchResult) && "OK".equals(info.matchResult)) {
                        normalCorrectDegree += 1;
                    } else if ("OKANDERROR".equals(info.matchResult)){
                        normalCorrectDegree += 0.5;
                    }
                } else if ("complex".equals(info.difficultLevel)) {
                    complexQuestNum += 1;
                    if (!TextUtils.isEmpty(info.matchResult) && "OK".equals(info.matchResult)) {
                        complexCorrectDegree += 1;
                    } else if ("OKANDERROR".equals(info.matchResult)){
                        complexCorrectDegree += 0.5;
                    }
                } else if ("difficult".equals(info.difficultLevel)) {
                    difficultQuestNum += 1;
                    if (!TextUtils.isEmpty(info.matchResult) && "OK".equals(info.matchResult)) {
                        difficultCorrectDegree += 1;
                    } else if ("OKANDERROR".equals(info.matchResult)){
                        difficultCorrectDegree += 0.5;
                    }
                } else {
                    easyQuestNum += 1;
                    if (!TextUtils.isEmpty(info.matchResult) && "OK".equals(info.matchResult)) {
                        easyCorrectDegree += 1;
                    } else if ("OKANDERROR".equals(info.matchResult)){
                        easyCorrectDegree += 0.5;
                    }
                }
            }
        }
        // Each share is its count out of all questions, rounded to two decimals; a count of 0
        // gives 0.
        int sum = mExerciseQuestInfoList.size();
        float easyQuestDegree = easyQuestNum > 0 ? new BigDecimal(easyQuestNum * 100f / sum).setScale(2, RoundingMode.HALF_UP).floatValue() : 0;
        float simpleQuestDegree = simpleQuestNum > 0 ? new BigDecimal(simpleQuestNum * 100f / sum).setScale(2, RoundingMode.HALF_UP).floatValue() : 0;
        float normalQuestDegree = normalQuestNum > 0 ? new BigDecimal(normalQuestNum * 100f / sum).setScale(2, RoundingMode.HALF_UP).floatValue() : 0;
        float complexQuestDegree = complexQuestNum > 0 ? new BigDecimal(complexQuestNum * 100f / sum).setScale(2, RoundingMode.HALF_UP).floatValue() : 0;
        float difficultQuestDegree = difficultQuestNum > 0 ? new BigDecimal(difficultQuestNum * 100f / sum).setScale(2, RoundingMode.HALF_UP).floatValue() : 0;
        // Rounded shares may not add up to 100, so the hardest non-empty level takes the
        // remainder. With one easy and two normal questions, easy is 33.33 and normal becomes 100
        // − 33.33 = 66.67. If only easy questions exist, easy is set to 100.
        if ((easyQuestNum > 0 || simpleQuestNum > 0 || normalQuestNum > 0 || complexQuestNum > 0) && difficultQuestNum > 0) {
            difficultQuestDegree = 100 - easyQuestDegree - simpleQuestDegree - normalQuestDegree - complexQuestDegree;
        } else {
            if (difficultQuestNum == 0) {
                if (complexQuestNum > 0) {
                    complexQuestDegree = 100 - easyQuestDegree - simpleQuestDegree - normalQuestDegree;
                } else {
                    if (normalQuestNum > 0) {
                        normalQuestDegree = 100 - easyQuestDegree - simpleQuestDegree;
                    } else if (simpleQuestNum > 0) {
                        simpleQuestDegree = 100 - easyQuestDegree;
                    } else {
                        easyQuestDegree = 100;
                    }
                    complexQuestDegree = 0;
                }
            } else {
                complexQuestDegree = 0;
            }
        }

        // Rows for levels with no questions are hidden.
        mTrEAEasy.setVisibility(easyQuestNum > 0 ? View.VISIBLE : View.GONE);
        mTrEASimple.setVisibility(simpleQuestNum > 0 ? View.VISIBLE : View.GONE);
        mTrEANormal.setVisibility(normalQuestNum > 0 ? View.VISIBLE : View.GONE);
        mTrEAComplex.setVisibility(complexQuestNum > 0 ? View.VISIBLE : View.GONE);
        mTrEADifficult.setVisibility(difficultQuestNum > 0 ? View.VISIBLE : View.GONE);
        // Accuracy per level is correct points over that level's questions: 1.5 out of 2 gives
        // 75.0.
        float easyCorrectAccuracy = (easyCorrectDegree >= 0 && easyQuestNum > 0) ? new BigDecimal(100f * easyCorrectDegree / easyQuestNum).setScale(2, RoundingMode.HALF_UP).floatValue() : 0;
        float simpleCorrectAccuracy = (simpleCorrectDegree >= 0 && simpleQuestNum > 0) ? new BigDecimal(100f * simpleCorrectDegree / simpleQuestNum).setScale(2, RoundingMode.HALF_UP).floatValue() : 0;
        float normalCorrectAccuracy = (normalCorrectDegree >= 0 && normalQuestNum > 0) ? new BigDecimal(100f * normalCorrectDegree / normalQuestNum).setScale(2, RoundingMode.HALF_UP).floatValue() : 0;
        float complexCorrectAccuracy = (complexCorrectDegree >= 0 && complexQuestNum > 0) ? new BigDecimal(100f * complexCorrectDegree / complexQuestNum).setScale(2, RoundingMode.HALF_UP).floatValue() : 0;
        float difficultCorrectAccuracy = (difficultCorrectDegree >= 0 && difficultQuestNum > 0) ? new BigDecimal(100f * difficultCorrectDegree / difficultQuestNum).setScale(2, RoundingMode.HALF_UP).floatValue() : 0;

        String easyQuestDegreeStr = new BigDecimal(easyQuestDegree).setScale(2, RoundingMode.HALF_UP).floatValue() + "%";
        String simpleQuestDegreeStr = new BigDecimal(simpleQuestDegree).setScale(2, RoundingMode.HALF_UP).floatValue() + "%";
        String normalQuestDegreeStr = new BigDecimal(normalQuestDegree).setScale(2, RoundingMode.HALF_UP).floatValue() + "%";
        String complexQuestDegreeStr = new BigDecimal(complexQuestDegree).setScale(2, RoundingMode.HALF_UP).floatValue() + "%";
        String difficultQuestDegreeStr = new BigDecimal(difficultQuestDegree).setScale(2, RoundingMode.HALF_UP).floatValue() + "%";

        mTvEAEasyQuestionNum.setText(String.valueOf(easyQuestNum));
        mTvEAEasyScorePercent.setText(easyQuestDegreeStr);
        // Correct counts keep one decimal because half points are possible; the wrong count is the
        // level's questions minus its correct points, so 2 questions with 1.5 correct show 0.5
        // wrong.
        mTvEAEasyCorrectNum.setText(String.valueOf(new BigDecimal(easyCorrectDegree).setScale(1, RoundingMode.HALF_UP).floatValue()));
        mTvEAEasyIncorrectNum.setText(String.valueOf(new BigDecimal(easyQuestNum - easyCorrectDegree).setScale(1, RoundingMode.HALF_UP).floatValue()));
        mTvEAEasyCorrectAccuracy.setText(easyCorrectAccuracy+"%");
        mTvEASimpleQuestionNum.setText(String.valueOf(simpleQuestNum));
        mTvEASimpleScorePercent.setText(simpleQuestDegreeStr);
        mTvEASimpleCorrectNum.setText(String.valueOf(new BigDecimal(simpleCorrectDegree).setScale(1, RoundingMode.HALF_UP).floatValue()));
        mTvEASimpleIncorrectNum.setText(String.valueOf(new BigDecimal(simpleQuestNum - simpleCorrectDegree).setScale(1, RoundingMode.HALF_UP).floatValue()));
        mTvEASimpleCorrectAccuracy.setText(simpleCorrectAccuracy+"%");
        mTvEANormalQuestionNum.setText(String.valueOf(normalQuestNum));
        mTvEANormalScorePercent.setText(normalQuestDegreeStr);
        mTvEANormalCorrectNum.setText(String.valueOf(new BigDecimal(normalCorrectDegree).setScale(1, RoundingMode.HALF_UP).floatValue()));
        mTvEANormalIncorrectNum.setText(String.valueOf(new BigDecimal(normalQuestNum - normalCorrectDegree).setScale(1, RoundingMode.HALF_UP).floatValue()));
        mTvEANormalCorrectAccuracy.setText(normalCorrectAccuracy+"%");
        mTvEAComplexQuestionNum.setText(String.valueOf(complexQuestNum));
        mTvEAComplexScorePercent.setText(complexQuestDegreeStr);
        mTvEAComplexCorrectNum.setText(String.valueOf(new BigDecimal(complexCorrectDegree).setScale(1, RoundingMode.HALF_UP).floatValue()));
        mTvEAComplexIncorrectNum.setText(String.valueOf(new BigDecimal(complexQuestNum - complexCorrectDegree).setScale(1, RoundingMode.HALF_UP).floatValue()));
        mTvEAComplexCorrectAccuracy.setText(complexCorrectAccuracy+"%");
        mTvEADifficultQuestionNum.setText(String.valueOf(difficultQuestNum));
        mTvEADifficultScorePercent.setText(difficultQuestDegreeStr);
        mTvEADifficultCorrectNum.setText(String.valueOf(new BigDecimal(difficultCorrectDegree).setScale(1, RoundingMode.HALF_UP).floatValue()));
        mTvEADifficultIncorrectNum.setText(String.valueOf(new BigDecimal(difficultQuestNum - difficultCorrectDegree).setScale(1, RoundingMode.HALF_UP).floatValue()));
        mTvEADifficultCorrectAccuracy.setText(difficultCorrectAccuracy+"%");
    }

    /**
     * 知识点掌握程度系数
     */
    @SuppressLint("StringFormatMatches")
    private void updateCpEAMasterLevel(String weaknessCount, String masteryCount, float averageDegree) {
        // The format string takes weak and mastered counts in that order; the ring then animates
        // to the average mastery over 1000 ms.
        mTvEAMasteryOverall.setText(String.format(getString(R.string.knowledge_mastery_overall), weaknessCount, masteryCount));
        Log.i(TAG, "knowledge mastery level averageDegree: " + averageDegree);
        mCpEAMasterLevel.setProgressWithAnimation(averageDegree, 1000);
    }

    /**
     * 根据知识点ID获取对应的图谱数据
     */
    public void loadMapByKgUri(String kgUri) {
        // Asks for the map position of a weak point, using its uri and the textbook version. A
        // non-empty reply opens NewKGActivity with the reply, subject, version and period; an
        // empty one shows a toast.
        try {
            JSONObject params = new JSONObject();
            params.put("superioruri", kgUri);
            params.put("pressname", mTestResultInfo.getTextbookVersion());

            showProgress();
            ApiClient.post(this, "/uni/v3/edu/kg/personal-kno-order", params, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int errCode, final String message) {
                    // The overlay is hidden on any outcome, though hideProgress still leaves it up
                    // while any request flag is false.
                    runOnUiThread(()-> {hideProgress();});
                    if (errCode == -1) {
                        runOnUiThread(()-> new TipDialog(EvaluationReportActivity.this));
                    } else {
                        Log.e(TAG, "loadMapByKgUri_onFailure: " + message);
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (!(object instanceof JSONObject)) return;
                    JSONObject kgContent = (JSONObject) object;
                    Log.i(TAG, "loadMapByKgUri_onResponse: " + kgContent.toString());
                    runOnUiThread(()->{hideProgress();});
                    try {
                        if (kgContent.has("message")) {
                            String error = kgContent.getString("message");
                            popupWindow(error);
                        } else if (kgContent.has("msg")) {
                            String error = kgContent.getString("msg");
                            popupWindow(error);
                        } else {
                            if (kgContent.length() > 0) {
                                Intent intent = new Intent(EvaluationReportActivity.this, NewKGActivity.class);
                                intent.putExtra("kgcontent", kgContent.toString());
                                intent.putExtra("subject", mTestResultInfo.getSubject());
                                intent.putExtra("globalVersion", mTestResultInfo.getTextbookVersion());
                                intent.putExtra("period", mTestResultInfo.getPeriod());
                                intent.putExtra("fromPage", "EvaluationReport");
                                Log.i(TAG, "subject: " + mTestResultInfo.getSubject() + " ," +
                                        "version: " + mTestResultInfo.getTextbookVersion() + " ,period: " + mTestResultInfo.getPeriod());
                                startActivity(intent);
                            } else {
                                popupWindow("根据该知识点获取图谱位置失败!");
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("SampleLearning", "exception", e);
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("SampleLearning", "exception", e);
        }
    }

    /**
     * Receives request outcomes and updates the activity on the main thread. It holds the activity
     * through a WeakReference, so queued messages and retries do not keep a closed screen alive.
     */
    public static class EvaluationReportHandler extends Handler {

        private final WeakReference<EvaluationReportActivity> mContext;

        public EvaluationReportHandler(EvaluationReportActivity activity) {
            this.mContext = new WeakReference<>(activity);
        }

        /**
         * Every message first tries to hide the overlay, then reads both ids again, because
         * chained requests need them and the user id may no longer be available.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            EvaluationReportActivity activity = mContext.get();
            if (activity == null) return;

            activity.hideProgress();
            String userId = AppInfo.getUserId(activity);
            String evaluationId = activity.mTestResultInfo.getId();
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(evaluationId)) {
                Log.e(TAG, "handleMessage initData userId or evaluationId is empty");
                return;
            }
            switch (msg.what) {
                case REQUEST_CORRECT_RECORD_RESULT_SUCCESS:
                // Both success codes call the same renderer, which waits until records and a
                // graded result are both present.
                case REQUEST_EVALUATE_RESULT_SUCCESS:
                    activity.updateUIByEvaluationResultData();
                    break;
                case REQUEST_CORRECT_RECORD_RESULT_FAILED:
                    Toast.makeText(activity, "获取测评结果请求失败", Toast.LENGTH_SHORT).show();
                    // 请求失败后同样提示数据为空
                case REQUEST_CORRECT_RECORD_RESULT_EMPTY:
                    Toast.makeText(activity, "获取测评结果数据为空", Toast.LENGTH_SHORT).show();
                    break;
                // Names are drawn first, then mastery for the same kind: tag "kg" asks for
                // knowledge-point mastery, any other tag for chapter mastery.
                case REQUEST_EVALUATE_KG_POINT_NAME_SUCCESS:
                    activity.updateUIByEvaluationKgNames();
                    String msgStr = (String) msg.obj;
                    activity.requestKgPointMasteryDegree(!(!TextUtils.isEmpty(msgStr) && "kg".equals(msgStr)), userId, evaluationId);
                    break;
                case REQUEST_KG_POINT_MASTERY_DEGREE_SUCCESS:
                    activity.updateUIByKgPointMasteryDegree(((ChaptersMasteryDegreeResult) msg.obj).masteryDegrees);
                    break;
                // No mastery data shows dashes in the summary and a zero ring.
                case REQUEST_KG_POINT_MASTERY_DEGREE_EMPTY:
                case REQUEST_KG_POINT_MASTERY_DEGREE_FAILED:
                    activity.updateCpEAMasterLevel("-", "-", 0);
                    break;
                case REQUEST_EVALUATE_QUEST_DIFFICULT_SUCCESS:
                    activity.updateUIByEvaluationQuestDifficult();
                    break;
                // A failed or empty point lookup retries once as chapters; a failed or empty
                // chapter lookup ends the chain with the ring at zero.
                case REQUEST_EVALUATE_KG_POINT_NAME_FAILED:
                case REQUEST_EVALUATE_KG_POINT_NAME_EMPTY:
                    String msgStrFailed = (String) msg.obj;
                    if (!TextUtils.isEmpty(msgStrFailed) && "kg".equals(msgStrFailed)){
                        activity.requestEvaluationKgName(2, userId, evaluationId);
                    }else {
                        activity.mCpEAMasterLevel.setProgressWithAnimation(0, 1000);
                    }
                    break;
                // Polls again until two minutes have passed since the run started, then tells the
                // user grading is not ready and closes the screen.
                case REQUEST_EVALUATE_RESULT_FAILED:
                    if (System.currentTimeMillis() - activity.mStartTime >= REQUEST_EVALUATION_RESULT_MAX_TIME) {
                        Toast.makeText(activity, "测评批改结果异常，请稍后查看", Toast.LENGTH_LONG).show();
                        activity.finish();
                    } else {
                        activity.requestEvaluationResultData(userId, evaluationId);
                    }
                    break;
            }
        }
    }

    /**
     * Gives every grid cell the same space on each side, in dp converted to pixels. Neighbouring
     * cells therefore sit twice the value apart: 2 dp per side makes 4 dp between cells.
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final Context mContext;
        private final int mWSpace;
        private final int mHSpace;

        public SpaceItemDecoration(Context context, int mWSpace, int mHSpace) {
            this.mContext = context;
            this.mWSpace = mWSpace;
            this.mHSpace = mHSpace;
        }

        /**
         * Only grid layouts get offsets; any other layout manager leaves the rectangle as the
         * RecyclerView passed it.
         */
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                outRect.set(CommonUtils.dpToPx(mContext, mWSpace), CommonUtils.dpToPx(mContext, mHSpace), CommonUtils.dpToPx(mContext, mWSpace), CommonUtils.dpToPx(mContext, mHSpace));
            }
        }
    }

    /**
     * 测评强化训练practice adapter
     */
    public static class EvaluationAdapter extends RecyclerView.Adapter<EvaluationHolder> {

        /**
         * Shows one numbered circle per match result, coloured and marked by its status, and
         * reports the tapped position to the listener.
         */
        private final Context mContext;
        private List<String> mResultInfoList;
        private final onRvItemClickListener mListener;

        public EvaluationAdapter(Context context, List<String> recordInfoList, onRvItemClickListener listener) {
            this.mContext = context;
            this.mResultInfoList = recordInfoList;
            this.mListener = listener;
        }

        /**
         * Swaps the list reference and redraws every cell.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<String> resultInfoList) {
            this.mResultInfoList = resultInfoList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public EvaluationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.evaluationResultItem, parent, false);
            return new EvaluationHolder(view);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(@NonNull EvaluationHolder holder, @SuppressLint("RecyclerView") final int position) {
            // An empty status returns before anything is bound.
            String mResultStatus = mResultInfoList.get(position);
            if (TextUtils.isEmpty(mResultStatus)) return;

            // Numbers start at 1 while positions start at 0.
            holder.mTvNum.setText(String.valueOf(position + 1));
            // OK is green with a tick, OKANDERROR orange with a half mark, ERROR_NOANSWER red with
            // the undo icon and no result icon; ERROR and any other text fall to red with a cross.
            switch (mResultStatus) {
                case "OK":
                    holder.mIvUndo.setVisibility(View.GONE);
                    holder.mIvResult.setVisibility(View.VISIBLE);
                    holder.mTvNum.setTextColor(mContext.getColor(R.color.green_aec));
                    holder.mTvNum.setBackground(mContext.getDrawable(R.drawable.outline_circle_green));
                    holder.mIvResult.setImageDrawable(mContext.getDrawable(R.mipmap.img_correct));
                    break;
                case "OKANDERROR":
                    holder.mIvUndo.setVisibility(View.GONE);
                    holder.mIvResult.setVisibility(View.VISIBLE);
                    holder.mTvNum.setTextColor(mContext.getColor(R.color.orange_f73));
                    holder.mTvNum.setBackground(mContext.getDrawable(R.drawable.outline_circle_orange));
                    holder.mIvResult.setImageDrawable(mContext.getDrawable(R.mipmap.img_half_correct));
                    break;
                case "ERROR_NOANSWER":
                    holder.mIvUndo.setVisibility(View.VISIBLE);
                    holder.mIvResult.setVisibility(View.GONE);
                    holder.mTvNum.setTextColor(mContext.getColor(R.color.red_fba));
                    holder.mTvNum.setBackground(mContext.getDrawable(R.drawable.outline_circle_red));
                    break;
                case "ERROR":
                default:
                    holder.mIvUndo.setVisibility(View.GONE);
                    holder.mIvResult.setVisibility(View.VISIBLE);
                    holder.mTvNum.setTextColor(mContext.getColor(R.color.red_fba));
                    holder.mTvNum.setBackground(mContext.getDrawable(R.drawable.outline_circle_red));
                    holder.mIvResult.setImageDrawable(mContext.getDrawable(R.mipmap.img_incorrect));
                    break;
            }

            holder.itemView.setOnClickListener(v-> {
                if (mListener != null) mListener.onRvItemClick(position);
            });
        }

        @Override
        public int getItemCount() {
            return mResultInfoList.size();
        }
    }

    /**
     * Receives the zero-based position of the tapped result cell.
     */
    public interface onRvItemClickListener {
        void onRvItemClick(int position);
    }

    /**
     * 测评强化训练practice holder
     */
    public static class EvaluationHolder extends RecyclerView.ViewHolder {

        public TextView mTvNum;
        public ImageView mIvUndo;
        public ImageView mIvResult;

        public EvaluationHolder(@NonNull View itemView) {
            super(itemView);
            mTvNum = itemView.findViewById(ViewIds.tvNum);
            mIvUndo = itemView.findViewById(ViewIds.ivUndo);
            mIvResult = itemView.findViewById(ViewIds.ivResult);
        }
    }

    /**
     * Shows knowledge-point names in a grid; getData exposes the current list so the PDF table
     * prints the same names in the same order.
     */
    public static class KnowledgePointAdapter extends RecyclerView.Adapter<KnowledgePointViewHolder> {

        private List<KnowledgePointResult.KnowledgePointInfo> mKnowledgePointList;

        public KnowledgePointAdapter(List<KnowledgePointResult.KnowledgePointInfo> kgPointList) {
            this.mKnowledgePointList = kgPointList;
        }

        public List<KnowledgePointResult.KnowledgePointInfo> getData(){
            return mKnowledgePointList;
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<KnowledgePointResult.KnowledgePointInfo> kgPointList) {
            this.mKnowledgePointList = kgPointList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public KnowledgePointViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_knowledge_point_item, parent, false);
            return new KnowledgePointViewHolder(view);
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onBindViewHolder(@NonNull KnowledgePointViewHolder holder, int position) {
            holder.mTvContent.setText(mKnowledgePointList.get(position).kgName);
            // In the two-column grid even positions are the left column, so only left cells show
            // the divider line.
            holder.mVDivideLine.setVisibility(position % 2 == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return mKnowledgePointList.size();
        }
    }

    public static class KnowledgePointViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvContent;
        public View mVDivideLine;

        public KnowledgePointViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvContent = itemView.findViewById(R.id.layout_knowledge_point_item_tv_content);
            mVDivideLine = itemView.findViewById(R.id.layout_knowledge_point_item_v_divide);
        }
    }

    /**
     * Lists weak entries, each with a suggestion label; the activity reads its list through
     * getMData to build the schedule requests.
     */
    public static class WeaknessPointAdapter extends RecyclerView.Adapter<WeaknessPointViewHolder> {
        private final Context mContext;
        private List<ChaptersMasteryDegreeResult.MasteryDegrees> mWeaknessPointList;
        private final OnWeaknessPointItemClickListener mListener;

        public WeaknessPointAdapter(Context context, List<ChaptersMasteryDegreeResult.MasteryDegrees> weaknessPointList, OnWeaknessPointItemClickListener listener) {
            this.mContext = context;
            this.mWeaknessPointList = weaknessPointList;
            this.mListener = listener;
        }

        public List<ChaptersMasteryDegreeResult.MasteryDegrees> getMData() {
            return mWeaknessPointList;
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<ChaptersMasteryDegreeResult.MasteryDegrees> weaknessPointList) {
            this.mWeaknessPointList = weaknessPointList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public WeaknessPointViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_weakness_point_item, parent, false);
            return new WeaknessPointViewHolder(view);
        }

        @SuppressLint({"NotifyDataSetChanged", "UseCompatLoadingForDrawables"})
        @Override
        public void onBindViewHolder(@NonNull WeaknessPointViewHolder holder, int position) {
            ChaptersMasteryDegreeResult.MasteryDegrees masteryBean = mWeaknessPointList.get(position);
            holder.mTvContent.setText(masteryBean.name);
            NumberFormat formatter = NumberFormat.getPercentInstance();
            try {
                // Mastery is parsed from a percent string, "55%" becoming 0.55; 0 to 0.6 inclusive
                // gets the practise label on a red background, anything higher the study label on
                // a light red one.
                float averageDegree = Objects.requireNonNull(formatter.parse(masteryBean.testerMastery)).floatValue();
                if (averageDegree >= 0 && averageDegree <= 0.6) {
                    holder.mTvProcess.setText(mContext.getString(R.string.weakness_process_practise));
                    holder.mTvProcess.setBackground(mContext.getDrawable(R.drawable.shape_round_corner_red_bg));
                } else {
                    holder.mTvProcess.setText(mContext.getString(R.string.weakness_process_study));
                    holder.mTvProcess.setBackground(mContext.getDrawable(R.drawable.shape_round_corner_light_red_bg));
                }
            } catch (ParseException e) {
                Log.e(TAG, "WeaknessPointAdapter parse masterDegree error: " + e.getLocalizedMessage());
            }

            // Only the suggestion label is clickable, and it passes the row position to the
            // listener.
            holder.mTvProcess.setOnClickListener(v-> {
                mListener.onItemClick(position);
            });
        }

        @Override
        public int getItemCount() {
            return mWeaknessPointList.size();
        }
    }

    public static class WeaknessPointViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvContent;
        public TextView mTvProcess;

        public WeaknessPointViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvContent = itemView.findViewById(R.id.layout_knowledge_point_item_tv_content);
            mTvProcess = itemView.findViewById(R.id.layout_knowledge_point_item_tv_process);
        }
    }

    public interface OnWeaknessPointItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Shows error screenshots: type 0 items are URLs loaded by Glide, type 1 items are bitmaps set
     * directly. The type must match the element type, since items are cast by it.
     */
    public static class ErrorBookAdapter<T> extends RecyclerView.Adapter<ErrorBookViewHolder> {

        private final Context mContext;
        private List<T> mScreenShotList;
        private int mType;

        public ErrorBookAdapter(Context context, int type, List<T> screenShotList) {
            this.mContext = context;
            this.mType = type;
            this.mScreenShotList = screenShotList;
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(int type, List<T> screenShotList) {
            this.mType = type;
            this.mScreenShotList = screenShotList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ErrorBookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_error_book_item, parent, false);
            return new ErrorBookViewHolder(view);
        }

        @SuppressLint({"NotifyDataSetChanged", "UseCompatLoadingForDrawables"})
        @Override
        public void onBindViewHolder(@NonNull ErrorBookViewHolder holder, int position) {
            // Width is the screen width less 284 dp, height keeps a 1810 by 870 ratio with integer
            // division. A 1920 px screen at density 1.5 gives 1920 − 426 = 1494 wide and 1494 ×
            // 870 / 1810 = 718 high.
            int imgWidth = CommonUtils.getScreenWidth(mContext) - CommonUtils.dpToPx(mContext, 284);
            int imgHeight = imgWidth * 870 / 1810;
            if (mType == 0) {
                String errorScreenShotUrl = (String) mScreenShotList.get(position);
                Log.e(TAG, "errorScreenShotUrl: " + errorScreenShotUrl);
                // Disk caching is turned off, so each bind loads the image again and none is kept
                // on disk.
                Glide.with(mContext)
                           .load(errorScreenShotUrl)
                           .override(imgWidth, imgHeight)
                           .centerCrop()
                           .dontAnimate()
                           .diskCacheStrategy(DiskCacheStrategy.NONE)
                           .into(holder.mIvScreenShot);
            } else {
                // Bitmaps get explicit layout params of the computed size because no request
                // builder sizes them.
                Bitmap bitmap = (Bitmap) mScreenShotList.get(position);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(imgWidth, imgHeight);
                holder.mIvScreenShot.setLayoutParams(params);
                holder.mIvScreenShot.setImageBitmap(bitmap);
                holder.mIvScreenShot.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        @Override
        public int getItemCount() {
            return mScreenShotList.size();
        }
    }

    public static class ErrorBookViewHolder extends RecyclerView.ViewHolder {

        public ImageView mIvScreenShot;

        public ErrorBookViewHolder(@NonNull View itemView) {
            super(itemView);
            mIvScreenShot = itemView.findViewById(R.id.layout_error_book_item_iv_screen);
        }
    }

    /**
     * Shares the finished PDF through WeChatShareUtil. Empty arguments or a missing file only log;
     * without the app a snackbar explains and can be dismissed with its action.
     */
    private void shareToWechat(String filePath, String fileName) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "shareToWechat filePath or filePath is empty");
            return;
        }

        File wechatFile = new File(filePath);
        if (!wechatFile.isFile() || !wechatFile.exists()) {
            Log.e(TAG, "shareToWechat file is not exists");
            return;
        }
        if (WeChatShareUtil.isWeChatInstalled(this)) {
            // The name is passed with ".pdf" appended, since fileName holds the name without
            // extension.
            new WeChatShareUtil(this).shareFile(filePath, fileName + ".pdf", null, 0);
        } else {
            @SuppressLint("ShowToast") Snackbar snackbar = getSnackbar(mNestedScrollView, getString(R.string.wechat_hint));
            snackbar.setAction("了解", v -> {
                snackbar.dismiss();
            }).setDuration(5000).show();
        }
    }

    /**
     * Builds a snackbar with 14 sp white text, a light blue action, padding, and a bottom-centred
     * position 50 dp above the edge. The FrameLayout params keep the original width and height.
     */
    private Snackbar getSnackbar(View parent, String text) {
        Snackbar snackbar = Snackbar.make(parent, text, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setPadding(16, 12, 16, 12);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(snackbarView.getLayoutParams().width, snackbarView.getLayoutParams().height);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = CommonUtils.dpToPx(this, 50);
        TextView snackbarContentTextView = snackbarView.findViewById(R.id.snackbar_text);
        snackbarContentTextView.setTextSize(14);
        snackbarContentTextView.setTextColor(getColor(R.color.white));
        TextView snackbarActionTextView = snackbarView.findViewById(R.id.snackbar_action);
        snackbarActionTextView.setTextSize(14);
        snackbarActionTextView.setTextColor(getColor(R.color.light_blue));
        snackbarView.setLayoutParams(params);
        return snackbar;
    }

    /**
     * Current time in the default underscore pattern, stored as the PDF creator field.
     */
    private String getTimeStr() {
        return getTimeStr(defaultTimePattern);
    }

    /**
     * Formats the current time with the given pattern under the China locale.
     */
    private String getTimeStr(String pattern) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
        return sdf.format(date);
    }

    /**
     * Starts PDF generation on the shared executor and moves both outcomes back to the main
     * thread. An empty path re-enables printing and stops at once.
     */
    private void createPdfFile(String path) {

        if (TextUtils.isEmpty(path)) {
            mIvPrint.setClickable(true);
            hideProgress();
            return;
        }

        ExecutorHolder.getExecutor().submit(()-> createPdfFile(path, new CreatePDFFileCallback() {
            @Override
            public void onFailure(String msg) {
                runOnUiThread(()->{
                    hideProgress();
                    mIvPrint.setEnabled(true);
                    Toast.makeText(EvaluationReportActivity.this, msg, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onSuccess(String path, String outputFileName) {
                // On success the overlay is released, the path and name are recorded for sharing,
                // and the upload for a QR code starts.
                runOnUiThread(()-> {
                    hideProgress();
                    mIvPrint.setEnabled(true);
                    EvaluationReportActivity.this.onPdfCreated(path, outputFileName);

                    getShareQRCode();
                });
            }
        }));

    }

    /**
     * Stores the finished file's path and name; the share button and the QR upload read these
     * fields.
     */
    private void onPdfCreated(String filePath, String outputFileName) {
        this.filePath = filePath;
        fileName = outputFileName;
    }

    /**
     * Writes the report: a cover page with title, subject, school, class, name, date and signature
     * line, then a summary table and snapshots of the on-screen sections, optional knowledge and
     * weak-point parts, and a header and page number on every later page. Any exception closes the
     * writer and reports failure.
     */
    private void createPdfFile(String path, CreatePDFFileCallback createPDFFileCallback) {

        PdfWriter writer = null;
        try {
            File targetFile = new File(path);
            // Any file left from an earlier print with the same name is removed first, so the new
            // document starts empty.
            if (targetFile.isFile() && targetFile.exists()) {
                targetFile.delete();
            }
            File destFile = new File(path);

            try {
                writer = new PdfWriter(new FileOutputStream(destFile));
            } catch (FileNotFoundException e) {
                // Reported once, by the null check below.
                Log.e(TAG, "createPDF FileNotFoundException: " + e.getLocalizedMessage());
            }
            // A writer that could not be opened ends generation with a failure toast.
            if (writer == null) {
                createPDFFileCallback.onFailure("生成文件失败,请返回重试！");
                return;
            }

            //创建PdfDocument实例
            PdfDocument pdf = new PdfDocument(writer);
            // Document metadata; the creator field holds the generation time, not a program name.
            PdfDocumentInfo info = pdf.getDocumentInfo();
            info.setTitle("First pdf file");
            info.setAuthor("sample");
            info.setSubject("evaluation report");
            info.setKeywords("evaluation report pdf");
            info.setCreator(getTimeStr());

            //设置文档的页面大小。使用PdfDocument构造函数来为文档指定页面大小，或者为创建的每个页面指定页面大小。
            Document document = new Document(pdf, PageSize.A4, true);

            PdfFont font = null;
            try {
                // An Asian font with a Unicode CMap, so Chinese text can be drawn. Without it
                // the report can't be written: the failure is reported once and generation stops.
                font = PdfFontFactory.createFont("STSong-Light", "UniGB-UCS2-H");
            } catch (IOException e) {
                closeWriterQuietly(writer);
                createPDFFileCallback.onFailure("生成报告文件失败");
                Log.e(TAG, "createPDF IOException: " + e.getLocalizedMessage());
                return;
            }
            // Registered before any content is added, so it sees every page as it is inserted,
            // including the cover, which it skips.
            AIEventHandler handler = new AIEventHandler(font);
            pdf.addEventHandler(PdfDocumentEvent.INSERT_PAGE, handler);

            LineSeparator line = new LineSeparator(new SolidLine());
            line.setStrokeColor(new DeviceRgb(0, 0, 68));

            // Subject name at 56 pt and the app name with a suffix at 24 pt, both centred on the
            // cover.
            Text title = new Text(Discipline.getSubjectName(mTestResultInfo.getSubject())).setFont(font).setFontSize(56).setFontColor(title_color);
            Text subTitle = new Text(getString(R.string.app_name) + "制作").setFont(font).setFontSize(24).setFontColor(title_color);
            Paragraph p1 = new Paragraph(title).setTextAlignment(TextAlignment.CENTER);
            Paragraph p2 = new Paragraph(subTitle).setTextAlignment(TextAlignment.CENTER);

            // Blank paragraphs space out the cover: 15 before the title, then 7, 18 and 8 further
            // down. Changing these counts moves every cover element and can push content onto
            // other pages.
            for (int i = 0; i < 15; i++) {
                document.add(new Paragraph(""));
            }
            document.add(p1);
            document.add(p2);

            for (int i = 0; i < 7; i++) {
                document.add(new Paragraph(""));
            }

            Text className = new Text("班   级：_____________").setFont(font).setFontSize(24).setFontColor(text_color);
            // An empty user name is printed as a blank line to fill in by hand.
            String name = AppInfo.getUserName(this);
            if (name.isEmpty()) {
                name = "_____________";
            }
            Text studentName = new Text("姓   名：" + name).setFont(font).setFontSize(24).setFontColor(text_color);
            Text date = new Text(getTimeStr(chineseTimePattern)).setFont(font).setFontSize(24).setFontColor(text_color);
            Paragraph sp1 = new Paragraph(className).setTextAlignment(TextAlignment.CENTER);
            // The name line is left-aligned with a 140 pt margin instead of centred, so its start
            // does not shift with the name's length.
            Paragraph sp2 = new Paragraph().add(studentName).setTextAlignment(TextAlignment.LEFT).setMarginLeft(140);
            Paragraph sp3 = new Paragraph(date).setTextAlignment(TextAlignment.CENTER);

            Text schoolName = new Text("学   校：_____________").setFont(font).setFontSize(24).setFontColor(text_color);
            Paragraph sp4 = new Paragraph(schoolName).setTextAlignment(TextAlignment.CENTER);

            document.add(sp4);
            document.add(sp1);
            document.add(sp2);
            document.add(sp3);

            for (int i = 0; i < 18; i++) {
                document.add(new Paragraph(""));
            }

            Text parent = new Text("家长签字：_____________").setFont(font).setFontSize(24).setFontColor(text_color);
            Paragraph sp5 = new Paragraph(parent).setTextAlignment(TextAlignment.CENTER);

            document.add(sp5);

            for (int i = 0; i < 8; i++) {
                document.add(new Paragraph(""));
            }

            // Two equal columns: subject and duration on the first row, grade and date on the
            // second, copied from the header text views.
            float[] pointColumnWidths1 = {400f, 400f};
            Table mGradeReportTable = new Table(pointColumnWidths1);
            mGradeReportTable.setBorder(new SolidBorder(table_color, 1));
            Paragraph cell11 = new Paragraph();
            cell11.add(new Text("测试科目：" + mTvSubject.getText().toString().trim()).setFont(font).setFontSize(11).setFontColor(text_color).setTextAlignment(TextAlignment.LEFT));
            mGradeReportTable.addCell(cell11);
            Paragraph cell12 = new Paragraph();
            cell12.add(new Text("测试用时：" + mTvDuration.getText().toString().trim()).setFont(font).setFontSize(11).setFontColor(text_color).setTextAlignment(TextAlignment.LEFT));
            mGradeReportTable.addCell(cell12);
            Paragraph cell13 = new Paragraph();
            cell13.add(new Text("测试年级：" + mTvGrade.getText().toString().trim()).setFont(font).setFontSize(11).setFontColor(text_color).setTextAlignment(TextAlignment.LEFT));
            mGradeReportTable.addCell(cell13);
            Paragraph cell14 = new Paragraph();
            cell14.add(new Text("测试日期：" + mTvDateTime.getText().toString().trim()).setFont(font).setFontSize(11).setFontColor(text_color).setTextAlignment(TextAlignment.LEFT));
            mGradeReportTable.addCell(cell14);
            document.add(mGradeReportTable);

            // Each section is drawn from its view, cropped by 40 px on each side, saved as PNG and
            // scaled to the A4 width divided by 1.2, about 496 pt for a 595 pt page.
            Bitmap bitmap1 = viewToBitmap(findViewById(R.id.activity_evaluation_report_cl_overall_analysis_wrapper));
            bitmap1 = redrawBitmap(bitmap1);
            byte[] bitmapData1 = getImageFromBitmap(bitmap1);
            Paragraph paragraph11 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            Image imageReport1 = new Image(ImageDataFactory.create(bitmapData1)).setWidth(PageSize.A4.getWidth() / 1.2f);
            bitmap1.recycle();
            paragraph11.add(imageReport1);
            document.add(paragraph11);

            document.add(new Paragraph(""));

            Bitmap bitmap2 = viewToBitmap(findViewById(R.id.activity_evaluation_report_cl_grade_rate_wrapper));
            bitmap2 = redrawBitmap(bitmap2);
            byte[] bitmapData2 = getImageFromBitmap(bitmap2);
            Paragraph paragraph12 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            Image imageReport2 = new Image(ImageDataFactory.create(bitmapData2)).setWidth(PageSize.A4.getWidth() / 1.2f);
            bitmap2.recycle();
            paragraph12.add(imageReport2);
            document.add(paragraph12);

            document.add(new Paragraph(""));

            Bitmap bitmap3 = viewToBitmap(findViewById(R.id.activity_evaluation_report_grade_rate_iv_title));
            bitmap3 = redrawBitmap(bitmap3);
            byte[] bitmapData3 = getImageFromBitmap(bitmap3);
            Paragraph paragraph13 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            // The title image is 0.29 of the usual width, and its height keeps the bitmap's aspect
            // ratio: a 400 by 100 bitmap becomes about 143.8 by 36 pt.
            Image imageReport3 = new Image(ImageDataFactory.create(bitmapData3)).setWidth(PageSize.A4.getWidth() * 0.29f / 1.2f).setHeight(PageSize.A4.getWidth() * bitmap3.getHeight() * 0.29f / (bitmap3.getWidth() * 1.2f));
            bitmap3.recycle();
            paragraph13.add(imageReport3);
            document.add(paragraph13);

            document.add(new Paragraph(""));

            Bitmap bitmap4 = viewToBitmap(findViewById(R.id.activity_evaluation_report_ea_tl_overall));
            bitmap4 = redrawBitmap(bitmap4);
            byte[] bitmapData4 = getImageFromBitmap(bitmap4);
            Paragraph paragraph14 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            Image imageReport4 = new Image(ImageDataFactory.create(bitmapData4)).setWidth(PageSize.A4.getWidth() / 1.2f);
            bitmap4.recycle();
            paragraph14.add(imageReport4);
            document.add(paragraph14);

            document.add(new Paragraph(""));

            // Printed only when names are loaded; the print tap expanded the list, so the table
            // holds every name, two per row.
            if (mKnowledgePointAdapter != null && mKnowledgePointAdapter.getData() != null && !mKnowledgePointAdapter.getData().isEmpty()) {
                Text mText3 = new Text("知识点").setFont(font).setFontSize(12).setFontColor(content_color);
                Paragraph title3 = new Paragraph(mText3).setTextAlignment(TextAlignment.CENTER);
                document.add(title3);

                float[] kgColumnWidths = {400f, 400f};
                Table kgTable = new Table(kgColumnWidths);
                kgTable.setBorder(new SolidBorder(table_color, 1.5f));
                for (int i = 0; i < mKnowledgePointAdapter.getItemCount(); i++) {
                    Paragraph kgCell = new Paragraph();
                    kgCell.add(new Text(mKnowledgePointAdapter.getData().get(i).kgName).setFont(font).setFontSize(12).setFontColor(text_color));
                    kgTable.addCell(kgCell);
                }
                document.add(kgTable);
                document.add(new Paragraph(""));
            }

            Text mText2 = new Text("知识点掌握程度").setFont(font).setFontSize(12).setFontColor(content_color);
            Paragraph title2 = new Paragraph(mText2).setTextAlignment(TextAlignment.CENTER);
            document.add(title2);

            Bitmap bitmap = viewToBitmap(findViewById(R.id.activity_evaluation_report_ea_cl_mastery_level));
            bitmap = redrawBitmap(bitmap);
            byte[] bitmapData5 = getImageFromBitmap(bitmap);
            Paragraph paragraph15 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            Image imageReport5 = new Image(ImageDataFactory.create(bitmapData5)).setWidth(PageSize.A4.getWidth() / 1.2f);
            bitmap.recycle();
            paragraph15.add(imageReport5);
            document.add(paragraph15);

            document.add(new Paragraph(""));

            Text mText4 = new Text("题目难度系数").setFont(font).setFontSize(12).setFontColor(content_color);
            Paragraph title4 = new Paragraph(mText4).setTextAlignment(TextAlignment.CENTER);
            document.add(title4);

            Bitmap bitmap7 = viewToBitmap(findViewById(R.id.activity_evaluation_report_ea_tl_degree_difficulty));
            bitmap7 = redrawBitmap(bitmap7);
            byte[] bitmapData7 = getImageFromBitmap(bitmap7);
            Paragraph paragraph17 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            Image imageReport7 = new Image(ImageDataFactory.create(bitmapData7)).setWidth(PageSize.A4.getWidth() / 1.2f);
            bitmap7.recycle();
            paragraph17.add(imageReport7);
            document.add(paragraph17);

            document.add(new Paragraph(""));

            // Only when weak entries exist: a header row of two cells, then one snapshot per row
            // of the weak-point list, taken from its child views by position.
            if (mWeaknessPointAdapter != null && mWeaknessPointAdapter.getItemCount() > 0) {

                Text mText5 = new Text("薄弱点").setFont(font).setFontSize(12).setFontColor(content_color);
                Paragraph title5 = new Paragraph(mText5).setTextAlignment(TextAlignment.CENTER);
                document.add(title5);

                float[] pointColumnWidths = {672f, 128f};
                Table table = new Table(pointColumnWidths);
                table.setBorder(new SolidBorder(table_color, 1));
                Paragraph cell1 = new Paragraph();
                cell1.add(new Text("薄弱点").setFont(font).setFontSize(11).setFontColor(text_color));
                table.addCell(cell1);
                Paragraph cell2 = new Paragraph();
                cell2.add(new Text("学习建议").setFont(font).setFontSize(11).setFontColor(text_color));
                table.addCell(cell2);
                document.add(table);

                Paragraph weakImages = new Paragraph().setTextAlignment(TextAlignment.CENTER);
                for (int i = 0; i < mWeaknessPointAdapter.getItemCount(); i++) {
                    Bitmap itemBitmap = viewToBitmap(mRvEAWeakPoints.getChildAt(i));
                    itemBitmap = redrawBitmap(itemBitmap);
                    byte[] itemImage = getImageFromBitmap(itemBitmap);
                    Image imageWeak = new Image(ImageDataFactory.create(itemImage)).setWidth(PageSize.A4.getWidth() / 1.2f);
                    itemBitmap.recycle();
                    weakImages.add(imageWeak);
                }

                document.add(weakImages);
                document.add(new Paragraph(""));
            }

            //关闭文档；
            document.close();

            // Reports the activity's path and name fields, which initData derived in the same way
            // as the path this method wrote.
            createPDFFileCallback.onSuccess(mPdfFilePath, mPdfFileName);
        } catch (Exception e) {
            // Closing the writer releases the file handle so a later print can delete and rewrite
            // the same file.
            closeWriterQuietly(writer);
            createPDFFileCallback.onFailure("生成报告文件失败");
            Log.e(TAG, "createPDF Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Closes the writer and logs any exception instead of throwing, so the failure callback still
     * runs.
     */
    private void closeWriterQuietly(PdfWriter writer) {
        if (writer == null) return;
        try {
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "createPDF close Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Compresses to PNG, which ignores the quality argument, and returns the bytes for
     * ImageDataFactory.
     */
    public byte[] getImageFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    /**
     * 裁掉图片左右两侧各40像素
     */
    public Bitmap redrawBitmap(Bitmap srcBitmap) {
        // Subtracts 40 px from each side: the shift makes 80, so a 1000 by 400 bitmap becomes 920
        // by 400. The source must be wider than 80 px, since a zero or negative width makes
        // createBitmap throw.
        int subSize = 40;
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        Bitmap destBitmap = Bitmap.createBitmap(srcWidth - (subSize << 1), srcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);
        canvas.drawBitmap(srcBitmap, new Rect(subSize, 0, srcWidth - subSize, srcHeight), new Rect(0, 0, srcWidth - (subSize << 1), srcHeight), null);
        return destBitmap;
    }

    /**
     * Draws a view into a new bitmap of its laid-out size. A view with zero width or height cannot
     * be drawn, because createBitmap rejects those sizes.
     */
    public Bitmap viewToBitmap(View view) {
        // The PDF is built on the executor, but a view may only be drawn on the main thread: the
        // snapshot is taken there and this thread waits for it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            FutureTask<Bitmap> snapshot = new FutureTask<>(() -> viewToBitmap(view));
            runOnUiThread(snapshot);
            try {
                return snapshot.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException("view snapshot failed", e);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White fill first, so transparent parts of the view come out white in the PDF instead of
        // black.
        canvas.drawColor(android.graphics.Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Inner, not static, so it can read mPdfFileName for the header text. It draws beneath the
     * page content on every page after the first.
     */
    public class AIEventHandler implements IEventHandler {
        public PdfFont font;

        public AIEventHandler(PdfFont font) {
            this.font = font;
        }

        @Override
        public void handleEvent(Event currentEvent) {
            PdfDocumentEvent docEvent = (PdfDocumentEvent) currentEvent;
            PdfDocument pdfDoc = docEvent.getDocument();
            PdfPage page = docEvent.getPage();
            int pageNumber = pdfDoc.getPageNumber(page);

            // The cover page gets no header, rule or number.
            if (pageNumber == 1) {
                return;
            }

            Rectangle pageSize = page.getPageSize();
            // The canvas writes to a content stream placed before the page's own content, so
            // header and footer sit behind the body.
            PdfCanvas pdfCanvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);

            //添加页眉和页脚：
            pdfCanvas.beginText().setFontAndSize(font, 7)
                    .moveText(pageMarginSize, pageSize.getHeight() - pageMarginSize + 4)
                    .showText(mPdfFileName)
                    .setStrokeColor(table_color)
                    .setLineWidth(0.2f)
                    .moveTo(pageMarginSize, pageSize.getHeight() - pageMarginSize)
                    .lineTo(pageSize.getWidth() - pageMarginSize, pageSize.getHeight() - pageMarginSize)
                    .moveTo(pageMarginSize, pageMarginSize)
                    .lineTo(pageSize.getWidth() - pageMarginSize, pageMarginSize)
                    .stroke()
                    .moveText(pageSize.getWidth() / 2 - 1, -pageSize.getTop() + 50)
                    .showText(String.valueOf(pageNumber - 1))
                    .endText();
            // Header text at 7 pt sits 4 pt above the top rule, and rules run along the top and
            // bottom margins. The number moves relative to the header line: on an A4 page of 595
            // by 842 it lands near x 328.5, y 22. The cover is page 1, so the next page shows 1.
            pdfCanvas.release();
        }
    }

    /**
     * Shows the loading GIF once; repeated calls do nothing while it is already visible.
     */
    private void showProgress() {
        if (mFlProgress.getVisibility() == View.VISIBLE) return;
        mFlProgress.setVisibility(View.VISIBLE);
        Glide.with(getBaseContext())
                .asGif()
                .override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);
    }

    /**
     * Called after each handler message, but hides the overlay only when all five request flags
     * are true; until then it stays.
     */
    private void hideProgress() {
        if (mFlProgress.getVisibility() == View.GONE) return;
        if (mCorrectionRecordComplete && mEvaluationResultComplete && mKgPointMasterDegreeComplete && mEvaluationKgNameComplete && mEvaluationQuestDifficult) {
            mFlProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a short toast through runOnUiThread, so request callbacks can call it.
     */
    public void popupWindow(String msg) {
        runOnUiThread(()->{
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Result of PDF generation on the executor thread; the implementation in createPdfFile moves
     * both outcomes to the main thread.
     */
    public interface CreatePDFFileCallback {

        void onFailure(String msg);

        void onSuccess(String path, String outputFileName);
    }

    /**
     * Drops queued messages and posted runnables, including pending result polls and the 100 ms
     * print and scroll steps, then nulls the handler so late request callbacks post nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler == null) return;
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    /**
     * The floating menu is shown while this screen is in front and hidden again in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mFloatMenu.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFloatMenu != null)
            mFloatMenu.hide();
    }

}
