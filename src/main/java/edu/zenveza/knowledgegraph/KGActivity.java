/*
 * Shows a knowledge graph for one textbook and lets the user pick a press version and grade in a
 * popup, then drill through chapter, joint and small-node lists until a node's graph is fetched
 * from the present-node service. Network replies arrive in ApiClient callbacks and are forwarded
 * as messages to MyHandler on the main looper. There, HANDLER_GET_KG chains into the
 * personal-mastery request (showKnowledge) and the personal-courseware request,
 * HANDLER_SHOW_KG_VIEW draws the canvas, and message 3 toggles the test, study and exercise
 * buttons. The flow shares mutable state across these steps: selectNodeUri, the selected chapter,
 * joint and target, pageKgJson, and the clickedUris stack used by the withdraw button. onPause
 * writes the selection to TextbookStore so a later visit can restore it.
 */
package edu.zenveza.knowledgegraph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import app.edu.core.TextbookStore;
import app.edu.floatmenu.FloatMenu;

import edu.zenveza.knowledgegraph.Components.Adapter.DialogGradeAdapter;
import edu.zenveza.knowledgegraph.Components.Adapter.DialogVersionAdapter;
import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;
import edu.zenveza.shared.kg.KgSyncStudyView;

import lib.base.net.http.ApiClient;
import lib.base.common.AppDialog;
import app.ui.TipDialog;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KGActivity extends AppCompatActivity {
    /**
     * Message codes for MyHandler. HANDLER_GET_KG carries one of the KG_TYPE_* strings in msg.obj,
     * which picks the follow-up requests. Other codes are written as literals: 0 shows the error
     * dialog, 3 applies courseware, 4 is a network tip, and 6 hides the wait image.
     */
    private static final int HANDLER_GET_KG = 1;
    private static final int HANDLER_SHOW_KG_VIEW = 2;
    /**
     * Follow-up kinds for a fetched graph: atlasBack after the withdraw button, nodeSelect after
     * tapping a canvas node, restart from onRestart, and smallNode when a leaf row in the chapter
     * lists is bound.
     */
    private static final String KG_TYPE_ATLAS_BACK = "atlasBack";
    private static final String KG_TYPE_NODE_SELECT = "nodeSelect";
    private static final String KG_TYPE_RESTART = "restart";
    private static final String KG_TYPE_SMALL_NODE = "smallNode";
    private static final String TAG = "KGActivity";
    private Context mContext;
    private TextView textBook_gradeVersionTextView; // 顶部左上角：显示教材版本和年级信息

    private ImageView testButtonImgView;
    private ImageView studyButtonImgView;
    private ImageView exerciseButtonImgView;
    private KgSyncStudyView showKGCanvasLayout; // 中间图谱
    private View selectGradeView; // 顶部左上角：点击后弹出选择框 中的整体界面
    private RelativeLayout selectGradeUpGrayLayout; // 顶部左上角：全屏 灰色背景layout

    private ListView textBookListView; // 顶部左上角：教材版本 左侧列表
    private ListView gradeListView; // 顶部左上角：年级 右侧列表

    /**
     * showKnowledge pushes selectNodeUri here whenever isWithdraw is true. Every selection change
     * in the lists or the grade popup clears it. Withdraw pops the top entry and re-fetches the
     * new top.
     */
    private final Stack<String> clickedUris = new Stack<>(); // 已浏览图谱 uri 的栈，用于撤回
    private RecyclerView chapterShowView; // 全部章节列表
    private List<TextbookBean> textBookVersions = new ArrayList<>(); // 教材版本集合，用来填充加载顶部左上角：教材版本 左侧列表
    private List<TextbookNodeBean> gradeVersions = new ArrayList<>(); // 年级，用来填充加载顶部左上角：年级 右侧列表
    private DialogVersionAdapter dialogVersionAdapter;
    private DialogGradeAdapter dialogGradeAdapter;
    private MyHandler handler;
    /**
     * Matched against TextbookBean.press to preselect the version row, and shown (shortened) in
     * the header by updateGradeVersionText.
     */
    private String mCurVersionName = null; // 当前选中的教材版本名称
    private String mCurGradeName = ""; // 当前选中的 年级名称
    /**
     * URI that drives every graph, mastery and courseware request. It is overwritten by
     * loadKgGrade, by each adapter's bind of its selected row, by canvas taps and by withdraw.
     * Courseware replies whose uri differs from it are dropped.
     */
    private String selectNodeUri = null;
    private String selectNodeName = null;

    /**
     * Compared only with "exercisetogether"; in that mode message 3 never shows the test or study
     * buttons.
     */
    private String fromSource; // 页面来源：为“exercisetogether”时隐藏“测、学”按钮
    /**
     * ruleUris of the chosen chapter, joint and small node. They are restored by
     * processDefaultValue, used by each adapter's constructor to preselect a row, and saved by
     * upDataSubjectRecord.
     */
    private String selectedChapter = null;
    private String selectedJoint = null;
    private String selectedTarget = null;

    /**
     * Start from Discipline defaults and may be overridden by intent extras in initData. They key
     * every TextbookStore lookup and are forwarded to StudyPracticeActivity.
     */
    private String mSubject;
    private String mVersion;
    private String mPeriod;

    /**
     * 是否将当前选中的 uri 压入撤回栈
     * 撤回时置为 false，直接获取图谱，不重新存下 uri
     */
    private boolean isWithdraw = true;
    /**
     * Set to null at the start of each getKGData call and replaced by the present-node reply.
     * showKnowledge writes averMastery into its nodes, and HANDLER_SHOW_KG_VIEW cleans the node
     * names before rendering it.
     */
    private JSONObject pageKgJson; // 当前页面的知识图谱JSONObject
    /**
     * Replaced by message 3 with the latest personal-courseware reply. Its string form is passed
     * to VideoActivity and StudyPracticeActivity.
     */
    private JSONObject courseware = new JSONObject(); // 课件资源
    private ImageView atlas_withdraw;
    private LinearLayout llKgnodeGrasp; // 底部 掌握程度 布局
    private TextView tvKgnodeGrasp; // 底部 掌握程度 具体程度
    private TextView tvKgnodeName; // 底部 节点名称
    private ImageView waitImg;

    /**
     * Built by loadErrorDialog at the end of initData. Message 0 sets its text to the failure
     * message and shows it.
     */
    private AppDialog errorHintDialog;

    /**
     * Builds request bodies for two ops. For "getPersonalKg" it gathers every node's ruleUri, or
     * its uri when ruleUri is missing, into "kgnodes". For example, nodes
     * [{attribute:{ruleUri:a}}, {attribute:{uri:b}}, {name:x}] give kgnodes [a, b]. For
     * "getPersonalCourseware" it sends the single kgUri plus the press and textbook names for the
     * current period and subject. Any other op returns an empty object. A JSONException is
     * swallowed and the partly filled object is returned.
     */
    private JSONObject prepareJson(String op, String prop, JSONObject pageJson, String kgUri) {
        JSONObject json = new JSONObject();
        try {
            if ("getPersonalKg".equals(op)) {
                JSONArray jsonArray = new JSONArray();
                // A null page, or one without "nodes", yields an empty kgnodes array, and the
                // mastery request is still sent.
                if (pageJson != null && pageJson.has("nodes")) {
                    JSONArray arr = pageJson.getJSONArray("nodes");
                    for (int i = 0; i < arr.length(); i++) {
                        if (arr.getJSONObject(i).has("attribute")) {
                            JSONObject attribute = arr.getJSONObject(i).getJSONObject("attribute");
                            // ruleUri takes precedence over uri. showKnowledge uses the same order
                            // when matching mastery replies back to nodes, so the two must stay in
                            // step.
                            if (attribute.has("ruleUri")) {
                                jsonArray.put(attribute.getString("ruleUri"));
                            } else if (attribute.has("uri")) {
                                jsonArray.put(attribute.getString("uri"));
                            }
                        }
                    }
                }
                json.put("kgnodes", jsonArray);
            } else if ("getPersonalCourseware".equals(op)) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(kgUri);
                json.put("kgnodes", jsonArray);
                // "sourcetype" is a fixed value sent with every courseware request.
                json.put("pressname",TextbookStore.getPressName(mContext,mPeriod,mSubject));
                json.put("textbookName",TextbookStore.getTextbookName(mContext,mPeriod,mSubject));
                json.put("sourcetype", "learnmachine");
            }
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * 组装加载 获取每个图谱具体数据 的JSON对象
     */
    public void getKGData(String kgUri, String type) {
        // Clearing first means a failed request leaves pageKgJson null. The KG_TYPE_SMALL_NODE
        // branch in MyHandler then skips its follow-ups instead of reusing the previous graph.
        pageKgJson = null; // 每次请求前清空
        JSONObject json = new JSONObject();
        try {
            // The body names the node by uri and sends the same fixed flags, layers and version
            // values on every call.
            json.put("uri", kgUri);
            json.put("isTrue", true);
            json.put("isFatherTrue", false);
            json.put("layers", 2);
            json.put("version", 2);
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
        ApiClient.post(mContext, "/uni/v3/edu/kg/present-node", json,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.i(TAG, "getKGData_onResponse: " + response);
                        // A reply that is not a JSONObject is stored as null, with the same effect
                        // as a failure on the follow-up branches.
                        pageKgJson = response instanceof JSONObject ? (JSONObject) response : null;
                        // An empty type would mean no follow-up. Every caller in this class passes
                        // a KG_TYPE_* constant, so a follow-up is queued whenever the handler is
                        // still alive.
                        if(handler != null && !"".equals(type)){
                            handler.sendMessage(handler.obtainMessage(HANDLER_GET_KG, type)); // 获取新的图谱，并获取个人掌握情况，设置各节点掌握情况
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.e(TAG, "getKGData_onFailure: " + msg);
                        try {
                            // Code -1 becomes message 4 (network tip), and any other code becomes
                            // message 0 (error dialog with msg). The same HANDLER_GET_KG follow-up
                            // is then queued as on success, so the chain continues with pageKgJson
                            // null.
                            if(code == -1)
                                handler.sendMessage(handler.obtainMessage(4, msg));
                            else
                                handler.sendMessage(handler.obtainMessage(0, msg));
                            if(handler != null && !"".equals(type)){
                                handler.sendMessage(handler.obtainMessage(HANDLER_GET_KG, type)); // 获取新的图谱，并获取个人掌握情况，设置各节点掌握情况
                            }
                        } catch (Exception e) {
                            Log.e("StudyApp","exception", e) ;
                        }
                    }
                });
    }

    /**
     * 组装加载 显示图谱是否有对应课件（测评/视频） 的JSON对象
     */
    public void getPersonCourseware(String kgUri) { // 获取是否有课件，一般是 视频和测评题
        // 每次点击不同图谱，先把所有按钮隐藏，根据回调结果，再显示
        testButtonImgView.setVisibility(View.GONE);
        studyButtonImgView.setVisibility(View.GONE);
        exerciseButtonImgView.setVisibility(View.GONE);

        // Asks which study material exists for kgUri. The three buttons are hidden first so that
        // only message 3, driven by this reply, can show them again.
        JSONObject json = prepareJson("getPersonalCourseware", null, null, kgUri);
        ApiClient.post(mContext, "/uni/v3/edu/kg/personal-courseware", json,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        // Replies that are not a JSONObject are ignored, so the buttons stay
                        // hidden.
                        if(!(response instanceof JSONObject)) return;
                        JSONObject responseJson = (JSONObject) response;
                        Log.i(TAG, "getPersonCourseware_onResponse: " + responseJson);
                        try {
                            if (responseJson.has("uri")) {
                                // Stale-reply guard: if the user has moved to another node before
                                // the reply arrives, the uris differ and the buttons stay hidden.
                                // A reply without "uri" never shows them.
                                if (handler != null && selectNodeUri.equals(responseJson.getString("uri"))) {
                                    handler.sendMessage(handler.obtainMessage(3, responseJson));
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("StudyApp","exception", e) ;
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.e(TAG, "getPersonCourseware_onFailure: " + msg);
                        // Only a network failure (-1) is reported; any other failure is silent and
                        // leaves the buttons hidden.
                        if(code == -1 && handler != null)
                            handler.sendMessage(handler.obtainMessage(4, msg));
                    }
                });
    }

    /**
     * 首次进入初始化：
     *      获取教材版本（人教、北师大），年级（小一、小二等），设置页面默认信息，
     *      组装加载 获取每个图谱具体数据 的JSON对象
     */
    private void initData() {
        // Reads intent options, resolves subject, version and period, loads the version list and
        // current press, then restores a selection. It must run after initView because it changes
        // button visibility, and after the handler exists because the requests it starts post
        // messages.
        if (getIntent().hasExtra("type")) {
            fromSource = getIntent().getStringExtra("type");
        }
        // In "exercisetogether" mode the exercise button is marked selected up front, and message
        // 3 later shows only the exercise and test-free buttons allowed in this mode.
        if ("exercisetogether".equals(fromSource)) {
            testButtonImgView.setVisibility(View.GONE);
            studyButtonImgView.setVisibility(View.GONE);
            exerciseButtonImgView.setSelected(true);
        }

        // Each value falls back to the Discipline default when its intent extra is absent.
        mSubject = Discipline.getSubject();
        mVersion = Discipline.getVersion();
        mPeriod = Discipline.getPeriod();
        if (getIntent().hasExtra("subject")) {
            mSubject = getIntent().getStringExtra("subject");
        }
        if (getIntent().hasExtra("globalVersion")) {
            mVersion = getIntent().getStringExtra("globalVersion");
        }
        if (getIntent().hasExtra("period")) {
            mPeriod = getIntent().getStringExtra("period");
        }
        // When this is "EvaluationReport", a grade pick in the popup changes the graph but does
        // not save the version or press.
        if (getIntent().hasExtra("fromPage")) {
            mFromPage = getIntent().getStringExtra("fromPage");
        }
        Log.i(TAG, "subject: "+mSubject+" ,version: "+mVersion+" ,period: "+mPeriod);
        // Computed once per screen; the popup reuses this list and press name every time it opens.
        textBookVersions = TextbookStore.loadVersions(mContext,mPeriod,mSubject);
        mCurVersionName = TextbookStore.getCurrentPress(mContext,mPeriod,mSubject,mVersion);

        // There are two start paths. One is a "kgcontent" JSON extra carrying a preset selection;
        // the other is the stored record read by getRecordData. Both end in loadAtlasData.
        if(getIntent().hasExtra("kgcontent")){
            try {
                String kgContent = getIntent().getStringExtra("kgcontent");
                JSONObject src = new JSONObject(Objects.requireNonNull(kgContent));
                processDefaultValue(src);
                loadAtlasData();
            } catch (JSONException e) {
                Log.e("StudyApp","exception", e) ;
            }
        }else{
            getRecordData();
        }
        // Message 0 checks errorHintDialog for null before showing it.
        loadErrorDialog(); // 请求图谱个人化数据等接口出错
    }

    /**
     * The dialog cannot be cancelled with back. Both its button and its close icon dismiss it and
     * finish the activity, so any reported API error ends this screen.
     */
    private void loadErrorDialog() {
        errorHintDialog = new AppDialog(this, R.style.mydialog);
        errorHintDialog.setContentView(R.layout.dialog_tips);
        errorHintDialog.setCancelable(false);
        errorHintDialog.findViewById(R.id.dialogText).setVisibility(View.VISIBLE);
        ((TextView) errorHintDialog.findViewById(R.id.dialog_btn_text)).setText("返回");
        ((ImageView)errorHintDialog.findViewById(R.id.dialogImg)).setImageResource(R.drawable.img_shibie_temp);
        // One listener is shared by both dismiss views so they behave the same.
        View.OnClickListener errorListener = v -> {
            errorHintDialog.dismiss();
            finish();
        };
        errorHintDialog.findViewById(R.id.dialogButton).setOnClickListener(errorListener);
        errorHintDialog.findViewById(R.id.guanbi).setOnClickListener(errorListener);
    }

    /**
     * 先获取所有 教材版本
     */
    private void loadTextBookAndGradeVersionList() {
        // Rebuilt every time the popup opens: new adapters and click listeners, then the current
        // version and grade are preselected and scrolled into view.
        dialogVersionAdapter = new DialogVersionAdapter();
        dialogVersionAdapter.setData(textBookVersions);
        textBookListView.setAdapter(dialogVersionAdapter);

        // Picking a version only refills the grade list. The graph, saved version and header
        // change only when a grade is then picked.
        textBookListView.setOnItemClickListener((parent, view, position, id) -> { // 点击某个教材版本
            // The withdraw history belongs to the old selection, so it is dropped and the button
            // hidden.
            clickedUris.clear();
            atlas_withdraw.setVisibility(View.GONE);
            // 版本选择逻辑
            dialogVersionAdapter.setPosition(position);
            dialogVersionAdapter.notifyDataSetChanged();

            loadVersionList(textBookVersions.get(position).nodes);
        });

        dialogGradeAdapter = new DialogGradeAdapter();
        dialogGradeAdapter.setData(gradeVersions);
        gradeListView.setAdapter(dialogGradeAdapter);

        gradeListView.setOnItemClickListener((parent, view, position, id) -> {
            clickedUris.clear();
            atlas_withdraw.setVisibility(View.GONE);
            // A grade click commits the choice. It takes the press and globalversion from the
            // highlighted version row, saves them unless opened from EvaluationReport, loads that
            // grade's chapters, closes the popup and refreshes the header.
            mCurGradeName = gradeVersions.get(position).name;
            dialogGradeAdapter.setPosition(position);
            dialogGradeAdapter.notifyDataSetChanged();

            mCurVersionName = dialogVersionAdapter.getSelectedItem().press;

            mVersion = dialogVersionAdapter.getSelectedItem().globalversion;
            if(TextUtils.isEmpty(mFromPage) || !"EvaluationReport".equals(mFromPage)){
                Discipline.saveVersion(mContext,mVersion);
                TextbookStore.savePress(mSubject,dialogVersionAdapter.getSelectedItem().press);
            }

            // The new chapter adapter's bind of its selected row is what issues the next graph
            // request.
            loadKgChapter(getLocalData(gradeVersions.get(position).attribute.ruleUri));

            selectGradeView.setVisibility(View.GONE);
            selectGradeUpGrayLayout.setVisibility(View.GONE);
            updateGradeVersionText();
        });

        // Every version whose press equals mCurVersionName is selected and has its grades loaded,
        // so with duplicate press names the last match wins. This assumes mCurVersionName is set.
        for (int i = 0; i < textBookVersions.size(); i++) {
            if (mCurVersionName.equals(textBookVersions.get(i).press)) { // 设置当前版本的选中状态
                dialogVersionAdapter.setPosition(i);
                dialogVersionAdapter.notifyDataSetChanged();
                textBookListView.smoothScrollToPosition(i);

                loadVersionList(textBookVersions.get(i).nodes);
            }
        }
        // gradeVersions was just refilled by loadVersionList, so the grade is matched by exact
        // name within the preselected version.
        for (int i = 0; i < gradeVersions.size(); i++) {
            if (mCurGradeName.equals(gradeVersions.get(i).name)) {
                dialogGradeAdapter.setPosition(i);
                dialogGradeAdapter.notifyDataSetChanged();
                gradeListView.smoothScrollToPosition(i);
            }
        }
    }

    /**
     * 根据 选中的教材版本 获取 该教材 的所有年级
     */
    private void loadVersionList(List<TextbookNodeBean> nodes) {
        // Keeps only level-2 nodes as grades. The list object passed to dialogGradeAdapter is
        // cleared and refilled in place, and the adapter is notified.
        gradeVersions.clear();
        nodes.forEach(item ->{
            if (item.level == 2) {
                gradeVersions.add(item);
            }
        });

        dialogGradeAdapter.notifyDataSetChanged();
    }

    /**
     * 根据 选中的教材与版本 获取 该教材版本 的所有年级，并设置 默认的“当前年级 及年级选择页面左边选中部位等”
     */
    private void loadKgGrade(TextbookBean data) {
        // Chooses the grade and the first selectNodeUri from a textbook's level-2 nodes. Null or
        // empty data changes nothing. A stored name matches when it contains a grade's name, and
        // the last match wins; for example, stored "Grade 3 Volume 1" with grades "Grade 2" and
        // "Grade 3" becomes "Grade 3". If nothing matches, or no grade was stored, the first grade
        // is used.
        if (data == null) {
            return;
        }
        if (data.nodes == null || data.nodes.isEmpty()) {
            return;
        }
        List<TextbookNodeBean> gradeData = new ArrayList<>();
        data.nodes.forEach(item ->{
            if (item.level == 2) {
                gradeData.add(item);
            }
        });

        if (gradeData.size() > 0) {
            // gradeVersions is only replaced when the textbook has grades; otherwise the earlier
            // list is kept.
            gradeVersions = gradeData;
        }
        if (!TextUtils.isEmpty(mCurGradeName)) { // mCurGradeName 保存的是当前 年级 的名称
            for (int i = 0; i < gradeVersions.size(); i++) {
                String ruleUri = gradeVersions.get(i).name;
                if (mCurGradeName.contains(ruleUri)) {
                    mCurGradeName = ruleUri;
                    selectNodeUri = gradeVersions.get(i).attribute.ruleUri;
                    selectNodeName = gradeVersions.get(i).name;
                }
            }
            if (TextUtils.isEmpty(selectNodeUri) || TextUtils.isEmpty(selectNodeName)) {
                mCurGradeName = gradeVersions.get(0).name;
                selectNodeUri = gradeVersions.get(0).attribute.ruleUri;
                selectNodeName = gradeVersions.get(0).name;
            }
        } else { // 未记录年级时，默认选中第一个年级
            mCurGradeName = gradeVersions.get(0).name;
            selectNodeUri = gradeVersions.get(0).attribute.ruleUri;
            selectNodeName = gradeVersions.get(0).name;
        }
    }

    /**
     * Null data or an empty chapter list leaves the current chapter adapter in place. Change
     * animations are turned off because clicks call notifyDataSetChanged, which rebinds every row.
     */
    private void loadKgChapter(TextbookBean data) {
        if (data == null) {
            return;
        }
        if (data.nodes == null || data.nodes.isEmpty()) {
            return;
        }
        KgChapterNodeAdapter chapterNodeAdapter = new KgChapterNodeAdapter(mContext, data.nodes);
        chapterShowView.getItemAnimator().setChangeDuration(0L);
        chapterShowView.setAdapter(chapterNodeAdapter);
    }

    /**
     * Startup chain: the stored grade uri feeds loadKgGrade, which sets selectNodeUri to the
     * grade's ruleUri. The chapters under that uri are then loaded, and the header text is
     * updated.
     */
    private void loadAtlasData() {
        String gradeUri = TextbookStore.loadGradeUri(this,mPeriod,mSubject,mVersion);
        loadKgGrade(getLocalData(gradeUri));
        loadKgChapter(getLocalData(selectNodeUri));
        updateGradeVersionText();
    }

    /**
     * Top of three nested lists (chapter, joint, small node). Binding the selected row either
     * creates the child adapter for the next level or, when the row has no children, fetches that
     * row's graph. Requests are therefore triggered by binding, so any rebind of a selected leaf
     * row repeats them.
     */
    public class KgChapterNodeAdapter extends RecyclerView.Adapter<AtlasViewHolder> {
        private final Context context;
        private final List<TextbookNodeBean> data; // 获取 指定的version 和 grade，所对应的 年级的章节
        private int selectPosition = 0;
        private boolean unfold = true;
        private TextbookBean localData;

        /**
         * Preselects the row whose ruleUri equals selectedChapter and falls back to row 0.
         */
        public KgChapterNodeAdapter(Context context, List<TextbookNodeBean> data) {
            this.context = context;
            this.data = data;

            if (!TextUtils.isEmpty(selectedChapter)) {
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).attribute.ruleUri.equals(selectedChapter)) {
                        selectPosition = i;
                        break;
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return data != null ? data.size() : 0;
        }

        /**
         * localData holds the children of the selected chapter and is filled during its bind. The
         * click handler reads it to decide whether folding applies.
         */
        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(AtlasViewHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.itemView.setOnClickListener(v -> { // 点击整个AtlasViewHolder
                // Clicking the selected row only folds or unfolds it, and only when it has
                // children. Clicking another row moves the selection, clears the withdraw history
                // and rebinds all rows, which triggers the next nested adapter or graph request.
                if (selectPosition == position) {
                    if (localData != null) {
                        if (localData.nodes != null && localData.nodes.size() > 0) {
                            int size = localData.nodes.size();
                            if (holder.atlas_chapter.isSelected()) {
                                unfold = false;
                                holder.atlas_chapter.setSelected(false);
                                holder.atlas_chapter.setBackgroundResource(R.drawable.corner_5_wathet);
                                holder.atlas_chapter_text.setTextColor(context.getColor(R.color.textblue));
                                holder.atlas_chapter_list.setVisibility(View.GONE);
                            } else {
                                unfold = true;
                                holder.atlas_chapter.setBackground(null);
                                holder.atlas_chapter.setSelected(true);
                                holder.atlas_chapter_text.setTextColor(context.getColor(R.color.textblack3));
                                holder.atlas_chapter_list.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    unfold = true;
                    holder.atlas_chapter.setBackground(null);
                    selectPosition = position;
                    clickedUris.clear();
                    atlas_withdraw.setVisibility(View.GONE);
                    notifyDataSetChanged(); // 直接刷新 KgChapterNodeAdapter 列表
                }
            });

            holder.atlas_chapter_text.setText(data.get(position).name); // 填充 具体名称
            // Looked up on every bind to decide the arrow. For the selected row the same result
            // becomes localData.
            TextbookBean bean = getLocalData(data.get(position).attribute.ruleUri);

            // 有下级节点时显示箭头
            if (bean != null && bean.nodes != null && bean.nodes.size() > 0) {
                holder.chapter_arrow.setVisibility(View.VISIBLE);
            } else {
                holder.chapter_arrow.setVisibility(View.GONE);
            }

            // focus
            if (position == selectPosition) {
                if (unfold) {
                    holder.atlas_chapter.setSelected(true); // 设置当前选中图谱的 它自己的样式
                    // The chapter and selectNodeUri are recorded before any child adapter is
                    // built. A child adapter then overwrites selectNodeUri with its own selection
                    // during its bind.
                    selectedChapter = data.get(position).attribute.ruleUri;

                    selectNodeUri = selectedChapter;

                    chapterShowView.smoothScrollToPosition(position);
                    holder.atlas_chapter_text.setTextColor(context.getColor(R.color.textblack3));
                    holder.atlas_chapter.setBackground(null);

                    localData = bean;
                    if (localData != null && localData.nodes != null && localData.nodes.size() > 0) {
                        KgJointNodeAdapter jointNodeAdapter = new KgJointNodeAdapter(context, localData.nodes);
                        // Keeps the parent list from taking the touch stream so the nested joint
                        // list can scroll.
                        holder.atlas_chapter_list.getParent().requestDisallowInterceptTouchEvent(true);
                        holder.atlas_chapter_list.setAdapter(jointNodeAdapter);
                        holder.atlas_chapter_list.getItemAnimator().setChangeDuration(0L);
                        holder.atlas_chapter_list.setVisibility(View.VISIBLE);
                        holder.atlas_chapter_list.smoothScrollToPosition(0);
                    } else {
                        // With no children, the chapter itself is the leaf. The deeper selections
                        // are cleared, and isWithdraw is set so the coming showKnowledge pushes
                        // this uri.
                        isWithdraw = true;
                        selectedJoint = null;
                        selectedTarget = null;

                        holder.atlas_chapter_text.setTextColor(context.getColor(R.color.textblue));
                        holder.atlas_chapter.setBackgroundResource(R.drawable.corner_5_wathet);
                        holder.atlas_chapter_list.setVisibility(View.GONE);

                        waitImg.setVisibility(View.VISIBLE);
                        getKGData(selectNodeUri, KG_TYPE_SMALL_NODE); // 获取新的图谱，并获取个人掌握情况，设置各节点掌握情况
                    }
                } else {
                    // A selected but folded row is styled as highlighted and issues no request.
                    holder.atlas_chapter.setBackgroundResource(R.drawable.corner_5_wathet);
                    holder.atlas_chapter_text.setTextColor(context.getColor(R.color.textblue));
                    holder.atlas_chapter_list.setVisibility(View.GONE);
                }
            } else {
                holder.atlas_chapter_list.setVisibility(View.GONE);
                holder.atlas_chapter_text.setTextColor(context.getColor(R.color.textblack3));
                holder.atlas_chapter.setBackground(null);
                holder.atlas_chapter.setSelected(false);
            }
        }

        @Override
        public AtlasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_atlas_chatper, parent, false);
            return new AtlasViewHolder(v);
        }
    }

    /**
     * Same pattern one level down: it preselects selectedJoint, and a selected joint with children
     * gets a KgSmallJointNodeAdapter, while one without children fetches its own graph.
     */
    public class KgJointNodeAdapter extends RecyclerView.Adapter<AtlasViewHolder> {

        private final List<TextbookNodeBean> data;
        private final Context context;
        private int selectPosition = 0;
        private boolean unfold = true;
        private TextbookBean data1;

        public KgJointNodeAdapter(Context context, List<TextbookNodeBean> data) {
            this.data = data;
            this.context = context;

            if (!TextUtils.isEmpty(selectedJoint)) {
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).attribute.ruleUri.equals(selectedJoint)) {
                        selectPosition = i;
                        break;
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Unlike the chapter adapter, a null list is not handled here.
            return data.size();
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(AtlasViewHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.itemView.setOnClickListener(v -> {
                if (selectPosition == position) {
                    // data1 holds the children of the selected joint and is filled during its
                    // bind. Folding applies only when it is non-empty.
                    if (data1 != null) {
                        if (data1.nodes != null && data1.nodes.size() > 0) {
                            if (holder.atlas_node.isSelected()) {
                                unfold = false;
                                holder.atlas_node.setSelected(false);
                                holder.atlas_node_text.setTextColor(context.getColor(R.color.textblue));
                                holder.atlas_node.setBackgroundResource(R.drawable.corner_5_wathet);
                                holder.atlas_node_list.setVisibility(View.GONE);
                            } else {
                                unfold = true;
                                holder.atlas_node.setBackground(null);
                                holder.atlas_node.setSelected(true);
                                holder.atlas_node_list.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    unfold = true;
                    holder.atlas_node.setBackground(null);
                    selectPosition = position;
                    clickedUris.clear();
                    atlas_withdraw.setVisibility(View.GONE);
                    notifyDataSetChanged();
                }
            });
            holder.atlas_node_text.setText(data.get(position).name);
            TextbookBean bean = getLocalData(data.get(position).attribute.ruleUri);
            if (bean != null && bean.nodes != null && bean.nodes.size() > 0) {
                holder.node_arrow.setVisibility(View.VISIBLE);
            } else {
                holder.node_arrow.setVisibility(View.GONE);
            }
            if (position == selectPosition) {
                if (unfold) {
                    holder.atlas_node.setSelected(true);
                    // This is the first level that sets selectNodeName; a chapter leaf keeps
                    // whatever name was set before.
                    selectNodeName = data.get(position).name;
                    selectedJoint = data.get(position).attribute.ruleUri;

                    selectNodeUri = selectedJoint;

                    data1 = bean;
                    if (data1 != null && data1.nodes != null && data1.nodes.size() > 0) {
                        KgSmallJointNodeAdapter adapterNode = new KgSmallJointNodeAdapter(context, data1.nodes);
                        holder.atlas_node_list.getItemAnimator().setChangeDuration(0L);
                        holder.atlas_node_list.setAdapter(adapterNode);
                        holder.atlas_node_list.setVisibility(View.VISIBLE);
                        holder.node_arrow.setVisibility(View.VISIBLE);
                    } else {
                        holder.atlas_node_text.setTextColor(context.getColor(R.color.textblue));
                        holder.atlas_node.setBackgroundResource(R.drawable.corner_5_wathet);
                        holder.node_arrow.setVisibility(View.GONE);

                        waitImg.setVisibility(View.VISIBLE);
                        getKGData(selectNodeUri, KG_TYPE_SMALL_NODE);
                    }
                } else {
                    holder.atlas_node.setBackgroundResource(R.drawable.corner_5_wathet);
                    holder.atlas_node_text.setTextColor(context.getColor(R.color.textblue));
                    holder.node_arrow.setVisibility(View.GONE);
                }
            } else {
                holder.atlas_node_list.setVisibility(View.GONE);
                holder.atlas_node_text.setTextColor(context.getColor(R.color.textblack6));
                holder.atlas_node.setBackground(null);
            }
        }

        @Override
        public AtlasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_atlas_node, parent, false);
            return new AtlasViewHolder(v);
        }
    }

    /**
     * Deepest level, with no nested list. Every bind of the selected row records it as the target
     * and requests its graph.
     */
    public class KgSmallJointNodeAdapter extends RecyclerView.Adapter<AtlasViewHolder> {

        private final List<TextbookNodeBean> data;
        private final Context context;
        private int selectPosition = 0;

        public KgSmallJointNodeAdapter(Context context, List<TextbookNodeBean> data) {
            this.context = context;
            this.data = data;

            // Uses a null-tolerant comparison, and falls back to row 0 when nothing matches.
            if (!TextUtils.isEmpty(selectedTarget)) {
                for (int i = 0; i < data.size(); i++) {
                    if (TextUtils.equals(selectedTarget,data.get(i).attribute.ruleUri)) {
                        selectPosition = i;
                        break;
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(AtlasViewHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.atlas_small_node_text.setText(data.get(position).name);
            holder.itemView.setOnClickListener(v -> {
                // Clicking the selected row does nothing. Clicking another row moves the
                // selection, clears the withdraw history and rebinds the rows, so the new row's
                // bind issues the request.
                if (selectPosition != position) {
                    selectPosition = position;
                    clickedUris.clear();
                    atlas_withdraw.setVisibility(View.GONE);
                    notifyDataSetChanged();
                }
            });

            if (position == selectPosition) {
                holder.atlas_small_node_text.setTextColor(context.getColor(R.color.textblue));
                holder.atlas_small_node.setBackgroundResource(R.drawable.corner_5_wathet);
                holder.atlas_small_node_select.setSelected(true);
                selectNodeUri = data.get(position).attribute.ruleUri;
                selectedTarget = selectNodeUri;
                selectNodeName = data.get(position).name;

                waitImg.setVisibility(View.VISIBLE);
                getKGData(selectNodeUri, KG_TYPE_SMALL_NODE);
            } else {
                holder.atlas_small_node_text.setTextColor(context.getColor(R.color.textblack6));
                holder.atlas_small_node.setBackground(null);
                holder.atlas_small_node_select.setSelected(false);
            }
        }

        @Override
        public AtlasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_atlas_small_node, parent, false);
            return new AtlasViewHolder(v);
        }
    }

    /**
     * Renders the current graph. The JSON is parsed into a TextbookBean with Gson. The footer is
     * set from the node whose ruleUri, or else uri, equals selectNodeUri. The canvas is given the
     * nodes for the selected chapter and joint, plus the recommend flag and a tap listener that
     * starts a new nodeSelect fetch.
     */
    private void loadKnowledgeCanvas(JSONObject src) {
        try {
            // The wait image is hidden through a queued message, so it disappears after this
            // method returns, whichever branch runs.
            handler.sendEmptyMessage(6); // 隐藏等待图片
            // 获取的是 图谱具体数据，而非课件
            TextbookBean textbook = new Gson().fromJson(String.valueOf(src), TextbookBean.class);

            boolean showRecommend = false; // 推荐图标，开始默认不显示
            if (textbook != null && textbook.nodes != null && !textbook.nodes.isEmpty()) {
                llKgnodeGrasp.setVisibility(View.VISIBLE); // 节点掌握状态，显示 掌握情况
                List<TextbookNodeBean> nodes = textbook.nodes; // 图谱所有子集内容

                for (TextbookNodeBean item : nodes) {
                    // Only the first matching node updates the footer. If no node matches, the
                    // footer keeps its previous text.
                    if (item.attribute.ruleUri != null && !TextUtils.isEmpty(selectNodeUri) && item.attribute.ruleUri.equals(selectNodeUri)) {
                        selectNodeProduce(item);
                        break;
                    }else if(item.attribute.uri != null && !TextUtils.isEmpty(selectNodeUri) && item.attribute.uri.equals(selectNodeUri)){
                        selectNodeProduce(item);
                        break;
                    }
                }
                // 获取图谱
                showKGCanvasLayout.setChapterData(selectedChapter, selectedJoint, TextbookBean.getKgNodeList(selectedChapter, selectedJoint,textbook));

                // Recommend example: masteries [90, 70, 88] give noMastery 0 and masteryHigh 2,
                // not 3, so it shows. [90, null] has an untested node, so it does not show. [90,
                // 95] are all at least 85, so it does not show. The value -2 written by
                // showKnowledge counts as untested.
                int noMastery = 0; // 未测试（无掌握度或小于0）的个数
                int masteryHigh = 0; // 掌握度 不低于 85 的个数
                for (TextbookNodeBean item : nodes){
                    // 获取的知识点掌握度
                    Float averMastery = item.attribute.averMastery;
                    if (averMastery == null || averMastery < 0) {
                        noMastery++;
                    } else if (averMastery >= 85) {
                        masteryHigh++;
                    }
                }
                if (noMastery == 0 && masteryHigh != nodes.size()) { // 全部已测试，且并非全部掌握良好
                    showRecommend = true;
                }
                showKGCanvasLayout.setShowRecommend(showRecommend);
                // The listener is replaced on every render, so it always acts on the latest graph.
                showKGCanvasLayout.setNodeListener(textbookNodeBean -> {
                    // A tapped node becomes the selection: its courseware buttons, then its own
                    // graph (KG_TYPE_NODE_SELECT: mastery, and the withdraw button).
                    selectNodeProduce(textbookNodeBean);
                    selectNodeUri = textbookNodeBean.attribute.ruleUri != null ? textbookNodeBean.attribute.ruleUri : textbookNodeBean.attribute.uri;
                    selectNodeName = textbookNodeBean.name;
                    getPersonCourseware(selectNodeUri);
                    getKGData(selectNodeUri, KG_TYPE_NODE_SELECT);
                });

            } else { // 该图谱的子集中没有东西
                // An empty graph hides the footer and gives the canvas no node list.
                llKgnodeGrasp.setVisibility(View.GONE);
                showKGCanvasLayout.setChapterData(selectedChapter, selectedJoint, null);
                showKGCanvasLayout.setShowRecommend(false);
            }
        } catch (Exception e) {
            // Any parsing or null-field exception ends the render here with only a log entry.
            Log.e("StudyApp","exception", e) ;
        }
    }

    /**
     * Fills the footer with the node's name and mastery. A null attribute leaves the footer
     * unchanged.
     */
    private void selectNodeProduce(TextbookNodeBean data) {
        TextbookNodeBean.Attribute attribute = data.attribute;
        if (attribute != null) {
            // 无掌握度时按未测试处理
            float grasp = attribute.averMastery != null ? attribute.averMastery : -1F;
            int colorId = mContext.getColor(R.color.textblack);

            // Colour bands: up to 60 is red, above 60 to 85 is yellow, and above 85 to 100 is
            // green. A value above 100 keeps the default text colour. For example, 72.5 shows
            // "掌握程度: 72.5%" with yellow digits.
            if (grasp >= 0) {
                if (grasp <= 60) { // 掌握程度较低，红色
                    colorId = mContext.getColor(R.color.red);
                } else if (grasp <= 85) { // 掌握程度中等，黄色
                    colorId = mContext.getColor(R.color.yellow);
                } else if (grasp <= 100) { // 掌握程度较高，绿色
                    colorId = mContext.getColor(R.color.green);
                }
                SpannableString s = new SpannableString("掌握程度: " + grasp + "%");
                ForegroundColorSpan span = new ForegroundColorSpan(colorId);
                // Index 6 is the length of the "掌握程度: " prefix, so only the number and the percent
                // sign are coloured.
                s.setSpan(span, 6, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvKgnodeGrasp.setText(s);
            } else {
                tvKgnodeGrasp.setTextColor(colorId);
                tvKgnodeGrasp.setText("未测试");
            }
            tvKgnodeName.setText(data.name);
        }
    }

    /**
     * One holder type serves all three adapters and their three layouts. A field whose id is
     * absent from the inflated layout is null, so each adapter touches only its own fields.
     */
    public static class AtlasViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout atlas_node;
        public LinearLayout atlas_chapter;
        public TextView atlas_chapter_text;
        public TextView atlas_node_text;
        public LinearLayout atlas_small_node;
        public TextView atlas_small_node_text;
        public ImageView atlas_small_node_select;
        public RecyclerView atlas_node_list;
        public RecyclerView atlas_chapter_list;
        public ImageView chapter_arrow;
        public ImageView node_arrow;

        public AtlasViewHolder(View itemView) {
            super(itemView);
            atlas_node = itemView.findViewById(R.id.atlas_node);
            atlas_chapter = itemView.findViewById(R.id.atlas_chapter);
            atlas_chapter_text = itemView.findViewById(R.id.atlas_chapter_text);
            atlas_node_text = itemView.findViewById(R.id.atlas_node_text);
            atlas_small_node = itemView.findViewById(R.id.atlas_small_node);
            atlas_small_node_text = itemView.findViewById(R.id.atlas_small_node_text);
            atlas_small_node_select = itemView.findViewById(R.id.atlas_small_node_select);
            atlas_node_list = itemView.findViewById(R.id.atlas_node_list);
            atlas_chapter_list = itemView.findViewById(R.id.atlas_chapter_list);
            chapter_arrow = itemView.findViewById(R.id.chapter_arrow);
            node_arrow = itemView.findViewById(R.id.node_arrow);
        }
    }

    /**
     * The handler is created before initView and initData, and initView runs before initData,
     * because initData changes button visibility and starts requests whose callbacks post to the
     * handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kg_main);
        CommonUtils.initWindow(getWindow());
        handler = new MyHandler(this);
        initView();
        initData();

        FloatMenu fm = new FloatMenu(this);
        fm.show();
    }

    /**
     * Clearing the handler drops queued messages. The callbacks that check for a null handler then
     * stop forwarding late replies.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TipDialog.dismiss();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Saving on every pause means the next visit without a kgcontent extra restores this selection
     * through getRecordData.
     */
    @Override
    public void onPause() {
        super.onPause();
        upDataSubjectRecord();
    }

    /**
     * When AppConfig.needRefresh is set, the cached graph's mastery values are removed and
     * KG_TYPE_RESTART re-runs showKnowledge without fetching the graph again. The flag is then
     * reset, so this happens once per refresh request.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (AppConfig.needRefresh) { // 需要刷新时，清除掌握度后重新获取
            try {
                if (pageKgJson != null && pageKgJson.has("nodes")) {
                    for (int i = 0; i < pageKgJson.getJSONArray("nodes").length(); i++) {
                        JSONObject json = pageKgJson.getJSONArray("nodes").getJSONObject(i);
                        if (json.has("attribute")) {
                            JSONObject attribute = json.getJSONObject("attribute");
                            if (attribute.has("averMastery")) {
                                attribute.remove("averMastery");
                            }
                        }
                    }
                }
                // With isWithdraw still true, this showKnowledge pushes selectNodeUri onto the
                // stack again.
                handler.sendMessage(handler.obtainMessage(HANDLER_GET_KG, KG_TYPE_RESTART));
            } catch (JSONException e) {
                Log.e("StudyApp","exception", e) ;
            }
            AppConfig.needRefresh = false;
        }
    }

    /**
     * Optional "fromPage" intent extra, read in initData.
     */
    private String mFromPage;

    /**
     * 组装获取显示 知识图谱个人化测试掌握程度的JSON对象
     */
    public void showKnowledge() {
        // Sends the uris of the current graph's nodes to personal-mastery and merges the returned
        // percentages into pageKgJson as averMastery. On every outcome it then posts
        // HANDLER_SHOW_KG_VIEW, so the graph is drawn even when mastery is unavailable.
        if (isWithdraw) clickedUris.add(selectNodeUri);
        try {
            JSONObject json = prepareJson("getPersonalKg", null, pageKgJson, null);
            ApiClient.post(mContext, "/uni/v3/edu/kg/personal-mastery", json,
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            if (handler == null) return;
                            if(!(response instanceof JSONObject)){
                                handler.sendEmptyMessage(HANDLER_SHOW_KG_VIEW);
                                return;
                            }
                            JSONObject responseJson = (JSONObject) response;
                            Log.i(TAG, "showKnowledge_onResponse: " + responseJson);
                            try {
                                if (responseJson.has("studyStatistics")) {
                                    JSONObject studyStatistics = responseJson.getJSONObject("studyStatistics");
                                    if (studyStatistics.has("kgNode")) {
                                        JSONArray kgNode = studyStatistics.getJSONArray("kgNode");
                                        JSONArray nodes = pageKgJson != null ? pageKgJson.getJSONArray("nodes") : new JSONArray();
                                        for (int i = 0; i < kgNode.length(); i++) {
                                            JSONObject item = kgNode.getJSONObject(i);
                                            if (item.has("averMastery")) {
                                                // For example, "72.5%" parses to 72.5, and a value
                                                // without "%" such as "72.5" stays at -2, which
                                                // later shows as untested.
                                                String sum = item.getString("averMastery");
                                                float sumValue = -2;
                                                if (sum.contains("%")) {
                                                    sumValue = Float.parseFloat(sum.replace("%", ""));
                                                }
                                                // Each reply item is compared with every graph node,
                                                // using the same ruleUri-then-uri key as
                                                // prepareJson, and every node with that key receives
                                                // the value.
                                                for (int j = 0; j < nodes.length(); j++) {
                                                    if (nodes.getJSONObject(j).has("attribute")) {
                                                        JSONObject attribute1 = nodes.getJSONObject(j).getJSONObject("attribute");
                                                        String uri = "";
                                                        if (attribute1.has("ruleUri"))
                                                            uri = nodes.getJSONObject(j).getJSONObject("attribute").getString("ruleUri");
                                                        else if (attribute1.has("uri"))
                                                            uri = nodes.getJSONObject(j).getJSONObject("attribute").getString("uri");

                                                        // An item without "uri" throws here. The catch below
                                                        // stops the merge for the remaining items, but the
                                                        // graph is still drawn.
                                                        if (item.getString("uri").equals(uri)) {
                                                            nodes.getJSONObject(j).getJSONObject("attribute").put("averMastery", sumValue);
                                                        }
                                                    }
                                                }
                                            } else {
                                                Log.e(TAG, "缺少averMastery字段!");
                                            }
                                        }
                                    } else {
                                        Log.e(TAG, "缺少kgNode字段!");
                                    }
                                } else {
                                    Log.e(TAG, "缺少studyStatistics字段!");
                                }
                            } catch (JSONException e) {
                                Log.e("StudyApp","exception", e) ;
                            }
                            handler.sendEmptyMessage(HANDLER_SHOW_KG_VIEW);
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            Log.e(TAG, "showKnowledge_onFailure: " + msg);
                            // A failure still draws the graph, only without mastery data.
                            if (handler == null) return;
                            if(code == -1)
                                handler.sendMessage(handler.obtainMessage(4, msg));
                            else
                                handler.sendMessage(handler.obtainMessage(0, msg));
                            handler.sendEmptyMessage(HANDLER_SHOW_KG_VIEW);
                        }
                    });
        } catch (Exception e) {
            Log.e("StudyApp","exception", e) ;
        }
    }
    /**
     * Saves the current grade and the chapter, joint and target selections under the current
     * subject and version.
     */
    private void upDataSubjectRecord() {
        TextbookStore.saveRecord(mContext,mSubject,mVersion,mCurGradeName,selectedChapter,selectedJoint,selectedTarget);
    }

    /**
     * Sizes the three action buttons to one sixth of last_btn's width once the window has focus
     * and the layout has real sizes; for example, 600 px gives 100 px each. This runs again each
     * time focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            return;
        }

        int w = findViewById(R.id.last_btn).getWidth();
        ConstraintLayout.LayoutParams pTestImgViewLayout = (ConstraintLayout.LayoutParams) testButtonImgView.getLayoutParams();
        pTestImgViewLayout.width = w / 6;
        ConstraintLayout.LayoutParams pStudyImgViewLayout = (ConstraintLayout.LayoutParams) studyButtonImgView.getLayoutParams();
        pStudyImgViewLayout.width = w / 6;
        ConstraintLayout.LayoutParams pExerciseImgViewLayout = (ConstraintLayout.LayoutParams) exerciseButtonImgView.getLayoutParams();
        pExerciseImgViewLayout.width = w / 6;
        testButtonImgView.setLayoutParams(pTestImgViewLayout);
        studyButtonImgView.setLayoutParams(pStudyImgViewLayout);
        exerciseButtonImgView.setLayoutParams(pExerciseImgViewLayout);
    }

    /**
     * A press name of 6 or more characters is cut to its first 5 plus "...": "ABCDEFG" becomes
     * "ABCDE...", while a 5-character name is kept whole. The grade name follows after a space.
     */
    private void updateGradeVersionText() {
        String textBookShort = mCurVersionName;
        if(textBookShort.length() >= 6){
            textBookShort = textBookShort.substring(0, 5)+"...";
        }
        String versionText = textBookShort + " " + mCurGradeName;
        textBook_gradeVersionTextView.setText(versionText);
    }

    /**
     * Applies a saved or passed-in selection. Keys are read in a fixed order, so "chapter"
     * overrides "selectedChapter" and "targeturi" overrides "selectedTarget". A non-empty
     * "bararray" then sets the joint to its last element and the target to its first; for example,
     * [t, m, j] gives target t and joint j. An empty bararray makes targeturi the joint as well.
     * Missing keys leave fields unchanged.
     */
    private void processDefaultValue(JSONObject src) throws JSONException {
        if (src.has("grade")) {
            mCurGradeName = src.getString("grade");
        }
        if (src.has("selectedChapter")) {
            selectedChapter = src.getString("selectedChapter");
        }
        if (src.has("chapter")) {
            selectedChapter = src.getString("chapter");
        }
        if (src.has("selectedJoint")) {
            selectedJoint = src.getString("selectedJoint");
        }
        if (src.has("selectedTarget")) {
            selectedTarget = src.getString("selectedTarget");
        }
        if (src.has("targeturi")) {
            selectedTarget = src.getString("targeturi");
        }
        if (src.has("bararray")) {
            JSONArray bararray = src.getJSONArray("bararray");
            if (bararray.length() > 0) {
                selectedJoint = bararray.getString(bararray.length() - 1);
                selectedTarget = bararray.getString(0);
            } else {
                if (src.has("targeturi")) {
                    selectedJoint = src.getString("targeturi");
                }
            }
        }
    }

    /**
     * 从本地缓存获取上次记录的年级、章节、节点、目标，并据此加载页面
     */
    @Deprecated
    public void getRecordData() {
        // The stored record may hold the selection under a key equal to mVersion, or directly at
        // the top level.
        try {
            JSONObject versionObj = TextbookStore.getRecord(mContext,mSubject,mVersion);
            processDefaultValue(versionObj.has(mVersion) ? versionObj.getJSONObject(mVersion) : versionObj);
            // From the practice page ("uri"): its knowledge point is the node to open, as a target
            // with an empty bararray (it doubles as the joint).
            if (getIntent().hasExtra("uri")) {
                // Applied after the stored record, so the intent's uri overrides the stored target
                // and joint.
                processDefaultValue(new JSONObject().put("targeturi", getIntent().getStringExtra("uri")).put("bararray", new JSONArray()));
            }
            loadAtlasData();
        } catch (JSONException e) {
            Log.e("StudyApp","exception", e) ;
        }
    }

    /**
     * Loads a textbook node from TextbookStore and cleans its children's names in place, replacing
     * "@@" with two spaces and "&amp;" with "&". Graph node names in MyHandler get a single space
     * instead.
     */
    private TextbookBean getLocalData(String ruleUri){
        TextbookBean src = TextbookStore.loadTextbook(mContext,ruleUri,mPeriod,mSubject,mVersion);
        if (src != null && src.nodes != null){
            for(TextbookNodeBean node :src.nodes){
                node.name = node.name.replace("@@","  ").replace("&amp;","&");
            }
        }
        return src;
    }

    /**
     * Binds the views and shared click listener. The wait GIF is loaded once at 300 by 300 and
     * kept hidden until a leaf is chosen. The three action buttons stay hidden until message 3
     * shows them.
     */
    private void initView() {
        CommonUtils.initWindow(getWindow());
        mContext = this;
        showKGCanvasLayout = this.findViewById(R.id.showKG);
        textBook_gradeVersionTextView = (TextView) findViewById(R.id.gradeVersion);
        findViewById(R.id.back).setOnClickListener(onClickListener);

        testButtonImgView = (ImageView) findViewById(R.id.testButtonImgView);
        testButtonImgView.setOnClickListener(onClickListener);

        studyButtonImgView = (ImageView) findViewById(R.id.studyButtonImgView);
        studyButtonImgView.setOnClickListener(onClickListener);

        exerciseButtonImgView = (ImageView) findViewById(R.id.exerciseButtonImgView);
        exerciseButtonImgView.setOnClickListener(onClickListener);

        findViewById(R.id.atlasVersion).setOnClickListener(onClickListener);

        selectGradeUpGrayLayout = findViewById(R.id.chapter_select_other);
        selectGradeUpGrayLayout.setOnClickListener(onClickListener);

        selectGradeView = findViewById(R.id.chapter_select);

        textBookListView = (ListView) findViewById(R.id.first_level_list);
        gradeListView = (ListView) findViewById(R.id.second_level_list);
        chapterShowView = (RecyclerView) findViewById(R.id.listChapter);
        waitImg = findViewById(R.id.waitImg);

        llKgnodeGrasp = findViewById(R.id.ll_kgnode_grasp);
        tvKgnodeGrasp = findViewById(R.id.tv_kgnode_grasp);
        tvKgnodeName = findViewById(R.id.tv_kgnode_name);
        // 加载等待图片
        Glide.with(mContext).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(waitImg);
        waitImg.setVisibility(View.GONE);

        atlas_withdraw = findViewById(R.id.atlas_withdraw);
        atlas_withdraw.setOnClickListener(onClickListener);

        testButtonImgView.setVisibility(View.GONE);
        studyButtonImgView.setVisibility(View.GONE);
        exerciseButtonImgView.setVisibility(View.GONE);
    }


    /**
     * 页面按钮点击：返回、撤回、教材版本选择、测/学/练
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        // Dispatches clicks by view id for the back, withdraw, version popup, backdrop and three
        // action buttons.
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id== R.id.back) {
                finish();
            } else if (id== R.id.atlas_withdraw) {
                // isWithdraw stays false until a KG_TYPE_SMALL_NODE or KG_TYPE_NODE_SELECT reply sets it back to true.
                // Until then, showKnowledge calls that follow a withdraw leave the stack
                // unchanged.
                isWithdraw = false;
                // Example: a stack of [A, B, C] pops C and fetches B as atlasBack; two entries
                // remain, so the button stays. The next click pops B and fetches A, leaving one
                // entry, so the button hides. With isWithdraw false, the reply does not push A
                // again.
                if (!clickedUris.empty()) {
                    clickedUris.pop(); // 移除当前图谱
                    if (!clickedUris.empty()) {
                        selectNodeUri = clickedUris.peek();
                        getKGData(selectNodeUri, KG_TYPE_ATLAS_BACK); // 更新 整个知识图谱
                        if (clickedUris.size() == 1) {
                            atlas_withdraw.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (id== R.id.atlasVersion) { // 点击顶部左上 教材版本
                // Opening the popup rebuilds both lists and reselects the current version and
                // grade.
                selectGradeView.setVisibility(View.VISIBLE);
                selectGradeUpGrayLayout.setVisibility(View.VISIBLE);
                loadTextBookAndGradeVersionList();
            } else if (id== R.id.chapter_select_other) {
                selectGradeView.setVisibility(View.GONE);
                selectGradeUpGrayLayout.setVisibility(View.GONE);
            } else if (id== R.id.studyButtonImgView) {
                Intent intent = new Intent(mContext, VideoActivity.class);
                intent.putExtra("kguri", selectNodeUri);
                intent.putExtra("kgname", selectNodeName);
                intent.putExtra("courseware", courseware.toString());
                startActivity(intent);
            } else if (id== R.id.exerciseButtonImgView) {
                Intent intent = new Intent(mContext, StudyPracticeActivity.class);
                // The practice screen gets the joint when one is set, and the chapter otherwise.
                intent.putExtra("chapters",selectedJoint == null ? selectedChapter : selectedJoint);
                // Flags that no study material was offered for this node.
                if(studyButtonImgView.getVisibility() == View.GONE)
                    intent.putExtra("nullVideo",1);
                intent.putExtra("kguri", selectNodeUri);
                intent.putExtra("kgname", selectNodeName);
                intent.putExtra("courseware", courseware.toString());
                // Exercise and test open the same activity with identical extras except
                // businesstype: 2 for exercise and 0 for test.
                intent.putExtra("businesstype",2);
                intent.putExtra("globalVersion",mVersion);
                intent.putExtra("subject",mSubject);
                intent.putExtra("period",mPeriod);
                Log.i(TAG, "onClick_exercise: subject: "+mSubject+" ,version: "+mVersion+" ,period: "+mPeriod);
                Log.i(TAG, "onClick_exercise: selectNodeUri: "+selectNodeUri+" ,selectNodeName: "+selectNodeName);
                startActivity(intent);
            } else if (id== R.id.testButtonImgView) {
                Intent intent = new Intent(mContext, StudyPracticeActivity.class);
                intent.putExtra("chapters",selectedJoint == null ? selectedChapter : selectedJoint);
                if(studyButtonImgView.getVisibility() == View.GONE)
                    intent.putExtra("nullVideo",1);
                intent.putExtra("kguri", selectNodeUri);
                intent.putExtra("kgname", selectNodeName);
                intent.putExtra("courseware", courseware.toString());
                intent.putExtra("businesstype",0);
                intent.putExtra("globalVersion",mVersion);
                intent.putExtra("subject",mSubject);
                intent.putExtra("period",mPeriod);
                Log.i(TAG, "onClick_test: subject: "+mSubject+" ,version: "+mVersion+" ,period: "+mPeriod);
                Log.i(TAG, "onClick_test: selectNodeUri: "+selectNodeUri+" ,selectNodeName: "+selectNodeName);
                startActivity(intent);
            }
        }
    };

    /**
     * Carries network results onto the main looper. The activity is held weakly, so messages that
     * arrive after it has been collected do nothing.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<KGActivity> content;

        private MyHandler(KGActivity context) {
            super(context.getMainLooper());
            this.content = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            KGActivity context = content.get();
            if (context != null) {
                switch (msg.what) {
                    case HANDLER_GET_KG: // 获取到图谱后，按类型继续请求
                        // The follow-up kind set by getKGData or onRestart.
                        String status = (String) msg.obj;
                        switch (status) {
                            case KG_TYPE_RESTART: // 用于重新通过接口获取个人化后的图谱
                                context.showKnowledge();
                                break;
                            case KG_TYPE_NODE_SELECT:
                                // A canvas tap starts a new history entry, so pushing is
                                // re-enabled and the withdraw button shown.
                                context.isWithdraw = true;
                                context.showKnowledge(); // 获取个人掌握情况，设置各节点掌握情况
                                context.atlas_withdraw.setVisibility(View.VISIBLE);
                                break;
                            case KG_TYPE_SMALL_NODE: // 选中的是 列表中的节点
                                // A null reply, or one containing "cause", skips all follow-ups. A
                                // reply without "nodes" still fetches courseware but gets no
                                // mastery or render.
                                if (context.pageKgJson != null && !context.pageKgJson.has("cause")) {
                                    // 获取本节点下的个性化测试和学习情况，学习为：视频、卡片、图谱概念等
                                    context.getPersonCourseware(context.selectNodeUri);
                                    if (context.pageKgJson.has("nodes")) {
                                        context.isWithdraw = true;
                                        context.showKnowledge();
                                    }
                                }
                                break;
                            case KG_TYPE_ATLAS_BACK:
                                // isWithdraw is still false from the withdraw click, so this call
                                // does not push the uri again.
                                context.showKnowledge();
                                context.getPersonCourseware(context.selectNodeUri);
                                break;
                        }
                        break;
                    case HANDLER_SHOW_KG_VIEW: // 整理节点名称后显示图谱
                        try {
                            // Names are cleaned in the cached JSON before parsing, and nothing is
                            // drawn when the graph has no "nodes".
                            if (context.pageKgJson != null && context.pageKgJson.has("nodes")) {
                                for (int i = 0; i < context.pageKgJson.getJSONArray("nodes").length(); i++) {
                                    context.pageKgJson.getJSONArray("nodes").getJSONObject(i).put("name",
                                            context.pageKgJson.getJSONArray("nodes").getJSONObject(i).getString("name")
                                                    .replace("@@"," ").replace("&amp;","&"));
                                }
                                context.loadKnowledgeCanvas(context.pageKgJson);
                            }
                        } catch (JSONException e) {
                            Log.e("StudyApp", "exception", e);
                        }
                        break;
                    case 3: // 设置图谱个性化学习的按钮是否可显示
                        JSONObject object = (JSONObject) msg.obj;
                        try {
                            context.courseware = object;
                            // The exercise button appears whenever exercises exist. The test and
                            // study buttons appear only outside "exercisetogether" mode, and study
                            // needs videos, cards or non-blank kgContent.
                            boolean hideTestStudy = "exercisetogether".equals(context.fromSource);
                            if (context.courseware.has("hasExercises") && context.courseware.getBoolean("hasExercises")) {
                                // 图谱具体知识点 有 测试内容
                                if (!hideTestStudy)
                                    context.testButtonImgView.setVisibility(View.VISIBLE);
                                context.exerciseButtonImgView.setVisibility(View.VISIBLE);
                            }
                            // 图谱具体知识点 有 学习资料：视频、卡片、图谱等
                            if (!hideTestStudy && context.courseware.has("videos") && context.courseware.getJSONArray("videos").length() > 0)
                                context.studyButtonImgView.setVisibility(View.VISIBLE);
                            if (!hideTestStudy && context.courseware.has("cards") && context.courseware.getJSONArray("cards").length() > 0)
                                context.studyButtonImgView.setVisibility(View.VISIBLE);
                            if (!hideTestStudy && context.courseware.has("kgContent") && !TextUtils.isEmpty(context.courseware.optString("kgContent").trim()))
                                context.studyButtonImgView.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            Log.e("StudyApp", "exception", e);
                        }
                        break;
                    case 7: // 初始化加载界面数据
                        context.loadAtlasData();
                        break;
                    case 0: // 接口出错，显示提示框
                        // Only one error is shown at a time; errors arriving while the dialog is
                        // open are ignored.
                        if (context.errorHintDialog != null && !context.errorHintDialog.isShowing()) {
                            String msgObj = (String) msg.obj;
                            ((TextView) context.errorHintDialog.findViewById(R.id.dialogText)).setText(msgObj);
                            context.errorHintDialog.show();
                        }
                        break;
                    case 4: // 网络问题
                        // Used for code -1 failures; onDestroy calls TipDialog.dismiss.
                        new TipDialog(context);
                        break;
                    case 6: // 在加载图谱后，移除 wait图片
                        // Posted by loadKnowledgeCanvas once a graph has been drawn.
                        context.waitImg.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }
}
