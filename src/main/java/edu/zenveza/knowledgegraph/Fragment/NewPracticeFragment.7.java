package edu.zenveza.knowledgegraph.Fragment;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.ralvirix.common.bean.AiIntelTestRecordInfo;
import com.ralvirix.common.bean.EvaluationBean;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import edu.zenveza.knowledgegraph.Bean.EvaluationReturnData;
import edu.zenveza.knowledgegraph.Bean.PracticeDataBean;
import edu.zenveza.knowledgegraph.Common.DrawViewScrollView;
import edu.zenveza.knowledgegraph.Common.VerticalSeekbar;
import edu.zenveza.shared.kg.DrawView;

import app.image.BitmapCache;
import app.image.ImageCodec;
import lib.base.common.user.AppInfo;
import quiz.progress.QuizSession;
import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;
import lib.log.core.AppLog;

import app.exercise.editor.ReviewFragment;
import app.edu.floatmenu.FloatMenu;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPracticeFragment extends Fragment {
    private Context mContext;

    private MyHandler mHandler;

    private QuizSession correctContext;
    private ReviewFragment contentShowFragment;
    private DrawView answerBoard;
    private ImageView page_correct;
    private List<String> answerurlList;
    private EvaluationBean evaluationBean;
    private List<EvaluationReturnData> evaluationReturnDataList;
    private int globalIndex ;   // 全局变量  记录题目的标号
    private int globalExerciseLength; // 全局变量  记录所有的题目的个数
    private LinearLayout fillUserAnswerLayout;//填空题答案展示
    private RelativeLayout choiceUserAnswerLayout;//选择题答案展示
    private RelativeLayout otherUserAnswerLayout;//其他题答案展示
    private RelativeLayout submitButtonImgView;/*提交答案按钮*/
    private RelativeLayout nextStemButtonImgView;/*下一题按钮*/
    private ImageView img_zhengque_anwser;

    private List<PracticeDataBean> practiceDataBeanList;
    private List<LaTexEditView> packAnwserViewList;
    private String description;
    private ScrollView scroll_qita;

    private VerticalSeekbar seekBar;
    private DrawViewScrollView scrollView;
    private RelativeLayout btnNot;

    private FloatMenu floatMenu;
    private TextView mTvRelatedKg;
    private RecyclerView mRvRelatedKg;
    private String practiceType;
    private RelativeLayout bottom_sheet;
    private RelativeLayout anwser_explain_relative;
    private ImageView img_wenzi;
    private boolean isNext;
    private boolean isfinish;
    private boolean isNew;
    private boolean isNextFinish;
    private boolean gotoPhoto;
    private ImageView imgRemove; // 删除小图标，点击删除照片
    private String kguri;
    private String selectOrFillAnswer;
    private String originalImgBsee64;

    private DrawView draft_drawview;
    private PercentRelativeLayout drawview_draft;
    private ImageView mIvProblemAnalysisImg;
    private int score;
    private int kgPointSize; // 关联知识点个数
    private boolean isEvaluation;
    private boolean isOkGoEvaluation = false;
    private int counter=0;
    private int bitmapNum;



    /**
     * 收集用户答案 数据到服务器的时候，刷新或者更换题目的时候
     * 题型不一样，需要的服务器上数据格式不一样，所以在这里需要格式化
     */
    private boolean packageUserAnswer() {
        AppLog.info("collect user answers start ");
        int type = getStemType(globalIndex);
        //正常逻辑
        storeUserAnswerData();
        // isNext is set by showNextOrSubmitButton once the loaded question count reaches the
        // total, so this branch is the final submit.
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
            if (type == 2 || type == 3) {
                bottom_sheet.setVisibility(View.GONE);
                //选择题或填空题打开GIF动画（代表正在批改）
                openGifCorrect();
            }
            this.submitAnswer();
        } else {
            imgRemove.setVisibility(View.GONE);
            // In test mode without isNext, nothing is submitted here; getPracticeInfo is called
            // instead of submitAnswer.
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
        // Always returns true.
        return true;
    }

    /**
     * 拼接纯文本答案
     */
    private JSONObject prepareAnswerJson(String selectOrFillAnswer, int index) {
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
        JSONObject answerObjij = new JSONObject();
        // This is read outside the try, so an index past the end of practiceDataBeanList
        // propagates instead of being logged.
        PracticeDataBean dataBean = practiceDataBeanList.get(index);
        try {
            // An empty string means there is no photo or drawing. The answer is then sent as a
            // text answer with an empty textAnswers array instead of an image.
            if ("".equals(base64str)) {
                answerObjij.put("evaluationExerciseId", dataBean.getId());
                answerObjij.put("exerciseId", dataBean.getExerciseId());
                answerObjij.put("procedureId", dataBean.getExerciseInfo().getProcedureId());
                answerObjij.put("correctType", "correctAnswer");
                answerObjij.put("answerType", "text");
                JSONArray textAnswers = new JSONArray();
                answerObjij.put("textAnswers", textAnswers);
            } else {
                answerObjij.put("evaluationExerciseId", dataBean.getId());
                answerObjij.put("exerciseId", dataBean.getExerciseId());
                answerObjij.put("procedureId", dataBean.getExerciseInfo().getProcedureId());
                answerObjij.put("imageAnswer", base64str);
                answerObjij.put("answerType", "img");
                answerObjij.put("imageType", "jpg");
                answerObjij.put("correctType", "correctAnswer");
                AppLog.info("prepareVisionJsonByTest: " + answerObjij);
            }
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
        return answerObjij;
    }

    /**
     * 将答案对象列表拼成JSONArray，列表为空时返回null
     */
    private JSONArray prepareMkuJsonByTest(List<JSONObject> jsonList) {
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
        // An empty list yields null rather than an empty array.
        if (base64List.size() > 0) {
            JSONArray answerArray = new JSONArray();
            for (int i = 0; i < base64List.size(); i++) {
                // A null entry keeps the answer already stored in correctContext at the same
                // index. List positions must therefore line up with question indices in both
                // correctContext and practiceDataBeanList.
                if (base64List.get(i) == null) {
                    answerArray.put(correctContext.getAnswerList().get(i));
                } else {
                    // Newlines are stripped from the encoded image before it is sent.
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
        page_correct.setVisibility(View.GONE);
        imgRemove.setVisibility(View.GONE);
        // The empty string is the "no photo" marker. storeUserAnswerData and loadCameraImg call
        // equals on this field directly, so it must stay non-null.
        this.originalImgBsee64 = "";
        BitmapCache.clearBitmaps();
        otherUserAnswerLayout.setVisibility(View.VISIBLE);
        answerBoard.setVisibility(View.VISIBLE);
        scroll_qita.setVisibility(View.GONE);
        // Only the last stored answer is reset, and only when the current question is the last one
        // in the answer list.
        if (globalIndex == correctContext.getAnswerList().size() - 1) {
            correctContext.resetLastAnswer();
        }
    }

    /**
     * 获取当前测评的做题结果，根据得分通知Handler，未出结果时延时重试
     */
    private void requestTestResultData() {
        AppLog.info("requestTestResultData start ");
        String getData = "/uni/v3/edu/evaluations?offset=0&limit=10&evaluationId=" + evaluationBean.getId();
        ApiClient.get(getContext(), getData, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String errmsg) {
                AppLog.error("requestTestResultData error: " + errmsg);
                // Any failure retries through message 108 after 500 ms. A null handler stops the
                // polling.
                if (mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(108, 500);
                }
            }

            @Override
            public void onSuccess(Object obj) {
                AppLog.info("requestTestResultData succeed ");
                if (obj instanceof JSONObject) {
                    AiIntelTestRecordInfo aiIntelTestRecordInfo = new Gson().fromJson(obj.toString(), AiIntelTestRecordInfo.class);
                    if (aiIntelTestRecordInfo != null && aiIntelTestRecordInfo.items != null) {
                        if (mHandler == null) {
                            return;
                        }
                        // Only the first item is read, although up to 10 are requested.
                        score = aiIntelTestRecordInfo.items.get(0).getScore();
                        kgPointSize = aiIntelTestRecordInfo.items.get(0).getKgPoints().size();
                        // In evaluation mode the first successful result only sets
                        // isOkGoEvaluation. Message 106 is sent only when the flag is already
                        // true, so a second successful response is needed. No retry is scheduled
                        // on this path.
                        if (isEvaluation) {
                            if (isOkGoEvaluation) {
                                mHandler.sendEmptyMessage(106);
                            } else {
                                isOkGoEvaluation = true;
                            }
                        } else {
                            // A score of -1 is treated as not yet scored, so polling continues
                            // through message 108 every 500 ms until a real score arrives.
                            if (score == -1) {
                                mHandler.sendEmptyMessageDelayed(108, 500);
                                return;
                            } else {
                                mHandler.sendEmptyMessage(107);
                            }
                      }
                    } else {
                        if (mHandler != null) {
                            mHandler.sendEmptyMessageDelayed(108, 500);
                        }
                    }
                } else {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(108, 500);
                    }
                }
            }
        });
    }

    /**
     * 校验答案区的布局:选择题，填空题跟其他题型答案区中的布局
     */
    private boolean setAnswerAreaLayout(int type) {
        // 2 is a choice question and 3 is fill-in; any other type answers on the drawing board or
        // with a photo. Always returns true.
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
        correctContext.setCurrentIndex(globalIndex);
        //根据type设置试题答案区
        if (correctContext.hasResult(globalIndex, 0)) {
            bottom_sheet.setVisibility(View.VISIBLE);
            loadSocketMessage("showTypeVision", true);
            loadSocketMessage("showTypeProcedure", true);
            loadSocketMessage("showTypeCorretResult", true);
        } else {
            bottom_sheet.setVisibility(View.GONE);
            int exerciseStemType = dataBean.getExerciseInfo().getStemType();
            if (exerciseStemType != 2 && exerciseStemType != 3) {
                // With no photo, the board is cleared and scrolled to the top and the seekbar is
                // reset before the next answer.
                if ("".equals(this.originalImgBsee64)) {
                    this.scrollView.fullScroll(ScrollView.FOCUS_UP);
                    this.answerBoard.reset();
                    this.seekBar.setProgress(0);
              /*设置本地画板的样式*/
                    otherUserAnswerLayout.setVisibility(View.VISIBLE);
                    answerBoard.setVisibility(View.VISIBLE);
                    scroll_qita.setVisibility(View.VISIBLE);
                } else {
                    // A stored photo is decoded and shown again together with its delete icon.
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
        // The menu is built once and reused. A null list keeps the records it already has.
        if (floatMenu == null) {
            floatMenu = new FloatMenu(getActivity(), correctContext);
        }
        if (list != null) {
            floatMenu.setPracticeRecords(list);
            JSONArray kgurisIds = new JSONArray();
            kgurisIds.put(kguri);
            floatMenu.setKgurisIds(kgurisIds);
        }
        // The activity may be destroyed before the posted runnable runs, so the check is repeated
        // on the UI thread.
        getActivity().runOnUiThread(()->{
            if (getActivity() == null || getActivity().isDestroyed()) {
                    return;
                }
            floatMenu.addFloat();// 添加悬浮窗
        });
    }


    private void showNextOrSubmitButton() {
        if (isNew) {
            this.submitButtonImgView.setVisibility(View.GONE);
            this.nextStemButtonImgView.setVisibility(View.VISIBLE);
            this.btnNot.setVisibility(View.VISIBLE);
            // When the number of loaded questions equals the total count, this is the last
            // question: isNext is set and the submit button replaces the next button.
            if (practiceDataBeanList.size() == globalExerciseLength) {
                this.isNext = true;
                nextStemButtonImgView.setVisibility(View.GONE);
                submitButtonImgView.setVisibility(View.VISIBLE);
            }
            if (this.isNextFinish) {
                this.btnNot.setVisibility(View.GONE);
            }
        } else {
            // Test mode steps forward with a next button, while exercise mode submits each
            // question. An unknown practiceType leaves both buttons as they were.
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
            // btnNot is hidden on the last question in both test and exercise mode.
            if (practiceDataBeanList.size() == globalExerciseLength) {
                this.btnNot.setVisibility(View.GONE);
            }
        }
    }

    private void showProblemAnalysis(int index) {
        // DiskCacheStrategy.NONE fetches the image again on every call, and SIZE_ORIGINAL loads it
        // unscaled.
        Glide.with(mContext)
                .load(answerurlList.get(index))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(new RequestListener<Drawable>() {
                    // A failure posts message 110. Returning false lets Glide go on with its own
                    // error handling.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        mHandler.sendEmptyMessage(110);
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
        AppLog.info("storeUserAnswerData start ");
        this.getErrorBookBitmap();
        int type = getStemType(this.globalIndex);
        /*截取本地画板中的内容，此处最大的问题是，如果本地画板新写了笔画，这里如何处理？ 待解决*/
        if (type != 2 && type != 3) {
            // A drawing-board snapshot is taken only when no photo is set, so a photo takes
            // precedence over anything drawn on the board.
            if (this.originalImgBsee64.equals("")) {
                makeAnswerBoardBitmap();
            }
        }
        if (type == 2) {
            //清楚老的照片数据，现在设置的是选择题的答案
            this.correctContext.setImageAnswer(null, globalIndex);
            this.correctContext.setAnswerJson(globalIndex, this.prepareAnswerJson(selectOrFillAnswer, globalIndex));
        } else if (type == 3) {//填空题
            this.correctContext.setImageAnswer(null, globalIndex);
            this.correctContext.setAnswerJson(globalIndex, this.prepareAnswerJson(packAnwserViewList, globalIndex));
        } else {
            //存放本地画板或照片的数据,覆盖老的照片数据
            this.correctContext.setImageAnswer(this.originalImgBsee64, globalIndex);
            this.correctContext.putAnswer(globalIndex, 0, this.originalImgBsee64);
            // The JSON answer is cleared so the stored image is what counts for this question.
            this.correctContext.setAnswerJson(globalIndex, null);
        }
        AppLog.info("storeUserAnswerData complete ");
    }

    /**
     * 向服务器提交答案
     */
    private void submitAnswer() {
        AppLog.info("right_bottom bottom show submit and clicked ");
        // storeUserAnswerData runs again here, so when reached from packageUserAnswer the answer
        // is stored twice. The second pass also retakes the board snapshot if no photo is set.
        this.storeUserAnswerData();
        //按模式打包答案数据后提交批改
        try {
            JSONArray jsonArray = null;
            if (isNew) {
                jsonArray = paceageJson2Correct(correctContext, this.globalIndex);
            } else {
                if ("practiceTypeTest".equals(this.practiceType)) {
                    // Test mode passes -1, while new and exercise mode pass the current index.
                    // With any other practiceType, jsonArray stays null and null is passed on.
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
        int type = getStemType(globalIndex);
        if (type != 2 && type != 3) {
            if (this.originalImgBsee64.equals("")) {
                makeAnswerBoardBitmap();
            }
            otherUserAnswerLayout.setVisibility(View.GONE);
            scroll_qita.setVisibility(View.VISIBLE);
        }
        if(isNew){
            dialogShow();
        }else{
            // Test mode asks for confirmation through a dialog only on the last question; earlier
            // questions go straight to packageUserAnswer. New mode always shows the dialog.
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
        SpannableString content = new SpannableString(text);
        // Both spans end at length - 1, so the last character keeps its normal size and weight.
        // For "85分", only "85" is doubled in size and made bold. Empty text gives an end of -1,
        // which setSpan rejects with an exception.
        content.setSpan(new RelativeSizeSpan(2f), 0, content.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        //加粗
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tv.setText(content);
    }

    private void updateBitmap(String base64) {
       // bitmapNum picks the evaluationReturnDataList entry the screenshot belongs to, and an
       // index past the end sends nothing. This method does not advance bitmapNum.
       if(bitmapNum>=evaluationReturnDataList.size())return;
        AppLog.info("updateBitmap start ");
        JSONArray params = new JSONArray();
        JSONObject param = new JSONObject();
        // The object is added to the array before it is filled. The array holds the same object,
        // so the fields put below are still sent.
        params.put(param);
        try {
            param.put("evaluationExerciseId", evaluationReturnDataList.get(bitmapNum).getEvaluationExerciseId());
            param.put("evaluationCorrectResultId", evaluationReturnDataList.get(bitmapNum).getId());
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
        AppLog.info("uploadStudyState start ");
        try {
            String userId = AppInfo.getUserId(mContext);
            JSONObject object = new JSONObject();
            object.put("userId", userId);
            // The event time is set 10 seconds (10000 ms) before now.
            object.put("eventDate", System.currentTimeMillis() - 10000);
            object.put("eventInstanceId", UUID.randomUUID());
            object.put("eventName", "practice");
            object.put("eventDescription", "做题");
            // Only 1 means start; any other value is reported as an end.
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
        this.practiceType = type;
    }

    /**
     * Counts non-overlapping occurrences of target by cutting str after each match and recursing.
     * The total lives in the field counter, which this method only increments and never resets, so
     * the returned value also includes counts from earlier calls. Example with counter at 0:
     * countStr("1+2+3", "+") recurses on "2+3" and then "3", and returns 2.
     */
    public int countStr(String str, String target) {
        if (str == null || TextUtils.isEmpty(str) || target == null || TextUtils.isEmpty(target)) {
            return 0;
        }
        if (str.contains(target)) {
            counter++;
            countStr(str.substring(str.indexOf(target) + target.length()), target);
        } else {
            // Reached when the current str has no match. Inner recursive calls also return 0 here,
            // but their result is ignored.
            return 0;
        }
        return counter;
    }

    //当题为错题时，删除该错题本中的该错题
    public void deleteErrorData(String errorBooksId) {
        AppLog.info("deleteErrorData " + errorBooksId + " start ");
        String url = "/uni/v3/edu/wrong-books";
        JSONObject param = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            // An empty id falls back to the error-book id stored in correctContext for the current
            // group and position.
            if ("".equals(errorBooksId)) {
                ids.put(0, ((Map) correctContext.getErrorBookIds().get(correctContext.getCurrentGroup()))
                        .get(correctContext.getCurrentPosition()));
            } else {
                ids.put(0, errorBooksId);
            }
            param.put("ids", ids);
            ApiClient.request(getActivity(), "DELETE", url, param, new ApiClient.ApiCallback() {

                @Override
                public void onFailure(int code, String msg) {
                    AppLog.error("deleteErrorData " + errorBooksId + " error: " + msg);
                    // The callback may arrive after the activity is gone, in which case the
                    // message is skipped.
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
        return this.isfinish;
    }

    /**
     * 根据当前题型和拍照结果刷新答题区
     */
    public boolean loadCameraImg() {
        // A null list only makes sure the float menu is added, without replacing its records.
        showFloatMenu(null);
        drawview_draft.setVisibility(View.GONE);
        draft_drawview.setVisibility(View.GONE);
        if (getStemType(globalIndex).intValue() != 2 && getStemType(globalIndex).intValue() != 3) {
            if (!this.originalImgBsee64.equals("")) {
                answerBoard.setVisibility(View.GONE);
            } else {
                // With no photo, the board follows the visibility of its layout.
                if (otherUserAnswerLayout.getVisibility() == View.VISIBLE) {
                    answerBoard.setVisibility(View.VISIBLE);
                } else {
                    answerBoard.setVisibility(View.GONE);
                }
            }
        }
        // A finished question never shows the board, whatever the branch above chose.
        if (isfinish) {
            answerBoard.setVisibility(View.GONE);
        }
        if (this.gotoPhoto) {
            List<Bitmap> list = BitmapCache.getBitmaps();
            // The first cached bitmap becomes the photo answer and is kept as base64. An empty
            // cache returns to the drawing board.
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
        // This is cleared on every call, so the cache is read only once per gotoPhoto request.
        this.gotoPhoto = false;
        return true;
    }

}
