/*
 * Shows one section of a cached quiz session as editable rows and writes each edit back into that
 * section's JSON. readArguments turns the fragment arguments into a user id, session id, page
 * index and section index, and loadExercise uses them to find the session in QuizSessionCache. It
 * prefers the session's flagged copy of the section over the plain copy, then builds an
 * EditAdapter over it. The adapter turns the stem, asks and answers into rows with LaTeX editors.
 * Text watchers and the insert and delete buttons change both the rows and sectionData, and each
 * change passes a fresh deep copy to the session through addFlagged.
 */
package app.exercise.editor;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.graph.view.ViewHost;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.google.gson.Gson;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import edu.zenveza.shared.correct.bean.AskAnswerBean;

import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import lib.base.common.util.CommonUtils;
import app.geometry.GeometryFragment;
import app.latex.FormulaWrapper;
import base.ui.widget.keyboard.KeyboardUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

/**
 * Keeps the shown section and its session in fields that the inner adapter reads and writes
 * directly, such as sectionData, exercise, sectionOriginalUrl and editedData. Calls must follow
 * the order onCreateView, onViewCreated, readArguments, loadExercise, showContent, because each
 * step uses fields set by the one before it.
 */
public class ExerciseEditFragment extends Fragment {


    /**
     * Page and section last shown successfully. Both are null while nothing is shown, so the next
     * loadExercise call always rebuilds the rows.
     */
    public RecyclerView recyclerView;
    public EditAdapter adapter;
    public Integer lastPageIndex = null;
    public Integer lastSectionIndex = null;

    /**
     * Set in onCreateView. Glide uses it when it loads the original section image and when it
     * measures the screen width.
     */
    public Context context;

    /**
     * Holds the child geometry fragment. It is hidden whenever the section has no figure or no
     * data.
     */
    public FrameLayout figureContainer;
    public GeometryFragment figureFragment;
    /**
     * Shown only when the session has neither a flagged copy nor a plain copy of the requested
     * section.
     */
    public RelativeLayout emptyView;


    /**
     * Child manager taken in onViewCreated. showFigure needs it, so figures can only be shown once
     * the view exists.
     */
    public FragmentManager fragmentManager;
    /**
     * Session found in the cache. Every recorded edit reaches it through addFlagged, together with
     * the session's current score and total.
     */
    public QuizSession exercise;
    /**
     * Working JSON of the section. The adapter changes it in place on every edit, insert or
     * delete.
     */
    public JSONObject sectionData;
    /**
     * Replaced with an empty builder each time an adapter is built.
     */
    public StringBuilder textBuffer;

    /**
     * Both flags are reset to false each time an adapter is built.
     */
    public boolean hasAnswerField;
    public boolean hasAskField;

    public Map<Integer, String> indexLabels = new HashMap<>();
    /**
     * Receives the context in onCreateView and a host fragment manager in applySettings.
     */
    public ViewHost renderer = new ViewHost();
    /**
     * Empty when the section has no sectionoriginalurl. Any other value makes the stem row show
     * that image in place of an editor.
     */
    public String sectionOriginalUrl;
    /**
     * Most recent deep copy of sectionData handed to the session. It is rebuilt by reparsing
     * sectionData's JSON text, so later edits to sectionData do not change a copy already handed
     * over.
     */
    public JSONObject editedData = new JSONObject();

    /**
     * Clears focus from the editors of the holder bound most recently. It needs showContent to
     * have run first, because that is where adapter is assigned.
     */
    public void clearAdapterFocus() {
        adapter.clear();
    }

