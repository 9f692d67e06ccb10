/*
 * Shows a geometry figure inside a fragment. onCreateView inflates the layout, reads the user,
 * session, page and section indices from the arguments, and looks up the quiz session in
 * QuizSessionCache. It then draws the section's stem figure if there is one, otherwise the page's
 * graphjson array, through drawProcedureFigure or drawFigureSized. Both paths end in
 * addGeometryView, which swaps any earlier GeometryView for a new one centered in graphLayout.
 * Drawing happens inside onCreateView, so setProcedure must be called before then to change the
 * sizing and background.
 */
package app.geometry;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import lib.base.common.util.CommonUtils;
import app.geometry.view.GeometryView;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.res.LayoutIds;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeometryFragment extends Fragment {
    public View rootView;
    public RelativeLayout outerLayout;
    public RelativeLayout graphLayout;
    /**
     * stopDrawing interrupts and drops this thread before each procedure redraw.
     */
    public Thread drawThread = null;

    public int graphWidth, graphHeight;
    public GeometryView geometryView = null;
    public Bundle bundleArguments;
    public String logTag ="GeometryView";
    /**
     * When true, figures get the narrower procedure width and graphLayout keeps its own
     * background.
     */
    public  boolean procedure = false;

    public void stopDrawing(){
        if(drawThread != null){
            drawThread.interrupt();
            drawThread = null;
        }
    }

    /**
     * Sizes the figure from the screen rather than from the layout, then replaces the current view
     * with one of that size.
     */
    public void drawProcedureFigure(JSONArray geometryFigure){
        if(geometryFigure != null){

            if(!procedure)
            {
                if(graphLayout != null)
                {
                    graphLayout.setBackgroundResource(DrawableIds.graphBackground);
                }
                // Outside procedure mode the width is the full value of getScreenHeight().
                graphWidth = getScreenHeight();
            }
            else
            {
                // Integer math multiplies before dividing, so a 1920 screen height gives 1920*3/5
                // = 1152 rather than a truncated fraction.
                graphWidth = getScreenHeight()*3/5;
            }
            // The height is a fifth of the screen width, truncated: 1080/5 = 216, 1078/5 = 215.
            graphHeight = getScreenWidth()/5;

            // Any running draw thread is stopped and given a 30 ms pause before the view is
            // replaced; an interrupt of the pause is only logged.
            stopDrawing();
            try {
                Thread.sleep(30);
            }
            catch (Exception e) {
                Log.e("GeoApp", "exception", e);
            }

            boolean success = addGeometryView(geometryFigure, graphLayout, graphWidth, graphHeight);

            if (!success) {
                Log.e(logTag, "几何图绘制失败!");
            }

        }

    }

    /**
     * Uses the caller's size as given, with no thread stop or pause before swapping the view.
     */
    public void drawFigureSized(JSONArray geometryFigure, int width, int height){
        if(geometryFigure != null){
            if(!procedure)
            {
                if(graphLayout != null)
                {
                    graphLayout.setBackgroundResource(DrawableIds.graphBackground);
                }
            }
            boolean success = addGeometryView(geometryFigure, graphLayout, width, height);

            if (!success) {
                Log.e(logTag, "几何图绘制失败!");
            }

        }
    }

    // Replaces any previous geometry view with a new one centered in graphPanel.
    public final boolean addGeometryView(JSONArray geometryFigure, RelativeLayout graphPanel, int width, int height) {
        RelativeLayout.LayoutParams params = null;
        boolean success = false;

        try {
            // The old view is removed from the graphLayout field, not from graphPanel; both draw
            // methods pass graphLayout, so these match here.
            if(geometryView != null) {
                graphLayout.removeView(geometryView);
                geometryView = null;
            }

            // The view gets exactly the requested size and is centered in the panel by the rule
            // added next.
            params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            geometryView = new GeometryView(getContext(), width, height, geometryFigure);
            graphPanel.addView(geometryView, params);
            graphPanel.setVisibility(View.VISIBLE);

            success = true;
        }
        catch (Exception e) {
            Log.e("GeoApp", "exception", e);
        }

        return success;

    }

    /**
     * Assigned in onCreateView, so the screen-size helpers need that to have run first.
     */
    public Context context;
    public int getScreenWidth(){
        return CommonUtils.getScreenWidth(context);
    }
    public int getScreenHeight(){
        return CommonUtils.getScreenHeight(context);
    }

    public void setProcedure(boolean procedure){
        this.procedure = procedure;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();
        rootView = inflater.inflate(LayoutIds.fragmentGeometry, container, false);
        outerLayout = (RelativeLayout)rootView.findViewById(ViewIds.outerLayout);
        graphLayout = (RelativeLayout)rootView.findViewById(ViewIds.graphLayout);


        bundleArguments = getArguments();

        // Expects the keys userid, sessionid, pageindex, sectionindex and type; a missing int key
        // reads as 0.
        if (getArguments() != null) {
            String userId = bundleArguments.getString("userid");
            String sessionId = bundleArguments.getString("sessionid");
            int pageIndex = bundleArguments.getInt("pageindex");
            int sectionIndex = bundleArguments.getInt("sectionindex");
            String type = bundleArguments.getString("type");
            // With no cached session nothing is drawn and the empty inflated layout is returned.
            QuizSession quizSession = QuizSessionCache.find(userId, sessionId);
            if(quizSession != null)
            {
                JSONObject stemObject =  quizSession.copySection(pageIndex, sectionIndex);
                quizSession.getCompletedResult(pageIndex, sectionIndex);
                List<JSONObject> sections = quizSession.getSections();
                JSONArray geometryFigure = null;
                JSONObject sectionObject = null;
                // The page-level section is only looked up when pageIndex is within the list, so a
                // bad index falls through to drawing nothing.
                if(sections.size() > pageIndex){
                    sectionObject = sections.get(pageIndex);
                }
                try {
                    // A figure in the section's stem wins over the page's graphjson; both type
                    // branches draw it with procedure sizing.
                    if(stemObject != null && !stemObject.isNull("stem")){
                        JSONObject stem = stemObject.getJSONObject("stem");
                        if(!stem.isNull("figure")){
                            JSONArray stemFigure = stem.getJSONArray("figure");
                            if("procedure".equals(type)){
                                drawProcedureFigure(stemFigure);
                            }else{
                                drawProcedureFigure(stemFigure);
                            }
                        }
                    }else{
                        if(sectionObject != null && !sectionObject.isNull("graphjson")) {
                            geometryFigure = sectionObject.getJSONArray("graphjson");
                        }
                        if (geometryFigure!=null){

                            // The graphjson fallback uses screen-based sizing for procedure type
                            // and a fixed 300 by 500 otherwise.
                            if("procedure".equals(type)){
                                drawProcedureFigure(geometryFigure);
                            }else{
                                drawFigureSized(geometryFigure, 300, 500);
                            }
                        }
                    }

                } catch (JSONException e) {
                    Log.e("GeoApp", "exception", e);
                }
            }

        }

        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getArguments() != null) {
            // bundleArguments refers to this same bundle, so clearing it here empties that field
            // too.
            getArguments().clear();
        }
    }



    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // The reference is kept so onCreateView can read the arguments without another lookup.
        this.bundleArguments = bundle;
    }
}
