package edu.zenveza.knowledgegraph.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.ralvirix.common.bean.EvaluationBean;
import com.ralvirix.latexview.latex.LaTexEditView;

import edu.zenveza.knowledgegraph.Bean.ExerciseInfo;
import edu.zenveza.knowledgegraph.Bean.PracticeDataBean;
import edu.zenveza.knowledgegraph.Bean.UpdatePracticeMessage;
import edu.zenveza.knowledgegraph.Components.Vision.KeyboardCursorUtils;
import edu.zenveza.knowledgegraph.NewKGActivity;
import edu.zenveza.knowledgegraph.R;
import edu.zenveza.knowledgegraph.Utils.ViewUtil;

import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import app.ui.TipDialog;
import lib.base.net.http.ApiClient;
import lib.log.core.AppLog;

import app.exercise.editor.ReviewFragment;
import app.edu.floatmenu.FloatMenu;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 新刷题页面
 */
public class NewPracticeFragment extends Fragment {
    private View view;
    private ReviewFragment contentShowFragment;
    private KeyboardCursorUtils keyboardCursorUtils;
    private ImageView mIvProblemAnalysisImg;
    private RelativeLayout viewReport;
    private ImageView img_chiose_stem;
    private WebView idWebView;
    private RelativeLayout nextStemButtonImgView;
    private RelativeLayout submitButtonImgView;
    private RelativeLayout bottom_sheet;
    private Chronometer chronometer;
    private FloatMenu floatMenu;

    private MyHandler mHandler;
    private Dialog mDialog;
    private String subject;
    private String kguri;
    private String practiceType;
    private boolean isNextFinish;
    private EvaluationBean evaluationBean;
    private QuizSession correctContext;
    private String time;
    private String period;
    private boolean isSubmit;
    private List<PracticeDataBean> practiceDataBeanList;
    private androidx.fragment.app.FragmentManager supportFragmentManager;
    private Context mContext;
    private int globalExerciseLength;
    private int globalIndex;//当前是第几题
    private FragmentManager fragmentManager;
    private boolean isfinish;
    private boolean isNext;
    private boolean isNew;//是新练习还是历史

