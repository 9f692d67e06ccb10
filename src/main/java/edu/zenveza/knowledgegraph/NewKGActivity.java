/*
 * Shows a knowledge-graph study screen. It first settles the subject, textbook version, grade,
 * chapter and joint, taking them from intent extras, a kgcontent JSON extra or the saved record.
 * It then fills a chapter list and a textbook/grade picker from locally stored textbooks and
 * fetches the graph around the focus node from the server. Each fetch result lands in pageKgJson
 * and is posted to MyHandler, which requests personal mastery figures, merges them in as
 * averMastery, draws the canvas and fills the bottom bar of mastered, weak and undiagnosed counts.
 * Tapping a node fetches its courseware and, depending on diagnosis, study state and
 * authorization, opens the video page, a confirm dialog or the practice page. The fields
 * selectNodeUri, selectedChapter, selectedJoint and courseware are shared by the adapters,
 * callbacks and navigation methods, so the order of calls decides what each later step sees.
 */
package edu.zenveza.knowledgegraph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.WordInfo;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import edu.zenveza.knowledgegraph.Components.Adapter.DialogGradeAdapter;
import edu.zenveza.knowledgegraph.Components.Adapter.DialogVersionAdapter;
import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;
import edu.zenveza.shared.kg.KgSyncStudyView;

import lib.base.common.AppDialog;
import lib.base.common.KgStudyState;
import app.ui.TipDialog;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;

import app.edu.core.TextbookStore;
import app.edu.floatmenu.FloatMenu;
import app.edu.core.sync.SyncAuthorizer;
import app.edu.core.sync.SyncDialogs;
import app.edu.core.sync.SyncType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network replies are not applied to views directly: they go through MyHandler on the main looper
 * or through runOnUiThread. The inner adapters read and overwrite this activity's selection
 * fields.
 */
public class NewKGActivity extends AppCompatActivity {
    private static final String TAG = "NewKGActivity";
    /**
     * Textbook versions for the current period and subject, loaded in initData. Each entry's nodes
     * include the level-2 grade nodes that loadVersionList picks out for the picker.
     */
    private List<TextbookBean> textBookVersions = new ArrayList<>();
    /**
     * Grade nodes of the textbook chosen in the picker. loadVersionList clears and refills this
     * list in place. loadKgGrade may replace it with a new list when it is given a non-empty one.
     */
    private List<TextbookNodeBean> gradeVersions = new ArrayList<>();
    /**
     * Message codes for MyHandler. The handler also uses the bare codes 0 (show the error dialog
     * with the text in obj), 4 (network tip dialog) and 6 (hide the waiting gif).
     */
    private static final int HANDLER_GET_KG = 1;
    private static final int HANDLER_SHOW_KG_VIEW = 2;
    private static final Gson gson = new Gson();
    /**
     * Tags carried in a HANDLER_GET_KG message's obj that tell MyHandler what follows a graph
     * fetch. smallNode checks the response before anything else; the others go straight to the
     * mastery request.
     */
    private static final String KG_TYPE_SMALL_NODE = "smallNode";
    private static final String KG_TYPE_NODE_SELECT = "nodeSelect";
    private static final String KG_TYPE_RESTART = "restart";
    private static final String KG_TYPE_ATLAS_BACK = "atlasBack";
    /**
     * Delay after which hideListRunnable closes the chapter list, in milliseconds, so five
     * seconds.
     */
    private static final int DELAY_MILLIS_TO_HIDE = 5000;
    private MyHandler handler;
    /**
     * Press name of the current textbook. It is matched in the picker, shortened for the header
     * text and prefixed to the description sent to the next page; updateGradeVersionText reads its
     * length, so it must be set before the header is drawn.
     */
    private String curtextBook = null;
    /**
     * Grade name. Its first character maps through the number table to the word grid's grade, and
     * loadKgGrade matches it against grade names by containment.
     */
    private String curgrade = "";
    /**
     * URI of the node in focus. Chapter and joint selection, node taps, the recommend button and
     * loadKgGrade all overwrite it. Graph fetches, retries and the kguri extra read it, and
     * courseware replies are accepted only when their uri equals it.
     */
    private String selectNodeUri = null;
    private String selectNodeName = null;
    /**
     * Last courseware reply whose uri matched selectNodeUri. It starts as an empty object, so
     * isNull checks on it are true until a matching reply arrives. It is passed on as a string to
     * the video and practice pages.
     */
    private JSONObject courseware = new JSONObject();
    /**
     * Set when a specific node was tapped, so that go2PracticeActivity sends that node as kguri
     * instead of the joint or chapter. It is cleared after one use.
     */
    private boolean mNeedKgNode = false;
    /**
     * Set by onKgLoadFailed. onResume and retryKgLoad clear it and fetch the graph again for the
     * focus node.
     */
    private boolean mKgLoadFailed = false;
    private Context mContext;
    private String mSubject;
    private String mVersion;
    private String mPeriod;
    /**
     * Node to open by itself once the graph is drawn. It comes from the selectedNode extra or from
     * a targeturi. It is cleared only when it leads to the video or practice page.
     */
    private String selectedNode;
    /**
     * Chapter, joint and target URIs. Wherever one overall URI is needed, the joint is used, or
     * the chapter when no joint is set. upDataSubjectRecord saves all three in onPause.
     */
    private String selectedChapter;
    private String selectedJoint;
    private String selectedTarget;
    /**
     * When this equals EvaluationReport, the header does not open the grade/version picker and
     * grade picks are not saved as the global version or press.
     */
    private String mFromPage;
    private KgSyncStudyView kgCanvasView;
    /**
     * Graph reply for the focus node. Every fetch sets it to null first, so a failed fetch leaves
     * it null. showKnowledge adds averMastery to its nodes, and MyHandler cleans the node names
     * before it is drawn.
     */
    private JSONObject pageKgJson;
    private ImageView waitImg;
    private TextView tvMastery;
    private TextView tvMasteryCount;
    private TextView tvMasteryHint;
    private TextView tvWeakCount;
    private TextView tvWeakHint;
    private TextView tvDiagnosisPercent;
    private TextView tvDiagnosisHint;
    private TextView tvDiaHintTitle;
    private TextView tvKgDiagnosisTotalCount;
    private ImageView btnKgDiagnosis;
    private DialogVersionAdapter dialogVersionAdapter;
    private DialogGradeAdapter dialogGradeAdapter;

    // --新知识图谱
    private KgChapterNodeAdapter kgChapterNodeAdapter;
    private TextView textBook_gradeVersionTextView;
    private ViewGroup chapterListBg;
    private ViewGroup selectGradeUpGrayLayout;
    private ViewGroup llChapterSelect;
    private View selectGradeView;
    private ListView textBookListView;
    private ListView gradeListView;
    private RecyclerView chapterShowView;
    private Runnable hideListRunnable;
    private TextView Article;
    private TextView Sentence;
    private TextView Word;
    /**
     * Static tab mode: 0 article, 1 sentence, 2 word. MyHandler reads it without going through the
     * activity reference. In mode 0 the drawn graph drops every node whose ruleUri lacks '#'.
     */
    private static int selectedMode;
    private ViewGroup mClEnglishHandle;
    private AppDialog errorHintDialog;
    private FloatMenu mFloatMenu;//悬浮菜单

    /**
     * Words from the last successful words request, as a fixed-size list backed by the parsed
     * array.
     */
    private List<WordInfo> wordsData;

    private RecyclerView rvWords;
    private NewKGAdapter adapter;
    /**
     * Maps a leading Chinese numeral to its value 1 to 9 for the word grid's grade. A first
     * character with no entry gives null, which getWords turns into 0.
     */
    private final HashMap<String, Integer> number = new HashMap<String, Integer>() {{
        put("一", 1);
        put("二", 2);
        put("三", 3);
        put("四", 4);
        put("五", 5);
        put("六", 6);
        put("七", 7);
        put("八", 8);
        put("九", 9);
    }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup follows the content view so that it applies to the inflated layout.
        setContentView(R.layout.activity_new_kg_main);
        CommonUtils.initWindow(getWindow());
        // The handler must exist before initView, because initView calls hideChapterList, which
        // posts hideListRunnable on it. initView also sets mContext, which initData passes to
        // TextbookStore, so initView has to run first.
        handler = new MyHandler(this);
        initView();
        initData();
        // 注册设置悬浮菜单
        mFloatMenu = new FloatMenu(this);
        mFloatMenu.show();

    }

