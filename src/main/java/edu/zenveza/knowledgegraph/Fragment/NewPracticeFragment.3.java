package edu.zenveza.knowledgegraph.Fragment;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.ralvirix.common.bean.EvaluationBean;
import com.google.gson.Gson;
import edu.zenveza.knowledgegraph.Bean.PracticeDataBean;
import edu.zenveza.knowledgegraph.EvaluationReportActivity;
import edu.zenveza.knowledgegraph.R;
import edu.zenveza.knowledgegraph.Utils.PracticeStringUtils;

import lib.base.common.util.CommonUtils;
import app.image.ImageCodec;
import quiz.progress.QuizSession;
import lib.base.common.user.AppInfo;
import lib.base.net.http.ApiClient;
import com.bumptech.glide.Glide;
import lib.log.core.AppLog;

import app.edu.floatmenu.PracticeWebViewClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPracticeFragment extends Fragment {

    private EvaluationBean evaluationBean;
    private boolean isEvaluation; // 是否正式测试
    private int globalIndex; // 当前index
    private int globalExerciseLength; // 测试总长度

    private Drawable choiceSelect;
    private ImageView img_chiose_stem;
    private RelativeLayout choiceUserAnswerLayout;
    private RelativeLayout anwser_explain_relative; //答案解析
    private TextView mTvRelatedKg;
    private RecyclerView mRvRelatedKg;
    private WebView idWebView;
    private ConstraintLayout bottomBtn;
    private ImageView img_wenzi;
    private ImageView img_zhengque_anwser;
    private ImageView img_chiose_answer;
    private Chronometer chronometer;
    private ImageView draft_btn;

    private String selectOrFillAnswer; // 选择或者填空的用户答案
    private String description;
    private String kguri;
    private String chapters;
    private String practiceType;
    private boolean gotoPhoto; //判断是否开启拍摄界面
    private String originalImgBsee64;// 图片答案的base64
    private String time;
    private Context mContext;
    private QuizSession correctContext;

    private MyHandler mHandler;
    private boolean isNew;
    private boolean isSubmit; //是否提交了答案
    private boolean isOkGoEvaluation;
    private int bitmapNum;
    //试卷相关
    private List<PracticeDataBean> practiceDataBeanList;
    private List<TextView> chioceTextViewList;
    private List<String> packAnwserList; // 客户答案存储
    private String period;
    private String subject ;
    private RelativeLayout viewReport;

    private List<Bitmap> bitmapList;
    private PracticeWebViewClient practiceWebViewClient;
    private Map<Integer, String> oKOrError;

    /**
     * Binds options A to L to one listener, and the returned list is in A-to-L order. A click from
     * an unlisted id keeps the previous answer.
     */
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
        for (int i = 0; i < chiceViewList.size(); i++) {
            chiceViewList.get(i).setOnClickListener(listener);
        }
        return chiceViewList;
    }

    /**
     * Polls correction records every 2 seconds until determineData accepts them, or until mHandler
     * is null. A success result that is not a JSONArray ends polling without a retry.
     */
    private void getCorrectionRecords() {
        AppLog.info("get all correct result for the practise start ");
        JSONArray array = new JSONArray();
        if(!"practiceTypeTest".equals(practiceType)) {
            array.put(practiceDataBeanList.get(globalIndex).getExerciseId());
        }
        String exerciseidstr = "";
        // For new practices and the practiceTypeTest type, the id filter is left empty.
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
                        // Wraps the array as {"data": [...]} before it is checked and sent as
                        // message 103.
                        JSONObject resultObject = new JSONObject();
                        resultObject.put("data", result);
                        if (determineData(resultObject))
                            mHandler.sendMessage(mHandler.obtainMessage(103, resultObject));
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
     * lv must be a SurfaceView, or the cast throws. PixelCopy fills the bitmap asynchronously on
     * this Handler's looper, and the result code is not checked.
     */
    private Bitmap getDrawViewBitmap(View lv) {
        Bitmap bitmap = Bitmap.createBitmap(lv.getWidth(), lv.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request((SurfaceView) lv, bitmap, i -> {
        }, new Handler());
        return bitmap;
    }

    /**
     * Captures the whole WebView content for the current question into bitmapList. If a slot at or
     * past globalIndex already exists, nothing is captured again. A null slot means no image;
     * getVisionJson then sends an empty base64.
     */
    private void getErrorBookBitmap() {
        try {
            if (globalIndex >= bitmapList.size()) {
            float scale = idWebView.getScale();
            // getContentHeight is unscaled, so it is multiplied by the zoom. For example, 800 at
            // scale 2.0 gives a 1600-pixel-tall bitmap.
            int webViewContentHeight = (int) (idWebView.getContentHeight() * scale);
            if (webViewContentHeight > 0 && idWebView.getWidth() > 0) {
                Bitmap contentBitmap = Bitmap.createBitmap(
                        idWebView.getWidth(),
                        webViewContentHeight,
                        Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(contentBitmap);
                idWebView.draw(canvas);

                // Inserts at globalIndex. If globalIndex is greater than size(), add throws, and
                // the catch appends null at the end instead.
                bitmapList.add(globalIndex, contentBitmap);
            } else
                bitmapList.add(null);
            }
        }catch (Exception e){
            bitmapList.add(null);
        }
    }

    /**
     * Walks oKOrError from bitmapNum and sends message 104 for the first entry not equal to "OK",
     * one per call. A missing key reads as null and so counts as wrong. It assumes keys
     * 0..size()-1, which getVisionJson(-1) fills.
     */
    private void getErrorDataBitmap() {
        // bitmapNum is 0 only on the first pass, so the answer image is hidden once before
        // capturing starts.
        if (bitmapNum == 0)
            img_chiose_answer.setVisibility(View.GONE);
        if (bitmapNum < oKOrError.size()) {
            // 找下一道错题去截图，bitmapNum只在找到时前移
            for (int index = bitmapNum; index < oKOrError.size(); index++)
                if (!"OK".equals(oKOrError.get(index))) {
                    practiceWebViewClient.setCapturePending(true);
                    mHandler.sendMessage(mHandler.obtainMessage(104, index));
                    // Moves past the index just sent, so the next call resumes after it rather
                    // than sending it again.
                    bitmapNum = index + 1;
                    return;
                }
            practiceWebViewClient.setCapturePending(false);
            // Message 106 is sent only the second time this point is reached. The first arrival
            // just sets isOkGoEvaluation, so two separate completions are needed.
            if (isOkGoEvaluation)
                mHandler.sendEmptyMessage(106);
            else
                isOkGoEvaluation = true;
        }
        else {
            practiceWebViewClient.setCapturePending(false);
            if (isOkGoEvaluation)
                mHandler.sendEmptyMessage(106);
            else
                isOkGoEvaluation = true;
        }
    }

    /**
     * Requests exactly one exercise. globalIndex == -1 means none has been loaded yet. In that
     * case an empty reply or a failure closes the activity; otherwise it sends message 105.
     */
    private void getPracticeInfo() {
        AppLog.info("getPracticeInfo: get " + (globalIndex + 1) + " practice start ");
        bottomBtn.setVisibility(View.GONE);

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
                    if (globalIndex == -1) {
//                    没有这种题
                        CommonUtils.showToast(getActivity(), "该知识点下没有题目");
                        getActivity().finish();
                    } else {
                        mHandler.sendEmptyMessage(105);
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
                            // Only the first element is used, and it reaches the handler as
                            // message 102.
                            PracticeDataBean bean = new Gson().fromJson(array.getJSONObject(0).toString(), PracticeDataBean.class);
                            mHandler.sendMessage(mHandler.obtainMessage(102, bean));
                        } else {
                            if (globalIndex == -1) {
//                    没有这种题
                                CommonUtils.showToast(getActivity(), "该知识点下没有题目");
                                getActivity().finish();
                            } else {
                                mHandler.sendEmptyMessage(105);
                            }
                        }
                    }
                }catch (JSONException e){
                    Log.e("StudyApp","exception", e);
                }
            }
        });
    }

    /**
     * Stem types 2 and 3 take text answers: type 2 uses only the first entry, type 3 keeps all of
     * them in packAnwserList. Every other type reads the base64 image answer at this index.
     */
    private void getPracticeUserAnswer(int globalIndex) {
        Integer stemType = getStemType(globalIndex);
        // Reset on every call, so a missing textAnswers array leaves it empty.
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
                selectOrFillAnswer = "";
            }
        }
        else{
                originalImgBsee64 = correctContext.getAnswerArray().get(globalIndex);
        }
    }

    private Integer getStemType(int globalIndex) {
        // An out-of-range index or a null list yields 1, which sends callers down the image-answer
        // path.
        if (globalIndex < 0 || practiceDataBeanList == null || practiceDataBeanList.size() <= globalIndex)
            return 1;
        return practiceDataBeanList.get(globalIndex).getExerciseInfo().getStemType();
    }

    /**
     * With position -1, builds wrong-book entries for every captured question and fills oKOrError
     * as a side effect. That side effect happens even when a guest user makes this return null.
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
        for(Integer key : correctJsonMap.keySet()){
            // Only the first correction JSON for each question is used.
            correctMap.put(key, correctJsonMap.get(key).get(0));
        }
        List<Integer> keys = new ArrayList<>();
        keys.addAll(correctMap.keySet());
        if (position == -1) {
//            所有错题
            for (int i = 0; i < bitmapList.size(); i++) {
                // Assumes every bitmapList index has an entry in correctMap.
                JSONObject correctJson = correctMap.get(i);
                if (!correctJson.isNull("matchresult")) {
                    // Strips the "_GPT" suffix, so a value such as "OK_GPT" still counts as
                    // correct.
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
                            int sectionIndex = 0;
                            // sectionIndex is the sum of getExtraScores() for keys below
                            // getScore(), plus getTotal(). For example, a score of 2, extras {0:3,
                            // 1:4} and a total of 5 give 12. Each key below getScore() must be
                            // present in the map.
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
            // A single position sends only the image with sectionindex "0", and no exerciseId.
            JSONObject wrongBook = new JSONObject();
            wrongBook.put("base64", ImageCodec.bitmapToBase64(bitmapList.get(position)).replaceAll("\\n", ""));
            wrongBook.put("sectionindex", String.valueOf(0));
            wrongbooks.put(wrongBook);
        }
        if (!userInfo.isNull("roleName") && "游客".equals(userInfo.getString("roleName")))
            return null;
        return visonObject;
    }

    /**
     * Returns before the chronometer is stopped when there is nothing to submit.
     */
    private void gotoCorrectionRecords(JSONArray jsonArray) {
        if (jsonArray == null)
            return;
        // Elapsed time is read before stop(), and gotoEvaluationActivity later turns it into the
        // duration.
        time = chronometer.getText().toString();
        chronometer.stop();
        bottomBtn.setVisibility(View.GONE);
        draft_btn.setVisibility(View.GONE);
        AppLog.info("submit answers : "+jsonArray);
        // After a submit, the records are passed on directly. Otherwise the server is polled for
        // them.
        if (isSubmit)
            correctionRecords(jsonArray);
        else
            getCorrectionRecords();
    }

    /**
     * 跳转测评报告
     */
    private void gotoEvaluationActivity() {
        closeGifCorrect();
        viewReport.setVisibility(View.VISIBLE);
        Intent intent = new Intent(getContext(), EvaluationReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("data_from_page", "practice");
        // The cast applies to getTime's result, and the multiplication by 1000 is done in int.
        evaluationBean.setDuration((int) PracticeStringUtils.getTime(time) * 1000);
        bundle.putSerializable("ai_intelligent_select_test_data", evaluationBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 跳转拍照界面
     */
    private void gotoPhoto(){
        // The flag is set before the camera screen opens.
        gotoPhoto = true;
        Intent intent = new Intent();
        // The camera activity is resolved by class name inside this app's own package.
        intent.setComponent(new ComponentName(getActivity().getPackageName(),
                "com.ralvirix.camera.customCamera.CameraActivity"));
        getActivity().startActivity(intent);
    }

    /**
     * clearFlag hides the answer and related knowledge views with INVISIBLE, which keeps their
     * layout space. The user-answer layout is always shown.
     */
    private void initChoice(boolean clearFlag, String anwser){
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
        // With no arguments, createPractice is never called.
        if (getArguments() == null || getArguments().size() == 0)
            return;
        Bundle para = getArguments();
        if (para.containsKey("description"))
            description = para.getString("description");

        // Either knowledge-point key selects practice mode. Practice defaults to 10 exercises, and
        // mExerciseLength overrides that default.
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
            // capacity is read only when a practicetype key is present. mExerciseLength still
            // takes precedence.
            if (para.containsKey("practicetype"))
                globalExerciseLength = para.getInt("capacity");
            if (para.containsKey("mExerciseLength"))
                globalExerciseLength = para.getInt("mExerciseLength");
        }

        createPractice(para);
    }

}
