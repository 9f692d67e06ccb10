/*
 * Renders knowledge-point trees as a horizontally draggable strip of node bitmaps joined by links,
 * with optional labels, a marker on one recommended node, and tap and accessibility selection.
 * setChapterData stores the groups and calls initLayout, which derives rowSpacing from the
 * measured height and has layoutAllGroups and layoutGroup write a position into every node. onDraw
 * then reads those positions to draw links, bitmaps picked by mastery, and labels. onTouchEvent
 * hit-tests presses against the same positions and on drags shifts every node's position, while
 * AccessHelper exposes each positioned node as a virtual view with the same click callbacks. The
 * drawing helpers draw onto the canvas field that onDraw sets, so they only work inside onDraw,
 * and layout uses viewHeight as it stood when setChapterData ran.
 */
package edu.zenveza.shared.kg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import edu.zenveza.shared.bean.TextbookNodeBean;

import app.edu.floatmenu.ScratchBuffers;
import app.res.AttrRes;
import app.res.ColorIds;
import app.res.DrawableIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class KgSyncStudyView extends View {
    /**
     * Each setter stores its flag and calls invalidate, so the change shows on the next onDraw
     * without re-running the layout.
     */
    public void setShowRecommend(boolean val) {
        showRecommend = val;
        invalidate();
    }

    public void setTouchable(boolean val) {
        touchable = val;
        invalidate();
    }

    /**
     * When false, onTouchEvent hands every event to View without hit-testing or dragging; its XML
     * default is true.
     */
    public boolean touchable;


    public void setShowNodeText(boolean show) {
        showNodeText = show;
        invalidate();
    }

    /**
     * Only read on ACTION_MOVE: when false, a press still selects a node but moves never shift
     * positions.
     */
    public boolean draggable = true;
    public boolean showRecommend = false;

    public final Paint linePaint;
    public final TextPaint textPaint = new TextPaint();

    /**
     * Raw sizes from the last measure specs, written in onMeasure; onDraw draws nothing while
     * either is zero or below.
     */
    public float viewWidth;
    public float viewHeight;

    /**
     * Each inner list is one tree whose element 0 is the root; layoutGroup writes node.position
     * into these same beans and temporarily removes and re-inserts the root, so the inner lists
     * must be mutable.
     */
    public List<List<TextbookNodeBean>> nodeGroups;

    /**
     * Scale attribute divided by 10, times 0.8 when the screen is narrower than 900dp; the default
     * 10 on a 600dp screen gives 0.8.
     */
    public final float scale;
    /**
     * Fixed at 30 px and not multiplied by scale; it is the hit-test radius and the unit behind
     * the 90 px (three radii) spacing and drag limits.
     */
    public final float nodeRadius;
    public final Matrix scaleMatrix;
    public Bitmap bitmapMediumMastery;
    public Bitmap bitmapLowMastery;
    public Bitmap bitmapHighMastery;
    public Bitmap bitmapBase;

    public Bitmap bitmapMediumMasteryAlt;
    public Bitmap bitmapLowMasteryAlt;
    public Bitmap bitmapHighMasteryAlt;
    public Bitmap bitmapFallback;
    public Bitmap bitmapRecommend;

    /**
     * Set by initLayout to the first group's root and the last group's last node; onTouchEvent
     * uses their x to stop drags past the edges.
     */
    public TextbookNodeBean firstNode;
    public TextbookNodeBean lastNode;

    /**
     * viewHeight / rowHeightFactor, the step between columns and rows in layoutGroup and the basis
     * of the label wrap width.
     */
    public float rowSpacing;
    public String chapterUri;
    public String sectionUri;

    public final boolean allowHorizontalDrag;
    public final boolean allowVerticalDrag;
    public float curveRatio;
    public final float rowHeightFactor;
    public boolean showNodeText;
    /**
     * Assigned at the start of every onDraw; drawCurvedLink, drawLinks, drawNodeLabel and
     * drawChapterLabel draw through this field.
     */
    public Canvas canvas;
    public View.OnClickListener clickListener;
    public NodeClickListener nodeListener;
    /**
     * The node that got the marker in the most recent onDraw; it keeps its value after
     * showRecommend is turned off.
     */
    public TextbookNodeBean recommendNode;
    public ExploreByTouchHelper accessHelper;

    public KgSyncStudyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KgSyncStudyView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public KgSyncStudyView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs,
                AttrRes.KgSyncStudyView,
                defStyleAttr,
                defStyleRes);
        // Unset attributes fall back to these defaults: touchable, text shown, horizontal drag on,
        // vertical drag off, curve 0.2, row factor 2.6.
        this.touchable = typedArray.getBoolean(AttrRes.KgSyncStudyView_touchable, true);
        this.showNodeText = typedArray.getBoolean(AttrRes.KgSyncStudyView_showNodeText, true);
        this.allowHorizontalDrag = typedArray.getBoolean(AttrRes.KgSyncStudyView_horizontalDrag, true);
        this.allowVerticalDrag = typedArray.getBoolean(AttrRes.KgSyncStudyView_verticalDrag, false);
        this.curveRatio = typedArray.getFloat(AttrRes.KgSyncStudyView_curveRatio, 0.2f);
        this.rowHeightFactor = typedArray.getFloat(AttrRes.KgSyncStudyView_rowHeightFactor, 2.6f);
        float scaleFactor = typedArray.getFloat(AttrRes.KgSyncStudyView_scale, 10f);
        this.scale = scaleFactor / 10f * (getResources().getConfiguration().screenWidthDp < 900 ? 0.8f : 1.0f);


        typedArray.recycle();

        // Any curveRatio outside the open range (0, 0.5) becomes 0.2; at 0.5 or above controlB
        // would sit at or before controlA and the link would collapse or point backwards.
        if (this.curveRatio >= 0.5 || this.curveRatio <= 0) {
            this.curveRatio = 0.2f;
        }

        this.nodeRadius = 30;

        this.linePaint = new Paint();
        this.linePaint.setColor(Color.rgb(135, 178, 249));
        this.linePaint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.linePaint.setStrokeWidth(3f);
        this.linePaint.setAntiAlias(true);

        // Scales about the origin; scaleBitmap applies it to every node bitmap, so bitmap sizes
        // follow scale while nodeRadius does not.
        this.scaleMatrix = new Matrix();
        this.scaleMatrix.postScale(scale, scale, 0, 0);

        textPaint.setAntiAlias(true);
        textPaint.setColor(getContext().getColor(ColorIds.node_text));
        // Text size follows scale: 32 * 0.8 = 25.6 px on a narrow screen.
        textPaint.setTextSize(32 * scale);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Each image is read with BitmapFactory.decodeStream and no options, so its pixel size
        // comes from the file, then resized by scaleMatrix; mastery levels have a plain set and an
        // Alt set, chosen in pickNodeBitmap.
        this.bitmapMediumMastery = scaleBitmap(decodeRawBitmap(DrawableIds.node_medium_mastery));
        this.bitmapLowMastery = scaleBitmap(decodeRawBitmap(DrawableIds.node_low_mastery));
        this.bitmapHighMastery = scaleBitmap(decodeRawBitmap(DrawableIds.node_high_mastery));
        this.bitmapBase = scaleBitmap(decodeRawBitmap(DrawableIds.node_base));

        this.bitmapMediumMasteryAlt = scaleBitmap(decodeRawBitmap(DrawableIds.node_medium_mastery_alt));
        this.bitmapLowMasteryAlt = scaleBitmap(decodeRawBitmap(DrawableIds.node_low_mastery_alt));
        this.bitmapHighMasteryAlt = scaleBitmap(decodeRawBitmap(DrawableIds.node_high_mastery_alt));
        this.bitmapFallback = scaleBitmap(decodeRawBitmap(DrawableIds.node_fallback));
        this.bitmapRecommend = scaleBitmap(decodeRawBitmap(DrawableIds.node_recommend));

        // The helper maps screen points to node ids; dispatchHoverEvent forwards hover events to
        // it so touch exploration can reach single nodes.
        accessHelper = new AccessHelper(this);
        ViewCompat.setAccessibilityDelegate(this, accessHelper);
        setContentDescription("知识图谱");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * These static accessors let AccessHelper reach the outer view's hit test, data, radius,
     * selection and listeners.
     */
    public static TextbookNodeBean findNodeAt(KgSyncStudyView view, double x, double y) {
        return view.hitTest(x, y);
    }

    public static List<List<TextbookNodeBean>> getNodeGroups(KgSyncStudyView view) {
        return view.nodeGroups;
    }

    public static float getNodeRadius(KgSyncStudyView view) {
        return view.nodeRadius;
    }

    public static void selectNodeById(KgSyncStudyView view, int id) {
        view.markSelectedNode(id);
    }

    public static View.OnClickListener getClickListener(KgSyncStudyView view) {
        return view.clickListener;
    }

    public static NodeClickListener getNodeListener(KgSyncStudyView view) {
        return view.nodeListener;
    }

    /**
     * Takes an index in the full group (root at 0) and returns the node a link starts from: 3
     * gives 1, 4 and 5 give 3, 6 gives 4, 7 and 8 give 6, matching the column layout in
     * layoutGroup.
     */
    public final int previousSiblingIndex(int index) {
        int column = index % 3;
        return (column == 0 || column == 2) ? index - 2 : index - 1;
    }

    /**
     * Counts rowSpacing steps to the right of the root for a child index: 0 and 1 give 1, 2 gives
     * 2, 3 and 4 give 3, 5 gives 4. layoutAllGroups also passes a group size here to find the next
     * root's offset.
     */
    public final int computeOffsetSteps(int index) {
        int column = (index + 1) % 3;
        int rowBlock = index / 3;
        return column == 0 ? (rowBlock + 1) * 2 : (rowBlock + 1) * 2 - 1;
    }

    /**
     * The stream is closed in finally whether decoding succeeds or not; a close failure is ignored
     * because the bitmap is already decoded.
     */
    private Bitmap decodeRawBitmap(int id) {
        InputStream in = getResources().openRawResource(id);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public final Bitmap scaleBitmap(Bitmap source) {
        return Bitmap.createBitmap(
                source,
                0,
                0,
                source.getWidth(),
                source.getHeight(),
                this.scaleMatrix,
                true);
    }

    /**
     * Trims the segment to its middle part by curveRatio, then fills a closed arrow-like polygon
     * from controlA to controlB with flared points offset from the 90% mark. For start (0,0), end
     * (100,100) and ratio 0.2: A=(20,20), B=(80,80), the 90% point is (74,74) and the outline runs
     * A, (72,76), (70,78), B, (78,70), (76,72) and back to A.
     */
    public final void drawCurvedLink(float[] start, float[] end, Paint paint) {
        float[] controlA = new float[2];
        float[] controlB = new float[2];
        float deltaX = end[0] - start[0];
        float deltaY = end[1] - start[1];
        controlA[0] = start[0] + deltaX * curveRatio;
        controlA[1] = start[1] + deltaY * curveRatio;
        controlB[0] = start[0] + deltaX * (1 - curveRatio);
        controlB[1] = start[1] + deltaY * (1 - curveRatio);
        float diffX = controlB[0] - controlA[0];
        float diffY = controlB[1] - controlA[1];
        Path currentPath = new Path();
        currentPath.moveTo(controlA[0], controlA[1]);
        currentPath.lineTo(
                controlA[0] + diffX * 0.9f - diffX * 0.1f / 3.0f,
                controlA[1] + diffY * 0.9f + diffY * 0.1f / 3.0f);
        currentPath.lineTo(
                controlA[0] + diffX * 0.9f - diffX * 0.1f / 1.5f,
                controlA[1] + diffY * 0.9f + diffY * 0.1f / 1.5f);
        currentPath.lineTo(
                controlA[0] + diffX - 0.0f,
                controlA[1] + diffY - 0.0f);
        currentPath.lineTo(
                controlA[0] + diffX * 0.9f + diffX * 0.1f / 1.5f,
                controlA[1] + diffY * 0.9f - diffY * 0.1f / 1.5f);
        currentPath.lineTo(
                controlA[0] + diffX * 0.9f + diffX * 0.1f / 3.0f,
                controlA[1] + diffY * 0.9f - diffY * 0.1f / 3.0f);
        currentPath.close();
        this.canvas.drawPath(currentPath, paint);
    }

    /**
     * The colour is reloaded on each call. Children 1 and 2 link from the root and later ones from
     * previousSiblingIndex; groups with fewer than two nodes are skipped, and every linked node
     * must already have a position from layoutGroup.
     */
    public final void drawLinks() {
        linePaint.setColor(getContext().getColor(ColorIds.link_line));
        for (List<TextbookNodeBean> currentGroup : this.nodeGroups) {
            if (currentGroup.size() <= 1) {
                continue;
            }

            TextbookNodeBean middle;
            TextbookNodeBean root = currentGroup.get(0);
            for (int i = 1; i < currentGroup.size(); i++) {
                TextbookNodeBean current = currentGroup.get(i);

                if (i == 1 || i == 2) {
                    this.drawCurvedLink(root.position, current.position, linePaint);
                } else {
                    middle = currentGroup.get(previousSiblingIndex(i));
                    this.drawCurvedLink(middle.position, current.position, linePaint);
                }
            }
        }
    }

    /**
     * Only the first line is drawn and each "@@" becomes two spaces. The text wraps at rowSpacing
     * - 24 px, at least 1 px, so a rowSpacing of 300 gives 276 px. The layout's top-left is placed
     * at x and 1.3 text heights plus 4 px below y, which puts the label under the node.
     */
    public final void drawNodeLabel(float[] position, String text) {
        if (text.contains("\n")) {
            text = text.split("\n")[0];
        }
        if (text.contains("@@")) {
            text = text.replace("@@", "  ");
        }
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int textWidth = textBounds.width();
        int textHeight = textBounds.height();

        StaticLayout l = new StaticLayout(
                text,
                textPaint,
                Math.max(1, (int) rowSpacing - 24),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                true);
        canvas.save();
        canvas.translate(position[0], position[1] + (textHeight * 1.3f) + 4f);
        l.draw(canvas);
        canvas.restore();
    }

    /**
     * The empty-state label and base bitmap sit at x 160 and the same centre line that
     * layoutAllGroups gives roots, viewHeight / 2 + 5.5 for radius 30.
     */
    public final void drawChapterLabel() {
        float baseX = 160;
        float baseY = viewHeight / 2.0f + nodeRadius / 4.0f - 2;

        String uri = this.chapterUri;
        // A non-empty sectionUri takes precedence over chapterUri.
        if (sectionUri != null && !TextUtils.isEmpty(sectionUri)) {
            uri = this.sectionUri;
        }
        if (uri == null || TextUtils.isEmpty(uri)) {
            if (!showNodeText) {
                return;
            }
            textPaint.setColor(getContext().getColor(ColorIds.chapter_hint));
            drawNodeLabel(new float[]{baseX, baseY}, "暂无知识点数据");
            return;
        }

        canvas.drawBitmap(
                this.bitmapBase,
                baseX - this.bitmapBase.getWidth() / 2.0f,
                baseY - this.bitmapBase.getHeight() / 2.0f - 8,
                null);

        if (!showNodeText) {
            return;
        }

        textPaint.setColor(getContext().getColor(ColorIds.chapter_hint));

        // The label is the text between the last '/' and the last '#': "a/b/Intro#3" gives
        // "Intro", and "Intro" with neither character is used whole.
        int start = 0;
        if (uri.contains("/")) {
            start = uri.lastIndexOf("/") + 1;
        }
        int end = uri.length();
        if (uri.contains("#")) {
            end = uri.lastIndexOf("#");
        }
        String label = uri.substring(start, end);
        if (TextUtils.isEmpty(label)) {
            return;
        }

        drawNodeLabel(new float[]{baseX, baseY}, String.valueOf(Html.fromHtml(label, Html.FROM_HTML_MODE_COMPACT)));
    }

    /**
     * A '#' in either ruleUri or uri selects the plain mastery set with bitmapBase as the
     * fallback; otherwise the Alt set with bitmapFallback. Mastery 72 gives medium: below 0 is
     * fallback, below 60 low, below 85 medium, up to 100 high, and above 100 keeps bitmapBase.
     */
    public final Bitmap pickNodeBitmap(TextbookNodeBean node) {
        Bitmap selected = this.bitmapBase;
        boolean exerciseHit =
                (node.attribute.ruleUri != null
                        && !TextUtils.isEmpty(node.attribute.ruleUri)
                        && node.attribute.ruleUri.contains("#"))
                        || (node.attribute.uri != null
                        && !TextUtils.isEmpty(node.attribute.uri)
                        && node.attribute.uri.contains("#"));

        if (!exerciseHit) {
            if (node.attribute.averMastery != null) {
                float mastery = node.attribute.averMastery;
                if (mastery < 0) {
                    selected = this.bitmapFallback;
                } else if (mastery < 60) {
                    selected = this.bitmapLowMasteryAlt;
                } else if (mastery < 85) {
                    selected = this.bitmapMediumMasteryAlt;
                } else if (mastery <= 100) {
                    selected = this.bitmapHighMasteryAlt;
                }
            } else {
                selected = this.bitmapFallback;
            }
            return selected;
        }

        if (node.attribute.averMastery != null) {
            float mastery = node.attribute.averMastery;
            if (mastery < 0) {
                selected = this.bitmapBase;
            } else if (mastery < 60) {
                selected = this.bitmapLowMastery;
            } else if (mastery < 85) {
                selected = this.bitmapMediumMastery;
            } else if (mastery <= 100) {
                selected = this.bitmapHighMastery;
            }
        } else {
            selected = this.bitmapBase;
        }
        return selected;
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        // Stored before the size check so the helpers always see this frame's canvas.
        this.canvas = canvas;
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // With no groups only the chapter label or the empty-data hint is drawn.
        if (this.nodeGroups == null || this.nodeGroups.isEmpty()) {
            android.util.Log.i("KgSyncStudyView", "onDraw empty-list: w="
                    + viewWidth + " h=" + viewHeight
                    + " chapter=" + chapterUri);
            drawChapterLabel();
            return;
        }
        // Null groups count as zero here; this total only feeds the log line.
        int total = 0;
        for (List<TextbookNodeBean> group : nodeGroups) {
            total += group == null ? 0 : group.size();
        }
        android.util.Log.i("KgSyncStudyView", "onDraw: w=" + viewWidth
                + " h=" + viewHeight
                + " groups=" + nodeGroups.size()
                + " nodes=" + total);
        // Links are drawn first so node bitmaps cover their ends; the text colour is then reset
        // because drawChapterLabel may have left it at the hint colour.
        this.drawLinks();
        textPaint.setColor(getContext().getColor(ColorIds.node_text));

        // The marker goes to the first node in draw order whose attribute reports not mastered,
        // with the marker's top edge at the node centre; marked is local, so the choice is redone
        // every frame.
        boolean marked = false;
        int fallbackIndex = 0;
        for (List<TextbookNodeBean> currentGroup : this.nodeGroups) {
            for (int i = 0; i < currentGroup.size(); i++) {
                TextbookNodeBean node = currentGroup.get(i);
                float[] currentPosition = node.position;
                boolean ok = currentPosition != null;
                // Nodes with no position are drawn in a row along the vertical centre, 90 px
                // (three radii) apart from x 160; nodes outside the view are drawn at their stored
                // place and clipped. The third such node goes
                // at 160 + 2 * 90 = 340. Only the drawing moves: node.position is unchanged, so
                // hit tests still use the stored value.
                if (!ok) {
                    float baseX = 160;
                    float x = Math.max(baseX, 1.0f) + fallbackIndex * (nodeRadius * 3);
                    currentPosition = new float[]{x, viewHeight / 2.0f};
                    fallbackIndex++;
                } else {
                    currentPosition = node.position;
                }
                Bitmap bitmap = pickNodeBitmap(node);
                this.canvas.drawBitmap(
                        bitmap,
                        currentPosition[0] - bitmap.getWidth() / 2.0f,
                        currentPosition[1] - bitmap.getHeight() / 2.0f,
                        null);
                if (showRecommend && !marked && !node.attribute.mastered()) {
                    canvas.drawBitmap(
                            bitmapRecommend,
                            currentPosition[0] - bitmapRecommend.getWidth() / 2.0f,
                            currentPosition[1],
                            null
                    );
                    marked = true;
                    recommendNode = node;
                }
                if (this.showNodeText) {
                    // An empty name skips only the label; the bitmap and marker are already drawn.
                    if (TextUtils.isEmpty(node.name)) {
                        continue;
                    }
                    String labelText = String.valueOf(Html.fromHtml(node.name, Html.FROM_HTML_MODE_COMPACT));
                    this.drawNodeLabel(new float[]{currentPosition[0], currentPosition[1]}, labelText);
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These are spec sizes rather than the final layout size, and measuring again doesn't move
        // nodes: positions change only through setChapterData or dragging.
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.touchable) {
            return super.onTouchEvent(event);
        }
        if (this.nodeGroups == null || this.nodeGroups.isEmpty()) {
            return super.onTouchEvent(event);
        }

        // Once the view handles the gesture, the parent is told not to intercept, so a scrolling
        // container cannot take the drag.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        // Drag state lives in static fields of ScratchBuffers, so every instance shares it:
        // touchState holds the state (pressed, dragging or idle) and lastTouch the last point, as
        // in KgCanvasView. The state is read before the switch, so the DOWN update only takes effect on the next event.
        int touchState = ScratchBuffers.touchState;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press selects the hit node and fires clickListener then nodeListener; a miss
                // calls markSelectedNode(-100), which sets selected to false on every node whose
                // id isn't -100.
                TextbookNodeBean clickedItem = this.hitTest(event.getX(), event.getY());
                if (clickedItem != null) {
                    android.util.Log.i("KgSyncStudyView", "onTouchEvent: clickedItem = " + clickedItem.id);
                    markSelectedNode(clickedItem.id);
                    if(clickListener != null)
                    clickListener.onClick(this);
                    if (nodeListener != null) {
                        nodeListener.onNodeClick(clickedItem);
                    }
                } else {
                    android.util.Log.i("KgSyncStudyView", "onTouchEvent: clickedItem is null ");
                    markSelectedNode(-100);
                }
                ScratchBuffers.touchState = ScratchBuffers.pressedState;
                break;

            case MotionEvent.ACTION_MOVE:
                // Returns without invalidating, so nothing redraws for the move.
                if (!this.draggable) {
                    return true;
                }
                // The first move after a press only records the point; positions start shifting
                // from the second move on.
                if (touchState == ScratchBuffers.pressedState) {
                    ScratchBuffers.touchState = ScratchBuffers.draggingState;
                    ScratchBuffers.lastTouch[0] = event.getX();
                    ScratchBuffers.lastTouch[1] = event.getY();
                } else if (touchState == ScratchBuffers.draggingState) {
                    float dragDeltaX = (float) (event.getX() - ScratchBuffers.lastTouch[0]);
                    float dragDeltaY = (float) (event.getY() - ScratchBuffers.lastTouch[1]);
                    // Drags stop at the edges: with width 1000, a first node at x 950 (950 + 90 >
                    // 1000) refuses rightward moves, and a last node at x 60 (60 - 90 < 0) refuses
                    // leftward ones. lastTouch isn't updated on these returns, so the next delta
                    // is measured from the last applied point.
                    if (this.firstNode != null && this.firstNode.position != null) {
                        if (this.firstNode.position[0] + 90f > viewWidth && dragDeltaX > 0) {
                            return super.onTouchEvent(event);
                        }
                    }
                    if (this.lastNode != null && this.lastNode.position != null) {
                        if (this.lastNode.position[0] - 90f < 0 && dragDeltaX < 0) {
                            return super.onTouchEvent(event);
                        }
                    }
                    for (List<TextbookNodeBean> currentGroup : this.nodeGroups) {
                        for (TextbookNodeBean node : currentGroup) {
                            if (node.position == null) {
                                continue;
                            }
                            // Each position is replaced with a new array, shifted by the delta on
                            // the enabled axes; with default attributes only x moves.
                            node.position = new float[]{
                                    node.position[0] + (allowHorizontalDrag ? dragDeltaX : 0),
                                    node.position[1] + (allowVerticalDrag ? dragDeltaY : 0)
                            };
                        }
                    }
                    ScratchBuffers.lastTouch[0] = event.getX();
                    ScratchBuffers.lastTouch[1] = event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up or cancel returns the shared state to idle, so the next gesture must start
                // with a press before moves shift anything.
                ScratchBuffers.touchState = ScratchBuffers.idleState;
                break;

            default:
                break;
        }

        // Every handled event redraws and is consumed, including presses that miss all nodes.
        this.invalidate();
        return true;
    }

    /**
     * Returns the first node, in group order, whose centre lies within nodeRadius (inclusive) of
     * the point, so where nodes overlap the earlier one wins; nodes without a position are
     * skipped.
     */
    public final TextbookNodeBean hitTest(double pointX, double pointY) {
        if (this.nodeGroups != null && !this.nodeGroups.isEmpty()) {
            for (List<TextbookNodeBean> currentGroup : this.nodeGroups) {
                for (TextbookNodeBean node : currentGroup) {
                    if (node.position == null) {
                        continue;
                    }
                    double distance = Math.sqrt(
                            Math.pow(pointX - node.position[0], 2) +
                                    Math.pow(pointY - node.position[1], 2));
                    if (distance <= this.nodeRadius) {
                        return node;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * rowSpacing is set even with no data so labels get a wrap width; with data, the first and
     * last groups must be non-empty or the get calls throw.
     */
    public final void initLayout() {
        this.rowSpacing = this.viewHeight / this.rowHeightFactor;
        if (this.nodeGroups == null || this.nodeGroups.isEmpty()) {
            return;
        }

        this.firstNode = this.nodeGroups.get(0).get(0);
        this.lastNode = this.nodeGroups.get(this.nodeGroups.size() - 1)
                .get(this.nodeGroups.get(this.nodeGroups.size() - 1).size() - 1);
        layoutAllGroups();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    public void setNodeListener(NodeClickListener l) {
        this.nodeListener = l;
    }

    public List<List<TextbookNodeBean>> getData() {
        return nodeGroups;
    }

    public TextbookNodeBean getRecommendNode() {
        return recommendNode;
    }

    /**
     * Every node is written, so after the call only nodes whose id equals the argument are
     * selected, and duplicates of that id are all selected.
     */
    public final void markSelectedNode(int id) {
        if (nodeGroups == null || nodeGroups.isEmpty()) {
            return;
        }
        for (List<TextbookNodeBean> group : nodeGroups) {
            for (TextbookNodeBean bean : group) {
                bean.selected = (id == bean.id);
            }
        }
    }

    /**
     * The root takes originPosition itself, and is removed so the loop indexes children from 0,
     * then re-inserted at 0. Children fill columns of three: child 0 one step right and one step
     * up, child 1 one step right and one step down, child 2 two steps right on the root's row,
     * then child 3 repeats the pattern three steps right. The group must be non-empty.
     */
    public final void layoutGroup(List<TextbookNodeBean> currentGroup, float[] originPosition) {
        TextbookNodeBean root = currentGroup.get(0);
        root.position = originPosition;
        currentGroup.remove(root);

        for (int i = 0; i < currentGroup.size(); i++) {
            TextbookNodeBean current = currentGroup.get(i);
            int slot = (i + 1) % 3;

            if (slot == 1) {
                current.position = new float[]{
                        originPosition[0] + computeOffsetSteps(i) * this.rowSpacing,
                        originPosition[1] - this.rowSpacing
                };
            }

            if (slot == 2) {
                current.position = new float[]{
                        originPosition[0] + computeOffsetSteps(i) * this.rowSpacing,
                        originPosition[1] + this.rowSpacing
                };
            }

            if (slot == 0) {
                current.position = new float[]{
                        originPosition[0] + computeOffsetSteps(i) * this.rowSpacing,
                        originPosition[1]
                };
            }
        }
        currentGroup.add(0, root);
    }

    public interface NodeClickListener {
        void onNodeClick(TextbookNodeBean node);
    }

    /**
     * Roots start at x 160 and each next root moves right by computeOffsetSteps(previous group
     * size) rowSpacings: a group of 3 puts the next root 3 steps further, so with rowSpacing 200
     * the second root is at 760. A single node in the whole data is centred horizontally instead.
     */
    public final void layoutAllGroups() {
        float nextX = 160;

        int total = 0;
        for (List<TextbookNodeBean> group : nodeGroups) {
            total += group == null ? 0 : group.size();
        }
        boolean single = total == 1;

        for (int i = 0; i < this.nodeGroups.size(); i++) {
            List<TextbookNodeBean> group = this.nodeGroups.get(i);
            if (i > 0) {
                nextX += computeOffsetSteps(nodeGroups.get(i - 1).size()) * this.rowSpacing;
            }
            this.layoutGroup(group, new float[]{
                    single ? viewWidth / 2.0f : nextX,
                    viewHeight / 2.0f + nodeRadius / 4.0f - 2f
            });
        }
    }

    /**
     * Layout runs at once with the current viewHeight, so this call needs to come after the view
     * has been measured for rowSpacing to be non-zero.
     */
    public void setChapterData(String chapterUri, String sectionUri, List<List<TextbookNodeBean>> trees) {
        this.chapterUri = chapterUri;
        this.sectionUri = sectionUri;
        this.nodeGroups = trees;
        android.util.Log.i("KgSyncStudyView", "setData: chapterUri = " + chapterUri + " , sectionUri = " + sectionUri);
        this.initLayout();
        invalidate();
    }

    public class AccessHelper extends ExploreByTouchHelper {
        public AccessHelper(View host) {
            super(host);
        }

        /**
         * Node ids serve as virtual view ids; a point on no node returns Integer.MIN_VALUE, the
         * helper's invalid id.
         */
        @Override
        public int getVirtualViewAt(float x, float y) {
            TextbookNodeBean nodeAt = findNodeAt(KgSyncStudyView.this, x, y);
            if (nodeAt == null) return Integer.MIN_VALUE;
            return nodeAt.id;
        }

        /**
         * Lists every node that has a position, including nodes dragged outside the view.
         */
        @Override
        public void getVisibleVirtualViews(List<Integer> outVirtualIds) {
            if (getNodeGroups(KgSyncStudyView.this) == null) return;
            for (List<TextbookNodeBean> group : getNodeGroups(KgSyncStudyView.this)) {
                for (TextbookNodeBean node : group) {
                    if (node.position == null) continue;
                    outVirtualIds.add(node.id);
                }
            }
        }

        @Override
        public void onPopulateNodeForVirtualView(int vid, AccessibilityNodeInfoCompat nodeInfo) {
            TextbookNodeBean node = findNodeById(vid);
            if (node == null) return;
            String nodeText = String.valueOf(Html.fromHtml(node.name, Html.FROM_HTML_MODE_COMPACT));
            nodeInfo.setContentDescription(nodeText);
            nodeInfo.setText(nodeText);
            float[] position = node.position;
            // Bounds are a square of side 2 * max(30 px, 22dp). At density 2 the radius is 44 and
            // the side 88; a node at x 20 gets left 0, and one at x 980 in a 1000 px view is moved
            // from 936 to 912 so the square stays inside.
            float hitSlop = getResources().getDisplayMetrics().density * (11f * 2f);
            float radius = Math.max(getNodeRadius(KgSyncStudyView.this), hitSlop);
            float diameter = radius * 2f;
            float left = position[0] - radius;
            float top = position[1] - radius;
            int viewW = getWidth();
            int viewH = getHeight();
            if (left < 0) left = 0;
            if (top < 0) top = 0;
            if (diameter <= viewW && left + diameter > viewW) left = viewW - diameter;
            if (diameter <= viewH && top + diameter > viewH) top = viewH - diameter;
            Rect bounds = new Rect(
                    (int) left, (int) top, (int) (left + diameter), (int) (top + diameter));
            nodeInfo.setBoundsInParent(bounds);
            nodeInfo.setClickable(true);
            nodeInfo.addAction(AccessibilityNodeInfo.ACTION_CLICK);
        }

        @Override
        public boolean onPerformActionForVirtualView(int vid, int action, Bundle args) {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                TextbookNodeBean node = findNodeById(vid);
                if (node != null) {
                    selectNodeById(KgSyncStudyView.this, node.id);
                    if (getClickListener(KgSyncStudyView.this) != null) getClickListener(KgSyncStudyView.this).onClick(KgSyncStudyView.this);
                    if (getNodeListener(KgSyncStudyView.this) != null) getNodeListener(KgSyncStudyView.this).onNodeClick(node);
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first node with the id, searching in group order, or null when there is no
         * data or no match.
         */
        public final TextbookNodeBean findNodeById(int id) {
            if (getNodeGroups(KgSyncStudyView.this) == null) return null;
            for (List<TextbookNodeBean> group : getNodeGroups(KgSyncStudyView.this)) {
                for (TextbookNodeBean node : group) {
                    if (node.id == id) return node;
                }
            }
            return null;
        }
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        return accessHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }
}