    /**
     * Defaults come from Discipline and are overridden by any matching intent extras. The textbook
     * versions and current press are loaded next. The chapter and joint then come from a kgcontent
     * JSON extra or, without one, from the saved record, and either path ends in loadAtlasData.
     */
    private void initData() {
        mSubject = Discipline.getSubject();
        mVersion = Discipline.getVersion();
        mPeriod = Discipline.getPeriod();

        if (getIntent().hasExtra("subject")) {
            this.mSubject = getIntent().getStringExtra("subject");
        }
        if (getIntent().hasExtra("globalVersion")) {
            this.mVersion = getIntent().getStringExtra("globalVersion");
        }
        if (getIntent().hasExtra("period")) {
            this.mPeriod = getIntent().getStringExtra("period");
        }
        if (getIntent().hasExtra("selectedNode")) {
            this.selectedNode = getIntent().getStringExtra("selectedNode");
        }
        if (getIntent().hasExtra("fromPage")) {
            this.mFromPage = getIntent().getStringExtra("fromPage");
        }
        Log.i(TAG, "subject: " + mSubject + " ," +
                "version: " + mVersion + " ," +
                "period: " + mPeriod);

        // The versions loaded here feed both the picker and loadAtlasData's lookup by mVersion.
        textBookVersions = TextbookStore.loadVersions(mContext, mPeriod, mSubject);
        //出版社
        curtextBook = TextbookStore.getCurrentPress(mContext, mPeriod, mSubject,
                mVersion);
        // A kgcontent extra takes precedence over the saved record. If its text is not valid JSON,
        // the error is only logged and loadAtlasData does not run, so no chapters are shown.
        if (getIntent().hasExtra("kgcontent")) {
            try {
                JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("kgcontent"));
                processDefaultValue(jsonObject);
                loadAtlasData();
            } catch (JSONException e) {
                Log.e("StudyApp", "exception", e);
            }
        } else {
            getRecordData();
        }
        // The error dialog is built here, before any fetch can fail. MyHandler's code 0 shows it
        // only when it is not null.
        loadErrorDialog();
        // The total evaluation count is fetched on its own and does not depend on the graph.
        getDiagnosisTotalCount();
    }

    /**
     * Builds the non-cancelable error dialog once; MyHandler code 0 fills in its text and shows
     * it. Both the button and the close view dismiss it and finish the activity, so any error
     * shown this way ends the screen.
     */
    private void loadErrorDialog() {
        //处理失败时显示警告
        AppDialog dialog = new AppDialog(this, R.style.mydialog);
        errorHintDialog = dialog;
        dialog.setContentView(R.layout.dialog_tips);
        errorHintDialog.setCancelable(false);
        errorHintDialog.findViewById(R.id.dialogText).setVisibility(View.VISIBLE);
        TextView hintBtn = errorHintDialog.findViewById(R.id.dialog_btn_text);
        hintBtn.setText("返回");

        ImageView mark = errorHintDialog.findViewById(R.id.dialogImg);
        mark.setImageResource(R.drawable.img_shibie_temp);
        View.OnClickListener onClickListener = view -> {
            errorHintDialog.dismiss();
            finish();
        };
        errorHintDialog.findViewById(R.id.dialogButton).setOnClickListener(onClickListener);
        errorHintDialog.findViewById(R.id.guanbi).setOnClickListener(onClickListener);
    }


    /**
     * A saved record may be keyed by version. If it has an entry named mVersion, that object is
     * read; otherwise the record itself is read as the flat set of values. A JSON error is logged
     * and skips loadAtlasData.
     */
    @Deprecated
    public void getRecordData() {
        JSONObject bardata;
        try {
            bardata = TextbookStore.getRecord(mContext, mSubject, mVersion);
            JSONObject dateVersinUsed;
            if (!bardata.isNull(mVersion)) {
                dateVersinUsed = bardata.getJSONObject(mVersion);
            } else {
                dateVersinUsed = bardata;
            }
            processDefaultValue(dateVersinUsed);
            loadAtlasData();
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * Requests two layers of the graph around searchuri from the present-node endpoint. pageKgJson
     * is set to null first, so the handler can tell a failed call from a stale result. Both
     * outcomes post HANDLER_GET_KG with kgType when kgType is not empty; after a failure the
     * handler finds pageKgJson still null.
     */
    public void getKGData(String searchuri, String kgType) {
        pageKgJson = null;
        JSONObject jobjectdata = new JSONObject();
        try {
            jobjectdata.put("uri", searchuri);
            jobjectdata.put("isTrue", true);
            jobjectdata.put("isFatherTrue", false);
            jobjectdata.put("layers", 2);
            jobjectdata.put("version", 2);
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
        ApiClient.post(mContext, "/uni/v3/edu/kg/present-node", jobjectdata,
                new ApiClient.ApiCallback() {

                    @Override
                    public void onFailure(int code, String text) {
                        // Code -1 counts as a network error and gets the tip dialog (message 4).
                        // Any other failure shows the error dialog, whose dismissal finishes the
                        // activity.
                        try {
                            //知识图谱访问的网络异常
                            if (code == -1) {
                                handler.sendMessage(handler.obtainMessage(4, text));
                            } else {
                                handler.sendMessage(handler.obtainMessage(0, text));
                            }

                            if (null != handler && !TextUtils.isEmpty(kgType)) {
                                //type stands for "smallNode，nodeSelect...."
                                handler.sendMessage(handler.obtainMessage(HANDLER_GET_KG, kgType));
                            }
                        } catch (Exception e) {
                            Log.e("StudyApp", "exception", e);
                        }
                    }

                    @Override
                    public void onSuccess(Object response) {
                        Log.i(TAG, "getKGData_onResponse: " + response);
                        // A reply that is not a JSON object is stored as null, and the smallNode
                        // branch then handles it like a failure.
                        pageKgJson = (response instanceof JSONObject)
                                ? (JSONObject) response : null;
                        if (null != handler && !TextUtils.isEmpty(kgType)) {
                            //type stands for "smallNode，nodeSelect...."
                            handler.sendMessage(handler.obtainMessage(HANDLER_GET_KG, kgType));
                        }
                    }
                });
    }

    /**
     * Fetch without a callback: it only updates courseware when the reply's uri matches
     * selectNodeUri.
     */
    public void getPersonCourseware(String nodeuri) {
        getPersonCourseware(nodeuri, null);
    }

    //   进入小节时获取有无视频
    public void getPersonCourseware(String nodeuri, KgVideoCallback callback) {
        //视频
        JSONObject jobjectdata = prepareJson("getPersonalCourseware", null, null,
                nodeuri);
        // The request lists the node and then the joint or chapter, together with the press and
        // textbook names; prepareJson builds it.
        ApiClient.post(mContext, "/uni/v3/edu/kg/personal-courseware", jobjectdata,
                new ApiClient.ApiCallback() {

                    @Override
                    public void onFailure(int code, String text) {
                        Log.e(TAG, "getPersonCourseware_onFailure: " + text);
                        //知识图谱访问的网络异常
                        if (code == -1 && null != handler) {
                            handler.sendMessage(handler.obtainMessage(4, text));
                        }
                        if (null != callback) {
                            callback.onCallFailed();
                        }
                    }

                    @Override
                    public void onSuccess(Object response) {
                        // A reply that is not an object leaves courseware as it was and reports
                        // failure.
                        if (!(response instanceof JSONObject)) {
                            if (null != callback) {
                                callback.onCallFailed();
                            }
                            return;
                        }
                        JSONObject obj = (JSONObject) response;
                        Log.i(TAG, "getPersonCourseware_onResponse: " + obj);
                        try {
                            // A reply is kept only if its uri equals selectNodeUri when the reply
                            // arrives. A late reply for a node the user has since left is
                            // therefore dropped, and the callback is told it failed.
                            if (!obj.isNull("uri") && selectNodeUri != null
                                    && !TextUtils.isEmpty(selectNodeUri)
                                    && selectNodeUri.equals(obj.getString("uri"))) {
                                NewKGActivity.this.courseware = obj;
                                if (null != callback) {
                                    callback.onCallSuccess();
                                }
                            } else {
                                if (null != callback) {
                                    callback.onCallFailed();
                                }
                            }
                        } catch (JSONException e) {
                            // A JSONException here calls neither callback, so the caller gets no
                            // answer.
                            Log.e("StudyApp", "exception", e);
                        }
                    }
                });
    }

    /**
     * 设置一二三小节的内容
     */
    private void loadKgChapter(TextbookBean localData) {
        // Builds the chapter list only when the textbook has nodes; a null or empty textbook
        // leaves the previous adapter in place. The chapter whose ruleUri or uri equals
        // selectedChapter goes through updateSelectItem, which sets the focus, scrolls to the
        // chapter and loads its joints. The adapter's own constructor has already chosen the
        // highlighted row by ruleUri.
        if (localData != null && localData.nodes != null && !localData.nodes.isEmpty()) {
            kgChapterNodeAdapter = new KgChapterNodeAdapter(mContext,
                    localData.nodes);
            // Change animations take no time, so a row that rebinds after a selection updates at
            // once.
            chapterShowView.getItemAnimator().setChangeDuration(0L);
            chapterShowView.setAdapter(kgChapterNodeAdapter);

            if (!TextUtils.isEmpty(selectedChapter)) {
                for (int i = 0; i < localData.nodes.size(); i++) {
                    TextbookNodeBean bean = localData.nodes.get(i);
                    if ((bean.attribute.ruleUri != null &&
                            !TextUtils.isEmpty(bean.attribute.ruleUri)
                            && bean.attribute.ruleUri.equals(selectedChapter)) ||
                            (bean.attribute.uri != null &&
                                    !TextUtils.isEmpty(bean.attribute.uri)
                                    && bean.attribute.uri.equals(selectedChapter))) {
                        kgChapterNodeAdapter.updateSelectItem(i);
                    }
                }
            }

        }

    }

    /**
     * 右侧过程图谱
     */
    @Deprecated
    private void loadKnowledgeCanvas(JSONObject pageKgJson) {
        // Parses pageKgJson as a TextbookBean and draws it; message 6 hides the waiting gif first.
        // An empty graph clears the canvas for the current chapter and joint and turns off the
        // recommendation.
        handler.sendEmptyMessage(6);
        TextbookBean localData = gson.fromJson(pageKgJson.toString(),
                TextbookBean.class);
        if (localData == null || localData.nodes == null || localData.nodes.isEmpty()) {
            kgCanvasView.setChapterData(selectedChapter,
                    selectedJoint, null);
            kgCanvasView.setShowRecommend(false);
            return;
        }

        // The copy is taken before the level-1 nodes are removed below, so the bottom bar can
        // still find the level-1 node for the headline mastery.
        List<TextbookNodeBean> totalNodes = new ArrayList<>(localData.nodes);
        // Of the first and last node, the one with the lower level becomes the candidate focus,
        // and the last node wins a tie. With levels 1 and 3, for example, the first node is
        // chosen. selectNodeProduce only switches to it if it carries averMastery.
        TextbookNodeBean nodeOne = localData.nodes.get(0);
        TextbookNodeBean nodeTwo = localData.nodes.get(localData.nodes.size() - 1);
        selectNodeProduce(nodeOne.attribute.level >= nodeTwo.attribute.level
                ? nodeTwo : nodeOne);

        //外层结构
        boolean containsDeepNode = localData.nodes.stream().anyMatch(s -> s.attribute != null && s.attribute.level > 1);
        if (containsDeepNode) {
            localData.nodes.removeIf(nodeIter ->
                    nodeIter.attribute != null && nodeIter.attribute.level == 1);
        }

        //显示数据
        List<List<TextbookNodeBean>> allKgNodes = TextbookBean.getKgNodeList(selectedChapter, selectedJoint, localData);
        kgCanvasView.setChapterData(selectedChapter,
                selectedJoint, allKgNodes);
        // A tap makes the node the focus, preferring ruleUri over uri, and sets mNeedKgNode so
        // that practice uses this node. Its courseware then decides the next step: a matching
        // reply opens the video page if the node is diagnosed or already studied, and otherwise
        // the confirm dialog.
        kgCanvasView.setNodeListener(node -> {
            if (node.attribute.ruleUri != null && !TextUtils.isEmpty(node.attribute.ruleUri)) {
                selectNodeUri = node.attribute.ruleUri;
            } else if (node.attribute.uri != null && !TextUtils.isEmpty(node.attribute.uri)) {
                selectNodeUri = node.attribute.uri;
            }
            selectNodeName = node.name;
            mNeedKgNode = true;
            getPersonCourseware(selectNodeUri, new KgVideoCallback() {
                @Override
                public void onCallFailed() {
                    // The node's uri, or its ruleUri when uri is empty, is compared with the
                    // stored courseware's uri. Only when courseware has a uri and it differs does
                    // the focus fall back to the joint or chapter and practice open. With empty
                    // courseware nothing happens.
                    String uri = node.attribute.ruleUri;
                    if (node.attribute.uri != null && !TextUtils.isEmpty(node.attribute.uri)) {
                        uri = node.attribute.uri;
                    }
                    try {
                        if (!courseware.isNull("uri") && !courseware.get("uri").equals(uri)) {
                            selectNodeUri = selectedJoint;
                            if (selectNodeUri == null) {
                                selectNodeUri = selectedChapter;
                            }
                            go2PracticeActivity();
                        }
                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                    }
                }

                @Override
                public void onCallSuccess() {
                    if (node.attribute.diagnosed() || KgStudyState.isStudied(mContext,
                            node.attribute.ruleUri)) {
                        go2StudyPage();
                    } else {
                        // The dialog is posted to the UI thread because this callback is reached
                        // from the network call.
                        runOnUiThread(() -> showCommitDialog(node));
                    }
                }
            });
        });
        if (!totalNodes.isEmpty()) {
            updateBottomBar(totalNodes, allKgNodes);
        }

        // Opens selectedNode once by itself. The canvas rows are searched for a node whose ruleUri
        // equals it, and the same courseware flow as a tap runs. selectedNode is cleared only when
        // a page actually opens, so if the confirm dialog shows instead it stays set for the next
        // draw.
        if (selectedNode != null) {
            for (List<TextbookNodeBean> textbookNodeBeans : kgCanvasView.getData()) {
                for (TextbookNodeBean textbookNodeBean : textbookNodeBeans) {
                    // A row stops being scanned at its first entry without an attribute or
                    // ruleUri, so later nodes in that row are not checked.
                    if (textbookNodeBean == null || textbookNodeBean.attribute == null
                            || textbookNodeBean.attribute.ruleUri == null) {
                        break;
                    }

                    if (textbookNodeBean.attribute.ruleUri.equals(selectedNode)) {
                        if (textbookNodeBean.attribute.ruleUri != null && !TextUtils.isEmpty(textbookNodeBean.attribute.ruleUri)) {
                            selectNodeUri = textbookNodeBean.attribute.ruleUri;
                        } else if (textbookNodeBean.attribute.uri != null && !TextUtils.isEmpty(textbookNodeBean.attribute.uri)) {
                            selectNodeUri = textbookNodeBean.attribute.uri;
                        }
                        selectNodeName = textbookNodeBean.name;
                        mNeedKgNode = true;
                        getPersonCourseware(selectNodeUri, new KgVideoCallback() {
                            @Override
                            public void onCallFailed() {
                                String uri = textbookNodeBean.attribute.ruleUri;
                                if (textbookNodeBean.attribute.uri != null && !TextUtils.isEmpty(textbookNodeBean.attribute.uri)) {
                                    uri = textbookNodeBean.attribute.uri;
                                }
                                try {
                                    if (!courseware.isNull("uri") && !courseware.get("uri").equals(uri)) {
                                        selectNodeUri = selectedJoint;
                                        if (selectNodeUri == null) {
                                            selectNodeUri = selectedChapter;
                                        }
                                        go2PracticeActivity();
                                        selectedNode = null;
                                    }
                                } catch (JSONException e) {
                                    Log.e("StudyApp", "exception", e);
                                }
                            }

                            @Override
                            public void onCallSuccess() {
                                if (textbookNodeBean.attribute.diagnosed() || KgStudyState.isStudied(mContext, textbookNodeBean.attribute.ruleUri)) {
                                    go2StudyPage();
                                    selectedNode = null;
                                } else {
                                    runOnUiThread(() -> showCommitDialog(textbookNodeBean));
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Runs each time the header opens the picker. It rebuilds both adapters, so the shown
     * selection always starts again from curtextBook and curgrade rather than from an earlier
     * unsaved pick.
     */
    private void loadTextBookAndGradeVersionList() {
        dialogVersionAdapter = new DialogVersionAdapter();
        dialogVersionAdapter.setData(textBookVersions);
        textBookListView.setAdapter(dialogVersionAdapter);
        // Picking a textbook only refreshes the grade column; nothing is committed until a grade
        // is picked.
        textBookListView.setOnItemClickListener((parent, view, position, id) -> {
            dialogVersionAdapter.setPosition(position);
            dialogVersionAdapter.notifyDataSetChanged();
            loadVersionList(textBookVersions.get(position).nodes);
        });

        dialogGradeAdapter = new DialogGradeAdapter();
        dialogGradeAdapter.setData(gradeVersions);
        gradeListView.setAdapter(dialogGradeAdapter);
        // Picking a grade commits the choice. Press and globalversion come from the selected
        // textbook row and are saved unless the screen was opened from EvaluationReport. The
        // grade's chapters are then loaded from local storage, and the picker closes.
        gradeListView.setOnItemClickListener((parent, view, position, id) -> {
            curgrade = gradeVersions.get(position).name;
            dialogGradeAdapter.setPosition(position);
            dialogGradeAdapter.notifyDataSetChanged();
            //下面需要加载数据
            curtextBook = dialogVersionAdapter.getSelectedItem().press;
            mVersion = dialogVersionAdapter.getSelectedItem().globalversion;
            if (TextUtils.isEmpty(mFromPage) || !"EvaluationReport".equals(mFromPage)) {//来自评测报告时不记录变更
                Discipline.saveVersion(mContext, mVersion);
                TextbookStore.savePress(mSubject, dialogVersionAdapter.getSelectedItem().press);
            }
            TextbookBean textbookBean = getLocalData(gradeVersions.get(position).attribute.ruleUri);
            loadKgChapter(textbookBean);
            selectGradeView.setVisibility(View.GONE);
            selectGradeUpGrayLayout.setVisibility(View.GONE);
            updateGradeVersionText();
        });

        //加载教材选择
        for (int i = 0; i < textBookVersions.size(); i++) {
            if (curtextBook.equals(textBookVersions.get(i).press)) {
                dialogVersionAdapter.setPosition(i);
                dialogVersionAdapter.notifyDataSetChanged();
                textBookListView.smoothScrollToPosition(i);
                loadVersionList(textBookVersions.get(i).nodes);
            }
        }
        //加载年级的选择
        for (int i = 0; i < gradeVersions.size(); i++) {
            if (curgrade.equals(gradeVersions.get(i).name)) {
                dialogGradeAdapter.setPosition(i);
                dialogGradeAdapter.notifyDataSetChanged();
                gradeListView.smoothScrollToPosition(i);
            }
        }
    }

    /**
     * Keeps only nodes whose own level is 2 as grades, refilling the shared list in place before
     * the grade adapter is told to redraw.
     */
    private void loadVersionList(List<TextbookNodeBean> totalNodes) {
        gradeVersions.clear();
        totalNodes.forEach(node -> {
            if (node.level == 2) {
                gradeVersions.add(node);
            }
        });
        dialogGradeAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the request body for one of two calls, named by nodefun; any other name gives an
     * empty object. For getPersonalKg, kgnodes lists each graph node's ruleUri, or its uri when
     * ruleUri is absent, and skips nodes with neither or without an attribute; nodes
     * [{ruleUri:a},{uri:b},{}] give [a,b]. For getPersonalCourseware, kgnodes is [enduri, joint or
     * chapter].
     */
    private JSONObject prepareJson(String nodefun, String uri,
                                   JSONObject pageKgJson, String enduri) {
        JSONObject jobjectdata = new JSONObject();
        try {
            if ("getPersonalKg".equals(nodefun)) {

                JSONArray nodesarray = new JSONArray();
                if (pageKgJson != null && !pageKgJson.isNull("nodes")) {
                    JSONArray nodelistjson = pageKgJson.getJSONArray("nodes");
                    for (int i = 0; i < nodelistjson.length(); i++) {
                        if (!nodelistjson.getJSONObject(i).isNull("attribute")) {
                            JSONObject attribute = nodelistjson.getJSONObject(i)
                                    .getJSONObject("attribute");
                            if (!attribute.isNull("ruleUri")) {
                                nodesarray.put(attribute.getString("ruleUri"));
                            } else if (!attribute.isNull("uri")) {
                                nodesarray.put(attribute.getString("uri"));
                            }
                        }
                    }

                }
                jobjectdata.put("kgnodes", nodesarray);

            } else if ("getPersonalCourseware".equals(nodefun)) {
                JSONArray nodesarray = new JSONArray();
                nodesarray.put(enduri);
                String jointPoint = selectedJoint == null ? selectedChapter
                        : selectedJoint;
                nodesarray.put(jointPoint);
                jobjectdata.put("kgnodes", nodesarray);
                jobjectdata.put("pressname",
                        TextbookStore.getPressName(mContext, mPeriod, mSubject));
                jobjectdata.put("textbookName",
                        TextbookStore.getTextbookName(mContext, mPeriod, mSubject));
                // The sourcetype value is fixed for every courseware request.
                jobjectdata.put("sourcetype", "learnmachine");
            }
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
        return jobjectdata;
    }

    /**
     * Later keys override earlier ones: chapter overrides selectedChapter, targeturi overrides
     * selectedTarget, and a non-empty bararray overrides the joint with its last entry and the
     * target with its first. For example, bararray [t, j1, j2] gives target t and joint j2. An
     * empty bararray takes the joint from targeturi. A missing key leaves the field as it was.
     */
    private void processDefaultValue(JSONObject chooseds) throws JSONException {
        if (!chooseds.isNull("grade")) {
            curgrade = chooseds.getString("grade");
        }
        if (!chooseds.isNull("selectedChapter")) {
            selectedChapter = chooseds.getString("selectedChapter");
        }
        if (!chooseds.isNull("chapter")) {
            selectedChapter = chooseds.getString("chapter");
        }

        if (!chooseds.isNull("selectedJoint")) {
            selectedJoint = chooseds.getString("selectedJoint");
        }
        if (!chooseds.isNull("selectedTarget")) {
            selectedTarget = chooseds.getString("selectedTarget");
        }
        if (!chooseds.isNull("targeturi")) {
            selectedTarget = chooseds.getString("targeturi");
            // the point a jump hands over is the node that opens once the graph shows it
            selectedNode = selectedTarget;
        }
        if (!chooseds.isNull("bararray")) {
            JSONArray barArray = chooseds.getJSONArray("bararray");
            if (barArray.length() > 0) {
                selectedJoint = barArray.getString(barArray.length() - 1);
                selectedTarget = barArray.getString(0);
            } else {
                if (!chooseds.isNull("targeturi")) {
                    selectedJoint = chooseds.getString("targeturi");
                }
            }
        }
    }

    /**
     * Runs on every onPause, so whatever the fields hold at that moment is what getRecordData
     * reads next time for this subject and version.
     */
    private void upDataSubjectRecord() {
        TextbookStore.saveRecord(mContext, mSubject,
                mVersion, curgrade, selectedChapter,
                selectedJoint, selectedTarget);
    }

    /**
     * Asks the personal-mastery endpoint about the current graph's nodes and writes each reported
     * averMastery into the matching node of pageKgJson. Success, a non-object reply and failure
     * all end with HANDLER_SHOW_KG_VIEW, so the graph is drawn even without mastery figures; only
     * a nulled handler stops that.
     */
    public void showKnowledge() {
        try {
            final JSONObject jobjectdata = prepareJson("getPersonalKg",
                    null, pageKgJson, null);
            ApiClient.post(mContext, "/uni/v3/edu/kg/personal-mastery", jobjectdata,
                    new ApiClient.ApiCallback() {

                        @Override
                        public void onFailure(int code, String text) {
                            if (null == handler) {
                                return;
                            }
                            //知识图谱访问的网络异常
                            if (code == -1) {
                                handler.sendMessage(handler.obtainMessage(4, text));
                            } else {
                                handler.sendMessage(handler.obtainMessage(0, text));
                            }
                            handler.sendEmptyMessage(HANDLER_SHOW_KG_VIEW);
                        }

                        @Override
                        public void onSuccess(Object response) {
                            if (null == handler) {
                                return;
                            }
                            if (!(response instanceof JSONObject)) {
                                handler.sendEmptyMessage(HANDLER_SHOW_KG_VIEW);
                                return;
                            }
                            JSONObject obj = (JSONObject) response;
                            Log.i(TAG, "showKnowledge_onResponse: " + obj);
                            try {
                                if (!obj.isNull("studyStatistics")) {
                                    JSONObject jObject1 = obj.getJSONObject("studyStatistics");
                                    if (!jObject1.isNull("kgNode")) {
                                        JSONArray jsonArray = jObject1.getJSONArray("kgNode");
                                        if (pageKgJson != null && !pageKgJson.isNull("nodes")) {
                                            JSONArray nodes = pageKgJson.getJSONArray("nodes");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject kgNodeJson = jsonArray.getJSONObject(i);
                                                if (!kgNodeJson.isNull("averMastery")) {
                                                    // A value without '%' stays -2, which
                                                    // updateBottomBar counts as undiagnosed because it
                                                    // is below zero. '72.5%', for example, becomes 72.5.
                                                    float averMastery = -2f;
                                                    String averMasteryStr = kgNodeJson.getString("averMastery");
                                                    if (averMasteryStr.contains("%")) {
                                                        averMastery = Float.parseFloat(averMasteryStr.replace("%", ""));
                                                    }
                                                    for (int j = 0; j < nodes.length(); j++) {
                                                        if (!nodes.getJSONObject(j).isNull("attribute")) {
                                                            String validUri;
                                                            JSONObject attribute = nodes.getJSONObject(j).getJSONObject("attribute");
                                                            if (!attribute.isNull("ruleUri")) {
                                                                validUri = nodes.getJSONObject(j).getJSONObject("attribute").getString("ruleUri");
                                                            } else if (!attribute.isNull("uri")) {
                                                                validUri = nodes.getJSONObject(j).getJSONObject("attribute").getString("uri");
                                                            } else {
                                                                validUri = "";
                                                            }
                                                            // Every node whose ruleUri, or uri when ruleUri is
                                                            // absent, equals the reported uri receives the
                                                            // value, so duplicate nodes all get it.
                                                            if (kgNodeJson.getString("uri").equals(validUri)) {
                                                                nodes.getJSONObject(j).getJSONObject("attribute").put("averMastery", averMastery);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    Log.e(TAG, "缺少averMastery字段!");
                                                }
                                            }
                                        }
                                    } else {
                                        Log.e(TAG, "缺少kgNode字段!");
                                    }
                                } else {
                                    Log.e(TAG, "缺少studyStatistics字段!");
                                }
                            } catch (JSONException e) {
                                Log.e("StudyApp", "exception", e);
                            }
                            handler.sendEmptyMessage(HANDLER_SHOW_KG_VIEW);
                        }
                    });
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }

    }

    /**
     * @return void
     * @methodName showCommitDialog
     * @description 校验同步学习权限后，询问是否确认完成学习
     */
    private void showCommitDialog(TextbookNodeBean node) {
        // Authorization is checked against the node's uri, not its ruleUri. Without an authorizer
        // instance the dialog opens at once. A denial shows the denied dialog for code 4021 and a
        // dialog with the server's message for any other code, both posted to the UI thread.
        String syncUri = (node != null && node.attribute != null) ? node.attribute.uri : null;
        SyncAuthorizer authorizer = SyncAuthorizer.Companion.getInstance();
        if (authorizer != null) {
            authorizer.checkAuth(mContext, SyncType.SYNC_LEARN, syncUri, new SyncAuthorizer.ResultCallback() {
                @Override
                public void onResult(boolean allowed, int code, String message) {
                    if (!allowed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (code == 4021) {
                                    SyncDialogs.showDeniedDialog(NewKGActivity.this, SyncType.SYNC_LEARN);
                                } else {
                                    SyncDialogs.showReasonDialog(NewKGActivity.this, SyncType.SYNC_LEARN, message);
                                }
                            }
                        });
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCommitDialogInner(node);
                        }
                    });
                }
            });
        } else {
            showCommitDialogInner(node);
        }
    }

    private void showCommitDialogInner(TextbookNodeBean node) {
        // The confirm dialog can be cancelled, which leaves the node unstudied and opens nothing.
        AppDialog commitDialog = new AppDialog(this, R.style.mydialog);
        commitDialog.setCancelable(true);
        commitDialog.setContentView(R.layout.dialog_hint_base);
        ((TextView) commitDialog.findViewById(R.id.text_one))
                .setText(R.string.sync_study_commit_back);
        ((TextView) commitDialog.findViewById(R.id.text_two))
                .setText(R.string.sync_study_commit_confirm);
        ((TextView) commitDialog.findViewById(R.id.dialog_text))
                .setText(R.string.sync_study_commit_hint);
        // The dialog is dismissed before either action. btn_one marks the node's ruleUri as
        // studied and opens the study page, so the next tap on the node skips this dialog; btn_two
        // opens practice.
        View.OnClickListener dialogCommitClick = view -> {
            int id = view.getId();
            commitDialog.dismiss();
            if (R.id.btn_one == id) {
                //完成
                KgStudyState.markStudied(mContext, node.attribute.ruleUri);
                go2StudyPage();
            } else if (R.id.btn_two == id) {
                //去练习
                go2PracticeActivity();
            }
        };
        commitDialog.findViewById(R.id.btn_one)
                .setOnClickListener(dialogCommitClick);
        commitDialog.findViewById(R.id.btn_two)
                .setOnClickListener(dialogCommitClick);
        commitDialog.show();
    }

    /**
     * @return void
     * @methodName go2StudyPage
     * @description 跳转到视频学习页面
     */
    private void go2StudyPage() {
        // Falls back to practice when courseware has neither a non-empty videos array nor
        // non-blank kgContent. An exception while checking is logged and the video page opens
        // anyway.
        boolean hasVideo = false;
        try {
            if (!courseware.isNull("videos") &&
                    courseware.getJSONArray("videos").length() > 0) {
                hasVideo = true;
            }
            boolean hasCw = courseware.has("kgContent") &&
                    !TextUtils.isEmpty(courseware.optString("kgContent").trim());
            if (!hasVideo && !hasCw) {
                //没有视频也没有课件内容，直接去到答题页面
                go2PracticeActivity();
                return;
            }
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
        // The overall URI is the joint, or the chapter when no joint is set.
        String globalUri = selectedJoint == null ? selectedChapter : selectedJoint;
        Intent intent = new Intent(mContext, VideoActivity.class);
        intent.putExtra("kguri", selectNodeUri);
        intent.putExtra("chapters", globalUri);
        intent.putExtra("kgname", selectNodeName);
        intent.putExtra("courseware", courseware.toString());
        // The description is subject name, then press, then grade. When the focus node differs
        // from the overall URI, the part of that URI from its last '/' up to, but not including,
        // its last '#' is appended; '.../unit3#x' adds '/unit3'.
        String description = Discipline.getSubjectName(Discipline.getSubject())
                + curtextBook + curgrade;
        if (!globalUri.equals(selectNodeUri)) {
            String midRule = globalUri.substring(
                    globalUri.lastIndexOf("/"),
                    globalUri.lastIndexOf("#"));
            description = description + midRule;
        }
        intent.putExtra("description", description);
        startActivity(intent);
    }

    /**
     * @return void
     * @methodName go2PracticeActivity
     * @description 跳转到学生的答题页面
     */
    private void go2PracticeActivity() {
        // Opens practice with kguri set to the tapped node when mNeedKgNode is set, clearing the
        // flag, and otherwise to the joint or chapter. The subject, period and version go along so
        // that the practice page works on the same textbook.
        String globalUri = selectedJoint == null ? selectedChapter : selectedJoint;
        Intent intent = new Intent(mContext, StudyPracticeActivity.class);
        if (mNeedKgNode) {
            intent.putExtra("kguri", selectNodeUri);
            mNeedKgNode = false;
        } else {
            intent.putExtra("kguri", globalUri);
        }
        intent.putExtra("chapters", globalUri);
        intent.putExtra("kgname", selectNodeName);
        intent.putExtra("courseware", courseware.toString());
        intent.putExtra("businesstype", 0);
        intent.putExtra("globalVersion", mVersion);
        intent.putExtra("subject", mSubject);
        intent.putExtra("period", mPeriod);
        // The description follows the same rule as in go2StudyPage.
        String description = Discipline.getSubjectName(Discipline.getSubject())
                + curtextBook + curgrade;
        if (!globalUri.equals(selectNodeUri)) {
            String midRule = globalUri.substring(
                    globalUri.lastIndexOf("/"),
                    globalUri.lastIndexOf("#"));
            description = description + midRule;
        }
        intent.putExtra("description", description);
        startActivity(intent);
    }

    /**
     * Press names of six or more characters are cut to their first five characters plus '...'. A
     * seven-character press therefore shows five characters, '...', a space and the grade.
     */
    private void updateGradeVersionText() {
        String textBook = curtextBook;
        if (textBook.length() >= 6) {
            textBook = textBook.substring(0, 5) + "...";
        }
        textBook = textBook + " " + curgrade;
        textBook_gradeVersionTextView.setText(textBook);
    }

    /**
     * Binds views and listeners. The chapter list's auto-hide is scheduled here, and the starting
     * tab is sentence mode.
     */
    private void initView() {
        mContext = this;
        textBook_gradeVersionTextView = findViewById(R.id.gradeVersion);
        chapterListBg = findViewById(R.id.chapter_list_bg);
        chapterListBg.setOnClickListener(onClickListener);
        View back = findViewById(R.id.back);
        back.setOnClickListener((view) -> finish());
        llChapterSelect = findViewById(R.id.ll_chapter_list);
        // The select icon opens the chapter list. If the list is already open, the icon cancels
        // the pending auto-hide so the list stays open until its background is tapped or an item
        // restarts the timer.
        findViewById(R.id.iv_select).setOnClickListener((view) -> {
            if (llChapterSelect.getVisibility() == View.VISIBLE) {
                handler.removeCallbacks(hideListRunnable);
            } else {
                llChapterSelect.setVisibility(View.VISIBLE);
                chapterListBg.setVisibility(View.VISIBLE);
            }
        });
        hideListRunnable = () -> {
            llChapterSelect.setVisibility(View.GONE);
            chapterListBg.setVisibility(View.GONE);
        };
        // Schedules the first auto-hide, so the list closes five seconds after the screen starts.
        hideChapterList();
        kgCanvasView = findViewById(R.id.ksv_main);
        tvMastery = findViewById(R.id.tv_kg_mastery);
        tvMastery.setText(getString(R.string.string_new_kg_mastery_percent, " ? "));

        tvDiagnosisPercent = findViewById(R.id.tv_kg_diagnosis_percent);
        tvDiagnosisHint = findViewById(R.id.tv_kg_diagnosis_hint);
        tvMasteryCount = findViewById(R.id.tv_kg_mastery_percent);
        tvMasteryHint = findViewById(R.id.tv_kg_mastery_hint);
        tvWeakCount = findViewById(R.id.tv_kg_weak_percent);
        tvWeakHint = findViewById(R.id.tv_kg_weak_hint);
        tvDiaHintTitle = findViewById(R.id.tv_kg_diagnosis_hint_title);
        btnKgDiagnosis = findViewById(R.id.tv_kg_diagnosis_btn);
        // This first listener goes to practice; updateBottomBar replaces it once a graph is drawn.
        btnKgDiagnosis.setOnClickListener(v -> go2PracticeActivity());
        tvKgDiagnosisTotalCount = findViewById(R.id.tv_kg_diagnosis_total_count);
        tvKgDiagnosisTotalCount.setVisibility(View.INVISIBLE);

        textBook_gradeVersionTextView.setOnClickListener(onClickListener);
        selectGradeUpGrayLayout = findViewById(R.id.chapter_select_other);
        selectGradeUpGrayLayout.setOnClickListener(onClickListener);
        selectGradeView = findViewById(R.id.chapter_select);
        textBookListView = findViewById(R.id.first_level_list);
        gradeListView = findViewById(R.id.second_level_list);
        chapterShowView = findViewById(R.id.listChapter);
        waitImg = findViewById(R.id.waitImg);
        // The waiting animation is loaded once here; after that it is only shown and hidden.
        Glide.with(mContext).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(waitImg);
        waitImg.setVisibility(View.GONE);

        Article = findViewById(R.id.article);
        Sentence = findViewById(R.id.sentence);
        Word = findViewById(R.id.word);

        Article.setOnClickListener(onClickListener);
        Sentence.setOnClickListener(onClickListener);
        Word.setOnClickListener(onClickListener);

        rvWords = findViewById(R.id.rv_words);
        switchSelectedMode(1);

        mClEnglishHandle = findViewById(R.id.constraintLayout);
        // The English toolbar shows when either the global subject or the subject extra is
        // english.
        if (Discipline.getSubject().equals("english") || (getIntent().hasExtra("subject") && Objects.equals(getIntent().getStringExtra("subject"), "english"))) {
            mClEnglishHandle.setVisibility(View.VISIBLE);
        } else {
            mClEnglishHandle.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the five-second auto-hide. Any pending hide is removed first, so repeated taps push
     * the hide back instead of stacking several.
     */
    private void hideChapterList() {
        handler.removeCallbacks(hideListRunnable);
        handler.postDelayed(hideListRunnable, DELAY_MILLIS_TO_HIDE);
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when initView
     * registers it, even though it is declared later.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.gradeVersion:
                    // From EvaluationReport the header does nothing, keeping that report's grade
                    // and version fixed.
                    if (!TextUtils.isEmpty(mFromPage) && "EvaluationReport".equals(mFromPage)) {//年级版本不可以点击
                        Log.i(TAG, "gradeVersion onclick");
                        break;
                    }
                    selectGradeView.setVisibility(View.VISIBLE);
                    selectGradeUpGrayLayout.setVisibility(View.VISIBLE);
                    // The auto-hide is cancelled while the picker is open.
                    handler.removeCallbacks(hideListRunnable);
                    loadTextBookAndGradeVersionList();
                    break;
                case R.id.chapter_select_other:
                    selectGradeView.setVisibility(View.GONE);
                    selectGradeUpGrayLayout.setVisibility(View.GONE);
                    break;
                case R.id.chapter_list_bg:
                    llChapterSelect.setVisibility(View.GONE);
                    chapterListBg.setVisibility(View.GONE);
                    handler.removeCallbacks(hideListRunnable);
                    break;
                // Article and sentence both refetch the graph for the focus node; the mode only
                // changes which nodes MyHandler keeps before drawing.
                case R.id.article:
                    rvWords.setVisibility(View.GONE);
                    kgCanvasView.setVisibility(View.VISIBLE);
                    switchSelectedMode(0);
                    getKGData(selectNodeUri, KG_TYPE_SMALL_NODE);
                    break;
                case R.id.sentence:
                    rvWords.setVisibility(View.GONE);
                    kgCanvasView.setVisibility(View.VISIBLE);
                    switchSelectedMode(1);
                    getKGData(selectNodeUri, KG_TYPE_SMALL_NODE);
                    break;
                // Word mode is entered only once words arrive, so a failed or empty request leaves
                // the current tab.
                case R.id.word:
                    getWords(false);
                    break;
            }
        }
    };

    /**
     * Fetches words for the joint, or for the chapter when there is no joint or isUseChapter is
     * set. If the joint that was asked has no words, it retries with the chapter; any other empty
     * result shows a toast. It does nothing when neither a chapter nor a joint is set.
     */
    private void getWords(boolean isUseChapter) {
        if (selectedChapter == null && selectedJoint == null) {
            return;
        }
        String uri = selectedJoint == null ? selectedChapter : selectedJoint;
        if (isUseChapter) {
            uri = selectedChapter;
        }

        final String finalUri = uri;

        ApiClient.post(this, "/uni/v3/edu/chapters/words",
                getWordsContent(uri), new ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int code, String text) {
                        // A failure only shows a toast on the UI thread and leaves the current
                        // view as it is.
                        runOnUiThread(() -> CommonUtils.showToast(
                                NewKGActivity.this,
                                "获取单词失败！"));
                    }

                    @Override
                    public void onSuccess(Object response) {
                        // Replies that are not arrays are ignored without notice.
                        if (!(response instanceof JSONArray)) {
                            return;
                        }
                        JSONArray obj = (JSONArray) response;
                        String data = obj.toString();
                        try {
                            wordsData = Arrays.asList(new Gson().fromJson(data, WordInfo[].class));
                            runOnUiThread(() -> {
                                if (wordsData == null || wordsData.isEmpty()) {
                                    // The retry runs only when the empty result belonged to the
                                    // current joint.
                                    if (finalUri == null || !finalUri.equals(selectedJoint)) {
                                        CommonUtils.showToast(
                                                NewKGActivity.this,
                                                "暂无单词！");
                                    } else {
                                        getWords(true);
                                    }
                                    return;
                                }

                                switchSelectedMode(2);
                                rvWords.setVisibility(View.VISIBLE);
                                kgCanvasView.setVisibility(View.GONE);
                                // The grade number comes from the first character of curgrade
                                // through the 一–九 map, so "三年级" gives 3. A grade of one character
                                // or less leaves the word view shown but not bound. A first
                                // character outside the map gives 0, which the adapter leaves out.
                                if (curgrade.length() <= 1) {
                                    return;
                                }
                                Integer gradeNumber = number.get(curgrade.substring(0, 1));
                                int grade = gradeNumber == null ? 0 : gradeNumber;
                                // The adapter and its 4-column grid are created on the first word
                                // load and reused afterwards with new data.
                                if (adapter == null) {
                                    NewKGAdapter wordsAdapter = new NewKGAdapter(NewKGActivity.this,
                                            wordsData, finalUri, grade);
                                    rvWords.setLayoutManager(
                                            new GridLayoutManager(NewKGActivity.this,
                                                    4));
                                    rvWords.setAdapter(wordsAdapter);
                                    adapter = wordsAdapter;
                                } else {
                                    adapter.setData(wordsData, finalUri, grade);
                                }

                            });


                        } catch (Exception e) {
                            Log.e(TAG, "onResponse error: " + e.getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * The body is {chapters:[uri]}; null comes back if the put fails.
     */
    private JSONObject getWordsContent(String uri) {
        JSONObject content = new JSONObject();
        try {
            List<String> chapters = new ArrayList<>();
            chapters.add(uri);
            content.put("chapters", new JSONArray(chapters));
            return content;
        } catch (JSONException e) {
            return null;
        }
    }

    // 0: 文章，1: 句子，2: 单词
    private void switchSelectedMode(int mode) {
        // Stores the mode and paints its tab blue and the other two white. A value outside 0 to 2
        // is stored but leaves the colors unchanged.
        selectedMode = mode;
        switch (mode) {
            case 0:
                Article.setTextColor(getColor(R.color.blue));
                Sentence.setTextColor(getColor(R.color.white));
                Word.setTextColor(getColor(R.color.white));
                break;
            case 1:
                Sentence.setTextColor(getColor(R.color.blue));
                Article.setTextColor(getColor(R.color.white));
                Word.setTextColor(getColor(R.color.white));
                break;
            case 2:
                Word.setTextColor(getColor(R.color.blue));
                Sentence.setTextColor(getColor(R.color.white));
                Article.setTextColor(getColor(R.color.white));
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the selection every time the screen leaves the foreground, so returning to it, or
        // reopening it later, restores the same chapter and joint.
        upDataSubjectRecord();
    }

    @Override
    public void onDestroy() {
        // The handler's queue is cleared and the field set to null. Callbacks that check for a
        // null handler then post nothing once the screen is gone.
        super.onDestroy();
        TipDialog.dismiss();
        // 删除悬浮菜单
        if (mFloatMenu != null) {
            mFloatMenu.destroy();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onRestart() {
        // When AppConfig.needRefresh is set, stale averMastery values are stripped from the cached
        // graph and mastery is requested again through the restart path, after which the flag is
        // cleared. The diagnosis button is re-enabled on every return because its click handlers
        // disable it.
        super.onRestart();
        if (AppConfig.needRefresh) {
            try {
                if (pageKgJson != null && !pageKgJson.isNull("nodes")) {
                    for (int i = 0; i < pageKgJson.getJSONArray("nodes").length(); i++) {
                        JSONObject eleobj = pageKgJson.getJSONArray("nodes")
                                .getJSONObject(i);
                        if (!eleobj.isNull("attribute")) {
                            JSONObject attriobj = eleobj.getJSONObject("attribute");
                            if (!attriobj.isNull("averMastery")) {
                                attriobj.remove("averMastery");
                            }
                        }
                    }
                }
                handler.sendMessage(handler.obtainMessage(HANDLER_GET_KG, KG_TYPE_RESTART));
            } catch (JSONException e) {
                Log.e("StudyApp", "exception", e);
            }
            AppConfig.needRefresh = false;
        }
        btnKgDiagnosis.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A graph load that failed is retried on return, but only when there is a focus node.
        if (mKgLoadFailed) {
            mKgLoadFailed = false;
            if (!TextUtils.isEmpty(selectNodeUri)) {
                runOnUiThread(() -> {
                    if (waitImg != null) {
                        waitImg.setVisibility(View.VISIBLE);
                    }
                });
                getKGData(selectNodeUri, KG_TYPE_SMALL_NODE);
            }
        }
    }

    /**
     * Runs on the main looper and holds the activity weakly, so queued messages neither keep it
     * alive nor touch it once it has been collected.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<NewKGActivity> content;

        private MyHandler(NewKGActivity act) {
            super(act.getMainLooper());
            this.content = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NewKGActivity activity = content.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // The dialog is shown only when it is not already showing, so a second error
                    // while it is open is dropped.
                    if (null != activity.errorHintDialog
                            && !activity.errorHintDialog.isShowing()) {
                        final String hints = (String) msg.obj;
                        TextView textView = activity.errorHintDialog.findViewById(R.id.dialogText);
                        textView.setText(hints);
                        activity.errorHintDialog.show();
                    }
                    break;

                case HANDLER_GET_KG:
                    switch ((String) msg.obj) {
                        // A reply without 'cause' loads courseware and then mastery if it has
                        // nodes, and counts as a failure otherwise. A reply with 'cause' shows
                        // that text as a toast. A null reply, left by a failed fetch, counts as a
                        // load failure.
                        case KG_TYPE_SMALL_NODE:
                            //getKGData后获取到pageKgJson数据
                            if (activity.pageKgJson != null && activity.pageKgJson.isNull("cause")) {
                                // 是否存在视频
                                activity.getPersonCourseware(activity.selectNodeUri);

                                if (activity.pageKgJson == null || activity.pageKgJson.isNull("nodes")) {
                                    activity.onKgLoadFailed();
                                } else {
                                    // 刷新知识图谱
                                    activity.showKnowledge();
                                }
                            } else {
                                // 知识图谱错误信息提示
                                try {
                                    if (null != activity.pageKgJson
                                            && !activity.pageKgJson.isNull("cause")) {
                                        Toast.makeText(activity, activity.pageKgJson.getString("cause"), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    Log.e("StudyApp", "exception", e);
                                }
                                if (activity.pageKgJson == null) {
                                    activity.onKgLoadFailed();
                                }
                            }
                            break;
                        // atlasBack requests mastery and courseware for the focus node without
                        // checking the reply.
                        case KG_TYPE_ATLAS_BACK: {
                            activity.showKnowledge();
                            activity.getPersonCourseware(activity.selectNodeUri);
                            break;
                        }
                        // nodeSelect and restart skip the checks and go straight to the mastery
                        // request.
                        case KG_TYPE_NODE_SELECT:
                        case KG_TYPE_RESTART:
                            activity.showKnowledge();
                            break;
                    }
                    break;
                case HANDLER_SHOW_KG_VIEW:
                    try {
                        if (activity.pageKgJson != null && !activity.pageKgJson.isNull("nodes")) {
                            for (int i = 0; i < activity.pageKgJson.getJSONArray("nodes").length(); i++) {
                                // Node names are cleaned before drawing: "@@" becomes one space
                                // and "&amp;" becomes "&", so "A@@B&amp;C" shows as "A B&C".
                                // getLocalData puts two spaces for "@@" instead.
                                activity.pageKgJson.getJSONArray("nodes").getJSONObject(i).
                                        put("name", activity.pageKgJson.getJSONArray("nodes")
                                                .getJSONObject(i).getString("name")
                                                .replace("@@", " ").replace("&amp;", "&"));
                                // In article mode, nodes whose ruleUri has no '#' are removed, and
                                // i steps back so that the node moving into slot i is still
                                // checked. A node without an attribute throws here, and the whole
                                // load then counts as failed.
                                if (selectedMode == 0) {
                                    if (activity.pageKgJson.getJSONArray("nodes").getJSONObject(i)
                                            .getJSONObject("attribute").has("ruleUri") &&
                                            activity.pageKgJson.getJSONArray("nodes").getJSONObject(i)
                                                    .getJSONObject("attribute").getString("ruleUri") != null &&
                                            !activity.pageKgJson.getJSONArray("nodes").getJSONObject(i)
                                                    .getJSONObject("attribute").getString("ruleUri").contains("#")) {
                                        activity.pageKgJson.getJSONArray("nodes").remove(i);
                                        i--;
                                    }
                                }
                            }

                            // Success clears the failure flag and any error overlay before
                            // drawing.
                            activity.mKgLoadFailed = false;
                            activity.hideKgErrorOverlay();
                            activity.loadKnowledgeCanvas(activity.pageKgJson);
                        } else {
                            activity.onKgLoadFailed();
                        }
                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                        activity.onKgLoadFailed();
                    }
                    break;
                case 4:
                    //网络异常
                    new TipDialog(activity);
                    break;

                case 6:
                    activity.waitImg.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * onCallSuccess fires only after courseware for the focus node was stored; onCallFailed is
     * optional and does nothing by default.
     */
    public interface KgVideoCallback {
        void onCallSuccess();

        default void onCallFailed() {
        }
    }

    /**
     * Moves the focus to the node only when it carries an averMastery value; otherwise the focus
     * stays as it was.
     */
    private void selectNodeProduce(TextbookNodeBean node) {
        if (node.attribute.averMastery != null) {
            selectNodeUri = node.attribute.ruleUri;
            selectNodeName = node.name;
        }
    }

    /**
     * The headline mastery comes from the first node that is level 1 or is the focus node: its
     * averMastery with '%' if it is diagnosed, else ' ? '.
     */
    private void updateBottomBar(List<TextbookNodeBean> totalNodes, List<List<TextbookNodeBean>> allKgNodes) {
        for (TextbookNodeBean node : totalNodes) {
            if (node.attribute.level == 1 || ((node.attribute.uri != null && !TextUtils.isEmpty(node.attribute.uri)) && node.attribute.uri.equals(selectNodeUri)) || ((node.attribute.ruleUri != null && !TextUtils.isEmpty(node.attribute.ruleUri)) && node.attribute.ruleUri.equals(selectNodeUri))) {
                if (node.attribute.diagnosed()) {
                    tvMastery.setText(getString(R.string.string_new_kg_mastery_percent, node.attribute.averMastery + "%"));
                } else {
                    tvMastery.setText(getString(R.string.string_new_kg_mastery_percent, " ? "));
                }
                break;
            }
        }

        // Counts the drawn nodes by averMastery: 85 or more is mastered, 0 up to below 85 is weak,
        // and missing or negative is undiagnosed. Values 90, 40, null and -2 give 1 mastered, 1
        // weak and 2 undiagnosed.
        int toDiagnosis = 0;
        int mastered = 0;
        int weakTotal = 0;

        int chapterNodeCount = 0;
        for (List<TextbookNodeBean> chapterNodes : allKgNodes) {
            chapterNodeCount += chapterNodes.size();

            for (TextbookNodeBean node : chapterNodes) {
                if (node.attribute.averMastery != null && node.attribute.averMastery >= 85f) {
                    mastered++;
                } else if (node.attribute.averMastery != null && node.attribute.averMastery >= 0f) {
                    weakTotal++;
                } else {
                    toDiagnosis++;
                }
            }
        }

        tvDiagnosisPercent.setText(String.valueOf(toDiagnosis));
        tvMasteryCount.setText(String.valueOf(mastered));
        tvWeakCount.setText(String.valueOf(weakTotal));

        kgCanvasView.setShowRecommend(false);
        btnKgDiagnosis.setEnabled(true);
        // There are three states. Any undiagnosed node shows the diagnosis count and a button to
        // practice. Otherwise, if not every node is mastered, the mastered and weak counts show
        // and the button studies the recommended node. If every node is mastered, the button
        // offers the next chapter.
        if (toDiagnosis != 0) {
            tvMastery.setText(getString(R.string.string_new_kg_mastery_percent, " ? "));
            tvDiaHintTitle.setText(R.string.string_new_kg_diagnosis_hint_title_no_diagnosis);
            tvDiagnosisPercent.setVisibility(View.VISIBLE);
            tvDiagnosisHint.setVisibility(View.VISIBLE);

            tvMasteryCount.setVisibility(View.GONE);
            tvMasteryHint.setVisibility(View.GONE);

            tvWeakCount.setVisibility(View.GONE);
            tvWeakHint.setVisibility(View.GONE);

            btnKgDiagnosis.setImageResource(R.mipmap.ic_btn_new_ai_diagnosis);
            btnKgDiagnosis.setOnClickListener(v -> go2PracticeActivity());
        } else if (mastered != chapterNodeCount) {
            tvDiagnosisPercent.setVisibility(View.GONE);
            tvDiagnosisHint.setVisibility(View.GONE);

            tvMasteryCount.setVisibility(View.VISIBLE);
            tvMasteryHint.setVisibility(View.VISIBLE);

            tvWeakCount.setVisibility(View.VISIBLE);
            tvWeakHint.setVisibility(View.VISIBLE);

            tvDiaHintTitle.setText(R.string.string_new_kg_diagnosis_hint_title_not_mastered);
            btnKgDiagnosis.setImageResource(R.mipmap.ic_btn_new_ai_diagnosis_study);

            // Studies the canvas's recommended node and disables the button until onRestart
            // enables it again. On a failed courseware reply the study page still opens, with the
            // focus moved to the joint or chapter when the stored courseware belongs to another
            // node.
            btnKgDiagnosis.setOnClickListener(v -> {
                if (kgCanvasView.getRecommendNode() == null) {
                    return;
                }
                selectNodeUri = kgCanvasView.getRecommendNode().attribute.ruleUri;
                selectNodeName = kgCanvasView.getRecommendNode().name;
                getPersonCourseware(selectNodeUri, new KgVideoCallback() {
                    @Override
                    public void onCallFailed() {
                        String uri = kgCanvasView.getRecommendNode().attribute.ruleUri;
                        if (kgCanvasView.getRecommendNode().attribute.uri != null && !TextUtils.isEmpty(kgCanvasView.getRecommendNode().attribute.uri)) {
                            uri = kgCanvasView.getRecommendNode().attribute.uri;
                        }
                        try {
                            if (!courseware.isNull("uri") && !courseware.get("uri").equals(uri)) {
                                selectNodeUri = selectedJoint;
                                if (selectNodeUri == null) {
                                    selectNodeUri = selectedChapter;
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("StudyApp", "exception", e);
                        }
                        go2StudyPage();
                    }

                    @Override
                    public void onCallSuccess() {
                        go2StudyPage();
                    }
                });
                v.setEnabled(false);
            });
            kgCanvasView.setShowRecommend(true);
        } else {
            tvDiagnosisPercent.setVisibility(View.GONE);
            tvDiagnosisHint.setVisibility(View.GONE);

            tvMasteryCount.setVisibility(View.VISIBLE);
            tvMasteryHint.setVisibility(View.VISIBLE);

            tvWeakCount.setVisibility(View.GONE);
            tvWeakHint.setVisibility(View.GONE);

            tvDiaHintTitle.setText(R.string.string_new_kg_diagnosis_hint_title_all_mastered);
            btnKgDiagnosis.setImageResource(R.mipmap.ic_btn_new_ai_next_chapter);
            // The next-chapter button hides when the chapter and joint selections are both at
            // their last item.
            if (kgChapterNodeAdapter.isRealLastItem()) {
                btnKgDiagnosis.setVisibility(View.GONE);
            }
            // selectNext moves to the next joint, or to the next chapter when the joints run out;
            // when nothing is left, the button hides.
            btnKgDiagnosis.setOnClickListener(v -> runOnUiThread(() -> {
                v.setEnabled(false);
                if (!kgChapterNodeAdapter.selectNext()) {
                    btnKgDiagnosis.setVisibility(View.GONE);
                }
            }));
        }
    }

    private void hideKgErrorOverlay() {
        if (mKgErrorView != null) {
            mKgErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the failure so that onResume retries, then on the UI thread hides the gif and shows
     * the overlay and a toast.
     */
    private void onKgLoadFailed() {
        mKgLoadFailed = true;
        runOnUiThread(() -> {
            if (waitImg != null) {
                waitImg.setVisibility(View.GONE);
            }
            showKgErrorOverlay();
            Toast.makeText(mContext, "网络异常，知识图谱加载失败，请检查网络后重试",
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Created lazily by showKgErrorOverlay the first time a load fails, then shown and hidden
     * again on later failures and retries.
     */
    private TextView mKgErrorView = null;

    /**
     * Adds a tappable overlay over the graph view, sized to it if it has been laid out and
     * matching its parent otherwise. In a ConstraintLayout all four edges are tied to the graph
     * view. Any error while adding it is logged and the overlay is skipped.
     */
    private void showKgErrorOverlay() {
        try {
            if (mKgErrorView != null) {
                mKgErrorView.setVisibility(View.VISIBLE);
                return;
            }
            View kgView = findViewById(R.id.ksv_main);
            if (kgView == null || !(kgView.getParent() instanceof ViewGroup)) {
                return;
            }
            ViewGroup parent = (ViewGroup) kgView.getParent();
            TextView errorView = new TextView(this);
            errorView.setId(View.generateViewId());
            errorView.setText("网络异常，知识图谱加载失败\n点击重试");
            errorView.setGravity(Gravity.CENTER);
            errorView.setTextColor(0xFFFFFFFF);
            errorView.setTextSize(16);
            errorView.setBackgroundColor(0xFF0B1F3A);
            errorView.setClickable(true);
            errorView.setOnClickListener(v -> retryKgLoad());
            int w = kgView.getWidth() > 0 ? kgView.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
            int h = kgView.getHeight() > 0 ? kgView.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT;
            if (parent instanceof ConstraintLayout) {
                // 覆盖层四边约束到图谱视图
                ConstraintLayout.LayoutParams p =
                        new ConstraintLayout.LayoutParams(w, h);
                int kgId = R.id.ksv_main;
                p.topToTop = kgId;
                p.bottomToBottom = kgId;
                p.startToStart = kgId;
                p.endToEnd = kgId;
                parent.addView(errorView, p);
            } else {
                parent.addView(errorView, new ViewGroup.LayoutParams(w, h));
            }
            mKgErrorView = errorView;
        } catch (Throwable e) {// 添加错误覆盖层失败时跳过，避免影响页面
            Log.w(TAG, "kg error overlay skipped: " + e);
        }
    }

    /**
     * A tap on the overlay retries. Without a focus node the overlay just hides and nothing loads.
     */
    private void retryKgLoad() {
        hideKgErrorOverlay();
        mKgLoadFailed = false;
        if (!TextUtils.isEmpty(selectNodeUri)) {
            if (waitImg != null) {
                waitImg.setVisibility(View.VISIBLE);
            }
            getKGData(selectNodeUri, KG_TYPE_SMALL_NODE);
        }
    }

    /**
     * The count label stays invisible unless the server returns a count above zero; a missing
     * count is treated as zero, and a failure is only logged.
     */
    private void getDiagnosisTotalCount() {
        // Note: obtain total count
        ApiClient.get(mContext, "/uni/v3/edu/evaluations/count", new ApiClient.ApiCallback() {

            @Override
            public void onFailure(int code, String text) {
                Log.w(TAG, "getDiagnosisTotalCount onFailure "
                        + "code=" + code + " msg=" + text);
            }

            @Override
            public void onSuccess(Object response) {
                long total = 0L;
                try {
                    if (response instanceof JSONObject) {
                        JSONObject jObj = (JSONObject) response;
                        if (!jObj.isNull("count")) {
                            total = jObj.getLong("count");
                        }
                    }
                } catch (JSONException e) {
                    Log.e("StudyApp", "exception", e);
                }
                final long finalCount = total;
                runOnUiThread(() -> {
                    if (finalCount > 0) {
                        tvKgDiagnosisTotalCount.setText(getTotalCountString(finalCount));
                        tvKgDiagnosisTotalCount.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Colors the characters from 0 up to the number's length plus one. With a total of 120 that is
     * the first four characters, which covers the number when the string resource places it first.
     */
    private SpannableString getTotalCountString(long total) {
        String originStr = String.valueOf(total);
        SpannableString str = new SpannableString(getString(
                R.string.string_new_kg_diagnosis_total_count, originStr));
        ForegroundColorSpan fcBlue = new ForegroundColorSpan(getColor(R.color.text_item_select1));
        str.setSpan(fcBlue, 0, originStr.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Lists the joints of the selected chapter and writes the activity's focus and selectedJoint.
     * The constructor preselects the joint whose ruleUri equals selectedJoint, and otherwise the
     * first one.
     */
    public class KgJointNodeAdapter extends RecyclerView.Adapter<KgJointNodeAdapter.AtlasViewHolder> {
        private final List<TextbookNodeBean> data;
        private final Context context;
        private int selectPosition = 0;

        public KgJointNodeAdapter(Context context, List<TextbookNodeBean> data) {
            this.data = data;
            this.context = context;
            if (TextUtils.isEmpty(selectedJoint)) {
                return;
            }
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).attribute.ruleUri.equals(selectedJoint)) {
                    selectPosition = i;
                    return;
                }
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public boolean isLastItem() {
            return selectPosition == getItemCount() - 1;
        }

        /**
         * Advances one joint and redraws the old and new rows, returning false at the last joint.
         * updateSelectedItem also fetches the new joint's graph.
         */
        public boolean selectNext() {
            if (isLastItem()) {
                return false;
            }
            updateSelectedItem(++selectPosition);
            notifyItemRangeChanged(selectPosition - 1, 2);
            return true;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(AtlasViewHolder holder,
                                     @SuppressLint("RecyclerView") int position) {
            // Tapping another joint switches back to sentence mode and rebinds every row. Binding
            // the new selected row is what makes it the focus and fetches its graph.
            holder.itemView.setOnClickListener(v -> {

                if (selectPosition != position) {
                    switchSelectedMode(1);
                    rvWords.setVisibility(View.GONE);
                    kgCanvasView.setVisibility(View.VISIBLE);
                    selectPosition = position;
                    notifyDataSetChanged();
                }
                hideChapterList();
            });
            // Joint names may contain HTML, so they are rendered rather than shown raw.
            holder.atlas_small_node_text.setText(Html.fromHtml(data.get(position).name, Html.FROM_HTML_MODE_COMPACT));


            if (position == selectPosition) {
                holder.atlas_small_node.setSelected(true);
                holder.atlas_small_node_text.setTextColor(context.getColor(R.color.text_item_select));
                holder.itemView.setBackgroundResource(R.drawable.corner_8_item_select);
                // Every bind of the selected row fetches the graph again, so anything that rebinds
                // it starts a new load.
                updateSelectedItem(position);
            } else {
                holder.atlas_small_node_text.setTextColor(context.getColor(R.color.text_item_unselect));
                holder.atlas_small_node.setBackgroundResource(R.color.transparent);
                holder.atlas_small_node.setSelected(false);
            }
        }

        /**
         * Makes the joint the focus and selectedJoint, shows the gif and fetches its graph.
         * Positions beyond the list are ignored.
         */
        private void updateSelectedItem(int position) {
            if (data == null || data.isEmpty() || position >= data.size()) {
                return;
            }
            selectNodeUri = data.get(position).attribute.ruleUri;
            selectedJoint = selectNodeUri;
            selectNodeName = data.get(position).name;
            runOnUiThread(() -> waitImg.setVisibility(View.VISIBLE));
            getKGData(selectNodeUri, KG_TYPE_SMALL_NODE);

            // The next button shows again unless both the joint and its chapter are the last ones.
            if (!isLastItem() || !kgChapterNodeAdapter.isLastItem()) {
                btnKgDiagnosis.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public AtlasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_atlas_new_small_node, parent, false);

            return new AtlasViewHolder(view);
        }

        public class AtlasViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout atlas_small_node;
            public TextView atlas_small_node_text;

            public AtlasViewHolder(View itemView) {
                super(itemView);
                atlas_small_node = itemView.findViewById(R.id.atlas_small_node);
                atlas_small_node_text = itemView.findViewById(R.id.atlas_small_node_text);
            }
        }

    }

    /**
     * Lists a grade's chapters. The selected chapter expands into a nested joint list when local
     * storage has joints for it; otherwise its own graph is fetched.
     */
    public class KgChapterNodeAdapter extends RecyclerView.Adapter<KgChapterNodeAdapter.ChapterViewHolder> {
        private final Context context;
        private final List<TextbookNodeBean> data;
        private int selectPosition = 0;
        private KgJointNodeAdapter kgJointNodeAdapter;
        private TextbookBean localData;

        /**
         * Preselects the chapter whose ruleUri equals selectedChapter, and otherwise the first
         * one.
         */
        public KgChapterNodeAdapter(Context context, List<TextbookNodeBean> data) {
            this.context = context;
            this.data = data;
            if (!TextUtils.isEmpty(selectedChapter)) {
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).attribute.ruleUri.equals(selectedChapter)) {
                        selectPosition = i;
                        return;
                    }
                }
            }
        }

        /**
         * Drops the old joint adapter, clearing its list, then makes the chapter the focus and
         * selectedChapter and loads its joints into localData. It does not change selectPosition.
         */
        private void updateSelectItem(int position) {
            if (null != kgJointNodeAdapter) {
                kgJointNodeAdapter.data.clear();
                kgJointNodeAdapter = null;
            }
            chapterShowView.smoothScrollToPosition(position);
            selectNodeUri = data.get(position).attribute.ruleUri;
            selectNodeName = data.get(position).name;
            selectedChapter = selectNodeUri;
            localData = getLocalData(selectedChapter);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public boolean isLastItem() {
            return selectPosition == getItemCount() - 1;
        }

        /**
         * True only at the last chapter and, when joints exist, also at the last joint.
         */
        public boolean isRealLastItem() {
            if (!isLastItem()) {
                return false;
            }
            if (kgJointNodeAdapter == null) {
                return true;
            }
            return kgJointNodeAdapter.isLastItem();
        }

        /**
         * At the last chapter only the joints can advance. Otherwise the joint list advances
         * first, and the chapter moves on only when the joints are exhausted or absent.
         */
        public boolean selectNext() {
            if (isLastItem()) {
                if (kgJointNodeAdapter == null) {
                    return false;
                }
                return kgJointNodeAdapter.selectNext();
            }
            if (kgJointNodeAdapter != null && kgJointNodeAdapter.selectNext()) {
                return true;
            }

            updateSelectItem(++selectPosition);
            notifyItemRangeChanged(selectPosition - 1, 2);
            return true;
        }


        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(ChapterViewHolder holder, @SuppressLint("RecyclerView") int position) {
            if ("english".equals(mSubject)) {
                holder.chapter_arrow.setVisibility(View.GONE);
            }

            holder.atlas_chapter_text.setText(data.get(position).name);
            // Binding the selected row does the selection work. With no joints it fetches the
            // chapter's graph in sentence mode and clears the joint and target. With joints it
            // builds the nested list, whose own binding fetches the selected joint's graph.
            if (position == selectPosition) {
                updateSelectItem(position);
                if (localData == null || localData.nodes == null || localData.nodes.isEmpty()) {
                    if (kgJointNodeAdapter != null) {
                        kgJointNodeAdapter.data.clear();
                        kgJointNodeAdapter.notifyDataSetChanged();
                    }


                    waitImg.setVisibility(View.VISIBLE);

                    selectedJoint = null;
                    selectedTarget = null;
                    switchSelectedMode(1);
                    rvWords.setVisibility(View.GONE);
                    kgCanvasView.setVisibility(View.VISIBLE);
                    getKGData(selectNodeUri, KG_TYPE_SMALL_NODE);
                } else {
                    kgJointNodeAdapter = new KgJointNodeAdapter(context, localData.nodes);
                    holder.atlas_chapter_list.getParent().requestDisallowInterceptTouchEvent(true);
                    holder.atlas_chapter_list.setAdapter(kgJointNodeAdapter);
                    holder.atlas_chapter_list.getItemAnimator().setChangeDuration(0L);
                    holder.atlas_chapter_list.setVisibility(View.VISIBLE);
                    holder.atlas_chapter_list.smoothScrollToPosition(0);
                }

                // Runs only for a stored but empty joint list, and requests mastery with the
                // current pageKgJson.
                if (localData != null && localData.nodes != null && localData.nodes.isEmpty()) {
                    runOnUiThread(() -> waitImg.setVisibility(View.VISIBLE));
                    showKnowledge();

                    if ("english".equals(mSubject)) {
                        getPersonCourseware(selectNodeUri);
                        // 选中字色和圆角背景
                        holder.atlas_chapter_text.setTextColor(context.getColor(R.color.text_item_select));
                        holder.atlas_chapter.setBackgroundResource(R.drawable.corner_8_item_select);
                    } else {
                        holder.atlas_chapter_text.setTextColor(context.getColor(R.color.text_item_unselect1));
                    }
                } else {
                    holder.atlas_chapter_text.setTextColor(context.getColor(R.color.text_item_unselect1));
                    holder.atlas_chapter.setSelected(true);
                }
            } else {
                holder.itemUnselect();
            }

            // The arrow shows whether local storage has joints for this chapter; it is looked up
            // again on every bind.
            TextbookBean bean = getLocalData(data.get(position).attribute.ruleUri);
            holder.chapter_arrow.setVisibility((bean != null && bean.nodes != null && !bean.nodes.isEmpty()) ? View.VISIBLE : View.GONE);
            // Tapping the selected chapter toggles its joint list open or shut; an English chapter
            // without joints only restarts the auto-hide. Tapping another chapter selects it by
            // rebinding every row.
            holder.itemView.setOnClickListener(view -> {
                if (selectPosition == position) {
                    //选中的是英语且没有子节点
                    if ("english".equals(mSubject) && (localData == null || localData.nodes == null
                            || localData.nodes.isEmpty())) {
                        hideChapterList();
                        return;
                    }
                    if (holder.atlas_chapter.isSelected() && bean != null && bean.nodes != null && !bean.nodes.isEmpty()) {
                        holder.atlas_chapter.setSelected(false);

                        // 选中字色和圆角背景
                        holder.atlas_chapter.setBackgroundResource(R.drawable.corner_8_item_select);
                        holder.atlas_chapter_text.setTextColor(context.getColor(R.color.text_item_select));

                        holder.atlas_chapter_list.setVisibility(View.GONE);
                    } else {
                        holder.atlas_chapter_text.setTextColor(context.getColor(R.color.text_item_unselect1));
                        holder.atlas_chapter.setBackground(null);
                        holder.atlas_chapter.setSelected(true);

                        holder.atlas_chapter_list.setVisibility(View.VISIBLE);
                    }
                } else {
                    selectPosition = position;
                    notifyDataSetChanged();
                }
                hideChapterList();
            });
        }

        @Override
        public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_atlas_new_chatper, parent, false);
            return new ChapterViewHolder(view);
        }

        public class ChapterViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout atlas_chapter;
            public TextView atlas_chapter_text;
            public RecyclerView atlas_chapter_list;
            public ImageView chapter_arrow;

            public ChapterViewHolder(View view) {
                super(view);
                atlas_chapter = view.findViewById(R.id.atlas_chapter);
                atlas_chapter_text = view.findViewById(R.id.atlas_chapter_text);
                atlas_chapter_list = view.findViewById(R.id.atlas_chapter_list);
                chapter_arrow = view.findViewById(R.id.chapter_arrow);
            }

            public void itemUnselect() {
                atlas_chapter_list.setVisibility(View.GONE);
                atlas_chapter_text.setTextColor(context.getColor(R.color.text_item_unselect));
                atlas_chapter.setBackgroundResource(R.color.transparent);
                atlas_chapter.setSelected(false);
            }
        }

    }

    /**
     * Loads a node list from local storage and cleans its names in place on the returned beans.
     * Each call loads again, so changes to one result do not carry over to the next.
     */
    private TextbookBean getLocalData(String uri) {
        TextbookBean localData = TextbookStore.loadTextbook(mContext, uri, mPeriod,
                mSubject, mVersion);
        if (localData != null && localData.nodes != null) {
            for (TextbookNodeBean node : localData.nodes) {
                node.name = node.name.replace("@@", "  ").replace("&amp;", "&");
            }
        }
        return localData;
    }

    /**
     * Filters the textbook to its level-2 grade nodes first.
     */
    private void loadKgGrade(TextbookBean textbook) {
        ArrayList<TextbookNodeBean> nodes = new ArrayList<>();
        for (TextbookNodeBean node : textbook.nodes) {
            if (node.level == 2) {
                nodes.add(node);
            }
        }
        loadKgGrade(nodes);
    }

    /**
     * An empty list keeps the previous gradeVersions. With a saved grade, each grade whose name is
     * contained in curgrade becomes the grade and the focus, and the last match wins: with
     * curgrade '三年级上' and grades '三年级' and '三年级上', it ends on '三年级上'. If the focus URI or name is
     * still empty afterwards, the first grade is taken.
     */
    private void loadKgGrade(List<TextbookNodeBean> nodes) {
        if (!nodes.isEmpty()) {
            gradeVersions = nodes;
        }
        if (!TextUtils.isEmpty(curgrade)) {
            for (int i = 0; i < gradeVersions.size(); i++) {
                String name = gradeVersions.get(i).name;
                if (curgrade.contains(name)) {
                    curgrade = name;
                    selectNodeUri = gradeVersions.get(i).attribute.ruleUri;
                    selectNodeName = gradeVersions.get(i).name;
                }
            }

            if (TextUtils.isEmpty(selectNodeUri) || TextUtils.isEmpty(selectNodeName)) {
                curgrade = gradeVersions.get(0).name;
                selectNodeUri = gradeVersions.get(0).attribute.ruleUri;
                selectNodeName = gradeVersions.get(0).name;
            }
        } else {
            curgrade = gradeVersions.get(0).name;
            selectNodeUri = gradeVersions.get(0).attribute.ruleUri;
            selectNodeName = gradeVersions.get(0).name;
        }
    }

    /**
     * Finds the textbook for mVersion, picks the grade, then builds the chapter list from that
     * grade's local chapters. Without a matching textbook only the header text updates.
     */
    private void loadAtlasData() {
        TextbookBean textBook = TextbookStore.findVersion(textBookVersions, mVersion);
        if (textBook != null) {
            List<TextbookNodeBean> grades = TextbookStore.getGradeNodes(textBook);
            loadKgGrade(grades);
            loadKgChapter(getLocalData(selectNodeUri));
        }
        updateGradeVersionText();
    }

}
