/*
 * Builds and drives the dialog in which a user tags wrong questions with labels, then uploads them
 * or filters the wrong-book list by them. A show method creates the AppDialog and calls initViews,
 * which binds the views and adapters and posts message 2 to a MessageHandler; with the new label
 * setting that message reveals extra rows and calls loadLabelData, whose result (or the asset
 * fallback) returns as message 3 to applyLabels. Item taps fill selectedLabels, and Next and
 * Finish copy them into LabelStorage under currentIndex. Finish then either fetches a filtered
 * list for the DataCallback or uploads every question on an executor, with AddWrongBookCallback
 * handling the reply.
 */
package app.wrongbook.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.Configuration;
import com.google.gson.Gson;
import com.bumptech.glide.Glide;

import lib.base.common.AppDialog;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;
import lib.base.common.io.AssetUtils;
import lib.base.net.http.ApiClient;

import app.upload.InfoUpdateEvent;
import app.res.ColorIds;
import app.res.StyleIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.course.model.GradeListBean;
import app.course.model.ImageBean;
import app.ui.TipDialog;
import lib.base.common.user.AppInfo;
import base.app.util.ExecutorHolder;
import quiz.progress.QuizSession;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错题标签弹窗
 */
public class ErrorLabelDialog {
    /**
     * Used for toasts, runOnUiThread, the handler's looper and the dialog's owner.
     */
    public Activity activity;
    public Context context;
    public AppDialog dialog;
    // 错题标签类型列表
    public RecyclerView gradeRecycler, topicRecycler, knowledgeRecycler, difficultyRecycler, masteryRecycler, reasonRecycler;
    /**
     * Each adapter holds one label row; the five row adapters other than difficulty and mastery
     * feed their highlighted item to LabelStorage in refreshUi.
     */
    public LabelAdapter sourceAdapter, reasonAdapter;
    public LabelAdapter difficultyAdapter, masteryAdapter;
    public LabelAdapter knowledgeAdapter;
    public LabelAdapter topicAdapter;
    public LabelAdapter gradeAdapter;
    public RecyclerView sourceRecycler;
    // 题目列表
    public List<ImageBean> questions;
    // 标签选择集合
    public final ArrayMap<String, String> selectedLabels = new ArrayMap<>();
    // textkey
    public String textKey = "";
    // 旧标签体系下筛选时使用的默认选择项
    public String errorReasonValue = "";
    public String errorSourceValue = "";
    // 文本控件
    public TextView titleText, headerText, countText, editLabelButton, editToggle;
    // 控件
    public TextView prevButton, nextButton, finishButton, addButton;
    public RelativeLayout bottomBar;
    public ImageView closeButton;
    public ImageView loadingView;
    // 页面当前题目图
    public ImageView questionImage;
    public ImageView previewView;
    /**
     * Replaced by a MessageHandler in initViews; the codes used are 0 (tip dialog), 2 (reload
     * labels) and 3 (apply parsed labels).
     */
    public Handler handler = new Handler();
    // 其他数据
    public JSONObject visionJson;
    public String subject;
    public String suiteSessionId;
    public QuizSession suiteHelper;
    // 逻辑控制
    public boolean addEnabled = true;// 添加错题点击事件
    /**
     * Shared by both manage buttons, so toggling one also flips the state the other reads.
     */
    public boolean editMode = false;
    /**
     * The values checked in this class are "screen" (filter), "correct" and "crop".
     */
    public String pageMode;

    /**
     * Index into questions and the key under which LabelStorage keeps that question's labels.
     */
    public int currentIndex = 0;

    /**
     * Either button closes the dialog; only the confirm button goes on to delete.
     */
    private void onDialogClick(Dialog dialog, String labelId, View view) {
        int id = view.getId();
        dialog.dismiss();
        if (id == ViewIds.layout_confirm) {
            deleteLabel(labelId);
        }
    }

