/*
 * Shows the worked solution for one quiz section, chosen by user id, session id, page index and
 * section index taken from the fragment arguments or from a JSON object. showSection first looks
 * for a completed result in the cached QuizSession, and otherwise reads the section from the
 * ReviewFragment's pending data. showSolution renders the result either as an answer image loaded
 * from a URL or as rows bound by the inner ProcedureAdapter. showProcedureFragment hosts a child
 * GeometryFragment that draws the section's stem figure. bindViews must run before any of these,
 * because it sets up the views and the formula converter they use; currentPage and currentSection
 * hold the last section shown.
 */
package app.exercise.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.latexview.latex.LaTexTextView;

import common.lib.ui.base.SolveHost;
import lib.base.common.util.CommonUtils;
import com.bumptech.glide.Glide;

import app.geometry.GeometryFragment;
import app.graph.view.GraphView;
import app.graph.view.LatexFormatter;
import app.latex.FormulaWrapper;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ViewIds;
import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

/**
 * The fragment takes a ReviewFragment in its constructor, and this suppression keeps the lint
 * check on fragment constructors from flagging that.
 */
@SuppressLint("ValidFragment")
public class SolutionFragment extends Fragment {

    /**
     * One holder type serves every row kind; binding shows and hides these views to suit each row,
     * so the item layout must contain every id looked up here.
     */
    public static class ProcedureViewHolder extends RecyclerView.ViewHolder {

        public ImageView leftIcon;
        public ImageView rightIcon;
        public View divider;

        public TextView titleText;
        public LaTexTextView bodyText;
        public LaTexTextView answerText;
        public TextView answerLabel;

        public TextView header;
        public TextView subHeader;
        public TextView subtitle;
        public RecyclerView stepList;

        public ImageView stepIcon;

        public ProcedureViewHolder(View itemView) {
            super(itemView);

            leftIcon = itemView.findViewById(ViewIds.left_icon);
            rightIcon = itemView.findViewById(ViewIds.right_icon);
            divider = itemView.findViewById(ViewIds.divider);

            header = itemView.findViewById(ViewIds.header);
            subtitle = itemView.findViewById(ViewIds.subtitle);
            stepList = itemView.findViewById(ViewIds.step_list);
            stepIcon = itemView.findViewById(ViewIds.step_icon);
            subHeader = itemView.findViewById(ViewIds.sub_header);
            bodyText = itemView.findViewById(ViewIds.body_text);
            titleText = itemView.findViewById(ViewIds.title_text);
            answerText = itemView.findViewById(ViewIds.answer_text);
            answerLabel  = itemView.findViewById(ViewIds.answer_label);
        }
    }

    /**
     * Has two modes. When flattened, each row comes from a typed entry built out of nested
     * "procedures" arrays. When not flattened, each row is one procedure, plus a leading stem row
     * when the period is not primary. It is a non-static inner class so it can reach the
     * fragment's formula converter through SolutionFragment.this.
     */
    public class ProcedureAdapter extends RecyclerView.Adapter<ProcedureViewHolder> {

        public JSONArray procedures;
        public final Context context;
        public final int TYPE_GROUP = 1;
        public final int TYPE_CHILD = 2;
        public final int TYPE_SINGLE = 0;
        public boolean flattened;
        /**
         * Each Pair holds a row type (TYPE_SINGLE, TYPE_GROUP or TYPE_CHILD) as first and its
         * JSONObject as second; the raw Pair type is why binding casts both parts.
         */
        public List<Pair> entries;
        /**
         * Wrap width for LaTeX rendering: the screen width minus 200, set once at construction.
         */
        public int contentWidth = 0;
        public final boolean isPrimary;
        public ProcedureAdapter(Context ctx, JSONArray procedures, boolean rearrange) {
            entries = new ArrayList<>();
            this.procedures = procedures;
            this.flattened = rearrange;
            this.context = ctx;
            // Read once, so a change of period after construction does not change this adapter's
            // row count or numbering.
            isPrimary = Discipline.getPeriod().equals("primary");
            contentWidth = CommonUtils.getScreenWidth(context) - 200;
            // When not flattened, entries stays an empty list, and getItemCount and binding read
            // procedures directly.
            if (flattened) {
                buildEntries();
            }
        }

