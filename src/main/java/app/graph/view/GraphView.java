/*
 * Draws a graph stored as JSON in graphData and lets the user drag nodes, pan and pinch-zoom it.
 * Each entry of "nodes" carries an id, a double[] "position", a "style" with r, LaTeXImgWidth and
 * LaTeXImgHeight, an "attribute" nodeType and an optional "image"; each entry of "links" carries
 * from and to ids. onDraw saves the canvas and calls drawGraph, which draws links with arrowheads,
 * then a small triangle under each node, then each node's circle bitmap and its cached label
 * bitmap. onTouchEvent runs a gesture state machine held in static TouchState fields and edits
 * node positions and sizes inside graphData directly, so the next draw shows each change.
 * graphData, the three images and bitmapCache must be set before the first draw, and zooming uses
 * the canvas from the last draw.
 */
package app.graph.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.res.ColorIds;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphView extends View {

    /**
     * Set on every onDraw; the drawing methods and the zoom branches of onTouchEvent read it, so
     * it is null until the view has been drawn once.
     */
    public Canvas canvas;
    public JSONObject graphData;
    /**
     * Shared between drawLinks and drawArrowheads: drawLinks replaces it for each link, and the
     * triangles under the nodes are stroked with whatever it holds afterwards.
     */
    public Paint paint = new Paint();
    /**
     * Rises or falls by TouchState.zoomStep on each pinch step and is only used to cap zooming
     * against TouchState.maxZoom and TouchState.minZoom.
     */
    public double zoomLevel;

    /**
     * Milliseconds at ACTION_DOWN; ACTION_UP subtracts it from the current time to tell a tap from
     * a hold.
     */
    public long touchDownTime;
    /**
     * Finger movement from the down point while a node is dragged, or from the last event while
     * panning; ACTION_UP uses both for the tap test and then resets them to zero.
     */
    public double touchDeltaX;
    public double touchDeltaY;
    public long clickDuration;
    /**
     * Node hit at ACTION_DOWN, or null when the press missed every node; after ACTION_UP it holds
     * an empty object.
     */
    public JSONObject touchedNode;

    public Bitmap defaultImage;
    public Bitmap greenImage;
    public Bitmap pinkImage;
    /**
     * Label bitmaps keyed by node id; drawGraph reads an entry for every node that has a position.
     */
    public Map<Integer, Bitmap> bitmapCache;

    public NodeClickListener nodeClickListener;

    public GraphView(Context context) {
        super(context);
    }

    /**
     * Draws each link as a line between node centers plus two 10px arms forming an arrowhead where
     * the line meets the target node's circle. Endpoints are found by scanning "nodes" for the
     * link's from and to ids, so each link costs one pass over all nodes. A JSON error is logged
     * and stops drawing the remaining links.
     */
    public final void drawLinks() {
        try {
            JSONArray nodes = graphData.getJSONArray("nodes");
            JSONArray links = graphData.getJSONArray("links");


            for (int i = 0; i < links.length(); i++) {
                // get the source and target
                JSONObject link = (JSONObject) links.get(i);
                int from = link.getInt("from");
                int to = link.getInt("to");


                // Empty objects mark "not found", and the keys check below skips links whose
                // endpoints are absent. Because of the else-if, a link whose from equals its to
                // leaves toNode empty and is not drawn.
                JSONObject fromNode = new JSONObject();
                JSONObject toNode = new JSONObject();

                for (int j = 0; j < nodes.length(); j++) {
                    JSONObject node = (JSONObject) nodes.get(j);
                    if (node.getInt("id") == from) {
                        fromNode = node;
                    }
                    else if (node.getInt("id") == to) {
                        toNode = node;
                    }
                }

                // only draw link if nodes exist
                if (fromNode.keys().hasNext() &&
                    toNode.keys().hasNext()) {
                    double[] fromPosition = (double[])fromNode.get("position");
                    double[] toPosition = (double[])toNode.get("position");

                    paint = new Paint();
                    paint.setColor(Color.rgb(135,178,249));
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeWidth(3);
                    paint.setAntiAlias(true);

                    // Angle in degrees of the vector from the target back to the source; the arrow
                    // tip sits on the target's border along it and the arms open 30 degrees to
                    // either side. Example: from (0,0) to (100,0) gives 180, so with r=20 the tip
                    // is (80,0), arm A ends near (71.3,-5) and arm B near (71.3,5).
                    double degree = Math.atan2(fromPosition[1]-toPosition[1], fromPosition[0]-toPosition[0]) * 180.0 / Math.PI;
                    double degA = (degree+30) * Math.PI / 180;
                    double degB = (degree-30) * Math.PI / 180;
                    double arrLine = 10;

                    double dxA = Math.cos(degA) * arrLine;
                    double dyA = Math.sin(degA) * arrLine;
                    double dxB = arrLine * Math.cos(degB);
                    double dyB = arrLine * Math.sin(degB);

                    double r = toNode.getJSONObject("style").getDouble("r");
                    // arrow tip on the border of the target node
                    double arc1x = toPosition[0] + r * Math.cos(degree*Math.PI/180);
                    double arc1y = toPosition[1] + r * Math.sin(degree*Math.PI/180);
                    // end of the first arrow side
                    double arcx = arc1x + dxA;
                    double arcy = arc1y + dyA;
                    // end of the second arrow side
                    double arc3x = arc1x + dxB;
                    double arc3y = arc1y + dyB;

                    String nodeType = toNode.getJSONObject("attribute").getString("nodeType");
                    // Links into a "kg" node use a dashed stroke, 6 on and 6 off, with the default
                    // stroke width and the color from the ColorIds.dashedLink resource; all other
                    // links use the solid 3px blue round-capped stroke.
                    if ("kg".equals(nodeType)) {
                        // draw the kg link with dash line
                        paint = new Paint();
                        paint.setColor(Color.rgb(135,178,249));
                        paint.setAntiAlias(true);
                        paint.setPathEffect(new DashPathEffect(new float[] {6, 6}, 0));
                        paint.setColor(getResources().getColor(ColorIds.dashedLink));
                    } else {
                        paint = new Paint();
                        paint.setColor(Color.rgb(135,178,249));
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setStrokeWidth(3);
                        paint.setAntiAlias(true);
                    }
                    // draw line
                    canvas.drawLine((float)fromPosition[0], (float)fromPosition[1], (float)toPosition[0], (float)toPosition[1], this.paint);
                    canvas.drawLine((float)arcx, (float)arcy, (float)arc1x, (float)arc1y, this.paint);
                    canvas.drawLine((float)arc3x, (float)arc3y, (float)arc1x, (float)arc1y, this.paint);
                }
            }
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
    }

    /**
     * Strokes an equilateral triangle of side r/4 below each positioned node, its apex touching
     * the bottom of the circle at (x, y+r). Example: r=40 at (100,100) gives the apex (100,140)
     * and base corners (95,148.66) and (105,148.66).
     */
    public void drawArrowheads() {
        try {
            JSONArray nodes = graphData.getJSONArray("nodes");
            for (int index = 0; index < nodes.length(); index++) {
                JSONObject node = (JSONObject) nodes.get(index);

                // skip nodes without a position
                if (!hasKey(node.keys(), "position")) continue;

                // draw line 1
                double[] position = (double[])node.get("position");
                double r = node.getJSONObject("style").getDouble("r");
                // Uses whatever paint drawLinks left in the field, or the default one if none was set.
                canvas.drawLine((float)position[0], (float)(position[1]+r), (float)(position[0]-r/4/2), (float)(position[1]+r+r/4/2*Math.sqrt(3)), paint);
                // draw line 2
                canvas.drawLine((float)(position[0]-r/4/2), (float)(position[1]+r+r/4/2*Math.sqrt(3)), (float)(position[0]+r/4/2), (float)(position[1]+r+r/4/2*Math.sqrt(3)), paint);
                // draw line 3
                canvas.drawLine((float)(position[0]+r/4/2), (float)(position[1]+r+r/4/2*Math.sqrt(3)), (float)(position[0]), (float)(position[1]+r), paint);
            }
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
    }

    /**
     * Draws in three layers, links first, then the triangles, then node images and labels, so each
     * later layer covers the earlier ones.
     */
    public void drawGraph() {
        drawLinks();
        drawArrowheads();

        try {
            JSONArray nodes = graphData.getJSONArray("nodes");

            // Every circle image is scaled once to a diameter of twice the first node's radius,
            // and every node is drawn at that size. Example: r=30 with a 120px default image gives
            // a scale of 0.5 and a 60px bitmap. With no nodes nothing is scaled and the loop below
            // does nothing.
            double radius = 0;
            Bitmap ds = defaultImage;
            Bitmap gs = greenImage;
            Bitmap ps = pinkImage;
            if (nodes.length() > 0) {
                JSONObject node = (JSONObject) nodes.get(0);
                radius = node.getJSONObject("style").getDouble("r");

                Matrix matrix = new Matrix();
                matrix.postScale((float) (radius * 2 / defaultImage.getWidth()),
                        (float) (radius * 2 / defaultImage.getHeight()));

                ds = Bitmap.createBitmap(defaultImage, 0, 0, defaultImage.getWidth(),
                        defaultImage.getHeight(), matrix, true);

                gs = Bitmap.createBitmap(greenImage, 0, 0, greenImage.getWidth(),
                        greenImage.getHeight(), matrix, true);

                ps = Bitmap.createBitmap(pinkImage, 0, 0, pinkImage.getWidth(),
                        pinkImage.getHeight(), matrix, true);
            }

            for (int i = 0; i < nodes.length(); i ++) {
                JSONObject node = (JSONObject) nodes.get(i);

                //only draw nodes that have a position
                if (!hasKey(node.keys(), "position")) continue;

                double[] location = (double[])node.get("position");

                // (int)radius is cast before doubling, so r=30.7 gives a 60px source rectangle;
                // dst is the square of side 2*radius centered on the node.
                Rect src = new Rect(0, 0, (int)radius*2, (int)radius*2);
                Rect dst = new Rect((int)(location[0]-radius), (int)(location[1]-radius), (int)(location[0]-radius+radius*2), (int)(location[1]-radius+radius*2));

                // No "image" key or an unknown value draws the default bitmap, "green" and "pink"
                // pick their own bitmaps, and "yellow" draws no circle, though the label below is
                // still drawn.
                if (!hasKey(node.keys(), "image")) {
                    canvas.drawBitmap(ds, src, dst, null);
                } else {
                    String img = node.getString("image");
                    if ("yellow".equals(img)) {
                        //do nothing
                    } else if ("green".equals(img)) {
                        canvas.drawBitmap(gs, src, dst, null);
                    } else if ("pink".equals(img)) {
                        canvas.drawBitmap(ps, src, dst, null);
                    } else {
                        canvas.drawBitmap(ds, src, dst, null);
                    }
                }

                // draw latex img in bitmap of bitmapCache
                Bitmap latexImgBm = bitmapCache.get(node.getInt("id"));
                double w = node.getJSONObject("style").getDouble("LaTeXImgWidth");
                double h = node.getJSONObject("style").getDouble("LaTeXImgHeight");

                Matrix matrix = new Matrix();
                matrix.postScale((float)(w /  (double) latexImgBm.getWidth()),
                                 (float)(h / (double) latexImgBm.getHeight())
                );

                // "kg" nodes place the label to the right, starting 2r from the center and
                // centered vertically; other nodes center it horizontally with its top 1.25r below
                // the center. Example: center (200,200), r=20, w=60, h=10 puts a non-kg label at
                // (170,225) to (230,235).
                if ("kg".equals(node.getJSONObject("attribute").getString("nodeType"))) {
                    Bitmap bm = Bitmap.createBitmap(latexImgBm, 0, 0, latexImgBm.getWidth(),
                            latexImgBm.getHeight(), matrix, true);
                    src = new Rect(0, 0, (int) w, (int) h);
                    dst = new Rect((int)(location[0] + radius * 2), (int)(location[1] - h / 2), (int)(location[0] + w + radius * 2), (int)(location[1] + h / 2));
                    canvas.drawBitmap(bm, src, dst, null);
                } else {
                    Bitmap bm = Bitmap.createBitmap(latexImgBm, 0, 0, latexImgBm.getWidth(),
                            latexImgBm.getHeight(), matrix, true);
                    src = new Rect(0, 0, (int) w, (int) h);
                    dst = new Rect((int)(location[0] - w / 2), (int)(location[1] + radius * 1.25), (int)(location[0] + w / 2), (int)(location[1] + radius * 1.25 + h));
                    canvas.drawBitmap(bm, src, dst, null);
                }
            }
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
    }

    /**
     * Linear scan that returns the first node whose id matches, or null when none does or the JSON
     * cannot be read; onTouchEvent writes straight into the returned object.
     */
    public JSONObject findNodeById(int nodeId) {
        try {
            JSONArray nodes = graphData.getJSONArray("nodes");

            for (int i = 0; i < nodes.length(); i ++) {
                JSONObject node = nodes.getJSONObject(i);

                if (nodeId == node.getInt("id")) {
                    return node;
                }
            }
        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
        return null;
    }

    /**
     * Euclidean distance; the pinch branch compares the old and new finger spans with it.
     */
    public double distance(double x0, double y0, double x1, double y1) {
        return Math.sqrt( Math.pow( (x0-x1), 2) + Math.pow( (y0-y1), 2 ) );
    }

    /**
     * Returns the first node in array order whose circle contains the point, boundary included
     * because the test is d <= r; nodes without a position are skipped. Example: a node at (50,50)
     * with r=10 is hit at (56,58) because d is exactly 10.
     */
    public JSONObject findNodeAt(double x0, double y0) {
        try {
            JSONArray nodes = graphData.getJSONArray("nodes");

            for (int i = 0; i < nodes.length(); i ++) {
                JSONObject node = nodes.getJSONObject(i);

                if (!hasKey(node.keys(), "position")) continue;

                double[] location = (double[])node.get("position");
                double radius = node.getJSONObject("style").getDouble("r");
                double d = Math.sqrt( Math.pow( (x0-location[0]), 2) + Math.pow( (y0-location[1]), 2 ) );
                if (d <= radius) {
                    return node;
                }
            }

        } catch (JSONException e) {
            Log.e("DaldeRa", "exception", e);
        }
        return null;
    }

    /**
     * Advances the given iterator until it finds key, so a partly used iterator cannot serve
     * another check.
     */
    public boolean hasKey(Iterator<String> it, String key) {
        while (it.hasNext()) {
            String buf = it.next();
            if (buf.equals(key)) return true;
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Stored before drawGraph because the drawing methods and the zoom math read this field
        // rather than taking a parameter.
        this.canvas = canvas;
        drawGraph();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Gesture state lives in static TouchState fields, so it survives between events; touchState
     * is read once at entry, and a transition written to TouchState.current only takes effect on
     * the next event. One finger presses and drags a node or pans all nodes, two fingers zoom, and
     * lifting ends the gesture and may fire a tap. Every handled event ends with invalidate so the
     * view redraws.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touchState = TouchState.current;
        int one_finger = 1;
        JSONArray nodes;
        int pointerCount = event.getPointerCount();

        // only one- and two-finger gestures are handled
        if (pointerCount <= 0 || pointerCount >= 3) {
            return true;
        }
        switch (event.getAction()) {
            // when press is down, touch state will be changed to pressed node/canvas
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                TouchState.lastTouch[0] = event.getX();
                TouchState.lastTouch[1] = event.getY();

                // A two-finger down only records the time and position and leaves the state as it
                // was.
                if (pointerCount == one_finger) {
                    touchedNode = findNodeAt(event.getX(), event.getY());

                    if (touchedNode != null) {
                        TouchState.current = TouchState.NODE_PRESSED;
                        try {
                            TouchState.selectedNodeId = touchedNode.getInt("id");
                        } catch (JSONException e) {
                            Log.e("DaldeRa", "exception", e);
                        }
                    } else {
                        TouchState.current = TouchState.CANVAS_PRESSED;
                    }

                }
                break;

            // when moving with finger(s) down: move node, move canvas or zoom
            case MotionEvent.ACTION_MOVE:
                if (pointerCount == one_finger) {
                    // Dragging puts the node's center exactly under the finger rather than keeping
                    // the grab offset; the deltas from the down point serve only the tap test on
                    // release.
                    if (touchState == TouchState.NODE_PRESSED) {
                        TouchState.current = TouchState.NODE_DRAGGING;
                        touchDeltaX = event.getX() - TouchState.lastTouch[0];
                        touchDeltaY = event.getY() - TouchState.lastTouch[1];
                        JSONObject node = findNodeById(TouchState.selectedNodeId);
                        try {
                            node.put("position", new double[]{event.getX(), event.getY()});
                        } catch (JSONException e) {
                            Log.e("DaldeRa", "exception", e);
                        }
                    }
                    else if (touchState == TouchState.CANVAS_PRESSED) {
                        TouchState.current = TouchState.CANVAS_DRAGGING;
                        TouchState.lastTouch[0] = event.getX();
                        TouchState.lastTouch[1] = event.getY();
                    }
                    else if (touchState == TouchState.NODE_DRAGGING) {
                        touchDeltaX = event.getX() - TouchState.lastTouch[0];
                        touchDeltaY = event.getY() - TouchState.lastTouch[1];
                        JSONObject node = findNodeById(TouchState.selectedNodeId);

                        try {
                            node.put("position", new double[]{event.getX(), event.getY()});
                        } catch (JSONException e) {
                            Log.e("DaldeRa", "exception", e);
                        }
                    }
                    else if (touchState == TouchState.CANVAS_DRAGGING)  {
                        try {
                            nodes = graphData.getJSONArray("nodes");
                            for (int i = 0; i < nodes.length(); i ++) {
                                JSONObject node = nodes.getJSONObject(i);

                                if (!hasKey(node.keys(), "position")) continue;

                                touchDeltaX = event.getX() - TouchState.lastTouch[0];
                                touchDeltaY = event.getY() - TouchState.lastTouch[1];

                                double[] position = (double[])node.get("position");
                                node.put("position", new double[]{position[0] + touchDeltaX, position[1] + touchDeltaY});

                            }
                            TouchState.lastTouch[0] = event.getX();
                            TouchState.lastTouch[1] = event.getY();
                        } catch (JSONException e) {
                            Log.e("DaldeRa", "exception", e);
                        }
                    }
                } else {
                    // Any two-finger move outside IDLE sets PINCH_START, so zoom steps alternate
                    // with direction checks; a check compares the current finger span with
                    // fingerPositions to choose ZOOMING_IN or ZOOMING_OUT.
                    if (touchState != TouchState.IDLE)  {
                        invalidate(); // call onDraw
                        TouchState.current = TouchState.PINCH_START;
                    }

                    double zoomStep = TouchState.zoomStep;
                    // check if finger zoomOut the screen or zoomIn the screen
                    if ((touchState == TouchState.PINCH_START)) {
                        double oldDistance = distance(TouchState.fingerPositions[0][0], TouchState.fingerPositions[0][1], TouchState.fingerPositions[1][0], TouchState.fingerPositions[1][1]);
                        double newDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        if (newDistance > oldDistance) {
                            TouchState.current = TouchState.ZOOMING_IN;
                        } else {
                            TouchState.current = TouchState.ZOOMING_OUT;
                        }
                    } else if (touchState == TouchState.ZOOMING_IN ){ // zoomIn the screen
                        // Zooming in scales each position about the canvas center by 1+zoomStep
                        // and grows r and the label size by the same factor. Example: width 1000
                        // (center 500) and zoomStep 0.1 turn x=700 into 720 and r=20 into 22. The
                        // limit is checked before stepping, so zoomLevel can pass maxZoom+2 by one
                        // step.
                        if (zoomLevel < TouchState.maxZoom + 2){
                            zoomLevel += zoomStep;
                            try {
                                nodes = graphData.getJSONArray("nodes");
                                for (int i = 0; i < nodes.length(); i ++) {
                                    JSONObject node = nodes.getJSONObject(i);

                                    if (!hasKey(node.keys(), "position")) continue;

                                    double[] position = (double[])node.get("position");
                                    node.put("position", new double[]{position[0] + (position[0]- (double) (canvas.getWidth() / 2)) * zoomStep,  position[1] +  (position[1]-  (double) (canvas.getHeight() / 2)) * zoomStep});
                                    JSONObject style = node.getJSONObject("style");
                                    double r = style.getDouble("r");
                                    double w = style.getDouble("LaTeXImgWidth");
                                    double h = style.getDouble("LaTeXImgHeight");
                                    style.put("r", r + r * zoomStep);
                                    style.put("LaTeXImgWidth", w + w * zoomStep);
                                    style.put("LaTeXImgHeight", h + h * zoomStep);
                                }
                                // Finger positions are saved only after a zoom step, and the next
                                // direction check measures against them.
                                TouchState.fingerPositions[0][0] = event.getX(0);
                                TouchState.fingerPositions[0][1] = event.getY(0);
                                TouchState.fingerPositions[1][0] = event.getX(1);
                                TouchState.fingerPositions[1][1] = event.getY(1);

                            } catch (JSONException e) {
                                Log.e("DaldeRa", "exception", e);
                            }
                        }
                    } else if (touchState == TouchState.ZOOMING_OUT)  {
                        // One zoom-out step exactly undoes one zoom-in step through (p +
                        // W*s/2)/(1+s). Example: width 1000 and zoomStep 0.1 turn x=720 into
                        // (720+50)/1.1 = 700 and r=22 into 20.
                        if (zoomLevel > TouchState.minZoom - 2){
                            zoomLevel -= zoomStep;
                            try {
                                nodes = graphData.getJSONArray("nodes");
                                for (int i = 0; i < nodes.length(); i ++) {
                                    JSONObject node = nodes.getJSONObject(i);
                                    if (!hasKey(node.keys(), "position")) continue;
                                    double[] position = (double[])node.get("position");
                                    node.put("position", new double[]{(position[0] + (double) (canvas.getWidth() * zoomStep / 2)) / ( 1 + zoomStep),  (position[1] +  (double) (canvas.getHeight() * zoomStep / 2)) / ( 1 + zoomStep) });
                                    JSONObject style = node.getJSONObject("style");
                                    double r = style.getDouble("r");
                                    double w = style.getDouble("LaTeXImgWidth");
                                    double h = style.getDouble("LaTeXImgHeight");
                                    style.put("r", r / (1+ zoomStep));
                                    style.put("LaTeXImgWidth", w / (1 + zoomStep));
                                    style.put("LaTeXImgHeight", h / (1 + zoomStep));
                                }
                                TouchState.fingerPositions[0][0] = event.getX(0);
                                TouchState.fingerPositions[0][1] = event.getY(0);
                                TouchState.fingerPositions[1][0] = event.getX(1);
                                TouchState.fingerPositions[1][1] = event.getY(1);
                            } catch (JSONException e) {
                                Log.e("DaldeRa", "exception", e);
                            }
                        }
                    }
                }
                // Keeps parent views such as scroll containers from taking over the gesture once
                // the fingers move; ACTION_CANCEL lifts this.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            // when leave with finger(s), do something (e.g. click)
            case MotionEvent.ACTION_UP:
                // Each non-IDLE state listed returns to IDLE and clears the selected node id.
                if (touchState == TouchState.NODE_DRAGGING || touchState == TouchState.CANVAS_DRAGGING || touchState == TouchState.NODE_PRESSED ||
                    touchState == TouchState.CANVAS_PRESSED || touchState == TouchState.ZOOMING_OUT || touchState == TouchState.ZOOMING_IN || touchState == TouchState.PINCH_START) {
                    TouchState.current = TouchState.IDLE;
                    TouchState.selectedNodeId = 0;
                }

                clickDuration = System.currentTimeMillis() - touchDownTime;

                // click node if touch duration is smaller than 300ms, touch distance smaller than 20px, and node is found
                if (clickDuration < 300 && Math.abs(touchDeltaX) < 20  && Math.abs(touchDeltaY) < 20 && touchedNode != null) {

                    // The click listener gets this view, and the node listener gets the node
                    // object held in graphData.
                    clickListener.onClick(this);
                    nodeClickListener.onClick(touchedNode);
                }
                // Reset so the next gesture's tap test starts from zero.
                touchedNode = new JSONObject();
                touchDeltaX = 0;
                touchDeltaY = 0;

                break;

            // gesture cancelled: let the parent intercept again and reset the state
            case MotionEvent.ACTION_CANCEL:
                // Unlike ACTION_UP, a cancel never fires a tap.
                getParent().requestDisallowInterceptTouchEvent(false);
                TouchState.current = TouchState.IDLE;
                TouchState.selectedNodeId = 0;
                break;
        }

        invalidate(); // call onDraw
        return true;
    }

    /**
     * Set through the overridden setOnClickListener, which does not call super, so it is reached
     * only through the tap path in onTouchEvent.
     */
    public View.OnClickListener clickListener;

    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }



    /**
     * Receives the tapped node's JSONObject as stored in graphData, so changes made to it alter
     * the drawn graph.
     */
    public interface NodeClickListener {
        void onClick(JSONObject node);
    }

}
