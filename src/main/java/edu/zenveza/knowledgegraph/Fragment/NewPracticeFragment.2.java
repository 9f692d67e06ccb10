package edu.zenveza.knowledgegraph.Fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.ImgRelation.CircleProgressView;
import com.ralvirix.common.bean.EvaluationBean;
import com.google.gson.Gson;
import edu.zenveza.knowledgegraph.R;
import edu.zenveza.knowledgegraph.Utils.PracticeStringUtils;
import edu.zenveza.shared.kg.DrawView;

import lib.base.common.AppDialog;
import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import app.ui.progress.ResultProgressPanel;
import lib.base.common.user.AppInfo;
import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;
import lib.log.core.AppLog;
import platform.app.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPracticeFragment extends Fragment {

    private static final String ARG_CATEGORY = "category";
    private static final String ARG_CAPACITY = "capacity";
    private static final String ARG_INDEPENDENT = "independent";
    private static final String ARG_USER_ID = "userId";
    private static final String ARG_PERIOD = "period";
    private static final String ARG_TEXTBOOK = "textbook";
    private static final String ARG_TEXTBOOK_VERSION = "textbookVersion";
    private static final String ARG_SUBJECT = "subject";
    private static final String ARG_CHAPTERS = "chapters";
    private static final String ARG_KGPOINTS = "kgPoints";
    private EvaluationBean evaluationBean;

    private String subject;                         //科目
    private String chapters;                        //章节
    private String kguri;                           //知识点

    /**创建练习**/
    private static final int MODE_CREATE_PRACTISE_CALLBACK = 101;


    private String textbookName;                   //教材版本
    private String period;                          //学段
    private String time;                  //耗时


    private Map<Integer, String> errorDataId;         //错题id
    /**
     * Values read by the report dialogs are "OK", "OKANDERROR" and "ERROR_NOANSWER"; any other
     * value counts as wrong.
     */
    private Map<Integer, String> oKOrError;           //ok和error的数据

    private ArrayList<String> mKgUri;                  //DIA知识点集合
    private ArrayList<String> mChapters;                //DIA章节集合

    private JSONArray chapterJson;
    /**
     * 0-based; log messages show it plus one.
     */
    private int globalIndex;                        //用来表示第几道题目
    private int score;
    private long finishTime;
    private MyHandler mHandler;
    private QuizSession correctContext;
    private boolean isNew;

    /**
     * 知识点数量
     */
    private int kgPointSize=0;

    private ScrollView scroll_qita;
    private RelativeLayout otherUserAnswerLayout;
    private DrawView answerBoard;
    private ImageView page_correct;
    private ImageView imgRemove;
    private ImageView draft_btn;
    private LinearLayout timeRelative;

    private Dialog dialog;
    private Dialog mDialog;
    private Context mContext;
    private Chronometer chronometer;
    private int globalExerciseLength;
    private String originalImgBsee64;
    private String practiceType;

    /**
     * 上传批改记录
     */
    private void correctionRecords(JSONArray array) {
        AppLog.info("get correct result for "+(globalIndex + 1) + " practise");
        ApiClient.request(mContext, "POST",
                "/uni/v3/edu/evaluations/" + evaluationBean.getId() + "/exercises/correction-records", array,
                new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                AppLog.error("correct for " + (globalIndex + 2) + " practise error: " + msg);
                getActivity().runOnUiThread(() -> dialogUploadAnsweredResultFailed());
            }

            @Override
            public void onSuccess(Object object) {
                AppLog.error("correct for " + (globalIndex + 1) + " practise succeed ");
                // After a successful upload, the records are fetched when this was the last
                // question (globalIndex is 0-based) or when isNew is false; otherwise the next
                // question is loaded on the UI thread.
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
        AppLog.info("createPractice: create practice start ");
        //创建DIA测试的参数
        JSONObject jsonRequest = new JSONObject();
        try {
            // The presence of either knowledge-point key picks the request shape: this branch
            // fills gaps with Discipline defaults, while the else branch copies every value from
            // args as given.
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
                    period = Discipline.getDefaultPeriod();

                if(args.containsKey("mKgUri")) {
                    mKgUri=args.getStringArrayList("mKgUri");
                }

                if(args.containsKey("mChapters")) {
                    mChapters=args.getStringArrayList("mChapters");
                }

                jsonRequest.put(ARG_PERIOD, period);
                jsonRequest.put(ARG_TEXTBOOK, "");
                if(TextUtils.isEmpty(textbookName)){
                    textbookName = Discipline.getDefaultTextbookVersion();
                }
                jsonRequest.put(ARG_TEXTBOOK_VERSION, textbookName);
                if(TextUtils.isEmpty(subject))
                    subject = Discipline.getDefaultSubject();
                jsonRequest.put(ARG_SUBJECT, subject);
                if(mChapters!=null&&!mChapters.isEmpty()){
                    jsonRequest.put(ARG_CHAPTERS, new JSONArray(mChapters));
                }else{
                    // With no chapter list in args, the single chapters field is wrapped in a
                    // one-element array.
                    jsonRequest.put(ARG_CHAPTERS, new JSONArray().put(chapters));
                }

                if(mKgUri!=null&&!mKgUri.isEmpty()){
                    jsonRequest.put(ARG_KGPOINTS, new JSONArray(mKgUri));
                }else{
                    // A single kguri is sent only when it is non-empty and differs from chapters;
                    // if it equals chapters, the kgPoints array stays empty.
                    if(kguri != null && !TextUtils.isEmpty(kguri) && !kguri.equals(chapters)) {
                        jsonRequest.put(ARG_KGPOINTS, new JSONArray().put(kguri));
                    } else {
                        jsonRequest.put(ARG_KGPOINTS, new JSONArray());
                    }
                }
            } else {
                // Bundle.getInt and getBoolean return 0 and false for missing keys, so an absent
                // category, capacity or independent flag is sent as zero or false.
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
                // mKgUri is not read from args on this branch, so only a list already held in the
                // field is sent.
                if(mKgUri!=null&&!mKgUri.isEmpty()){
                    jsonRequest.put(ARG_KGPOINTS, new JSONArray(mKgUri));
                }else{
                    jsonRequest.put(ARG_KGPOINTS, new JSONArray());
                }
            }
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
        makeButtonName();

        ApiClient.post(mContext, "/uni/v3/edu/evaluations", jsonRequest, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                AppLog.error("createPractice: create practice failed: " + msg);
                if (getActivity() != null) {
                    CommonUtils.showToast(getActivity(), "创建评测失败");
                    getActivity().finish();
                }
            }

            @Override
            public void onSuccess(Object object) {
                AppLog.info("createPractice: create practice succeed ");
                // Without a handler the response is dropped and no session or answer maps are set
                // up.
                if (mHandler == null) {
                    return;
                }

                if (!(object instanceof JSONObject)) {
                    return;
                }

                // Each new evaluation gets a fresh session and empty answer maps, so results from
                // an earlier evaluation are not counted.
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
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // An empty "data" array gives false, as does a missing "data" key or any
            // JSONException, since determineState becomes true only after the whole loop passes.
            if(jsonArray.length()>0){
                for (int i=0;i<jsonArray.length();i++){
                    JSONObject object=jsonArray.getJSONObject(i);
                    // An item counts as done only if it has content and that content has either a
                    // correctResultJson or finished set to true; the first item failing this
                    // returns false at once.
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
        // Any dialog still showing is closed first, so only one report dialog is open at a time.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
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

        // Grade bands: 85 and up gets tip a, 60 to 84 gets tip b, and below 60 gets tip c.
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

        // This dialog and exciseDialog inflate the same layout; the diagnose version shows only
        // the diagnose_report section.
        diagnoseReport.setVisibility(View.VISIBLE);

        finishTime = PracticeStringUtils.getTime(time);
        ArrayList<String> evaluationResultList = new ArrayList<>();
        float totalAccuracy = 0.0F;
        // Each OK counts 1 and each OKANDERROR counts 0.5; any other value counts 0. For example,
        // OK, OKANDERROR, ERROR, OK gives 2.5 * 100 / 4 = 62.5.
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
        // A knowledge-point count of 0 is passed as 1.
        progressPanel.bindProgress(progress, kgPointSize==0?1:kgPointSize, finishTime, overallAccuracyProgressView, overallKnowledgeProgressView, overallDurationProgressView,
                overallAccuracyTextView, overallKnowledgeTextView, overallDurationTextView);
        //生成结果列表
        progressPanel.bindResultList(recyclerView,evaluationResultList, position -> onDiagnoseResultItemClick(position));

        WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
        // The dialog takes 80% of each screen side; for example, a 1080-pixel-wide screen gives
        // (int)(1080 * 0.8) = 864.
        layoutParams.width = (int) (CommonUtils.getScreenWidth(getActivity()) * 0.8);
        layoutParams.height = (int) (CommonUtils.getScreenHeight(getActivity()) * 0.8);
        mDialog.getWindow().setAttributes(layoutParams);

        mDialog.show();
    }

    private void dialogBackShow() {
        // Already on the main thread the dialog is shown directly; from other threads it is posted
        // to the UI thread.
        if (ThreadUtils.isMainThread()){
            internalDialogBackShow();
            return;
        }
        getActivity().runOnUiThread(this::internalDialogBackShow);
    }

    private void dialogShow() {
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
        // Without a created evaluation there is nothing to close; a failed close is only logged.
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
        // Nothing is shown once the activity is gone or destroyed.
        if (getActivity() != null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(() -> internalErrorDialogShow(msg));
        }
    }

    /**
     * 按题型显示答错后的页面
     */
    private void errorPageRender() {
        Integer stemType = getStemType(globalIndex);
        draft_btn.setVisibility(View.VISIBLE);
        // Stem type 2 re-enables the choice options, stem type 3 changes nothing beyond the draft
        // button, and every other type toggles the answer views below.
        if (stemType == 2) {
            makeChioceOnClick(true);
        } else if (stemType != 3) {
            // With no original image string, the drawing board and other users' answers are shown;
            // otherwise the correction image and remove button are shown.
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
        // The exercise version of the shared layout shows the test_report section instead.
        testReportLayout.setVisibility(View.VISIBLE);
        entergraph.setOnClickListener(view -> onExciseGotoAtlasClick(view));

        finishTime = PracticeStringUtils.getTime(time);
        ArrayList<String> evaluationResultList = new ArrayList<>();
        int rightCount=0;
        int noAsnwerNum=0;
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
        // The error count is everything that is neither OK nor ERROR_NOANSWER, so OKANDERROR
        // counts as an error. For example, 10 results with 6 OK and 1 ERROR_NOANSWER show 3
        // errors.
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
            // The timer is stopped and the timing and remove views are hidden before either report
            // is built.
            chronometer.stop();
            timeRelative.setVisibility(View.GONE);
            imgRemove.setVisibility(View.GONE);

            // Only practiceType "practiceTypeTest" gets the diagnose report; any other value, null
            // included, gets the exercise report.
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
        // The list index matches the option letter: 0 is A and 11 is L. findViewById returns null
        // for an id missing from the view.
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
}