    /**
     * 删除标签
     *
     * @param labelId 标签ID
     */
    public final void deleteLabel(String labelId) {
        JSONObject param = new JSONObject();
        try {
            param.put("businessDiversion", "personal");
            // 添加删除的id
            JSONArray idArray = new JSONArray();
            idArray.put(labelId);
            param.put("id", idArray);
            ApiClient.post(context, "/uni/v3/edu/labels/delete", param, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.sendData(null);
                    }
                    if (errorCode == -1) {
                        handler.sendMessage(handler.obtainMessage(0, errorMsg));
                    } else {
                        Log.e("errorDialog", "网络请求失败");
                    }
                }

                @Override
                public void onSuccess(Object data) {
                    handler.sendEmptyMessage(2);
                }
            });
        } catch (JSONException e) {
            Log.w("StudyApp", "swallowed JSONException", e);
        }
    }

    /**
     * 加载错题标签类型
     */
    public final void loadLabelData() {
        JSONObject param = new JSONObject();
        try {
            param.put("businessDiversion", "personal");
            param.put("labeltype", "wrongBook");
            param.put("type", "useCommon");
            param.put("subject", subject);
            param.put("period", Discipline.getPeriod());
            param.put("typename", "all");
            ApiClient.post(context, "/uni/v3/edu/labels/data", param, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.sendData(null);
                    }
                    loadErrorLabelItems();
                    if (errorCode == -1) {
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(0, errorMsg));
                        }
                    } else {
                        CommonUtils.showToast(activity, "数据获取失败，请重试或者终止操作。");
                    }
                }

                @Override
                public void onSuccess(Object data) {
                    if (!(data instanceof JSONObject)) {
                        return;
                    }
                    JSONObject mData = (JSONObject) data;
                    try {
                        if (mData.has("result")) {
                            JSONArray array = mData.getJSONArray("result");
                            Log.d("TAG", "getErrorLabelNew: " + array);
                            Gson gson = new Gson();
                            List<GradeListBean> beanList = Arrays.asList(gson.fromJson(array.toString(), GradeListBean[].class));
                            handler.sendMessage(handler.obtainMessage(3, beanList));
                        }
                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                    }

                }
            });
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
    }


    /**
     * Uses the same "name-grade" text that initViews sets.
     */
    private void updateStudentName() {
        // 更新学生名称
        titleText.setText(AppConfig.studentName + "-" + AppConfig.studentGrade);
    }

    /**
     * A null item, as from an adapter with nothing selected, stores nothing. Neither does the
     * custom item, which only opens the input box.
     */
    public final void applyItem(GradeListBean.GradeInfo info) {
        if (info != null && !TextUtils.equals("id_custom", info.id)) {
            LabelStorage.putLabel(info.type, info.name, currentIndex);
        }
    }

    /**
     * Unregistering stops InfoUpdateEvent delivery once the dialog is closed. previewView is the
     * image view passed to showWithData, hidden here too.
     */
    private void onDismiss(DialogInterface dialog) {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (previewView != null) {
            previewView.setVisibility(View.GONE);
        }
    }


    /**
     * 学生名称更新后刷新标题
     *
     * @param event 包含用户名称的事件
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(InfoUpdateEvent event) {
        if ("studentName".equals(event.getKey())) {
            activity.runOnUiThread(() -> updateStudentName());
        }
    }

    /**
     * 标签适配器接口
     */
    public interface LabelSource {
        default GradeListBean.GradeInfo getAllItem() {
            return new GradeListBean.GradeInfo("id_all", "全部", "errorreason");
        }

        default GradeListBean.GradeInfo getCustomItem() {
            return new GradeListBean.GradeInfo("id_custom", "自定义", "errorreason");
        }
    }

    /**
     * 通用标签适配器
     */
    public class LabelAdapter extends RecyclerView.Adapter<LabelAdapter.LabelViewHolder> implements LabelSource {
        /**
         * Ordered as the All item (when hasAllItem), then the given labels, then the custom item
         * (when hasCustomItem).
         */
        public final List<GradeListBean.GradeInfo> items = new ArrayList<>();
        /**
         * -1 means nothing highlighted, and getSelectedItem then returns null.
         */
        public int selectedIndex = -1;
        public boolean hasAllItem = true;
        public boolean hasCustomItem = true;
        public boolean editable = false;

        /**
         * Matches by name and returns the first hit, or -1. For example, with items [All, A, B,
         * Custom], "B" gives 2 and "C" gives -1.
         */
        public final int findIndexOf(String value) {
            Log.d("TAG", "findIndex: " + value + "-------------> ");
            for (int i = 0; i < items.size(); i++) {
                if (TextUtils.equals(items.get(i).name, value)) {
                    Log.d("TAG", "findIndex: " + value + "-------------> " + i);
                    return i;
                }
            }
            return -1;
        }

        public GradeListBean.GradeInfo getSelectedItem() {
            if (selectedIndex == -1) {
                return null;
            }
            return items.get(selectedIndex);
        }

        public class LabelViewHolder extends RecyclerView.ViewHolder {
            public TextView labelText;
            public ImageView checkIcon;
            public ImageView clearIcon;
            public ImageView deleteIcon;
            public EditText labelInput;
            public GradeListBean.GradeInfo item;
            /**
             * Set by each bind so the click listener knows which row to highlight after recycling.
             */
            public int position;

            public LabelViewHolder(View view) {
                super(view);
                labelText = view.findViewById(ViewIds.tv_label);
                checkIcon = view.findViewById(ViewIds.iv_check);
                clearIcon = view.findViewById(ViewIds.iv_clear);
                deleteIcon = view.findViewById(ViewIds.iv_confirm);
                labelInput = view.findViewById(ViewIds.et_label);

                // The custom item is only highlighted, so bind opens its input box. All is stored
                // as "id_all" instead of its name so a later applySelection removes the type.
                // Every other item stores its name under its type.
                view.setOnClickListener(v -> {
                    // 编辑模式下不响应点击事件
                    if (editable) return;
                    selectedIndex = position;
                    notifyDataSetChanged();
                    if (TextUtils.equals("id_custom", item.id)) {
                        return;
                    }
                    if (TextUtils.equals("id_all", item.id)) {
                        selectedLabels.put(item.type, item.id);
                    } else {
                        selectedLabels.put(item.type, item.name);
                    }
                });

                // The confirm icon's selected state mirrors whether the input is non-empty, and
                // onConfirmClick acts only when it is selected.
                labelInput.addTextChangedListener((AfterTextChangedWatcher) p -> updateConfirmIcon(p));
                clearIcon.setOnClickListener(v -> onDeleteClick(v));
                deleteIcon.setOnClickListener(v -> onConfirmClick(v));
            }

            private void updateConfirmIcon(Editable editable) {
                deleteIcon.setSelected(editable.length() > 0);
            }

            /**
             * The stored selection for this type on the current question is removed at once,
             * before the confirmation dialog is answered.
             */
            private void onDeleteClick(View view) {
                // 移除当前题目该类型的选择
                LabelStorage.removeLabel(currentIndex, item.type);
                // 确认后删除标签
                confirmDeleteLabel(item.id);
            }

            /**
             * Input must be 1 to 32 characters drawn from ASCII letters, digits and U+4E00 to
             * U+9FA5. For example, "abc12" passes and "a b" fails on the space. A name equal to
             * any item in the row, including the All and custom items, is refused. Both refusals
             * return early and leave the input open. After a request, or with empty input, the row
             * goes back to plain text.
             */
            private void onConfirmClick(View view) {
                if (view.isSelected()) {
                    String trim = labelInput.getText().toString().trim();
                    String regex = "^[a-zA-Z0-9\u4E00-\u9FA5]{1,32}+$";
                    Matcher matcher = Pattern.compile(regex).matcher(trim);
                    if (!matcher.find()) {
                        CommonUtils.showToast(activity, "输入应只包含数字、汉字或字母，请重试");
                        return;
                    }
                    // 判断是否重复
                    for (GradeListBean.GradeInfo gradeInfo : items) {
                        if (TextUtils.equals(trim, gradeInfo.name)) {
                            CommonUtils.showToast(activity, "已有相同标签，请检查输入并重试");
                            return;
                        }
                    }
                    addLabel(trim, this.item);
                }
                // 切换状态
                showLabelTextOnly();
            }

            /**
             * The clear icon appears only in edit mode, and never on the All item or an item whose
             * own selected flag is set. The highlight follows selectedIndex, not that flag.
             */
            public void bind(GradeListBean.GradeInfo item, int position) {
                this.item = item;
                this.position = position;

                labelText.setText(item.name);
                // 编辑模式下显示删除图标
                if (editable && !this.item.selected && !TextUtils.equals("id_all", this.item.id)) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    hideEditors();
                }
                boolean isSelected = selectedIndex == position;
                itemView.setSelected(isSelected);
                labelText.setTextColor(context.getColor(isSelected ? ColorIds.text_selected : ColorIds.text_normal));
                // 自定义选中时
                if (this.item.id.equals("id_custom")) {
                    if (isSelected && !editable) {
                        checkIcon.setVisibility(View.GONE);
                        labelText.setVisibility(View.GONE);
                        labelInput.setVisibility(View.VISIBLE);
                        labelInput.requestFocus();
                        deleteIcon.setVisibility(View.VISIBLE);
                        deleteIcon.setSelected(labelInput.getText().length() > 0);
                    } else {
                        showLabelTextOnly();
                    }
                }
            }

            /**
             * 隐藏编辑相关的控件和选中标记，只显示标签文字
             */
            public final void hideEditors() {
                clearIcon.setVisibility(View.GONE);
                labelInput.setVisibility(View.GONE);
                deleteIcon.setVisibility(View.GONE);
                checkIcon.setVisibility(View.GONE);
                labelText.setVisibility(View.VISIBLE);
            }

            /**
             * 恢复普通状态，编辑控件消失，并显示选中标记
             */
            public final void showLabelTextOnly() {
                // Same as hideEditors but with the check icon shown.
                hideEditors();
                checkIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public LabelAdapter.LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_error_label, parent, false);
            return new LabelViewHolder(v);
        }

        @Override
        public void onBindViewHolder(LabelAdapter.LabelViewHolder holder, int position) {
            holder.bind(items.get(position), position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * With no value to preselect, selectedIndex becomes 0 when hasAll is true and otherwise
         * keeps its earlier value.
         */
        public void setItems(List<GradeListBean.GradeInfo> list, boolean hasAll, boolean hasCustom) {
            setItemsWithSelection(list, hasAll, hasCustom, "");
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setItemsWithSelection(List<GradeListBean.GradeInfo> list, boolean hasAll, boolean hasCustom, String selectedValue) {
            items.clear();
            hasAllItem = hasAll;
            hasCustomItem = hasCustom;
            // 有全部
            if (hasAll) {
                items.add(getAllItem());
                selectedIndex = 0;
            }

            items.addAll(list);

            if (hasCustomItem) {
                items.add(getCustomItem());
            }
            // 选中默认项
            if (!TextUtils.isEmpty(selectedValue)) {
                selectedIndex = findIndexOf(selectedValue);
            }

            notifyDataSetChanged();
        }

        /**
         * Rebinding every row shows or hides the clear icons and closes any open custom input.
         */
        public void setEditable(boolean editable) {
            this.editable = editable;
            notifyDataSetChanged();
        }
    }


    /**
     * Gets null when a request fails, and {"result": items} after a successful filter fetch.
     */
    public interface DataCallback {
        void sendData(JSONObject data);
    }

    /**
     * Runs on the activity's main looper and holds the activity weakly, so a message arriving
     * after the activity is collected is dropped.
     */
    public class MessageHandler extends Handler {
        public final WeakReference<Activity> activityRef;

        public MessageHandler(Activity context) {
            super(context.getMainLooper());
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    new TipDialog(activity);
                    break;
                case 2:
                    // Message 2 reloads labels only with the new label setting on; otherwise it
                    // does nothing.
                    if (getConfiguration().errorBookNewLabel) {
                        showHiddenViews();
                        loadLabelData();
                    }
                    break;
                case 3:
                    try {
                        // Message 3 carries the List of GradeListBean built by loadLabelData or
                        // loadErrorLabelItems; any failure while applying it is logged.
                        List<GradeListBean> data = (List<GradeListBean>) msg.obj;
                        applyLabels(data);
                    } catch (Exception e) {
                        Log.e("StudyApp", "exception", e);
                    }
                    break;
            }
        }
    }

    /**
     * Posted on EventBus after a successful add when ErrorBookActivity is in the stack.
     */
    public static class RefreshEvent {
        public RefreshEvent(boolean refresh) {
            this.refresh = refresh;
        }

        public final boolean refresh;

        public boolean isRefresh() {
            return refresh;
        }
    }


    public DataCallback callback;

    /**
     * 设置数据回传
     */
    public void setCallback(DataCallback callback) {
        this.callback = callback;
    }

    // 仅显示弹窗
    public void showSimple(Context mContext, Activity activity, String mode, String sub) {
        dialog = new AppDialog(activity, StyleIds.custom_dialog);
        dialog.setContentView(LayoutIds.dialog_error_label);
        this.subject = sub;
        this.context = mContext;
        this.activity = activity;
        this.pageMode = mode;
        // 必须初始化
        initViews();
        updateTitles();
    }

    // 套卷题目添加错题
    public void showFromSuite(Context mContext, Activity activity, String suiteId, String subject, QuizSession suiteHelper, String mode) {
        dialog = new AppDialog(activity, StyleIds.custom_dialog);
        dialog.setContentView(LayoutIds.dialog_error_label);
        this.context = mContext;
        this.activity = activity;
        this.subject = subject;
        this.pageMode = mode;
        this.suiteHelper = suiteHelper;
        this.suiteSessionId = suiteId;
        int grade = suiteHelper.getScore();
        int subgrade = suiteHelper.getTotal();
        Map<Integer, Map<Integer, JSONObject>> completed = suiteHelper.getCompleted();
        Map<Integer, JSONObject> exists = completed.get(grade);
        if (exists == null || exists.isEmpty()) {
            return;
        }
        JSONObject oldQuestion = exists.get(subgrade);
        if (oldQuestion != null && oldQuestion.has("textkey")) {
            try {
                this.textKey = oldQuestion.getString("textkey");
            } catch (JSONException e) {
                Log.e("StudyApp", "exception", e);
            }
        }
        this.questions = new ArrayList<>();
        // 只展示当前这一道题
        ImageBean question = new ImageBean();
        question.title = suiteHelper.getUserAnswer(grade, subgrade);
        this.questions.add(question);
        initViews();
        updateTitles();
    }

    // 批改
    public void showWithData(Activity activity, List<ImageBean> imageBeans, JSONObject visionJson, ImageView loadingView, String mode, String subject) {
        dialog = new AppDialog(activity, StyleIds.custom_dialog);
        dialog.setContentView(LayoutIds.dialog_error_label);
        this.context = activity;
        this.visionJson = visionJson;
        this.subject = subject;
        this.activity = activity;
        this.questions = imageBeans;
        this.previewView = loadingView;
        this.pageMode = mode;
        initViews();
        questionImage = dialog.findViewById(ViewIds.iv_question);
        questionImage.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.GONE);
        refreshUi();
        updateTitles();
    }

    public void dismiss() {
        Dialog current = dialog;
        // Skips dialogs that were never shown or are already closed.
        if (current != null && current.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Mode "screen" gets the filter header and no count; the other modes show the student in the
     * header when a name is set and the question count when questions exist.
     */
    public final void updateTitles() {
        if ("screen".equals(pageMode)) {
            headerText.setText("筛选错题");
        } else {
            if (!TextUtils.isEmpty(AppConfig.studentName)) {
                headerText.setText("添加标签" + "/" + AppConfig.studentName + "/" + AppConfig.studentGrade);
            } else {
                headerText.setText("添加错题");
            }
            if (questions != null) {
                countText.setText("题目数量:" + (currentIndex + 1) + "/" + questions.size());
            }
        }
        // 添加错题
        if ("correct".equals(pageMode)) {
            // The add button appears in mode "correct" only when the configuration's role is on
            // and a student is selected.
            if (getConfiguration().role && AppConfig.isStudentSelected()) {
                bottomBar.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
            }
        } else if ("crop".equals(pageMode)) {
            countText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 新标签体系下，将服务端和预设数据，应用到成员变量中
     *
     * @param labelList 服务端和预设数据集合
     */
    public final void applyLabels(List<GradeListBean> labelList) {
        // 遍历数据集合
        boolean isScreen = TextUtils.equals(pageMode, "screen");
        Map<String, String> currentDefaultSelection = LabelStorage.getLabels(currentIndex);
        gradeAdapter.setItemsWithSelection(getGradeItems(), isScreen, false, currentDefaultSelection.get("grade"));
        for (GradeListBean labelType : labelList) {
            switch (labelType.gradeName) {
                case "errorreason":
                    // Retyping each reason item makes taps store under "errorreason" whatever type
                    // the server sent.
                    for (int i = 0; i < labelType.grades.size(); i++) {
                        labelType.grades.get(i).type = "errorreason";
                    }
                    reasonAdapter.setItemsWithSelection(labelType.grades, isScreen, true, currentDefaultSelection.get("errorreason"));
                    reasonRecycler.setAdapter(reasonAdapter);
                    break;
                case "errorsource":
                    sourceAdapter.setItemsWithSelection(labelType.grades, isScreen, true, currentDefaultSelection.get("errorsource"));
                    break;
                case "knowledgemodule":
                    knowledgeAdapter.setItemsWithSelection(labelType.grades, isScreen, true, currentDefaultSelection.get("knowledgemodule"));
                    break;
                case "topictype":
                    topicAdapter.setItemsWithSelection(labelType.grades, isScreen, true, currentDefaultSelection.get("topictype"));
                    break;
                case "difficultlevel":
                    difficultyAdapter.setItems(labelType.grades, isScreen, false);
                    break;
                case "mastery":
                    masteryAdapter.setItems(labelType.grades, isScreen, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 从本地标签文件加载错题标签
     */
    public final void loadErrorLabelItems() {
        try {
            String path = "errorLabel/items_" + (TextUtils.isEmpty(subject) ? Discipline.getSubject() : subject) + ".json";
            String json = AssetUtils.readAsset(context, path);
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.getJSONArray("result");
            Log.d("TAG", "getErrorLabelNew: " + array);
            Gson gson = new Gson();
            List<GradeListBean> beanList = Arrays.asList(gson.fromJson(array.toString(), GradeListBean[].class));
            handler.sendMessage(handler.obtainMessage(3, beanList));
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * 显示错题标签详情弹窗
     */
    public final void initViews() {
        handler = new MessageHandler(activity);
        handler.sendEmptyMessage(2);
        //设置弹窗的大小宽高
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // The dialog takes 70% of each screen side; for example, 1920 by 1200 gives 1344 by 840.
        attributes.width = (int) (CommonUtils.getScreenWidth(activity) * 0.7);
        attributes.height = (int) (CommonUtils.getScreenHeight(activity) * 0.7);
        dialog.getWindow().setAttributes(attributes);
        // A finishing activity gets no dialog shown and no EventBus registration, but the views
        // are still bound below.
        if (!activity.isFinishing()) {
            dialog.show();
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
        // 获取视图
        titleText = dialog.findViewById(ViewIds.tv_student_name);
        bottomBar = dialog.findViewById(ViewIds.rl_bottom);
        loadingView = dialog.findViewById(ViewIds.iv_loading);
        addButton = dialog.findViewById(ViewIds.tv_add);
        titleText.setText(AppConfig.studentName + "-" + AppConfig.studentGrade);
        headerText = dialog.findViewById(ViewIds.tv_header);
        countText = dialog.findViewById(ViewIds.tv_count);
        addButton.setOnClickListener(clickListener);
        // 新标签集合,初始化各个标签选择器
        reasonRecycler = dialog.findViewById(ViewIds.rv_error_reason);
        sourceRecycler = dialog.findViewById(ViewIds.rv_error_source);
        knowledgeRecycler = dialog.findViewById(ViewIds.rv_knowledge_module);
        topicRecycler = dialog.findViewById(ViewIds.rv_topic_type);
        difficultyRecycler = dialog.findViewById(ViewIds.rv_difficulty);
        masteryRecycler = dialog.findViewById(ViewIds.rv_mastery);
        gradeRecycler = dialog.findViewById(ViewIds.rv_grade);
        sourceAdapter = new SourceLabelAdapter(this);
        reasonAdapter = new LabelAdapter();
        sourceRecycler.setAdapter(sourceAdapter);
        knowledgeAdapter = new KnowledgeLabelAdapter(this);
        knowledgeRecycler.setAdapter(knowledgeAdapter);
        topicAdapter = new TopicLabelAdapter(this);
        topicRecycler.setAdapter(topicAdapter);
        difficultyAdapter = new LabelAdapter();
        difficultyRecycler.setAdapter(difficultyAdapter);
        masteryAdapter = new LabelAdapter();
        masteryRecycler.setAdapter(masteryAdapter);
        gradeAdapter = new GradeLabelAdapter(this);
        gradeRecycler.setAdapter(gradeAdapter);
        // 底部按钮
        prevButton = dialog.findViewById(ViewIds.tv_previous);
        prevButton.setOnClickListener(clickListener);
        nextButton = dialog.findViewById(ViewIds.tv_next);
        nextButton.setOnClickListener(clickListener);
        finishButton = dialog.findViewById(ViewIds.tv_finish);
        finishButton.setOnClickListener(clickListener);
        editLabelButton = dialog.findViewById(ViewIds.tv_edit_labels);
        editLabelButton.setOnClickListener(clickListener);
        editToggle = dialog.findViewById(ViewIds.tv_manage_labels);
        editToggle.setOnClickListener(clickListener);
        closeButton = dialog.findViewById(ViewIds.iv_close);
        closeButton.setOnClickListener(clickListener);
        // 初始化当前选择
        selectedLabels.clear();
        List<Map<String, String>> storage = LabelStorage.getAllLabels();
        if (!storage.isEmpty()) {
            // 取第一题的选择
            Map<String, String> firstQuestion = storage.get(0);
            Set<String> keys = firstQuestion.keySet();
            for (String key : keys) {
                if ("errorsource".equals(key)) {
                    this.errorSourceValue = firstQuestion.get(key);
                }
                if ("errorreason".equals(key)) {
                    this.errorReasonValue = firstQuestion.get(key);
                }
            }
        }
        // 监听弹窗关闭
        dialog.setOnDismissListener((p) -> onDismiss(p));
    }

    /**
     * One listener serves every button, telling them apart by view id.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        /**
         * 保存标签选择
         *
         * @param type 标签类型
         * @param name 标签名
         */
        private void applySelection(String type, String name) {
            if (TextUtils.equals("id_all", name)) {
                // 全部,移除选择
                LabelStorage.removeLabel(currentIndex, type);
            } else {
                LabelStorage.putLabel(type, name, currentIndex);
            }
        }

        /**
         * 点击完成时需要将状态全部保存
         *
         * @param type 类型
         * @param name 值
         */
        private void applySelectionOnConfirm(String type, String name) {
            if (TextUtils.equals("id_all", name)) {
                // 全部,移除选择
                LabelStorage.removeLabel(currentIndex, type);
            } else {
                LabelStorage.putLabel(type, name, currentIndex);
            }
        }

        @SuppressLint({"NonConstantResourceId", "WrongConstant"})
        @Override
        public void onClick(View view) {
            // Rapid repeated taps are dropped, which also keeps Finish from firing twice.
            if (CommonUtils.isFastClick()) {
                return;
            }
            int id = view.getId();
            if (id == ViewIds.iv_close) {
                // 关闭弹窗
                if (dialog != null) {
                    dialog.dismiss();
                }
            } else if (id == ViewIds.tv_previous) {
                // 上一步
                selectedLabels.clear();
                currentIndex--;
                refreshUi();
            } else if (id == ViewIds.tv_next) {
                // 下一步,保存选择
                selectedLabels.forEach((type, name) -> applySelection(type, name));
                selectedLabels.clear();
                currentIndex++;
                refreshUi();
            } else if (id == ViewIds.tv_finish) {
                // 完成
                selectedLabels.forEach((type, name) -> applySelectionOnConfirm(type, name));
                // 筛选错题
                if ("screen".equals(pageMode)) {
                    // The dialog closes right away, and the fetched list arrives later through the
                    // DataCallback.
                    fetchWrongBooks();
                    dialog.dismiss();
                } else {
                    // The flag is cleared before starting, so further taps do nothing until the
                    // upload's reply resets it.
                    if (addEnabled) {
                        addEnabled = false;
                        startUpload();
                    }
                }
            } else if (id == ViewIds.tv_manage_labels) {
                // 底部标签体系管理
                if (editMode) {
                    editMode = false;
                    editToggle.setText("管理标签");
                    editToggle.setTextColor(context.getColor(ColorIds.text_selected));
                    editToggle.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    editMode = true;
                    editToggle.setText("完成");
                    editToggle.setTextColor(context.getColor(ColorIds.text_normal));
                    editToggle.setTypeface(Typeface.DEFAULT);
                }
                reasonAdapter.setEditable(editMode);
                sourceAdapter.setEditable(editMode);
                knowledgeAdapter.setEditable(editMode);
                topicAdapter.setEditable(editMode);
            } else if (id == ViewIds.tv_edit_labels) {
                // 错题标签管理（旧版）
                if (editMode) {
                    editMode = false;
                    editLabelButton.setText("管理标签");
                    editLabelButton.setTextColor(context.getColor(ColorIds.text_selected));
                    editLabelButton.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    editMode = true;
                    editLabelButton.setText("完成");
                    editLabelButton.setTextColor(context.getColor(ColorIds.text_normal));
                    editLabelButton.setTypeface(Typeface.DEFAULT);
                }
            }
        }
    };

    /**
     * 点击上一页、下一页，动态更新页面上相关的数据
     */
    public final void refreshUi() {
        if ("crop".equals(pageMode)) {
            countText.setText("题目数量:" + (currentIndex + 1) + "/" + questions.size());
        }
        questionImage.setImageBitmap(questions.get(currentIndex).bitmap);
        if (currentIndex == 0) {
            prevButton.setVisibility(View.GONE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        if (currentIndex == questions.size() - 1) {
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
        applyItem(gradeAdapter.getSelectedItem());
        applyItem(topicAdapter.getSelectedItem());
        applyItem(knowledgeAdapter.getSelectedItem());
        applyItem(sourceAdapter.getSelectedItem());
        applyItem(reasonAdapter.getSelectedItem());
    }

    /**
     * 添加错题，异步处理错题的上传
     */
    public final void startUpload() {
        loadingView.setVisibility(View.VISIBLE);
        Glide.with(activity).asGif().override(300, 300).load(DrawableIds.loading_gif).centerCrop().into(loadingView);
        ExecutorHolder.getExecutor().execute(() -> uploadWrongBook());
    }

    /**
     * 上传错题
     */
    private void uploadWrongBook() {
        JSONObject params;
        try {
            params = buildSubmitJson();
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
            params = null;
        }
        if (params == null) {
            addEnabled = true;
            activity.runOnUiThread(() -> hideProgress());
            return;
        }
        ApiClient.post(activity, "/uni/v3/edu/wrong-books/tie", params, new AddWrongBookCallback(this));
    }

    private void hideProgress() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * 获取年级数据集合
     */
    public final List<GradeListBean.GradeInfo> getGradeItems() {
        long t = System.currentTimeMillis();
        List<GradeListBean.GradeInfo> list = new ArrayList<>();
        switch (Discipline.getPeriod()) {
            case "primary":
                list.add(new GradeListBean.GradeInfo("一年级"));
                list.add(new GradeListBean.GradeInfo("二年级"));
                list.add(new GradeListBean.GradeInfo("三年级"));
                list.add(new GradeListBean.GradeInfo("四年级"));
                list.add(new GradeListBean.GradeInfo("五年级"));
                list.add(new GradeListBean.GradeInfo("六年级"));
                break;
            case "middle":
                list.add(new GradeListBean.GradeInfo("七年级"));
                list.add(new GradeListBean.GradeInfo("八年级"));
                list.add(new GradeListBean.GradeInfo("九年级"));
                break;
            case "high":
                list.add(new GradeListBean.GradeInfo("高一年级"));
                list.add(new GradeListBean.GradeInfo("高二年级"));
                list.add(new GradeListBean.GradeInfo("高三年级"));
                break;
            default:
                break;
        }
        Log.e("ErrorLabelViewHolder", "getGradeItemList: time consume: --------- " + (System.currentTimeMillis() - t));
        return list;
    }

    /**
     * 构建提交错题的参数，在后台线程中调用
     */
    public final JSONObject buildSubmitJson() throws JSONException {
        JSONObject param = new JSONObject();
        if (!"".equals(AppConfig.studentUserId) && getConfiguration().role && AppConfig.isStudentSelected()) {
            param.put("studentuserid", AppConfig.studentUserId);
        } else {
            param.put("studentuserid", AppInfo.getUserId(activity));
        }
        param.put("subject", subject);
        param.put("period", Discipline.getPeriod());
        if (visionJson != null) {
            param.put("visionjson", visionJson);
        }
        JSONArray wrongbooks = new JSONArray();
        param.put("wrongbooks", wrongbooks);
        for (int i = 0; i < questions.size(); i++) {
            JSONObject wrongBook = new JSONObject();
            wrongBook.put("base64", questions.get(i).title);
            wrongBook.put("notracebase64", questions.get(i).subtitle);
            wrongBook.put("suitesessionid", suiteSessionId);
            // The section index adds the extra scores of every earlier score, then the session's
            // total. For example, score 2, extra scores {0: 5, 1: 3} and total 1 give 5 + 3 + 1 =
            // 9. Without a session it is "0".
            if (suiteHelper != null) {
                int score = suiteHelper.getScore();
                Map<Integer, Integer> extraScores = suiteHelper.getExtraScores();
                int total = 0;
                for (int j = 0; j < score; j++) {
                    total += extraScores.get(j);
                }
                total += suiteHelper.getTotal();
                wrongBook.put("sectionindex", String.valueOf(total));
            } else {
                wrongBook.put("sectionindex", "0");
            }
            wrongBook.put("textkey", textKey);
            // 当前题目的标签选择
            Map<String, String> defaultSelection = LabelStorage.getLabels(i);
            for (String key : defaultSelection.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    wrongBook.put(key, defaultSelection.get(key));
                }
            }
            // 题目位置
            JSONArray traceArr = new JSONArray();
            for (int point : questions.get(i).colors) {
                traceArr.put(point);
            }
            // "baseloc" is sent only when the question has at least one value in colors.
            if (traceArr.length() > 0) {
                wrongBook.put("baseloc", traceArr);
            }
            wrongBook.put("pageindex", 0);
            wrongbooks.put(wrongBook);
        }
        return param;
    }

    /**
     * 按所选标签筛选错题
     */
    public final void fetchWrongBooks() {
        try {
            if (!getConfiguration().errorBookNewLabel) {
                // 如果是旧错题体系，插入两个筛选项的值
                LabelStorage.putLabel("errorsource", this.errorSourceValue, currentIndex);
                LabelStorage.putLabel("errorreason", this.errorReasonValue, currentIndex);
            }
            // 需要添加筛选
            StringBuilder sb = new StringBuilder();
            sb.append("/uni/v3/edu/wrong-books?page=0&size=100");
            sb.append("&subject=").append(URLEncoder.encode(subject == null ? "" : subject, "UTF-8"));
            sb.append("&period=").append(URLEncoder.encode(Discipline.getPeriod(), "UTF-8"));
            // 取出默认选择
            Map<String, String> selections = LabelStorage.getLabels(0);
            for (String key : selections.keySet()) {
                String selection = selections.get(key);
                if (!TextUtils.isEmpty(selection)) {
                    sb.append("&").append(mapLabelKey(key)).append("=").append(URLEncoder.encode(selection, "UTF-8"));
                }
            }
            ApiClient.get(activity, sb.toString(), new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.sendData(null);
                    }
                    CommonUtils.showToast(activity, errorMsg);
                }

                @Override
                public void onSuccess(Object data) {
                    // With no callback set, or a non-JSON reply, the result is dropped.
                    if (callback == null || !(data instanceof JSONObject)) {
                        return;
                    }
                    JSONObject json = new JSONObject();
                    try {
                        // If the reply has no "items" array, optJSONArray gives null and put
                        // removes the key, so the callback gets an empty object.
                        json.put("result", ((JSONObject) data).optJSONArray("items"));
                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                    }
                    callback.sendData(json);
                }
            });
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * 将Json中存放的key和服务端接收字段进行映射
     */
    public final String mapLabelKey(String key) {
        switch (key) {
            case "subtypecmd":
                return "subTypeCmd";
            case "errorsource":
                return "errorSource";
            case "errorreason":
                return "errorReason";
            case "knowledgemodule":
                return "knowledgeModule";
        }
        return key;
    }

    /**
     * 添加自定义标签
     *
     * @param labelName 标签名
     * @param gradeInfo 所属标签类型的项
     */
    public final void addLabel(String labelName, GradeListBean.GradeInfo gradeInfo) {
        JSONObject param = new JSONObject();
        try {
            param.put("businessDiversion", "personal");
            param.put("labeltype", "wrongBook");
            param.put("iscommon", "false");
            param.put("labelname", labelName);
            param.put("typename", gradeInfo.type);
            param.put("period", Discipline.getPeriod());
            param.put("subject", subject);
            ApiClient.post(context, "/uni/v3/edu/labels/add", param, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.sendData(null);
                    }
                    if (errorCode == -1) {
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(0, errorMsg));
                        }
                    } else {
                        CommonUtils.showToast(activity, "请求数据返回异常。");
                    }
                }

                @Override
                public void onSuccess(Object data) {
                    // 添加成功后保存选择并刷新标签
                    LabelStorage.putLabel(gradeInfo.type, labelName, currentIndex);
                    handler.sendEmptyMessage(2);
                }
            });
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * 删除错题
     *
     * @param labelId 错题ID，为空时取当前题目已保存的ID
     */
    public void deleteWrongBook(String labelId) {
        JSONObject params = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            if ("".equals(labelId)) {
                // suiteHelper不能为空！
                Map<Integer, Map<Integer, String>> drafts = suiteHelper.getDrafts();
                Map<Integer, String> exists = drafts.get(suiteHelper.getScore());
                ids.put(0, exists.get(suiteHelper.getTotal()));
            } else {
                ids.put(0, labelId);
            }
            params.put("ids", ids);
            ApiClient.request(activity, "DELETE", "/uni/v3/edu/wrong-books", params, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (errorCode == -1) {
                        activity.runOnUiThread(() -> showTipDialog());
                    } else {
                        CommonUtils.showToast(activity, errorMsg);
                    }
                }

                @Override
                public void onSuccess(Object data) {
                    CommonUtils.showToast(activity, "删除成功");
                    // Clears the draft of the section that is current when the reply arrives (a
                    // dialog opened on a correction's question; the wrong-book list has none).
                    if (suiteHelper != null) {
                        suiteHelper.clearDraft(suiteHelper.getScore(), suiteHelper.getTotal());
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * 显示提示弹窗
     */
    private void showTipDialog() {
        new TipDialog(activity);
    }

    /**
     * 显示确定删除错题标签弹窗
     */
    public final void confirmDeleteLabel(String labelId) {
        Dialog deleteDialog = new AppDialog(activity, StyleIds.custom_dialog);
        deleteDialog.setCancelable(false);
        deleteDialog.setContentView(LayoutIds.dialog_confirm);
        ((TextView) deleteDialog.findViewById(ViewIds.tv_cancel)).setText("取消");
        ((TextView) deleteDialog.findViewById(ViewIds.tv_confirm)).setText("确定");
        ((TextView) deleteDialog.findViewById(ViewIds.tv_message)).setText("确定删除此标签吗？");
        View.OnClickListener onClickListener = (v) -> onDialogClick(deleteDialog, labelId, v);
        deleteDialog.findViewById(ViewIds.layout_cancel).setOnClickListener(onClickListener);
        deleteDialog.findViewById(ViewIds.layout_confirm).setOnClickListener(onClickListener);
        deleteDialog.show();
    }

    /**
     * 显示新标签体系下的隐藏控件
     */
    public final void showHiddenViews() {
        // 编辑标签按钮需要隐藏
        dialog.findViewById(ViewIds.tv_edit_labels).setVisibility(View.GONE);
        dialog.findViewById(ViewIds.rv_knowledge_module).setVisibility(View.VISIBLE);
        dialog.findViewById(ViewIds.label_title_knowledge).setVisibility(View.VISIBLE);
        dialog.findViewById(ViewIds.rv_topic_type).setVisibility(View.VISIBLE);
        dialog.findViewById(ViewIds.label_title_topic).setVisibility(View.VISIBLE);
        dialog.findViewById(ViewIds.rv_grade).setVisibility(View.VISIBLE);
        dialog.findViewById(ViewIds.label_title_grade).setVisibility(View.VISIBLE);
        dialog.findViewById(ViewIds.tv_manage_labels).setVisibility(View.VISIBLE);
    }

    /**
     * Reads the configuration through reflection, calling a static getConfiguration on the
     * application class named in the string. Any failure is logged and gives null.
     */
    public final Configuration getConfiguration() {
        try {
            Class<?> appClass = Class.forName("edu.zenveza.learningmachineandroidapp.App");
            return (Configuration) appClass.getMethod("getConfiguration").invoke(null);
        } catch (Exception e) {
            Log.w("StudyApp", "getConfiguration 反射失败（release 混淆是否又丢了 keep？）", e);
            return null;
        }
    }
}
