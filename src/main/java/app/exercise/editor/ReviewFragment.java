/*
 * Requests reach requestShow from any thread and are moved to the main thread, where show either
 * redraws the stem list or brings one of three lazily created child fragments forward and hides
 * the others in one transaction. A child's first request reaches it as its arguments; later
 * requests go to its load method. lastRequest holds the last shown request, and the tabs, stem
 * picks and setSessionId all copy or patch it, so they do nothing useful before the first
 * requestShow. Nothing is shown until onViewCreated has bound the views; earlier requests are
 * dropped.
 */
package app.exercise.editor;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.lib.ui.base.SolveHost;
import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import edu.zenveza.learningmachineandroidapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批改结果面板: the stem list of the page and one child per show type - the recognised stem
 * (ExerciseEditFragment, "showTypeVision"), the solution steps (SolutionFragment,
 * "showTypeProcedure") and the marked answer (CorrectionFragment, "showTypeCorretResult").
 * The host asks for a show type with requestShow; the tabs switch between them for the same
 * page and section.
 */
public class ReviewFragment extends Fragment {

    /** The host's side: "OK" once the panel is ready (history mode then loads its record). */
    public interface FragmentCallback {
        /**
         * Called once, from onViewCreated, with this fragment's own manager and the key "OK".
         */
        void sendValue(FragmentManager fragmentManager, String key);
    }

    /**
     * A stem-list request only redraws the list; it never becomes lastRequest or showType.
     */
    public static final String STEM_LIST = "showTypeStemList";
    public static final String VISION = "showTypeVision";
    public static final String PROCEDURE = "showTypeProcedure";
    public static final String RESULT = "showTypeCorretResult";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private androidx.fragment.app.FragmentManager pageFragmentManager;
    private String userid;
    private String sessionid;
    /**
     * Also the type used when a request has no "showtype".
     */
    private String showType = VISION;
    /**
     * A copy of this is the base of every tab switch and stem pick; it stays null until the first
     * non-list show.
     */
    private JSONObject lastRequest;
    private JSONObject pendingData;
    /**
     * Read only in onViewCreated, so it must be set before the view is created to hide the tabs.
     */
    private boolean compactMode;
    private boolean pageOpened;
    /**
     * Set by load and show when the marked-answer child is shown; isCorrectLoaded reports it.
     */
    private boolean correctLoaded;

    private LinearLayout stemList;
    private TextView progressText;
    private TextView messageText;

    private ExerciseEditFragment exerciseFragment;
    private SolutionFragment solutionFragment;
    private CorrectionFragment correctionFragment;

    public ReviewFragment() {
    }

    public void setPageListener(androidx.fragment.app.FragmentManager fm) {
        pageFragmentManager = fm;
    }

    public void setCompactMode(boolean compact) {
        compactMode = compact;
    }

