package edu.zenveza.knowledgegraph.Fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.ralvirix.common.bean.EvaluationBean;
import com.ralvirix.latexview.latex.LaTexEditView;

import edu.zenveza.knowledgegraph.Bean.EvaluationReturnData;
import edu.zenveza.knowledgegraph.Bean.PracticeDataBean;
import edu.zenveza.knowledgegraph.Common.DrawViewScrollView;
import edu.zenveza.knowledgegraph.Common.LastMsgHandler;
import edu.zenveza.knowledgegraph.Common.VerticalSeekbar;
import edu.zenveza.knowledgegraph.Components.Vision.KeyboardCursorUtils;
import edu.zenveza.knowledgegraph.NewKGActivity;
import edu.zenveza.knowledgegraph.R;
import edu.zenveza.knowledgegraph.Utils.PracticeStringUtils;
import edu.zenveza.shared.kg.DrawView;

import lib.base.common.correct.CorrectContext;
import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;
import lib.log.core.AppLog;

import app.exercise.editor.ReviewFragment;
import app.edu.floatmenu.FloatMenu;
import app.edu.floatmenu.PracticeWebViewClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPracticeFragment extends Fragment {
    private static final String TAG = "NewPracticeFragment";
    private Context mContext;
    /**
     * 练习类型 分为两类
     */
    public final String Study_Test = "practiceTypeTest";

    public final String Study_Exercise = "practiceTypeExercise";

    private View view;
    /**
     * 底下滑动控件的容器
     */
    private RelativeLayout bottom_sheet;
    private FragmentManager fragmentManager;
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
    private ImageView img_zhengque_anwser;
    /**
     * 原有答案布局
     */
    private RelativeLayout otherUserAnswerLayout;
    /**
     * 解析布局
     */
    private RelativeLayout anwser_explain_relative;
    private ScrollView scroll_qita;
    private TextView answer_explain;

    private ImageView img_chiose_stem;
    private ImageView img_chiose_answer;

    private TextView difficultlevel_text;
    private TextView stem_type_text;

    private RelativeLayout btnNot;

    private EvaluationBean evaluationBean;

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

    private PercentRelativeLayout drawview_draft;
    /**
     * 时钟
     */
    private Chronometer chronometer;

    private LinearLayout timeRelative;

    private VerticalSeekbar seekBar;

    private List<TextView> chioceTextViewList = null;

    private List<View> chioceViewList = null;

    private Dialog mDialog;

    private ImageView imageViewChioce = null;
    private ImageView imgErrorBook = null;

    private Drawable choiceBackgroud = null;

    private Drawable choiceSelect = null;

    private Drawable choiceSelectOK = null;

    private Drawable choiceSelectERROR = null;

    /**
     * 退出按钮
     */
    private ImageView mIvBack;
    private RelativeLayout mRlMongolianLayerPractice;
    /**
     * 题目解析布局
     */
    private LinearLayout mLlProblemAnalysis;
    /**
     * 关闭解析按钮
     */
    private TextView mtvProblemBack;

    private RelativeLayout viewReport;

    private LinearLayout mLlEvaluationReportBm;

    private ImageView mIvProblemAnalysisImg;

    private ImageView page_correct;

    private RatingBar mRbRat;
    /**
     * 相关知识点
     */
    private RecyclerView mRvRelatedKg;
    private TextView mTvRelatedKg;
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
    private String chapters = "";

    private TextView mTvmapText;

    private ImageView mIvfragmentBtnJiexi;
    /**
     * 认为是错题的id
     */
    private Map<Integer, String> errorDataId;

    private String practiceType;

    private ImageView img_wenzi;

    private List<PracticeDataBean> practiceDataBeanList = new ArrayList<>();

    private static final String OK_AND_ERROR = "OKANDERROR";
    public static final int FAIL_IMG = 110;
    public static final int UPDATA_ERROR = 111;


    private final static String OK = "OK";

    private final static int GET_EXERCISES_TEXT = 101;
    private final static int GET_PRACTICE_DATA = 102;
    private final static int CORRECTION_RECORD_DATA = 103;
    private final static int UPDATA_PAGE = 104;
    private final static int NO_TOPIC = 105;
    private final static int GOTO_EVALUATION_ACTIVITY = 106;
    /*请求考试结果对话框*/
    private final static int REQUEST_TEST_RESULT_SUCCESS = 107;
    private final static int REQUEST_TEST_RESULT_FAILED = 108;
    public static final int GET_LAYOUT_BITMAP = 109;

    /**
     * 题目数量
     */
    private int globalExerciseLength = 10;
    private Dialog errordialog;
    private Dialog dialog;
    /**
     * 答题失败的对话框
     */
    private Dialog dialogAnsweredFailed;

    private Dialog dialogBtnNot;
    /**
     * 当前在第几个
     */
    private int globalIndex = -1;

    private ReviewFragment contentShowFragment;

    private String textbookName;

    private String subject;

    private String period;

    private PracticeWebViewClient practiceWebViewClient;

    private LastMsgHandler lastMsgHandler = new LastMsgHandler();

    private List<String> packAnwserList;

    private List<LaTexEditView> packAnwserViewList;
    private List<ImageView> packImageEditList;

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

    private ArrayList<String> mChapters;
    private ArrayList<String> mKgUri;
    private boolean isNext = false;

    /**
     * 进入图谱按钮
     */
    private RelativeLayout enterTheMap;
    private KeyboardCursorUtils keyboardCursorUtils = new KeyboardCursorUtils();

    private String description;

    private WebView idWebView;

    private Map<Integer, String> oKOrError;

    private boolean gotoPhoto = false;

    private Drawable ok = null;
    private Drawable error = null;
    private Drawable ok_title = null;
    private Drawable error_title = null;

    private Drawable img_weizuoda = null;

    /**
     * 用户进入练习界面到结束退出全程时间
     */
    private String time = "00:00";

    private MyHandler mHandler;

    private long finishTime = 0L;

    private int counter = 0;

    private CorrectContext correctContext;

    /**
     * 是否已结束
     */
    private boolean isfinish = false;

    private List<Bitmap> bitmapList = new ArrayList<>();

    /**
     * 试卷分数
     */
    private int score = -1;

    private boolean isNew = true;

    private boolean isNextFinish = false;

    /**
     * 是否是提交
     */
    private boolean isSubmit = true;

    private boolean isOkGoEvaluation = true;

    private List<String> answerurlList = new ArrayList<>();

    private long mStartStudy = 0L;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.paizao_btn) {
                // Fast repeated taps are ignored for photo, submit, report, next and skip, so each
                // runs once per tap burst.
                if (CommonUtils.isFastClick()) return;
                gotoPhoto();
            } else if (id == R.id.problem_back) {
                mLlProblemAnalysis.setVisibility(View.GONE);
            } else if (id == R.id.draft_btn) {
                // The float menu is hidden while the draft overlay is open and is shown again when
                // the overlay closes.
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
                // The bottom bar is hidden before submitting, so it cannot be tapped again while
                // the submission runs.
                bottomBtn.setVisibility(View.GONE);
                submitUserClickmethod();
            } else if (id == R.id.view_report) {
                if (CommonUtils.isFastClick()) return;
                // Evaluations route through mHandler. Other runs show the exercise result dialog
                // directly.
                if (isEvaluation) {
                    mHandler.sendEmptyMessage(GOTO_EVALUATION_ACTIVITY);
                } else {
                    exerciseResultDialogShow();
                }
            } else if (id == R.id.nextStemButtonImgView) {
                if (CommonUtils.isFastClick()) return;
                /*下一道*/
                AppLog.info("next btn clicked ");
                // Both branches hide the bottom bar and clear the draft first. isNew decides
                // between next() and nextStemClickmethod().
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
                answerBoard.setIsDelete(true);
            } else if (id == R.id.btn_shanchu) {
                answerBoard.clear();
            } else if (id == R.id.btn_chexiao_left) {
                answerBoard.undo();
            } else if (id == R.id.btn_chexiao_right) {
                answerBoard.redo();
            } else if (id == R.id.btn_not) {
                if (CommonUtils.isFastClick()) return;
                // In the isNew flow, skipping submits when isNext and isSubmit are both set, asks
                // through a dialog when only isNext is set, and otherwise moves on. In the other
                // flow, tests move to the next question and exercises submit.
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
                // The analysis shown is for the current globalIndex.
                showProblemAnalysis(globalIndex);
            }
        }
    };

    private int bitmapNum = 0;

    /**
     * 把指定题目加入错题本
     */
    private void addErrorBookData(int num) {
        AppLog.info("addErrorBookData " + num + " start ");
        JSONObject visionJson;
        try {
            visionJson = getVisionJson(num);
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
            visionJson = null;
        }
        // If building the payload fails or yields null, no request is made and nothing is recorded
        // for num.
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
                // A result that is not a JSONObject is dropped without updating errorDataId or
                // showing a toast.
                if (!(result instanceof JSONObject)) {
                    return;
                }
                JSONObject object = (JSONObject) result;
                AppLog.info("addErrorBookData " + num + " succeed ");
                // The error-book state for num is recorded before the toast, so it is stored even
                // when no toast can be shown.
                makeErrorDataId(object, num);
                // No toast when num is -1 or when the activity is gone or destroyed.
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
        AppLog.info("addExercisesRecord " + PracticeStringUtils.getTime(time) * 1000L + " start ");
        JSONObject object = new JSONObject();
        try {
            object.put("businessDiversion", "personal");
            // kgUri is always sent as an array. Evaluations send the whole chapter array, and
            // other runs wrap the single kguri in a one-element array.
            if (isEvaluation) {
                object.put("kgUri", chapterJson);
            } else {
                object.put("kgUri", new JSONArray().put(kguri));
            }
            object.put("subject", subject);
            object.put("textbookName", textbookName);
            object.put("period", period);
            // Any practiceType other than Study_Test, including null, is reported as practice.
            if (Study_Test.equals(practiceType)) {
                object.put("businessType", "test");
            } else {
                object.put("businessType", "practice");
            }
            // The value from getTime is multiplied by 1000, so a result of 90 is sent as 90000.
            // The same figure is logged on start, failure and success.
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
        // The dialog is dismissed and cleared before the activity finishes, so it does not outlive
        // its window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        Intent intent = new Intent(getContext(), NewKGActivity.class);
        intent.putExtra("globalVersion", textbookName);
        intent.putExtra("subject", subject);
        intent.putExtra("period", period);
        startActivity(intent);
        // The practice activity closes after the map is started, so the map takes its place.
        // getActivity is null once the fragment is detached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void changePage(int globalIndex) {
        // An index at or beyond either the exercise count or the loaded list is ignored, and
        // globalIndex stays unchanged.
        if (globalIndex < globalExerciseLength && practiceDataBeanList.size() > globalIndex) {
            // The field is updated before the result is drawn because choiceErrorOk reads
            // globalIndex to look up the error-book state.
            this.globalIndex = globalIndex;
            showCorrectResult(practiceDataBeanList.get(globalIndex));
            otherUserAnswerLayout.setVisibility(View.GONE);
            answerBoard.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
            serialNumberAdapter.setNeedMore(false);
            // Once the practice is finished, review pages show neither submit nor next.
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
        // Drawables are loaded on first use and then cached in fields, so later renders reuse the
        // same instances.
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
        for (int i = 0; i < chioceViewList.size(); i++) {
            View choiceView = chioceViewList.get(i);
            // Options stop responding once the result is shown, so the graded answer can no longer
            // be changed.
            choiceView.setClickable(false);
            // 选项字母 A、B、C… 对应下标 0、1、2…
            if (!TextUtils.isEmpty(correctAnswer) && correctAnswer.charAt(0) - 'A' == i) {
                choiceView.setBackground(choiceSelectOK);
                chioceTextViewList.get(i).setTextColor(mContext.getColor(R.color.choice_ok_select_text));
                if (userAnswer.equals(correctAnswer)) {
                    imageViewChioce.setImageDrawable(ok_title);
                }
            }
            // A wrong option is marked only when the user's answer differs from the correct one,
            // so a right answer never gets the error background.
            if (!TextUtils.isEmpty(userAnswer) && !correctAnswer.equals(userAnswer) && userAnswer.charAt(0) - 'A' == i) {
                choiceView.setBackground(choiceSelectERROR);
                chioceTextViewList.get(i).setTextColor(mContext.getColor(R.color.choice_error_select_text));
                imageViewChioce.setImageDrawable(error_title);
            }
            // This check runs after the others on every pass, so a blank user answer always ends
            // with the not-answered header, overriding any earlier one.
            if (TextUtils.isEmpty(userAnswer)) {
                imageViewChioce.setImageDrawable(img_weizuoda);
            }
        }
        // errorDataId is keyed by question index. "OK" shows btn_error_book, and any other value
        // shows btn_error_book_s. With no entry for this index, the icon keeps whatever it showed
        // before.
        if (errorDataId.get(globalIndex) != null) {
            if (OK.equals(errorDataId.get(globalIndex))) {
                imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book));
            } else {
                imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book_s));
            }
        }
        // The listener is set again on every render and replaces the previous one, so repeated
        // renders never stack handlers.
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
        for (int index = 0; index < views.size(); index++) {
            AppLog.info("multiple-choice question select " + (index + 1) + " answer");
            // answer must hold at least one character, and only its first letter picks the option.
            // Every other option is reset to the plain border and text colour.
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
        // The draft board always ends up empty and GONE. The surrounding drawview_draft container
        // is left as it was.
        draft_drawview.setVisibility(View.INVISIBLE);
        draft_drawview.reset();
        draft_drawview.setVisibility(View.GONE);
    }

    private void clearFragment() {
        if (contentShowFragment != null) {
            // This removes whatever fragment sits in bottom_sheet, but only when
            // contentShowFragment is set. commitNow applies the removal before returning.
            fragmentManager.beginTransaction()
                    .remove(fragmentManager.findFragmentById(R.id.bottom_sheet))
                    .commitNow();
        }
    }

    private void closeGifCorrect() {
        // Posting to the UI thread lets this be called from network callbacks. getActivity must
        // not be null at that point.
        getActivity().runOnUiThread(() -> closeGifCorrectOnUiThread());
    }
}