        @Override
        @SuppressLint("ResourceAsColor")
        public void onBindViewHolder(SolutionFragment.ProcedureViewHolder holder,  int position) {
            // Holders are recycled, so every view is made visible again first; each branch below
            // then hides only what its row type omits. Without this reset, a row could stay hidden
            // from an earlier binding.
            holder.answerText.setVisibility(View.VISIBLE);
            holder.answerLabel.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.VISIBLE);
            holder.bodyText.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.VISIBLE);
            try {
                String str = "";
                if (flattened) {
                    holder.subtitle.setVisibility(View.GONE);
                    holder.stepList.setVisibility(View.GONE);
                    holder.header.setVisibility(View.GONE);

                    // The entry type decides the layout. The JSONObject must carry a "step" array
                    // and, for these cases, the "index" that buildEntries put into it.
                    Pair pair = entries.get(position);
                    JSONObject proc = (JSONObject) pair.second;
                    JSONArray steps = proc.getJSONArray("step");
                    switch ((int) pair.first) {
                        //全题
                        case TYPE_SINGLE: {
                            // The numeral is index + 1, with index being the outer procedure
                            // position that buildEntries wrote, so the first procedure gets one.
                            // No numeral is shown when the outer array has exactly one element.
                            if (procedures.length() == 1) {
                                holder.titleText.setText("近似题");
                            } else {
                                holder.titleText.setText("近似题" + CommonUtils.toChineseNumber(proc.getInt("index") + 1));
                            }
                            // The body shows the first step's name converted to LaTeX, while the
                            // answer area shows every step's name joined.
                            String formula = steps.getJSONObject(0).getString("name");
                            holder.answerLabel.setText("答案");
                            str = SolutionFragment.getConverter(SolutionFragment.this).toLatex(formula);
                            holder.answerText.setLatexText(FormulaWrapper.wrapFormulas(SolutionFragment.getConverter(SolutionFragment.this).joinNames(steps)), contentWidth);
                            break;

                        }
                        //多个答案
                        case TYPE_GROUP: {
                            // A group header carries only a title and the first step's name; its
                            // children below show the answers, so the answer views, icon and
                            // divider are hidden.
                            holder.answerLabel.setVisibility(View.GONE);
                            holder.answerText.setVisibility(View.GONE);
                            holder.rightIcon.setVisibility(View.GONE);
                            holder.divider.setVisibility(View.GONE);
                            if (procedures.length() == 1) {
                                holder.titleText.setText("近似题");
                            } else {
                                holder.titleText.setText("近似题" + CommonUtils.toChineseNumber(proc.getInt("index") + 1));
                            }
                            str = SolutionFragment.getConverter(SolutionFragment.this).toLatex(steps.getJSONObject(0).getString("name"));
                            break;
                        }
                        //小题
                        case TYPE_CHILD: {
                            // Here index is the child's position inside its group, which
                            // buildEntries set to j, so the answers of each group are numbered
                            // from one again.
                            holder.titleText.setVisibility(View.GONE);
                            holder.bodyText.setVisibility(View.GONE);
                            int index = proc.getInt("index");
                            holder.answerLabel.setText("答案" + CommonUtils.toChineseNumber(index + 1));
                            String formula = FormulaWrapper.wrapFormulas(SolutionFragment.getConverter(SolutionFragment.this).joinNames(steps));
                            holder.answerText.setLatexText(formula, contentWidth);
                            break;

                        }
                    }
                } else {
                    // unless primary, the first row shows the stem and the procedures start at the second row
                    JSONObject proc = procedures.getJSONObject(position - (flattened ? 0 : ((isPrimary || position == 0) ? 0 : 1)));
                    // In the non-flattened mode no row uses the answer views or the right icon;
                    // the body text carries everything.
                    holder.answerText.setVisibility(View.GONE);
                    holder.answerLabel.setVisibility(View.GONE);
                    holder.rightIcon.setVisibility(View.GONE);
                    // When not primary, row 0 is the stem and row p shows procedures[p - 1], so
                    // both row 0 and row 1 read procedures[0]. The numeral is the row position, so
                    // answers count from 1 (when primary, one is added since there is no stem row).
                    // For 3 procedures: stem, 答案1, 答案2, 答案3.
                    if (isPrimary || position != 0) {
                        holder.divider.setVisibility(View.VISIBLE);
                        if (procedures.length() == 1) {
                            holder.titleText.setText("答案");
                        } else {
                            holder.titleText.setText("答案" + CommonUtils.toChineseNumber(position + (isPrimary ? 1 : 0)));
                        }
                        str = SolutionFragment.getConverter(SolutionFragment.this).joinNames(proc.getJSONArray("step"));
                    } else {
                        holder.divider.setVisibility(View.GONE);
                        holder.subtitle.setVisibility(View.GONE);
                        holder.stepList.setVisibility(View.GONE);
                        holder.header.setVisibility(View.GONE);
                        holder.titleText.setText("题干");
                        String item = proc.getJSONArray("step").getJSONObject(0).getString("name");
                        str = SolutionFragment.getConverter(SolutionFragment.this).toLatex(item);
                    }
                }
                // Each branch fills str; a TYPE_CHILD row leaves it empty, so its hidden body gets
                // an empty wrapped string.
                holder.bodyText.setLatexText(FormulaWrapper.wrapFormulas(str), contentWidth);
            } catch (JSONException e) {
                // A malformed row is only logged; it keeps whatever visibility the reset and the
                // branch had set before the failure.
                Log.e("SolveApp", "exception", e);
            }
        }

        @Override
        public SolutionFragment.ProcedureViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Every row type inflates the same item layout; passing false lets the RecyclerView
            // attach the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_procedure, parent, false);
            return new SolutionFragment.ProcedureViewHolder(view);
        }

        @Override
        public int getItemCount() {
            if (flattened) {
                return  entries.size();
            } else {
                // For example, three procedures with a non-primary period give four rows: the stem
                // followed by three answers.
                return procedures.length() + (isPrimary ? 0 : 1);
            }
        }

        /**
         * Walks the outer procedures and skips any without a "procedures" key. One sub-procedure
         * becomes a TYPE_SINGLE entry, and two or more become a TYPE_GROUP header followed by one
         * TYPE_CHILD entry for each. An empty array adds nothing. For example, outer [A with 1
         * sub, B with 3 subs] gives SINGLE(index 0), GROUP(index 1), CHILD(0), CHILD(1), CHILD(2).
         */
        public final void buildEntries() {
            try {
                entries = new ArrayList<>();
                for (int i = 0; i < procedures.length(); i++) {
                    JSONObject procedure = procedures.getJSONObject(i);
                    if (!procedure.has("procedures")) {
                        continue;
                    }
                    JSONArray steps = procedure.getJSONArray("procedures");
                    if (steps.length() == 1) {
                        // put writes "index" into the sub-procedure object itself, so the JSON
                        // held by the caller gains or changes this key.
                        entries.add(new Pair(TYPE_SINGLE, steps.getJSONObject(0).put("index", i)));
                    } else if (steps.length() > 1) {
                        // The header gets a copy because the first sub-procedure is also stored as
                        // a child with index 0; sharing the object would let the child's put
                        // overwrite the header's outer index.
                        entries.add(new Pair(TYPE_GROUP, new JSONObject(steps.getJSONObject(0).toString()).put("index", i)));
                        for (int j = 0; j < steps.length(); j++) {
                            entries.add(new Pair(TYPE_CHILD, steps.getJSONObject(j).put("index", j)));
                        }
                    }
                }
            } catch (JSONException ex) {
                // An exception partway through leaves entries holding only the rows built before
                // it.
                Log.e("SolveApp", "exception", ex);
            }

        }

        /**
         * Entries are rebuilt only in flattened mode; otherwise the old list stays but is not
         * read.
         */
        public void updateData(JSONArray data, boolean rearrange) {
            this.procedures = data;
            this.flattened = rearrange;
            if (this.flattened) {
                this.buildEntries();
            }
            // Every row is rebound, since the new data may differ in length and in row types.
            this.notifyDataSetChanged();
        }
    }

    public ConstraintLayout resultLayout;
    public ConstraintLayout emptyLayout;

    public RecyclerView procedureList;
    public ImageView answerImage;
    public ImageView thumbnail;

    public FragmentManager fragmentManager;
    public Activity activity;

    public ImageView toggleButton;
    public GraphView answerOverlay;

    public SolveHost host;
    public View rootView;

    public FrameLayout solveContainer;

    public GeometryFragment procedureFragment;

    public RecyclerView altList;
    public RelativeLayout stepLayout;

    /**
     * Both stay null until a section is first shown; showSection compares them with the requested
     * indices to skip reloading the same section.
     */
    public Integer currentPage;
    public Integer currentSection;

    public ProcedureAdapter adapter;
    /**
     * Supplies the pending download data that showSection falls back on when the cache has no
     * completed result.
     */
    public ReviewFragment solution;
    public LatexFormatter formulaConverter;

    @SuppressLint("ValidFragment")
    public SolutionFragment(ReviewFragment solution) {
        super();
        this.answerOverlay = null;
        this.currentPage = null;
        this.currentSection = null;
        this.solution = solution;
    }

    /**
     * Lets the adapter reach formulaConverter, which is null until bindViews runs, so binding
     * before then has no converter.
     */
    public static LatexFormatter getConverter(SolutionFragment fragment) {
        return fragment.formulaConverter;
    }

    public View.OnClickListener clickListener = (v) -> this.onToggleClicked(v);

    /**
     * Switches between the procedure list and the step layout with its alternative list; the
     * button's selected state records which of the two is showing.
     */
    private void onToggleClicked(View v) {
        if (v.getId() == ViewIds.toggle_button) {
            if (toggleButton.isSelected()) {
                toggleButton.setSelected(false);
                stepLayout.setVisibility(View.GONE);
                procedureList.setVisibility(View.VISIBLE);
                altList.setVisibility(View.GONE);

            } else {
                toggleButton.setSelected(true);
                stepLayout.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the list's space in the layout while the step
                // views are on top.
                procedureList.setVisibility(View.INVISIBLE);
                altList.setVisibility(View.VISIBLE);
                if (answerOverlay != null) {
                    answerOverlay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Copies the four routing keys from the Bundle into JSON so the same showSection path serves
     * both entry points. Bundle.getInt yields 0 for a missing index key, so absent arguments
     * select page 0 and section 0.
     */
    public final void loadFromArguments() {
        final Bundle args = getArguments();
        if (args != null) {
            try {
                // Uses an anonymous subclass whose instance initializer calls put, which is why
                // the JSONException catch below is needed.
                JSONObject data = new JSONObject() {
                    {
                        put("userid", args.getString("userid"));
                        put("sessionid", args.getString("sessionid"));
                        put("pageindex", args.getInt("pageindex"));
                        put("sectionindex", args.getInt("sectionindex"));
                    }
                };
                showSection(data);
            }
            catch (JSONException ex) {
                Log.e("SolveApp", "exception", ex);
            }
        }
    }
    /**
     * Control passes from the duplicate check to the cache lookup, then to the completed result,
     * and finally to the pending data. Any step without data leaves the empty layout showing.
     */
    public void showSection(JSONObject data) {
        int page;
        int section;
        try {
            String userId = data.getString("userid");
            String sessionId = data.getString("sessionid");
            page = data.getInt("pageindex");
            section = data.getInt("sectionindex");
            // The Integer fields unbox for ==, so this compares values; showing the same page and
            // section again is skipped.
            if (currentPage != null && currentSection != null && currentPage == page && currentSection == section) {
                return;
            }
            // With no cached session, the method returns without touching the views, so whatever
            // was on screen stays.
            final QuizSession record = QuizSessionCache.find(userId, sessionId);
            if (record == null) {
                return;
            }
            // The completed result is drawn, and the figure comes from the stem of a copy of the
            // section.
            JSONObject result = record.getCompletedResult(page, section);
            JSONObject info = record.copySection(page, section);
            if (result != null) {
                currentPage = page;
                currentSection = section;
                showSolution(result);
                showProcedureFragment(getFigure(info), result);
                return;
            }
            // Pending data counts as a download in progress; without it there is nothing to read,
            // so the empty state is shown.
            final boolean downloading = solution != null && solution.getPendingData() != null;
            if (!downloading) {
                emptyLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                solveContainer.setVisibility(View.GONE);
                return;
            }
        }
        catch (JSONException ex) {
            Log.e("SolveApp", "exception", ex);
            return;
        }
        // no stored result: read the section from the pending data
        try {
            // The indices are recorded before parsing, so if parsing fails, a later request for
            // the same section is still skipped by the check above.
            currentPage = page;
            currentSection = section;
            JSONObject content = solution.getPendingData().getJSONObject("content");
            JSONObject suitejson = content.getJSONObject("suitejson");
            JSONObject newJson = null;
            JSONObject section2 = null;
            // suitejson is keyed by the section index as a string; for example, section 2 is
            // looked up under "2".
            if (suitejson.has(String.valueOf(section))) {
                newJson = suitejson.getJSONObject(String.valueOf(section));
                // A nested "solveprocedure" object is used when present; otherwise the whole
                // sectionjson is treated as the result.
                section2 = newJson.getJSONObject("sectionjson");
                if (section2.has("solveprocedure")) {
                    section2 = section2.getJSONObject("solveprocedure");
                }
                // The figure is read from layoutjson.suites[0].sections[section]; only the first
                // suite is consulted.
                content = content.getJSONObject("layoutjson");
                JSONArray suites = content.getJSONArray("suites");
                JSONObject suite = suites.getJSONObject(0);
                JSONArray sections = suite.getJSONArray("sections");
                newJson = sections.getJSONObject(section);
                showSolution(section2);
                showProcedureFragment(getFigure(newJson), section2);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                solveContainer.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            Log.e("SolveApp", "exception", ex);
            emptyLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
            solveContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Needs rootView and activity already set, so onCreateView assigns them first. The alternative
     * list and toggle button start hidden. The thumbnail gets an animated loading image and is
     * then hidden. formulaConverter is created here, and adapter binding depends on it.
     */
    public final void bindViews() {
        fragmentManager = this.getChildFragmentManager();

        resultLayout = rootView.findViewById(ViewIds.result_layout);
        solveContainer = rootView.findViewById(ViewIds.solve_container);
        emptyLayout = rootView.findViewById(ViewIds.empty_layout);
        procedureList = rootView.findViewById(ViewIds.procedure_list);
        stepLayout = rootView.findViewById(ViewIds.step_layout);
        altList = rootView.findViewById(ViewIds.alt_list);
        altList.setVisibility(View.GONE);
        toggleButton = rootView.findViewById(ViewIds.toggle_button);
        toggleButton.setVisibility(View.GONE);
        toggleButton.setOnClickListener(clickListener);
        answerImage = rootView.findViewById(ViewIds.answer_image);
        thumbnail = rootView.findViewById(ViewIds.thumbnail);
        Glide.with(activity)
                .asGif().override(300, 300)
                .load(DrawableIds.loading_image)
                .centerCrop()
                .into(thumbnail);
        thumbnail.setVisibility(View.GONE);

        // init ajlatexmath
        formulaConverter = new LatexFormatter();
        // The LaTeX library is initialised with the activity before any LaTexTextView renders a
        // formula.
        AjLatexMath.init(activity);
    }

    /**
     * The figure is shown only when both arguments are non-null and the result has a "procedures"
     * key; otherwise drawing stops and the container is hidden. The return value is true on every
     * path.
     */
    public final boolean showProcedureFragment(JSONArray info, JSONObject procedure) {
        if (info != null && procedure != null && procedure.has("procedures")) {
            try {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                solveContainer.setVisibility(View.VISIBLE);

                // On first use, the GeometryFragment is created with this fragment's arguments and
                // added with commitNow, so it is attached before the method returns; the figure
                // array is not passed to it here.
                if (procedureFragment == null) {
                    procedureFragment = new GeometryFragment();
                    procedureFragment.setProcedure(true);
                    final Bundle args = getArguments();
                    procedureFragment.setArguments(args);
                    fragmentTransaction.add(ViewIds.solve_container, procedureFragment);
                    fragmentTransaction.commitNow();
                } else {
                    // Later calls show the existing fragment with an asynchronous commit and then
                    // hand it the new figure.
                    fragmentTransaction.show(procedureFragment);
                    fragmentTransaction.commit();
                    procedureFragment.drawProcedureFigure(info);
                }
            } catch (Exception ex) {
                Log.e("SolveApp", "exception", ex);
            }
        } else {
            if (procedureFragment != null){
                procedureFragment.stopDrawing();
            }

            solveContainer.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Resets the step views and toggle first, then picks one outcome. An answerurl containing
     * "http" shows the image, a non-empty "procedures" array fills the list, and anything else,
     * including null, shows the empty state.
     */
    public final void showSolution(JSONObject result) {
        try {
            if (result != null) {
                altList.setVisibility(View.GONE);
                stepLayout.setVisibility(View.GONE);
                answerImage.setVisibility(View.GONE);
                toggleButton.setSelected(false);
                procedureList.setVisibility(View.VISIBLE);
                if (result.has("answerurl") && result.getString("answerurl").contains("http")) {
                    thumbnail.setVisibility(View.VISIBLE);
                    String url = result.getString("answerurl");
                    emptyLayout.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    answerImage.setVisibility(View.VISIBLE);
                    stepLayout.setVisibility(View.GONE);
                    procedureList.setVisibility(View.GONE);
                    // New layout params fill the parent and replace those from the layout file,
                    // including any constraints set there.
                    answerImage.setLayoutParams(new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    // Ties the image request to the activity's lifecycle.
                    Glide.with(activity)
                            .load(url)
                            .into(answerImage);
                    thumbnail.setVisibility(View.GONE);
                } else if (result.has("procedures") && result.getJSONArray("procedures").length() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    JSONArray procedures = result.getJSONArray("procedures");
                    // The adapter is created once and, always in non-flattened mode, updated in
                    // place for later sections.
                    if (adapter == null) {
                        adapter = new ProcedureAdapter(activity, procedures, false);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
                        procedureList.setLayoutManager(layoutManager);
                        procedureList.setAdapter(adapter);
                    }
                    else {
                        adapter.updateData(procedures, false);
                    }
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.GONE);
                    solveContainer.setVisibility(View.GONE);
                }
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                solveContainer.setVisibility(View.GONE);
            }
        }
        catch (JSONException ex) {
            Log.e("SolveApp", "exception", ex);
        }
    }
    /**
     * Returns the stem's "figure" array, or null when the section is null, has no stem or no
     * figure, or fails to parse; null makes showProcedureFragment hide the figure container.
     */
    public final JSONArray getFigure(JSONObject section) {
        JSONArray figure = null;
        try {
            if (section != null && section.has("stem")) {
                JSONObject stem = section.getJSONObject("stem");
                if (stem.has("figure")) {
                    figure = stem.getJSONArray("figure");
                }
            }
        } catch (JSONException ex) {
            Log.e("SolveApp", "exception", ex);
        }
        return figure;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the hosting activity to implement SolveHost; otherwise attaching
        // throws ClassCastException.
        host = (SolveHost) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: activity is needed by bindViews for the image loader and the LaTeX
        // setup, and loadFromArguments comes last because showSection uses the bound views.
        rootView = inflater.inflate(LayoutIds.fragment_solution, container, false);
        activity = this.getActivity();
        bindViews();
        loadFromArguments();
        return rootView;
    }
}