    public void setSessionId(String sessionId) {
        this.sessionid = sessionId;
        // Patching the stored request means later tab switches and stem picks carry the new
        // session id.
        if (lastRequest != null) {
            try {
                lastRequest.put("sessionid", sessionId);
            } catch (JSONException e) {
                Log.e("ReviewFragment", "exception", e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_review, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userid = args.getString("userid");
            // A session id set through setSessionId before the view exists takes precedence over
            // the argument.
            if (sessionid == null) {
                sessionid = args.getString("sessionid");
            }
        }
        stemList = view.findViewById(R.id.review_stem_list);
        progressText = view.findViewById(R.id.review_progress);
        messageText = view.findViewById(R.id.review_message);
        // Each tab goes through requestShowType, so tapping one before any request does nothing.
        view.findViewById(R.id.review_tab_stem).setOnClickListener(v -> requestShowType(VISION));
        view.findViewById(R.id.review_tab_procedure).setOnClickListener(v -> requestShowType(PROCEDURE));
        view.findViewById(R.id.review_tab_result).setOnClickListener(v -> requestShowType(RESULT));
        if (compactMode) {
            view.findViewById(R.id.review_tabs).setVisibility(View.GONE);
        }
        Activity activity = getActivity();
        // The host learns the panel is ready only after the views are bound, so a record it loads
        // in response can be shown.
        if (activity instanceof FragmentCallback) {
            ((FragmentCallback) activity).sendValue(getFragmentManager(), "OK");
        }
    }

    /** Shows the request's page/section in its show type: {userid, sessionid, pageindex, sectionindex, showtype, [sectionnum]}. */
    public void requestShow(final JSONObject json) {
        // show touches views and commits transactions; off the main thread it is posted and runs
        // later.
        runOnMain(() -> show(json));
    }

    /** The same page and section again, in another show type. */
    public void requestShowType(String type) {
        if (lastRequest == null) {
            return;
        }
        try {
            // A copy through its text, so lastRequest is not changed if the posted show is
            // dropped.
            JSONObject json = new JSONObject(lastRequest.toString());
            json.put("showtype", type);
            requestShow(json);
        } catch (JSONException e) {
            Log.e("ReviewFragment", "exception", e);
        }
    }

    private void show(JSONObject json) {
        // Before the view exists or after detach, the request is lost, not queued.
        if (!isAdded() || getView() == null) {
            return;
        }
        String type = json.optString("showtype", VISION);
        if (STEM_LIST.equals(type)) {
            // A missing "sectionnum" gives 0, which just empties the list.
            showStemList(json.optInt("sectionnum", 0), json.optInt("pageindex", 0), json.optInt("sectionindex", 0));
            return;
        }
        lastRequest = json;
        showType = type;
        pageOpened = true;
        messageText.setVisibility(View.GONE);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment target;
        boolean created = false;
        if (PROCEDURE.equals(type)) {
            if (solutionFragment == null) {
                solutionFragment = new SolutionFragment(this);
                created = true;
            }
            target = solutionFragment;
        } else if (RESULT.equals(type)) {
            if (correctionFragment == null) {
                correctionFragment = new CorrectionFragment();
                created = true;
            }
            target = correctionFragment;
        } else {
            if (exerciseFragment == null) {
                exerciseFragment = new ExerciseEditFragment();
                created = true;
            }
            target = exerciseFragment;
        }
        // A new child gets the request as arguments and reads it from there, so load is skipped
        // and the request reaches it once.
        if (created) {
            target.setArguments(toBundle(json));
            transaction.add(R.id.review_container, target, type);
        }
        // Children never created are null and skipped; only added ones are hidden.
        for (Fragment f : new Fragment[]{exerciseFragment, solutionFragment, correctionFragment}) {
            if (f != null && f != target && f.isAdded()) {
                transaction.hide(f);
            }
        }
        transaction.show(target);
        // commitNow attaches a new child before applySettings runs on it below.
        transaction.commitNow();
        if (!created) {
            load(target, json);
        }
        if (target == exerciseFragment && pageFragmentManager != null) {
            exerciseFragment.applySettings(pageFragmentManager);
        }
        if (target == correctionFragment) {
            // ORed with the old value, so a match found earlier is kept; for a reused child, load
            // has just assigned it.
            correctLoaded = correctionFragment.isMatchResultFound() || correctLoaded;
        }
    }

    private void load(Fragment target, JSONObject json) {
        if (target == exerciseFragment) {
            exerciseFragment.loadExercise(json);
        } else if (target == solutionFragment) {
            solutionFragment.showSection(json);
        } else if (target == correctionFragment) {
            correctLoaded = correctionFragment.loadFromJson(json);
        }
    }

    private Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        // Falls back to the fragment's own ids when the request lacks them.
        bundle.putString("userid", json.optString("userid", userid));
        bundle.putString("sessionid", json.optString("sessionid", sessionid));
        bundle.putInt("pageindex", json.optInt("pageindex", 0));
        bundle.putInt("sectionindex", json.optInt("sectionindex", 0));
        return bundle;
    }

    private void showStemList(int count, int page, int current) {
        // Redrawn from scratch each time; e.g. count 3, current 1 draws three items with the
        // second ("第2题") highlighted.
        stemList.removeAllViews();
        for (int i = 0; i < count; i++) {
            final int index = i;
            TextView item = new TextView(getActivity());
            item.setText("第" + (i + 1) + "题");
            item.setPadding(16, 8, 16, 8);
            item.setTextColor(i == current ? 0xFF568BF1 : 0xFF333333);
            // The page is the one from the request that drew the list.
            item.setOnClickListener(v -> switchSection(page, index));
            stemList.addView(item);
        }
    }

    /**
     * A stem chosen in the list becomes the session's current section (where edits and the wrong
     * book file it): the same show type for that section, and the host's wrong-book label follows.
     * A history record first asks the host for that question (it compares with the old current one).
     */
    private void switchSection(int page, int section) {
        Activity activity = getActivity();
        // Without a previous request there is nothing to copy, so the pick is ignored.
        if (activity == null || lastRequest == null) {
            return;
        }
        try {
            if (activity instanceof SolveHost && (getArguments() != null && getArguments().containsKey("history"))) {
                ((SolveHost) activity).sendMessage("historySwitch", new JSONObject().put("history", section));
            }
            QuizSession session = QuizSessionCache.find(userid, sessionid);
            if (session != null) {
                // The cached session, if any, gets the picked index through setTotal.
                session.setTotal(section);
            }
            JSONObject json = new JSONObject(lastRequest.toString());
            json.put("pageindex", page);
            json.put("sectionindex", section);
            // Only stem picks add this flag; tab switches copy the request without it.
            json.put("loadnewdata", true);
            // Recolours the existing items instead of redrawing the list.
            showStemHighlight(section);
            // Called directly because this runs from a click listener on the main thread.
            show(json);
            if (activity instanceof SolveHost) {
                ((SolveHost) activity).sendMessage("correctSwitch", new JSONObject());
            }
        } catch (JSONException e) {
            Log.e("ReviewFragment", "exception", e);
        }
    }

    private void showStemHighlight(int section) {
        // Every child is a TextView, since only showStemList adds them.
        for (int i = 0; i < stemList.getChildCount(); i++) {
            ((TextView) stemList.getChildAt(i)).setTextColor(i == section ? 0xFF568BF1 : 0xFF333333);
        }
    }

    /** Keeps the final socket message (100206) for SolutionFragment's getPendingData. */
    public void applyShowTypeData(JSONObject msg) {
        // Kept until replaced; show never clears it.
        pendingData = msg;
    }

    public JSONObject getPendingData() {
        return pendingData;
    }

    public void showDefaultResult() {
        // Shows the last page and section as the marked answer; this does nothing before the first
        // request.
        requestShowType(RESULT);
    }

    public void showMessage(final String errorMsg) {
        runOnMain(() -> {
            // Before the view exists the message is lost; the next show hides it again.
            if (messageText != null) {
                messageText.setText(errorMsg);
                messageText.setVisibility(View.VISIBLE);
            }
        });
    }

    public void updateProgress(final String currentprogress) {
        runOnMain(() -> {
            if (progressText != null) {
                progressText.setText(currentprogress);
            }
        });
    }

    public boolean isCorrectLoaded() {
        return correctLoaded;
    }

    public boolean isPageOpened() {
        return pageOpened;
    }

    public String getShowType() {
        return showType;
    }

    /**
     * Returns the same field as getShowType.
     */
    public String getCurrentShowType() {
        return showType;
    }

    private void runOnMain(Runnable r) {
        // A main-thread call runs at once and can run ahead of requests that were posted earlier
        // and are still waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