    /**
     * Copies the four bundle values into a JSON parameter object and passes it to loadExercise.
     * Without arguments, nothing is loaded and the list stays empty.
     */
    public final void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // The anonymous subclass fills itself in an instance initializer. Any
                // JSONException thrown by put there is caught below.
                JSONObject arg = new JSONObject() {
                    {
                        put("userid", bundle.getString("userid"));
                        put("sessionid", bundle.getString("sessionid"));
                        put("pageindex", bundle.getInt("pageindex"));
                        put("sectionindex", bundle.getInt("sectionindex"));
                    }
                };
                loadExercise(arg);
            } catch (JSONException e) {
                Log.e("DaldeRa", "exception", e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the adapter and Glide need a context long after this call
        // returns.
        context = getContext();
        renderer.setContext(context);
        return inflater.inflate(LayoutIds.fragment_exercise_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before readArguments, so the LaTeX library is ready before any row sets LaTeX text.
        AjLatexMath.init(context);
        // A child manager is used because the geometry fragment is nested inside this fragment's
        // own layout.
        fragmentManager = getChildFragmentManager();
        recyclerView = view.findViewById(ViewIds.recycler_view);
        figureContainer = view.findViewById(ViewIds.figure_container);
        emptyView = view.findViewById(ViewIds.empty_view);
        // Comes last because loading uses recyclerView, emptyView and figureContainer, which are
        // found just above.
        readArguments();
    }

    /**
     * Rebuilds the rows only when the arguments differ from what is shown. The Integer fields are
     * unboxed, so the indices are compared by value. The session is compared by reference, so a
     * different session object in the cache also forces a rebuild. If the cache has no such
     * session, exercise becomes null and the views and last indices keep their old values.
     */
    public void loadExercise(JSONObject param) {
        try {
            String userid = param.getString("userid");
            String sessionid = param.getString("sessionid");
            int index = param.getInt("pageindex");
            int section = param.getInt("sectionindex");
            // Reloads when the session, the page or the section changes. Null indices mean nothing
            // is shown, which forces a reload.
            if (lastPageIndex == null || lastSectionIndex == null || lastPageIndex != index || lastSectionIndex != section
                    || exercise != QuizSessionCache.find(userid, sessionid)) {
                exercise = QuizSessionCache.find(userid, sessionid);
                if (exercise != null) {
                    // A flagged copy holds earlier edits of this page and section. Reopening a
                    // section edited before therefore shows the edited text instead of the plain
                    // copy.
                    sectionData = exercise.copySection(index, section);
                    JSONObject savedAnswer = exercise.getFlagged(index, section);
                    if (savedAnswer != null) {
                        sectionData = savedAnswer;
                    }
                    if (sectionData != null) {
                        showContent(sectionData);
                        emptyView.setVisibility(View.GONE);
                        // Recording the indices makes a repeat call with the same arguments and
                        // the same session do nothing.
                        lastPageIndex = index;
                        lastSectionIndex = section;
                    } else {
                        // Clearing the indices makes sure the next call tries to load again rather
                        // than being skipped.
                        lastPageIndex = null;
                        lastSectionIndex = null;
                        emptyView.setVisibility(View.VISIBLE);
                        figureContainer.setVisibility(View.GONE);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
    }

    /**
     * Returns true whenever figure is non-null, since hasFigure is set after the try and a failed
     * transaction still counts. The first call creates the geometry fragment with this fragment's
     * arguments and adds it synchronously with commitNow. Later calls show the existing instance
     * and pass the figure to drawProcedureFigure.
     */
    public final boolean showFigure(JSONArray figure) {
        boolean hasFigure = false;
        if (figure != null) {
            try {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                figureContainer.setVisibility(View.VISIBLE);
                if (figureFragment == null) {
                    figureFragment = new GeometryFragment();
                    figureFragment.setProcedure(true);
                    Bundle bundle = getArguments();
                    figureFragment.setArguments(bundle);
                    transaction.add(ViewIds.figure_container, figureFragment);
                    transaction.commitNow();
                } else {
                    transaction.show(figureFragment);
                    transaction.commit();
                    figureFragment.drawProcedureFigure(figure);
                }
            } catch (Exception e) {
                Log.e("DaldeRa", "exception", e);
            }
            hasFigure = true;
        }
        return hasFigure;
    }

    /**
     * Builds a new adapter and layout manager for each section, so row state and focusedPosition
     * start fresh. It also scrolls back to the first row.
     */
    public final void showContent(JSONObject sectionData) {
        if (recyclerView != null) {
            recyclerView.removeAllViews();
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        adapter = new EditAdapter(getActivity(), sectionData);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Takes the AndroidX fragment manager for the renderer. This is a different type from the
     * framework FragmentManager that hosts the figure.
     */
    public void applySettings(androidx.fragment.app.FragmentManager host) {
        renderer.setHost(host);
    }


    /**
     * 练习编辑适配器
     */
    public class EditAdapter extends RecyclerView.Adapter<EditViewHolder> {
        /**
         * Rows in display order. When the section has a stem, one stem row comes first. After it
         * comes one row per ask, holding question and/or answer keys, or, when there are no asks,
         * one answer-only row per answer.
         */
        public List<JSONObject> items;
        /**
         * Number of stem rows, which is 0 or 1 because the constructor adds at most one. It is
         * subtracted from adapter positions to index the ask and answer arrays. For example,
         * position 2 with one stem row maps to entry 1.
         */
        public int stemCount;
        /**
         * Last position whose text changed. It starts at 0, so the first row gets the focused
         * background until an edit happens.
         */
        public int focusedPosition;
        public Context context;
        /**
         * Holder bound most recently, not necessarily the one holding focus. clear uses it.
         */
        public EditViewHolder focusedHolder;
        /**
         * 1-based number of the row being bound. It is reset to 0 at the stem row and used for the
         * numbered titles.
         */
        public int questionIndex;
        /**
         * blankPlaceholder is three characters long: two braces around one character. That is why
         * the select branch skips start + 3 characters to reach the options.
         */
        public final String stemKey = "stem",
                answerKey = "answer",
                questionKey = "question",
                blankPlaceholder = "{\u9f17}";

        /**
         * Answers come from useranswer when present, otherwise from answer, otherwise an empty
         * array. A stem without a type object throws before any row is added, so the list stays
         * empty and stemCount stays 0. Building the stem also shows or hides the figure container
         * as a side effect.
         */
        public EditAdapter(Context context, JSONObject sectionData) {
            this.context = context;
            this.items = new ArrayList<>();
            try {
                textBuffer = new StringBuilder();
                hasAnswerField = false;
                hasAskField = false;
                JSONArray answers = sectionData.has("useranswer") ?
                        sectionData.getJSONArray("useranswer") : (
                        sectionData.has("answer") ?
                                sectionData.getJSONArray("answer") : new JSONArray());
                sectionOriginalUrl = sectionData.has("sectionoriginalurl") ? sectionData.getString("sectionoriginalurl") : "";
                if (sectionData.has(stemKey)) {
                    JSONObject stem = sectionData.getJSONObject(stemKey);
                    // The container is hidden otherwise, so a figure from a previously shown
                    // section does not stay on screen.
                    if (stem.has("figure")) {
                        showFigure(stem.getJSONArray("figure"));
                    } else {
                        figureContainer.setVisibility(View.GONE);
                    }
                    // 题目分类
                    JSONObject type = sectionData.getJSONObject("type");
                    String category = type.getString("content");
                    String title = stem.has("text") ? stem.getString("text") : "";
                    // srctext takes precedence over the stem text. The stem watcher writes back to
                    // srctext in the same order.
                    if (type.has("srctext")) {
                        title = type.getString("srctext");
                    }
                    // 查找占位符的位置
                    int start = title.indexOf(blankPlaceholder);
                    // For select questions, "( )" marks where the answer goes. Without a
                    // placeholder, "( )" is inserted before the first \option, so "Pick one\option
                    // A.1" becomes "Pick one( )" followed by a new line "A.1". With a placeholder,
                    // the text before it is kept, "( )" is added, and the options after the
                    // placeholder are split below.
                    if ("select".equals(category)) {
                        // 选择题专用的格式转义
                        String text = start == -1 ? title.substring(0, title.length()) : title.substring(0, start);
                        if(start == -1){
                            text = text.replaceFirst("\\\\option", "( )\\\\option");
                        }else{
                            text += "( )";
                        }
                        StringBuilder buffer = new StringBuilder();
                        buffer.append(FormulaWrapper.wrapFormulas(text.replaceAll("\\\\option", "\n"))).append("\n");
                        List<String> symbols = new ArrayList<>();
                        symbols.add("A.");
                        symbols.add("B.");
                        symbols.add("C.");
                        symbols.add("D.");
                        symbols.add("E.");
                        // 拼接占位符之后的选项文本
                        if (start >= 0) {
                            String substring = title.substring(start + 3).replace("\\option", "\n");
                            int i = 0;
                            while (true) {
                                String value = "";
                                while (i < substring.length() - 1) {
                                    char c = substring.charAt(i);
                                    i++;
                                    // An option marker such as "B." starts a new line.
                                    if (symbols.contains("" + c + substring.charAt(i)) && !value.isEmpty()) {
                                        buffer.append(FormulaWrapper.wrapFormulas(value) + "\n");
                                        value = "";
                                    }
                                    value += c;
                                }
                                if (substring.length() > 0) {
                                    value += substring.charAt(substring.length() - 1);
                                }
                                if (!"".equals(value)) {
                                    String formula = FormulaWrapper.wrapFormulas(value);
                                    buffer.append(formula + "\n");
                                }
                                break;
                            }
                        }
                        // The stem row keeps the builder itself under the stem key. The other
                        // branches store a wrapped string instead.
                        this.items.add(new JSONObject().put(stemKey, buffer));
                        addItems(stem, answers);
                    } else if ("fill".equals(category)) {
                        // For fill questions, every placeholder becomes an underlined LaTeX blank,
                        // and each \option becomes a line break.
                        String newText = title.replaceAll("\\{\u9f17\\}", "\\\\underline{(\\\\qquad\\\\qquad)}").replaceAll("\\\\option", "\n");
                        StringBuilder buffer = new StringBuilder();
                        buffer.append(FormulaWrapper.wrapFormulas(newText)).append("\n");
                        this.items.add(new JSONObject().put(stemKey, buffer));
                        addItems(stem, answers);
                    } else {
                        String newText = title.replaceAll("\\\\option", "\n");
                        this.items.add(new JSONObject().put(stemKey, FormulaWrapper.wrapFormulas(newText)));
                        addItems(stem, answers);
                    }
                }
                // Only the stem row carries the stem key, so this count ends at 0 or 1.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).has(stemKey)) {
                        stemCount += 1;
                    }
                }
            } catch (Exception e) {
                Log.e("DaldeRa", "exception", e);
            }
        }


        /**
         * 按小问把问题和答案加入列表
         *
         * @param stem    题干数据
         * @param answers 答案列表
         */

        public final void addItems(JSONObject stem, JSONArray answers) {
            try {
                // Asks and answers are paired by index. An ask with no answer at the same index
                // gets no answer key, and an ask without questiontext gets no question key. A
                // JSONException part way through keeps the rows added before it.
                if (stem.has("ask")) {
                    JSONArray data = stem.getJSONArray("ask");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = new JSONObject();
                        if (data.getJSONObject(i).has("questiontext")) {
                            String question = data.getJSONObject(i).getString("questiontext");
                            item.put(questionKey, FormulaWrapper.wrapFormulas(question));
                        }
                        if (answers.length() > i) {
                            JSONObject answer = answers.getJSONObject(i);
                            StringBuilder builder = buildAnswerText(answer.getJSONArray("askanswer"));
                            item.put(answerKey, builder);
                        }
                        items.add(item);
                    }
                } else {
                    for (int i = 0; i < answers.length(); i++) {
                        JSONObject answer = answers.getJSONObject(i);
                        StringBuilder buffer = buildAnswerText(answer.getJSONArray("askanswer"));
                        items.add(new JSONObject().put(answerKey, buffer));
                    }
                }
            } catch (JSONException e) {
                Log.e("DaldeRa", "exception", e);
            }
        }


        /**
         * 把答案列表拼接成文本
         *
         * @param answer 答案列表
         * @return 拼接后的答案文本
         */

        public final StringBuilder buildAnswerText(JSONArray answer) {
            StringBuilder builder = new StringBuilder();
            try {
                // The first entry decides the layout. If it has a column, the whole array is
                // treated as a grid; an empty array throws here and the method returns an empty
                // builder. In a grid, cells are sorted by row and then column. Cells in the same
                // row are followed by three spaces, and a new row starts with a line break. For
                // example, cells (0,0) a, (0,1) b and (1,0) c give "a   b   " then a line break
                // then "c", before formula wrapping.
                if (answer.getJSONObject(0).has("column")) {
                    Gson gson = new Gson();
                    List<AskAnswerBean> askAnswerBeans = Arrays.asList(gson.fromJson(answer.toString(), AskAnswerBean[].class));
                    askAnswerBeans.sort((o1, o2) -> o1.row == o2.row ? o1.column - o2.column : o1.row - o2.row);
                    int row = 0;
                    for (int i = 0; i < askAnswerBeans.size(); i++) {
                        AskAnswerBean item = askAnswerBeans.get(i);
                        if (item.row == row) {
                            builder.append(FormulaWrapper.wrapFormulas(item.text.replaceAll("\\\\option", "")));
                            builder.append("   ");
                        } else {
                            builder.append("\n");
                            builder.append(FormulaWrapper.wrapFormulas(item.text.replaceAll("\\\\option", "")));
                            row = item.row;
                        }
                    }
                } else {
                    // Without columns, each entry's text goes on its own line, with a trailing
                    // line break. A missing text gives an empty line.
                    for (int i = 0; i < answer.length(); i++) {
                        JSONObject item = answer.getJSONObject(i);
                        String text = item.has("text") ? item.getString("text") : "";
                        builder.append(FormulaWrapper.wrapFormulas(text));
                        builder.append("\n");
                    }
                }
            } catch (JSONException e) {
                Log.e("DaldeRa", "exception", e);
            }
            return builder;
        }

        /**
         * All rows use the same layout because no view type is defined. onBindViewHolder then
         * shows or hides widgets for each kind of row.
         */
        @Override
        public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_exercise_edit, parent, false);
            return new EditViewHolder(view);
        }

        /**
         * Configures one row by its keys: stem, question, or answer only. Its watchers and button
         * listeners capture the position bound here. For an edit, the title text decides which
         * part of sectionData receives it, and each changed edit stores a snapshot in the session.
         */
        @Override
        public void onBindViewHolder(EditViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            JSONObject item = items.get(position);
            // Each bind replaces the row's watchers before its texts are set, so they hold the
            // position bound last.
            holder.questionEditor.removeTextChangedListener(holder.questionWatcher);
            holder.answerEditor.removeTextChangedListener(holder.answerWatcher);
            // Tracks the last bound holder so clear can drop focus from its editors.
            focusedHolder = holder;
            // A listener is registered on each bind. When the keyboard hides, it clears focus from
            // the editors of the holder captured here.
            KeyboardUtils
                    .attach(getActivity())
                    .setKeyboardVisibilityListener(new KeyboardUtils.KeyboardVisibilityListener() {
                        @Override
                        public void onKeyboardShow() {

                        }

                        @Override
                        public void onKeyboardHide() {
                            // 收起键盘
                            holder.questionEditor.clearFocus();
                            holder.answerEditor.clearFocus();
                        }
                    });
            try {
                if (item.has(stemKey)) {
                    // In image mode the stem row hides every editing widget and shows the original
                    // image at full screen width. The height keeps the image's aspect ratio: an
                    // 800 by 400 image on a 1080-pixel-wide screen gets 1080 × 400 / 800 = 540
                    // pixels.
                    if (!"".equals(sectionOriginalUrl)) {
                        holder.figureView.setVisibility(View.VISIBLE);
                        holder.toggleButton.setVisibility(View.GONE);
                        holder.titleView.setVisibility(View.GONE);
                        holder.deleteButton.setVisibility(View.GONE);
                        holder.insertButton.setVisibility(View.GONE);

                        holder.questionEditor.setVisibility(View.GONE);

                        holder.answerIcon.setVisibility(View.GONE);
                        holder.answerTitleView.setVisibility(View.GONE);
                        holder.answerEditor.setVisibility(View.GONE);
                        holder.divider.setVisibility(View.GONE);
                        Glide
                                .with(ExerciseEditFragment.this.context)
                                .load(sectionOriginalUrl)
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                        ViewGroup.LayoutParams params = holder.figureView.getLayoutParams();
                                        params.height = CommonUtils.getScreenWidth(ExerciseEditFragment.this.context) * resource.getIntrinsicHeight() / resource.getIntrinsicWidth();
                                        holder.figureView.setLayoutParams(params);
                                        holder.figureView.setImageDrawable(resource);
                                    }
                                });
                    } else {
                        holder.figureView.setVisibility(View.GONE);
                        holder.insertButton.setVisibility(View.GONE);
                        holder.toggleButton.setVisibility(View.VISIBLE);
                        holder.answerIcon.setVisibility(View.GONE);
                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.questionEditor.setVisibility(View.VISIBLE);
                        holder.answerTitleView.setVisibility(View.GONE);
                        holder.answerEditor.setVisibility(View.GONE);
                        holder.divider.setVisibility(View.GONE);
                        holder.deleteButton.setVisibility(View.GONE);
                        // Question numbering restarts at the stem row, and question or answer rows
                        // are numbered by their position after the stem rows.
                        questionIndex = 0;
                        // The question watcher checks for this title text to route edits to the
                        // stem.
                        holder.titleView.setText("题干");
                        String question = item.getString(stemKey);
                        // The placeholder character is removed before display, so it never shows
                        // in the editor.
                        holder.questionEditor.setLatexText(question.replaceAll("\u9f17", ""), 0x1f4);
                    }
                } else if (item.has(questionKey)) {
                    // Example: with one stem row, position 1 gives question 1. When exactly one
                    // non-stem row exists, the titles carry no number.
                    questionIndex = position - stemCount + 1;
                    holder.answerTitleView.setVisibility(View.GONE);
                    holder.answerEditor.setVisibility(View.GONE);
                    holder.answerIcon.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);

                    if (items.size() - stemCount == 1) {
                        holder.titleView.setText("问题");
                    } else {
                        holder.titleView.setText("问题" + CommonUtils.toChineseNumber(questionIndex));
                    }
                    String question = item.getString(questionKey);
                    holder.questionEditor.setLatexText(question.replaceAll("\u9f17", ""), 0x1f4);
                    // The second editor is shown only when the ask had an answer at the same
                    // index.
                    if (item.has(answerKey)) {
                        holder.answerTitleView.setVisibility(View.VISIBLE);
                        holder.answerEditor.setVisibility(View.VISIBLE);
                        holder.answerIcon.setVisibility(View.VISIBLE);
                        holder.divider.setVisibility(View.VISIBLE);

                        if (items.size() - stemCount == 1) {
                            holder.answerTitleView.setText("答案");
                        } else {
                            holder.answerTitleView.setText("答案" + CommonUtils.toChineseNumber(questionIndex));
                        }
                        String answer = item.getString(answerKey);
                        holder.answerEditor.setLatexText(answer.replaceAll("\u9f17", ""), 0x1f4);
                    }
                } else if (item.has(answerKey)) {
                    // An answer-only row shows its answer in the question editor, under an answer
                    // title. The question watcher checks that title and writes the edit back to
                    // the answer array.
                    questionIndex = position - stemCount + 1;
                    holder.answerTitleView.setVisibility(View.GONE);
                    holder.answerEditor.setVisibility(View.GONE);
                    holder.answerIcon.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                    if (items.size() - stemCount == 1) {
                        holder.titleView.setText("答案");
                    } else {
                        holder.titleView.setText("答案" + CommonUtils.toChineseNumber(questionIndex));
                    }

                    // For primary-stage English, dollar signs are removed and each space becomes
                    // "\quad ", so "a b" is shown as "a\quad b" before formula wrapping.
                    if ("primary".equals(Discipline.getSchoolStage()) && "english".equals(Discipline.getSubject())) {
                        String answer = item.getString(answerKey);
                        String editableAnswer = FormulaWrapper.wrapFormulas(answer.replaceAll("[$]", "").replaceAll(" ", "\\\\quad "));
                        holder.questionEditor.setLatexText(editableAnswer, 0x1f4);
                    } else {
                        String answer = item.getString(answerKey);
                        holder.questionEditor.setLatexText(answer.replaceAll("\u9f17", ""), 0x1f4);
                    }
                }
                // The highlight follows focusedPosition, which the watchers update.
                holder.itemView.setBackgroundResource(focusedPosition == position ? DrawableIds.bg_item_focused : DrawableIds.bg_item_normal);

                // The watcher is added after the texts above are set, so filling the editor during
                // this bind reaches no watcher from this bind. previousText, captured before each
                // change, lets a snapshot be stored only when the text really differs.
                holder.questionEditor.addTextChangedListener(holder.questionWatcher = new TextWatcher() {
                    public int beforeCount;
                    public String previousText;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        beforeCount = count;
                        previousText = s.toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            focusedPosition = position;
                            String lableText = holder.titleView.getText().toString();
                            String contentText = s.toString();
                            // Stem edits go to srctext when the type object has it; otherwise they
                            // go to the stem text, with dollar signs removed there.
                            if (lableText.contains("题干")) {
                                JSONObject editStem = items.get(position);
                                editStem.put(stemKey, contentText);
                                items.set(position, editStem);
                                for (int i = 0; i < items.size(); i++) {
                                    if (sectionData.getJSONObject("type").has("srctext")) {
                                        sectionData.getJSONObject("type").put("srctext", contentText);
                                    } else if (sectionData.getJSONObject(stemKey).has("text")) {
                                        sectionData.getJSONObject(stemKey).put("text", contentText.replaceAll("[$]", ""));
                                    }
                                }
                                // The copy is made by reparsing sectionData's text, so the session
                                // gets an object that later edits here do not change.
                                if (!previousText.equals(s.toString())) {
                                    editedData = new JSONObject(sectionData.toString());
                                    exercise.addFlagged(exercise.getScore(), exercise.getTotal(), editedData);
                                }
                            } else if (lableText.contains("问题")) {
                                // The question maps to ask entry position minus stemCount. For
                                // example, position 2 with one stem row updates ask 1 and removes
                                // the dollar signs.
                                JSONObject editQuestion = items.get(position);
                                editQuestion.put(questionKey, contentText);
                                items.set(position, editQuestion);
                                for (int i = 0; i < items.size(); i++) {
                                    if (sectionData.has("stem") && sectionData.getJSONObject(stemKey).has("ask")) {
                                        sectionData.getJSONObject(stemKey)
                                                .getJSONArray("ask")
                                                .getJSONObject(position - stemCount)
                                                .put("questiontext", contentText.replaceAll("[$]", ""));
                                    }
                                }
                                if (!previousText.equals(s.toString())) {
                                    editedData = new JSONObject(sectionData.toString());
                                    exercise.addFlagged(exercise.getScore(), exercise.getTotal(), editedData);
                                }
                            } else if (lableText.contains("答案")) {
                                JSONObject editAnswer = items.get(position);
                                editAnswer.put(answerKey, contentText);
                                items.set(position, editAnswer);
                                for (int i = 0; i < items.size(); i++) {
                                    if (sectionData.has(answerKey)) {
                                        JSONArray answers = sectionData.getJSONArray(answerKey)
                                                .getJSONObject(position - stemCount)
                                                .getJSONArray("askanswer");
                                        String[] split = contentText.replaceAll("[$]", "").split("\n");
                                        List<String> arrayList = new ArrayList<>(Arrays.asList(split));
                                        if (arrayList.size() > answers.length()) {
                                            for (int j = 0; j < arrayList.size(); j++) {
                                                if (answers.length() > j) {
                                                    answers.getJSONObject(j).put("text", arrayList.get(j))
                                                            .put("type", "text");
                                                } else {
                                                    answers.put(new JSONObject()
                                                            .put("text", arrayList.get(j))
                                                            .put("type", "text"));
                                                }
                                                if (j == arrayList.size() - 1) {
                                                    answers.getJSONObject(j).put("type", "conclusion");
                                                }
                                            }
                                        } else if (arrayList.size() < answers.length()) {
                                            for (int j = 0; j < answers.length(); j++) {
                                                if (arrayList.size() > j) {
                                                    answers.getJSONObject(j).put("text", arrayList.get(j))
                                                            .put("type", "text");
                                                } else {
                                                    answers.remove(j--);
                                                }
                                                if (j >= 0 && j == arrayList.size() - 1) {
                                                    answers.getJSONObject(j).put("type", "conclusion");
                                                }
                                            }
                                        } else {
                                            for (int j = 0; j < answers.length(); j++) {
                                                answers.getJSONObject(j).put("text", arrayList.get(j));
                                            }
                                        }
                                    }
                                }
                                if (!previousText.equals(s.toString())) {
                                    editedData = new JSONObject(sectionData.toString());
                                    exercise.addFlagged(exercise.getScore(), exercise.getTotal(), editedData);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("DaldeRa", "exception", e);
                        }

                    }
                });

                // Handles the second editor of question rows. It uses the same line-to-entry
                // matching as the answer-only branch above, with answer entry position minus
                // stemCount, and stores a snapshot only when the text changed.
                holder.answerEditor.addTextChangedListener(holder.answerWatcher = new TextWatcher() {
                    public String previousText;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        previousText = s.toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Updated before the JSON work, so a failed update still moves the
                        // highlight to this row.
                        focusedPosition = position;
                        try {
                            // 把答案更新到列表和json中
                            String answerText = holder.answerEditor.getText().toString();
                            JSONObject editAnswer = items.get(position);
                            editAnswer.put(answerKey, answerText);
                            items.set(position, editAnswer);

                            for (int i = 0; i < items.size(); i++) {
                                if (sectionData.has(answerKey)) {
                                    JSONArray answers = sectionData.getJSONArray(answerKey)
                                            .getJSONObject(position - stemCount)
                                            .getJSONArray("askanswer");
                                    String[] split = answerText.replaceAll("[$]", "").split("\n");
                                    List<String> arrayList = new ArrayList<>(Arrays.asList(split));
                                    if (arrayList.size() > answers.length()) {
                                        for (int j = 0; j < arrayList.size(); j++) {
                                            if (answers.length() > j) {
                                                answers.getJSONObject(j).put("text", arrayList.get(j))
                                                        .put("type", "text");
                                            } else {
                                                answers.put(new JSONObject()
                                                        .put("text", arrayList.get(j))
                                                        .put("type", "text"));
                                            }
                                            if (j == arrayList.size() - 1) {
                                                answers.getJSONObject(j).put("type", "conclusion");
                                            }
                                        }
                                    } else if (arrayList.size() < answers.length()) {
                                        for (int j = 0; j < answers.length(); j++) {
                                            if (arrayList.size() > j) {
                                                answers.getJSONObject(j).put("text", arrayList.get(j))
                                                        .put("type", "text");
                                            } else {
                                                answers.remove(j--);
                                            }
                                            if (j >= 0 && j == arrayList.size() - 1) {
                                                answers.getJSONObject(j).put("type", "conclusion");
                                            }
                                        }
                                    } else {
                                        for (int j = 0; j < answers.length(); j++) {
                                            answers.getJSONObject(j).put("text", arrayList.get(j));
                                        }
                                    }
                                }
                            }
                            if (!previousText.equals(s.toString())) {
                                editedData = new JSONObject(sectionData.toString());
                                exercise.addFlagged(exercise.getScore(), exercise.getTotal(), editedData);
                            }
                        } catch (JSONException e) {
                            Log.e("DaldeRa", "exception", e);
                        }
                    }
                });

                // Both listeners capture the position from this bind. The stem row hides both
                // buttons in either mode.
                View.OnClickListener onInsertListener = v -> {
                    insertItem(holder, position, v);
                };

                View.OnClickListener onDeleteListener = v -> {
                    removeItem(holder, position, v);
                };
                holder.insertButton.setOnClickListener(onInsertListener);
                holder.deleteButton.setOnClickListener(onDeleteListener);
            } catch (JSONException e) {
                Log.e("DaldeRa", "exception", e);
            }
        }

        /**
         * Deletes the row and the ask and answer entries at position minus stemCount. With one
         * stem row, deleting position 2 removes ask 1 and answer 1. The session receives a
         * snapshot before the list is refreshed.
         */
        private void removeItem(EditViewHolder holder, int position, View v) {
            try {
                // 1.清除掉焦点
                holder.questionEditor.clearFocus();
                holder.answerEditor.clearFocus();

                items.remove(position);

                //更新sectionData的ask
                if (sectionData.has(stemKey) && sectionData.getJSONObject(stemKey).has("ask")) {
                    JSONObject stem = sectionData.getJSONObject(stemKey);
                    JSONArray ask = stem.getJSONArray("ask");
                    ask.remove(position - stemCount);
                }

                //更新sectionData的answer
                if (sectionData.has("answer")) {
                    JSONArray answer = sectionData.getJSONArray("answer");
                    answer.remove(position - stemCount);
                }

                editedData = new JSONObject(sectionData.toString());
                exercise.addFlagged(exercise.getScore(), exercise.getTotal(), editedData);

                // 计算布局时推迟到下一帧刷新，其余时候（含滚动中）立即刷新
                if (recyclerView.isComputingLayout()) {
                    // RecyclerView throws if the adapter is notified while it is computing a
                    // layout. Posting runs the refresh after that layout pass.
                    recyclerView.post(this::notifyDataSetChanged);
                } else {
                    notifyDataSetChanged();
                }
            } catch (JSONException e) {
                Log.e("DaldeRa", "exception", e);
            }
        }

        /**
         * Refuses once the list has six or more rows, which is five non-stem rows plus the stem.
         * The new row goes right after the one whose button was clicked.
         */
        private void insertItem(EditViewHolder holder, int position, View v) {
            if (items.size() > 5) {
                Toast.makeText(context, "最多只能插入5个问题", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // 1.清除掉焦点
                holder.questionEditor.clearFocus();
                holder.answerEditor.clearFocus();

                // 2.更新items中的数据
                JSONObject newItem = new JSONObject();
                newItem.put(questionKey, "");
                newItem.put(answerKey, "");
                items.add(position + 1, newItem);

                // 计算布局时推迟到下一帧刷新，其余时候（含滚动中）立即刷新
                if (recyclerView.isComputingLayout()) {
                    recyclerView.post(this::notifyDataSetChanged);
                } else {
                    notifyDataSetChanged();
                }

                // 3.更新sectionData的数据
                if (sectionData.has(stemKey)) {
                    JSONObject stem = sectionData.getJSONObject(stemKey);
                    // 更新ask
                    if (stem.has("ask")) {
                        JSONArray ask = stem.getJSONArray("ask");
                        JSONObject newAsk = new JSONObject();
                        // With one stem row, the new row's ask index is position. For example,
                        // clicking position 1 places the row at 2 and the ask at index 1. Its
                        // label is "(position + 1)".
                        newAsk.put("index", "(" + (position + 1) + ")");
                        newAsk.put("askloc", new JSONArray());
                        newAsk.put("questiontext", "");
                        // JSONArray.put(index, value) would replace the entry at that index, so
                        // the asks are copied into a list to insert the new one, as the answers are.
                        List<JSONObject> asks = new ArrayList<>();
                        for (int i = 0; i < ask.length(); i++) {
                            asks.add(ask.getJSONObject(i));
                        }
                        asks.add(position, newAsk);
                        stem.put("ask", new JSONArray(asks));
                    } else {
                        // Without asks, a new ask array of items.size() minus one entries is
                        // built. The entry at position minus stemCount gets an empty questiontext.
                        JSONArray ask = new JSONArray();
                        for (int i = 0; i < items.size() - 1; i++) {
                            JSONObject item = new JSONObject();
                            if (i == position - stemCount) {
                                item.put("index", "(" + (position + 1) + ")");
                                item.put("askloc", new JSONArray());
                                item.put("questiontext", "");
                                ask.put(item);
                            } else {
                                item.put("index", "(" + (i + position + 1) + ")");
                                item.put("askloc", new JSONArray());
                                item.put("questiontext", null);
                                ask.put(item);
                            }
                        }
                        stem.put("ask", ask);
                    }
                }
                // 更新answer
                if (sectionData.has("answer")) {
                    JSONArray answer = sectionData.getJSONArray("answer");
                    // 插入空答案
                    JSONObject newAnswer = new JSONObject();
                    newAnswer.put("answerloc", new JSONArray());
                    newAnswer.put("text", "");
                    newAnswer.put("type", "text");
                    // The new answer is typed conclusion only when the new row is the last one in
                    // the list. It is wrapped in its own askanswer array and inserted at position,
                    // in step with the ask.
                    if (position + 1 == items.size() - 1) {
                        newAnswer.put("type", "conclusion");
                    }
                    List<JSONObject> answers = new ArrayList<>();
                    for (int i = 0; i < answer.length(); i++) {
                        answers.add(answer.getJSONObject(i));
                    }
                    answers.add(position, new JSONObject().put("askanswer", new JSONArray().put(newAnswer)));
                    sectionData.put(answerKey, new JSONArray(answers));
                }

                editedData = new JSONObject(sectionData.toString());
                exercise.addFlagged(exercise.getScore(), exercise.getTotal(), editedData);
            } catch (JSONException e) {
                Log.e("DaldeRa", "exception", e);
            }
        }

        /**
         * Clears focus from the last bound holder's editors. It does nothing before the first
         * bind.
         */
        public void clear() {
            if (focusedHolder != null) {
                focusedHolder.questionEditor.clearFocus();
                focusedHolder.answerEditor.clearFocus();
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }
    }

    /**
     * Finds each row view once. It keeps the current watchers so the next bind can detach them
     * before setting new text.
     */
    public class EditViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView answerTitleView;
        public LaTexEditView questionEditor;
        public LaTexEditView answerEditor;
        public ImageView insertButton;
        public ImageView deleteButton;
        public ImageView toggleButton;
        public ImageView answerIcon;
        public View divider;
        public ImageView figureView;
        public TextWatcher questionWatcher;
        public TextWatcher answerWatcher;

        public EditViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.title_text);
            answerTitleView = itemView.findViewById(ViewIds.answer_title_text);
            questionEditor = itemView.findViewById(ViewIds.question_editor);
            answerEditor = itemView.findViewById(ViewIds.answer_editor);
            insertButton = itemView.findViewById(ViewIds.insert_button);
            deleteButton = itemView.findViewById(ViewIds.delete_button);
            toggleButton = itemView.findViewById(ViewIds.toggle_button);
            answerIcon = itemView.findViewById(ViewIds.answer_icon);
            divider = itemView.findViewById(ViewIds.divider);
            figureView = itemView.findViewById(ViewIds.figure_image);
        }
    }
}