    public void loadContenInfo() {
        //清理掉旧的fragment
        clearFragment();
        submitButtonImgView.setVisibility(View.GONE);
        contentShowFragment = new ReviewFragment();
        contentShowFragment.setCompactMode(true);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        contentShowFragment.setPageListener(supportFragmentManager);
        Bundle args = new Bundle();
        // The content fragment finds its session by the user id and session id of the evaluation.
        args.putString("userid", evaluationBean.getUserId());
        args.putString("sessionid", evaluationBean.getId());
        contentShowFragment.setArguments(args);
        fragmentTransaction.add(R.id.bottom_sheet, contentShowFragment);
        bottom_sheet.setVisibility(View.VISIBLE);
        // commitNow runs the transaction synchronously, so the fragment is already attached when
        // this method returns.
        fragmentTransaction.commitNow();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.new_child_activity_practice, container, false);
        mContext = getActivity();
        // The handler exists before the EventBus registration below, so onMessageEvent has a
        // handler to post to.
        mHandler = new MyHandler(this);
        keyboardCursorUtils.setContext(mContext);
        ViewUtil.init(mContext);
        initView();
        initData();
        // Paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);
        return view;
    }


    /**
     * Drops the cached grading session, keyed by user id and evaluation id, together with the
     * local reference. Does nothing when no session is held.
     */
    public void practiceClearCorrect() {
        if (correctContext != null) {
            QuizSessionCache.remove(this.evaluationBean.getUserId(), this.evaluationBean.getId());
            this.correctContext = null;
        }
    }

    /**
     * keyboardCursorUtils must already be set, because it is handed the same manager.
     */
    public void setFragmentManager(androidx.fragment.app.FragmentManager supportFragmentManager) {
        this.supportFragmentManager = supportFragmentManager;
        this.keyboardCursorUtils.setFragmentManager(this.supportFragmentManager);
    }

    /**
     * Builds the answer payload for the question at globalIndex in practiceDataBeanList.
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
            // The last three views are left out of the answers. With 5 views only the first 2 are
            // sent; with 3 or fewer the array is empty.
            for (int i = 0; i < addViews.size() - 3; i++) {
                // Dollar signs are stripped from each answer, so "$x+1$" becomes "x+1".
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
     * Bound to the activity's main looper, so every case below runs on the UI thread whichever
     * thread sent the message. It holds the fragment only through a weak reference, so a queued
     * message does not keep the fragment alive.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<NewPracticeFragment> content;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NewPracticeFragment fragment = content.get();
            // Drops the message once the fragment has been collected or its activity destroyed,
            // since every case touches views.
            if (fragment == null || fragment.getActivity().isDestroyed()) {
                return;
            }
            // Message codes: 2 shows the error dialog, 101 fetches practice info, 102 loads one
            // question (obj is a PracticeDataBean), 103 handles a socket message (obj is a
            // JSONObject), 104 switches to another question, 111 reloads the current one, 105 runs
            // once all questions are done, 106 opens the evaluation page, 107 runs after grading,
            // 108 requests the test result, 109 downloads the analysis image (obj is a URL
            // string), and 110 resets that image.
            switch (msg.what) {
                case 2:
                    fragment.errorDialogShow("查询数据失败,请重新尝试");
                    break;
                case 101:
                    fragment.getPracticeInfo();
                    break;
                case 102:
                    PracticeDataBean practiceDataBean = (PracticeDataBean) msg.obj;
                    fragment.loadPracticeContent(practiceDataBean);
                    break;
                case 103:
                    JSONObject object = (JSONObject) msg.obj;
                    fragment.loadWebSocketAcceptMessage(object);
                    break;
                case 104:
                    // obj must be a boxed Integer; any other type fails this cast.
                    int position = (int) msg.obj;
                    fragment.changePage(position);
                    break;
                case 105:
                    // A new practice fixes the capacity at the number of loaded questions and
                    // shows the submit button. A history practice stops the timer and keeps its
                    // text as the time spent.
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
                case 106:
                    fragment.gotoEvaluationActivity();
                    break;
                case 107:
                    fragment.closeGifCorrect();
                    // A test always shows the report after grading. Other practice types show it
                    // only after the last question; with 10 questions, only when globalIndex is 9.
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
                case 108:
                    fragment.requestTestResultData();
                    break;
                case 109:
                    //下载错误解析图片
                    String url = (String) msg.obj;
                    fragment.updateBitmap(url);
                    fragment.getErrorDataBitmap();
                    break;
                case 110:
                    fragment.mIvProblemAnalysisImg.setImageDrawable(fragment.mContext.getDrawable(R.drawable.wjt));
                    break;
                case 111:
                    fragment.changePage(fragment.globalIndex);
                    break;
                default:
            }
        }

        /**
         * The fragment must be attached here, because the looper comes from its activity.
         */
        private MyHandler(NewPracticeFragment fragment) {
            super(fragment.getActivity().getMainLooper());
            this.content = new WeakReference<>(fragment);
        }
    }

    /**
     * @descriptionr 序号Adapter
     */
    public class SerialNumberAdapter extends RecyclerView.Adapter<SerialNumberViewHolder> {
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
            // The per-question results are rebuilt from the grading session on every bind, so
            // correctContext must not be null while the list is shown.
            Map<Integer, Map<Integer, JSONObject>> correctJsons = correctContext.getCorrectJsons();
            Map<Integer, JSONObject> correctJsonObj = new HashMap<>();
            for (Integer indexId : correctJsons.keySet()) {
                // Only the entry stored under key 0 is taken for each question index.
                correctJsonObj.put(indexId, correctJsons.get(indexId).get(0));
            }
            List<Integer> key = new ArrayList<>();
            key.addAll(correctJsonObj.keySet());
            Collections.sort(key);
            try {
                JSONObject jsonObject = correctJsonObj.get(i);
                // The current question always gets the blue badge and only its result icon
                // changes. Other questions are coloured by result: green for right, orange for
                // partly right, red for wrong or unanswered, and deep blue when not yet graded.
                if (i == globalIndex) {
                    //当前题
                    holder.serial_number_img.setImageResource(R.drawable.serial_shadow_blue);
                    holder.serial_number_text.setTextColor(context.getColor(R.color.white));
                    if (jsonObject != null && !jsonObject.isNull("matchresult")) {
                        // The "_GPT" suffix is removed, so "OK_GPT" is shown the same as "OK".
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

                // While more questions can still come and the practice is not finished, the last
                // badge shows the "more" icon with no number.
                if (getItemCount() - 1 == i) {
                    if (needMore && !isfinish) {
                        holder.serial_number_img.setImageResource(R.mipmap.img_gengduoti);
                        holder.serial_number_text.setText("");
                    }
                }
                holder.itemView.setOnClickListener(v -> {
                    // Switching is allowed only when isfinish and isNextFinish are both set and
                    // the tapped item is not the current question. Answers are stored first, and
                    // then the switch goes through message 104 on the main thread.
                    if (isfinish && isNextFinish && globalIndex != i) {
                        storeUserAnswerData();
                        if (mHandler != null) {
                            mHandler.sendMessage(mHandler.obtainMessage(104, i));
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
                        // Responses that are not JSON objects are ignored without any message.
                        if (!(data instanceof JSONObject)) {
                            return;
                        }
                        JSONObject jsonObject = (JSONObject) data;
                        AppLog.info("loadMapByKgUri " + ruleUri + " succeed ");
                        try {
                            // A "message" field takes precedence over "msg". Either one is shown
                            // as a toast and no graph is opened.
                            if (!jsonObject.isNull("message")) {
                                Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } else if (!jsonObject.isNull("msg")) {
                                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                // An empty object means no graph position was found for this
                                // knowledge point.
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
                        // Only code -1 shows a tip dialog, on the UI thread; other failures are
                        // only logged.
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

    /**
     * Events arrive on a background thread, so the page change is sent through the handler to
     * reach the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(UpdatePracticeMessage message) {
        int position = message.getPosition();
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(104, position));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving before isNextFinish is set saves the elapsed time, records the exercises and
        // ends the evaluation.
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
        if (this.correctContext != null) {
            QuizSessionCache.remove(this.evaluationBean.getUserId(), this.evaluationBean.getId());
            this.correctContext = null;
        }
        // The WebView is destroyed, removed from its parent if it has one, and the reference
        // dropped.
        if (idWebView != null) {
            idWebView.destroy();
            ViewGroup parent = (ViewGroup) idWebView.getParent();
            if (parent != null) {
                parent.removeView(idWebView);
            }
            idWebView = null;
        }
        // Removes pending and delayed messages, including the one posted in onResume. The field is
        // then set to null, so later network callbacks stop early.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;

    }


    @Override
    public void onPause() {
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
            // The application context is used because the callback may arrive after the fragment
            // is gone. On failure, message 2 shows the error dialog unless the handler has already
            // been cleared.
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
        // super.onPause runs last, after the menu and dialog are closed and the record request is
        // sent.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResumeDelayed runs ten seconds after each resume, and every resume queues another run.
        // mHandler is only created in onCreateView, so it must have run before this.
        mHandler.postDelayed(() -> onResumeDelayed(), 10000L);
    }
}
