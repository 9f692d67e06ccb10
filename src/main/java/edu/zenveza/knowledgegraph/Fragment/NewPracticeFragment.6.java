package edu.zenveza.knowledgegraph.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.ralvirix.common.bean.EvaluationBean;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.google.gson.Gson;

import edu.zenveza.knowledgegraph.Bean.EvaluationReturnData;
import edu.zenveza.knowledgegraph.Bean.PracticeDataBean;
import edu.zenveza.knowledgegraph.Utils.PracticeContentUtils;
import edu.zenveza.knowledgegraph.Utils.PracticeStringUtils;
import edu.zenveza.shared.kg.DrawView;

import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import app.image.ImageCodec;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;
import app.daldera.restore.SolutionRestorer;
import lib.log.core.AppLog;
import com.bumptech.glide.Glide;
import app.exercise.editor.ReviewFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPracticeFragment extends Fragment {
  private TextView procedureNo;
  private List<PracticeDataBean> practiceDataBeanList;
  private List<String> answerurlList;
  private String time;
  private long finishTime;//总共用时
  private int globalExerciseLength;//习题的长度
  private int globalIndex;//当前考试的题号 从0开始
  private boolean isEvaluation;//是否是测一测场景
  private boolean isfinish;//是否考试完成
  private boolean isNext;//是否是下一题计算的分数
  private boolean isNextFinish;//是否是下一题计算的考试结束标志
  private QuizSession correctContext;

  private Context mContext;
  private String practiceType;
  private int kgPointSize;//知识点数量
  private EvaluationBean evaluationBean;
  private List<EvaluationReturnData> evaluationReturnDataList;
  private Map<Integer, String> oKOrError;
  private Map<Integer, String> errorDataId;

  private RelativeLayout btnNot;
  private ImageView mIvfragmentBtnJiexi;
  private TextView mTvmapText;
  private RelativeLayout nextStemButtonImgView;
  private RelativeLayout submitButtonImgView;
  private RelativeLayout enterTheMap;

  private WebView idWebView;
  private RelativeLayout anwser_explain_relative;

  private RelativeLayout otherUserAnswerLayout;
  private RelativeLayout bottom_sheet;
  //答案图片对比
  private ImageView page_correct, img_wenzi, draft_btn, img_zhengque_anwser, img_chiose_answer;
  //计时器
  private Chronometer chronometer;
  //草稿纸图片删除按钮
  private ImageView imgRemove;
  //草稿纸
  private DrawView answerBoard;
  private TextView answer_explain, difficultlevel_text, stem_type_text;//解析

  //评分难度
  private RatingBar mRbRat;
  //答案解析fragment
  private ReviewFragment contentShowFragment;
  //scrollview横向滑动控制
  private ScrollView scroll_qita;
  //做完题后答案列表
  private List<LaTexEditView> packAnwserViewList;
  private List<String> packAnwserList;
  private List<ImageView> packImageEditList;

  //错题本按钮
  private ImageView imgErrorBook;

  private ConstraintLayout bottomBtn;
  private String originalImgBsee64; //非填空题答案图片存储

  //选择题答案按钮
  private List<TextView> chioceTextViewList;
  private List<View> chioceViewList;
  private ImageView imageViewChioce;
  private String selectOrFillAnswer;                        //用户选择或填空的答案
  //相关知识集合
  private RecyclerView mRvRelatedKg;
  private TextView mTvRelatedKg;

  private MyHandler mHandler;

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

      String Score = correct.getString("matchresult");
      String link = "";
      // A matchresult ending in "_GPT" appends a notice to the answer text shown in makePageGone.
      if (Score.endsWith("_GPT")) {
        link = "（本次批改为大模型数据批改）";
      }
      // Step results are preferred; answer results are the fallback when stepresult is absent.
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
        // Only the first procedure of the standard solution is read.
        JSONObject procedureJson = solveprocedureJson.getJSONArray("procedures").getJSONObject(0);
        JSONArray step = procedureJson.getJSONArray("step");
        for (int i = 0; i < step.length(); i++) {
          JSONObject value = step.getJSONObject(i);
          explain = explain + value.getString("name") + "\n";
        }
        if (!procedureJson.isNull("answer")) {
          // The answer may be an array or a single value. formulaBoo becomes true only for a
          // non-empty array; a single value goes through the explanation path.
          if (procedureJson.get("answer") instanceof JSONArray) {
            JSONArray answerJsonArray = procedureJson.getJSONArray("answer");
            if (answerJsonArray.length() > 0){
              for (int i = 0; i < answerJsonArray.length(); i++) {
                formulaList.add(answerJsonArray.getString(i));
              }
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

      if (answerList.size() == 0 && !"ERROR_NOANSWER".equals(Score)) {
        // With no per-step results, the overall matchresult is repeated once per blank placeholder
        // counted in the stem, so every blank shows the same result. For example, three
        // placeholders and a matchresult of "X" give answerList ["X", "X", "X"].
        int conut = countStr(stringStem,"{\u9f17}");
        for (int i = 0; i < conut; i++) {
          answerList.add(Score);
        }
      }
      initPack(stringStem, false, answerList.size() > 0 ? answerList:null, formulaList, formulaBoo);
      if (formulaBoo) {
        // These views are hidden first; makeGone then re-shows related knowledge and the
        // explanation button when data exists.
        img_zhengque_anwser.setVisibility(View.GONE);
        mTvRelatedKg.setVisibility(View.GONE);
        mRvRelatedKg.setVisibility(View.GONE);
        makeGone();
      } else {
        if (null != packAnwserList) {
          for (int i = 0; i < packAnwserList.size() && "".equals(packAnwserList.get(i)); i++) {
          }
        }

        // This shows the first standard answer plus any notice, or "暂无答案" when there is none.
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
      // The https URL is written back to the bean, so later reads and the WebView get it.
      if (htmlUrl.startsWith("http:")) {
        practiceDataBean.getExerciseInfo().setHtmlUrl(htmlUrl.replace("http:", "https:"));
      }
      htmlUrl = practiceDataBean.getExerciseInfo().getHtmlUrl();
      // Only URLs ending in ".html" are shown; anything else triggers fetching another question.
      if (!TextUtils.isEmpty(htmlUrl) && htmlUrl.endsWith(".html")) {
        // Only while the test is running does a new question advance the index, record an extra
        // score of 1 for it, append its bean and restart the timer. After finishing, the current
        // index and list stay unchanged for review.
        if (!isfinish) {
          ++ globalIndex;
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
    // This skips the refresh when the fragment is detached or its activity is destroyed.
    if (getActivity() != null && !getActivity().isDestroyed()) {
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
    int stemType= getStemType(globalIndex);
    // Choice (2) and fill-in (3) questions are handled locally, and no message is sent to the
    // review page; only the correct-result request changes their UI. The method always returns
    // true.
    if (stemType == 2 || stemType == 3) {
      if ("showTypeCorretResult".equals(showType)) {
        getActivity().runOnUiThread(() -> showCorrectResultState(stemType));
      }
      return true;
    }
    getActivity().runOnUiThread(() -> showLoadingState());
    JSONObject showTypeJson = new JSONObject();
    try {
      showTypeJson.put("userid", evaluationBean.getUserId());
      showTypeJson.put("sessionid", evaluationBean.getId());
      showTypeJson.put("pageindex", correctContext.getScore());
      showTypeJson.put("sectionindex", correctContext.getTotal());
      //获取相应批改数据
      if ("showTypeStemList".equals(showType)) {
        // sectionnum is sent only for the stem-list request, looked up by the current page index.
        showTypeJson.put("sectionnum", correctContext.getExtraScore(correctContext.getScore()));
      }
      showTypeJson.put("showtype", showType);
      if (restarLoad) {
        // The loadnewdata key is present only when true; it is never sent as false.
        showTypeJson.put("loadnewdata", restarLoad);
      }
      contentShowFragment.pushMessage(showTypeJson);
    } catch (JSONException e) {
      Log.w("MathPractice", "swallowed JSONException", e);
    }
    return true;
  }

  private void loadTimer() {
    long time = PracticeStringUtils.getTime(this.time);       //获取初始时间
    // finishTime accumulates the time parsed from the time field on every call.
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
    try {
      // The session is looked up lazily by user id and evaluation id.
      if (correctContext == null) {
        correctContext = QuizSessionCache.find(evaluationBean.getUserId(), evaluationBean.getId());
      }
      JSONArray dataArray = data.getJSONArray("data");
      kgPointSize = PracticeContentUtils.getNodesSet(dataArray).size();
      evaluationReturnDataList = Arrays.asList(new Gson().fromJson(dataArray.toString(), EvaluationReturnData[].class));
      for (int i = 0; i < evaluationReturnDataList.size(); i++) {
        EvaluationReturnData bean = evaluationReturnDataList.get(i);

        // Returned results are matched to local questions by exercise id; k is the local question
        // index.
        for (int k = 0; k < practiceDataBeanList.size(); k++) {
          if (practiceDataBeanList.get(k) != null
              && practiceDataBeanList.get(k).getId() != null
              && practiceDataBeanList.get(k).getId().equals(bean.getEvaluationExerciseId())) {
            JSONObject content;
            // With a single result its content is read from element 0; otherwise index k of the
            // local list is used to index the data array, so both are expected to be in the same
            // order.
            if (evaluationReturnDataList.size() == 1) {
              content = dataArray.getJSONObject(0).getJSONObject("content");
            } else {
              content = dataArray.getJSONObject(k).getJSONObject("content");
            }

            // Sections and layout are restored only when correctResultJson carries sectionjson.
            if (!content.isNull("correctResultJson") && !content.getJSONObject("correctResultJson").isNull("sectionjson")) {
              JSONObject jsonArray = content.getJSONObject("correctResultJson");
              SolutionRestorer.applySections(correctContext,jsonArray, k);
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
      // Both branches mark the test finished and hide submit and next. Only the test type shows
      // the map entry conditionally, when not in evaluation mode.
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
        mHandler.sendEmptyMessage(108);
      }
    } catch (JSONException e) {
      Log.e("MathPractice", "exception", e);
    }
  }

  /**
   * 将草稿纸内容生成bitmap
   */
  private void makeAnswerBoardBitmap() {
    // Nothing is uploaded unless something was drawn, and the board is cleared in both branches.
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
    // This returns the distinct capital letters A to Z, in order of appearance, with at most 4;
    // spaces are removed first. For example, "A,C,A." gives "AC".
    if (answer == null || TextUtils.isEmpty(answer)) return "";

    String s = answer.replaceAll(" ", "");
    if (s.isEmpty()) return "";
    List<String> nameList = new ArrayList<>();
    String result = "";

    for (int i = 0; i < s.length(); i++) {
      // The limit is checked before each character, so a fifth distinct letter is never added.
      if (nameList.size() >= 4) {
        return result;
      }

      char answer2 = s.charAt(i);
      if (answer2 > '@' && answer2 < '[') { //ASCII码：'A'（65）... 'Z'（90）
        String answerString = "";
        if (i < s.length() - 1) {
          answerString = s.substring(i, i + 1);
        }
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
          JSONObject solveprocedureJson = correct.getJSONObject("sectionjson");
          if (!solveprocedureJson.isNull("solveprocedure")) {
            JSONObject valueJson = solveprocedureJson.getJSONObject("solveprocedure");
            if (!valueJson.isNull("answerurl")) {
              // add(k, ...) inserts at position k, with "" for every missing level, so entries
              // line up with question indexes; makeGone treats "" as no explanation and hides that
              // button.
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
      if (k == -1) {
        if (!bonusJsonData.isNull("result")) {
          JSONArray result = bonusJsonData.getJSONArray("result");
          int jsonI = 0;
          // oKOrError is walked by keys 0 to size-1. The result array holds ids only for the
          // non-OK entries, in order, so jsonI advances only on those. For example, {0:OK, 1:ERR,
          // 2:ERR} with result [a, b] gives {0:OK, 1:a, 2:b}.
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
        // Message 111 is sent for the whole-test case even when "result" is absent.
        mHandler.sendEmptyMessage(111);
      } else {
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
    // The explanation button appears only when a non-empty answer URL exists for the current
    // index.
    if (!answerurlList.isEmpty() && answerurlList.size() > globalIndex && !"".equals(answerurlList.get(globalIndex))) {
      mIvfragmentBtnJiexi.setVisibility(View.VISIBLE);
    } else {
      mIvfragmentBtnJiexi.setVisibility(View.GONE);
    }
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
    // Both lists must be non-null; newPracticeDataClear nulls them for each new question.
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
    if (!"".equals(explain)) {
      answer_explain.setText(explain);
      answer_explain.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE keeps layout space, unlike the GONE used elsewhere.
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
      // An unknown difficulty defaults to 3 stars.
      mRbRat.setRating(3f);
    }
    mRbRat.setVisibility(View.VISIBLE);

    stem_type_text.setText(stem_type);
    difficultlevel_text.setVisibility(View.VISIBLE);
    stem_type_text.setVisibility(View.VISIBLE);

    String procedureNo = practiceDataBean.getExerciseInfo().getProcedureNo();
    // The number is shown only when longer than 8 characters, truncated to the first 8. The local
    // variable shadows the field, hence this.procedureNo.
    if (!TextUtils.isEmpty(procedureNo) && procedureNo.length()>8) {
      this.procedureNo.setText("题号： " + procedureNo.substring(0,8));
    }
  }

  /**
   * 下一题时清除需要新id
   */
  private void newPracticeDataClear() {
    // Per-question answers and views are reset before a new question. Once finished, the stored
    // user answer is loaded for review instead.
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
    // The answer must be stored first, because packaging reads it back from the session.
    storeUserAnswerData();
    JSONArray paceage = paceageJson2Correct(correctContext, globalIndex);
    correctionRecords(paceage);
  }

  private boolean nextStemClickmethod() {
    //做完题点击进入下一题
    AppLog.info("right_bottom bottom show next and clicked ");

    bottom_sheet.setVisibility(View.GONE);

    storeUserAnswerData();

    if (globalIndex < globalExerciseLength - 1) {
      // If the next question already has correction data, it is shown from the session without a
      // new request.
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

      // A negative index packages the whole test: the vision format if any answer string is
      // non-empty, otherwise the stored records.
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

        // A non-empty typed answer takes precedence over the stored record at the same index. An
        // index past either list yields an empty array.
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
}
