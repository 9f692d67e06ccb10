/*
 * Draws editable question boxes and their answer outlines on a SurfaceView, and lets the user
 * select, move and resize boxes by touch. Each box is a list of four OpenCV points ordered
 * top-left, top-right, bottom-right, bottom-left, and answers are kept one map per box in the same
 * order. Most edits end in redraw, which repaints the whole surface from topicBoxes and answers.
 * Indices of boxes that were added, moved or resized collect in changedIndices until
 * getChangedTopicBox hands them out. initView, directly or through setup, must run before drawing
 * or dragging, since it sets the holder, paint and drag bounds.
 */
package com.ralvirix.camera.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.ralvirix.camera.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Point;

/**
 * All editing state sits in public fields. Dragging changes the Point objects inside topicBoxes in
 * place, so a list passed to setTopicBoxes is itself changed by the user's edits.
 */
public class CropBoxSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public SurfaceHolder holder;
    /**
     * The canvas last locked by redraw; it is only valid between lockCanvas and
     * unlockCanvasAndPost.
     */
    public Canvas canvas;
    /**
     * One Paint is shared by all drawing, and redraw changes its colour, alpha, style and width
     * for each element, so each drawing step sets what it needs first.
     */
    public Paint paint;
    /**
     * Both callbacks do nothing by default, so a listener overrides only what it needs. pitchUp
     * gets the zero-based index of a box picked for moving, and unselected fires when a touch
     * lands outside all boxes.
     */
    public interface SelectionListener{
        default void pitchUp(int index){}
        default void unselected(){}
    }
    /**
     * Appends the box as the last question and records its new index as changed, so
     * getChangedTopicBox reports it. With two boxes present, the new one gets index 2 and is shown
     * as number 3. Both lists are created lazily, but drawing needs the holder from initView.
     */
    public void addTopicBox(List<Point> box1) {
        if(topicBoxes==null){
            topicBoxes= new ArrayList<>();
        }
        topicBoxes.add(box1);
        if(changedIndices==null){
            changedIndices = new ArrayList<>();
        }
        changedIndices.add(topicBoxes.size()-1);
        this.redraw(this.topicBoxes, this.answers);
        if (this.statusView != null) {
            this.statusView.setText("添加成功,题目序号为：" + topicBoxes.size());
        }
    }

    /**
     * Redraws only when something was selected, so the highlight disappears; otherwise it just
     * reports that nothing is selected.
     */
    public void clearSelection() {
        if (this.selectedIndex != null) {
            this.selectedIndex = null;
            this.redraw(topicBoxes, this.answers);
            if (this.statusView != null) {
                this.statusView.setText("");
            }
        } else {
            if (this.statusView != null) {
                this.statusView.setText("当前没有选中任何题目，无法取消选中");
            }
        }

    }
    /**
     * Paints white and then clears every pixel with PorterDuff CLEAR, leaving the surface fully
     * transparent. The boxes stay in memory and reappear on the next redraw. Posting in finally
     * keeps a failed draw from leaving the surface locked.
     */
    public void clearCanvas() {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas(null);
            if (canvas != null) {
                canvas.drawColor(Color.WHITE);
                canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            }
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        } finally {
            /** 如果canvas非空，则将canvas对象解锁 **/
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
    /**
     * Returns the index that was removed, or null when nothing was selected.
     */
    public Integer deleteSelected() {
        Integer delete_index = null;
        if (this.selectedIndex != null) {
            delete_index = this.selectedIndex;
            int index = this.selectedIndex;
            if(this.changedIndices.contains(delete_index)){
                // delete_index is an Integer, so remove(Object) runs and takes out that value, not
                // the element at that position.
                this.changedIndices.remove(delete_index);
            }
            // The boxes after the deleted one move up one place, and so do their recorded indices.
            this.changedIndices.replaceAll(i -> i > index ? i - 1 : i);
            // Example: changed indices [0, 2, 4] with box 2 deleted become [0, 4] after the
            // removal and [0, 3] after the shift.
            this.topicBoxes.remove(index);
            // The answers are kept one per box in box order, so the deleted box's answer goes too.
            if (this.answers != null && this.answers.size() > index) {
                this.answers.remove(index);
            }

            // The selection is cleared before the redraw, so no highlight lands on the box that
            // moved into the deleted slot.
            this.selectedIndex = null;
            this.redraw(this.topicBoxes, this.answers);
            if (this.statusView != null) {
                this.statusView.setText("删除成功");
            }
        } else if (this.statusView != null) {
            this.statusView.setText("当前未选中，无法删除");
        }
        return delete_index;
    }

    /**
     * Repaints from scratch: clears the surface, draws each box as a translucent fill with an
     * outline and a numbered tag, then outlines answer polygons. The highlight is chosen by
     * comparing selectedIndex with positions in myPoints, so both must refer to the same list. If
     * the surface does not exist yet, lockCanvas gives null, the first draw throws, and the error
     * is only logged.
     */
    public final void redraw(List<List<Point>> myPoints, List<Map<String, List<List<Point>>>> totalAnswers) {
        try {
            canvas = holder.lockCanvas();// 关键:获取画布
            canvas.drawColor(Color.WHITE);// 清除画布
            // SRC with a transparent colour replaces the white just painted, so each frame starts
            // fully transparent.
            canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC);
            if (myPoints != null) {
                int index = 0;
                for (List<Point> this_topic : myPoints) {
                    // The null check comes first because selectedIndex is unboxed for the
                    // comparison.
                    if (this.selectedIndex != null && this.selectedIndex == index) {
                        // 选中的题目框
                        paint.setColor(getContext().getColor(R.color.purple_200));
                        paint.setStyle(Paint.Style.FILL);
                        paint.setAlpha(50);
                        // The fill uses only points 0 and 2 as opposite corners, so it assumes
                        // point 0 is top-left and point 2 is bottom-right.
                        canvas.drawRect(
                                (float) this_topic.get(0).x,
                                (float) this_topic.get(0).y,
                                (float) this_topic.get(2).x,
                                (float) this_topic.get(2).y,
                                this.paint);
                    } else {
                        paint.setColor(getContext().getColor(R.color.teal_200));
                        paint.setStyle(Paint.Style.FILL);
                        paint.setAlpha(50);
                        canvas.drawRect(
                                (float) this_topic.get(0).x,
                                (float) this_topic.get(0).y,
                                (float) this_topic.get(2).x,
                                (float) this_topic.get(2).y,
                                this.paint);
                    }
                    this.paint.setStrokeWidth(1);
                    this.paint.setAlpha(256);
                    this.paint.setColor(getContext().getColor(R.color.purple_700));
                    // The edges join the points in order 0, 1, 2, 3 and back to 0, so the outline
                    // follows all four stored points.
                    canvas.drawLine(
                            (float) this_topic.get(0).x,
                            (float) this_topic.get(0).y,
                            (float) this_topic.get(1).x,
                            (float) this_topic.get(1).y,
                            this.paint);
                    canvas.drawLine(
                            (float) this_topic.get(1).x,
                            (float) this_topic.get(1).y,
                            (float) this_topic.get(2).x,
                            (float) this_topic.get(2).y,
                            this.paint);
                    canvas.drawLine(
                            (float) this_topic.get(2).x,
                            (float) this_topic.get(2).y,
                            (float) this_topic.get(3).x,
                            (float) this_topic.get(3).y,
                            this.paint);
                    canvas.drawLine(
                            (float) this_topic.get(3).x,
                            (float) this_topic.get(3).y,
                            (float) this_topic.get(0).x,
                            (float) this_topic.get(0).y,
                            this.paint);

                    // 左上角序号板
                    paint.setColor(getContext().getColor(R.color.teal_700));
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(150);
                    // The tag is a 50 by 30 rectangle anchored at point 0, with the 1-based index
                    // written at offset (20, 18). For example, box 0 with point 0 at (100, 40)
                    // shows "1" at about (120, 58).
                    canvas.drawRect(
                            (float) this_topic.get(0).x,
                            (float) this_topic.get(0).y,
                            (float) this_topic.get(0).x + 50,
                            (float) this_topic.get(0).y + 30,
                            this.paint);
                    // 写上序号
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(18);
                    canvas.drawText(
                            String.valueOf(index + 1),
                            (float) this_topic.get(0).x + 20,
                            (float) this_topic.get(0).y + 18,
                            this.paint);
                    this.paint.setStrokeWidth(1);
                    this.paint.setColor(getContext().getColor(R.color.purple_700));
                    // index follows list position, so the tag numbers and the highlight match the
                    // positions used by deleteSelected and getChangedTopicBox.
                    index = index + 1;
                }
            }
            // Answer polygons are not matched to boxes here: every polygon under one of the five
            // listed keys, in every map, is drawn in one colour at width 2. Any other key is
            // ignored.
            if (totalAnswers != null) {
                this.paint.setColor(getContext().getColor(R.color.purple_700));
                this.paint.setStrokeWidth(2);
                // 画选项的最小外接矩形
                List<String> drawingKey = Arrays.asList("choice_ans", "fill_ans", "handwriting", "choice_ans_blank", "fill_ans_blank");
                for (Map<String, List<List<Point>>> ansObj : totalAnswers) {
                    ArrayList<String> keyList = new ArrayList<>(ansObj.keySet());
                    for (int i = 0; i < keyList.size(); i++) {
                        String k = keyList.get(i);
                        if (drawingKey.contains(k)) {
                            // Each polygon must have at least four points; only the first four are
                            // joined.
                            for (List<Point> polygon : ansObj.get(k)) {
                                canvas.drawLine(
                                        (float) polygon.get(0).x,
                                        (float) polygon.get(0).y,
                                        (float) polygon.get(1).x,
                                        (float) polygon.get(1).y,
                                        this.paint);
                                canvas.drawLine(
                                        (float) polygon.get(1).x,
                                        (float) polygon.get(1).y,
                                        (float) polygon.get(2).x,
                                        (float) polygon.get(2).y,
                                        this.paint);
                                canvas.drawLine(
                                        (float) polygon.get(2).x,
                                        (float) polygon.get(2).y,
                                        (float) polygon.get(3).x,
                                        (float) polygon.get(3).y,
                                        this.paint);
                                canvas.drawLine(
                                        (float) polygon.get(3).x,
                                        (float) polygon.get(3).y,
                                        (float) polygon.get(0).x,
                                        (float) polygon.get(0).y,
                                        this.paint);
                            }
                        }
                    }

                }
                // Restores width 1, the value initView sets.
                this.paint.setColor(getContext().getColor(R.color.purple_700));
                this.paint.setStrokeWidth(1);
            }

        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        } finally {
            /** 如果canvas非空，则将canvas对象解锁 **/
            try {
                if (null != canvas) {
                    holder.unlockCanvasAndPost(canvas);
                }
            } catch (Exception e) {
                Log.w("DaldeRa", "swallowed Exception", e);
            }

        }
    }

    /**
     * Same as applyAnswers.
     */
    public void setAnswers(List<Map<String, List<List<Point>>>> answers) {
        this.applyAnswers(answers);
    }

    /**
     * Keeps the list by reference, so updateAnswer and deleteSelected later change the caller's
     * list too.
     */
    public final void applyAnswers(List<Map<String, List<List<Point>>>> answers) {
        this.answers = answers;
        this.redraw(this.topicBoxes, answers);
    }

    /**
     * Maps each recorded index to its current box, the same list object rather than a copy, or
     * returns null when no index is valid. Indices at or past the end of the list are skipped. The
     * record is cleared only when something is returned. With indices [1, 5] and three boxes it
     * returns {1: box} and clears both; with only [5] it returns null and keeps 5.
     */
    public Map<Integer, List<Point>> getChangedTopicBox() {
        Map<Integer, List<Point>> ret = new HashMap<>();
        for (Integer idx : this.changedIndices) {
            if (topicBoxes.size() > idx) {
                ret.put(idx, topicBoxes.get(idx));
            }
        }
        if (ret.size() == 0) {
            ret = null;
        } else {
            changedIndices.clear();

        }
        return ret;
    }

    /**
     * Returns the live list, so changes made through it affect what is drawn and dragged.
     */
    public List<List<Point>> getTopicBoxList(){
        return this.topicBoxes;
    }

    /**
     * initView runs first because setTopicBoxes redraws, which needs the holder and paint.
     */
    public void setup(Point minBound, Point maxBound,List<List<Point>> topicBoxesArg, TextView statusView) {
        this.initView(minBound,maxBound,statusView);
        this.setTopicBoxes(topicBoxesArg);
    }
    /**
     * Stores the list by reference and redraws without answers. The answers field keeps its value
     * and shows again on the next redraw that passes it.
     */
    public final void setTopicBoxes(List<List<Point>> topicBoxes_arg) {
        this.topicBoxes = topicBoxes_arg;
        redraw(this.topicBoxes, null);
    }

    /**
     * Registers this view for surface callbacks so that surfaceCreated can draw, and builds a
     * fresh anti-aliased Paint. minBound and maxBound are the corners that dragged boxes must stay
     * within; ACTION_MOVE reads them without a null check.
     */
    public void initView(Point minBound, Point maxBound, TextView statusView) {
        holder = this.getHolder();
        holder.addCallback(this);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getContext().getColor(R.color.purple_700));
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        // Kept when called again (as adding a box does), so the boxes changed before stay recorded.
        if (this.changedIndices == null) this.changedIndices = new ArrayList<>();
        this.minBound = minBound;
        this.maxBound = maxBound;
        this.statusView = statusView;
    }

    /**
     * Positions in topicBoxes of boxes added, moved or resized since the last getChangedTopicBox.
     * Touch edits add an index only when it is not already present.
     */
    public List<Integer>  changedIndices;
    // 判断触摸点是否在任何题目框内，返回中心离触摸点最近的题目索引
    public final Integer findBoxAt(double x, double y) {
        if (topicBoxes == null) return null;
        Map<Integer, Double> d = new HashMap<>();
        for (int i = 0; i < topicBoxes.size(); i++) {
            List<Point> box = topicBoxes.get(i);

            Point leftTop = box.get(0);
            Point rightDown = box.get(2);
            double x0 = leftTop.x+(rightDown.x-leftTop.x)/2;
            double y0 = leftTop.y+(rightDown.y-leftTop.y)/2;
            // 判断是否在box内
            if(x<leftTop.x||x>rightDown.x||y<leftTop.y||y>rightDown.y){
                continue;
            }
            double dis = Math.pow((Math.pow(Math.abs(x-x0),2)+Math.pow(Math.abs(y-y0),2)),0.5);
            d.put(i,dis);

        }
        Integer ret = null;
        if(d.size()>0){
            Double min_dis = null;
            for(Integer idx:d.keySet()){
                Double dis = d.get(idx);
                if(min_dis==null || dis<min_dis){
                    ret = idx;
                    min_dis = dis;
                }
            }
        }

        return ret;
    }

    // 判断触摸点是否靠近某个题目框的右下角，是则返回3（缩放右下角）；若先靠近框的中心则返回null
    public final Integer findHandleAt(double x, double y) {
        if (topicBoxes == null) return null;
        Integer ret = null;
        for (int i = 0; i < topicBoxes.size(); i++) {
            List<Point> box = topicBoxes.get(i);
            // Half the width, from points 0 and 1, and half the height, from points 0 and 2, are
            // added to point 0 to give the centre.
            double middleX_top = (box.get(1).x-box.get(0).x)/2;
            double smiddleY_top = (box.get(2).y-box.get(0).y)/2;
            // 靠近框中心，不作为缩放点
            if(isNear(box.get(0).x + middleX_top, box.get(0).y+smiddleY_top,x,y,true)){
                break;
            }
            // 第三个点是右下
            if(isNear(box.get(2).x , box.get(2).y,x,y,false)){
                ret = 3;
                break;
            }
        }
        return ret;
    }

    /**
     * Euclidean distance test with inclusive limits: 20 when mini is true, used for the centre
     * zone, and 50 otherwise, used for the corner handle.
     */
    public boolean isNear(double origin_x, double origin_y, double x, double y, boolean mini){
        double dis = Math.pow((Math.pow(Math.abs(origin_x-x),2)+Math.pow(Math.abs(origin_y-y),2)),0.5);
        if(mini){
            return dis<=20;
        }else{
            return dis<=50;
        }
    }

    /**
     * Only the first map of answers_arg is used. Within the current size it replaces the map at
     * replace_index; otherwise it appends, so with three answers and replace_index 5 the map goes
     * to index 3. When no answer list is set, nothing is stored and the surface is redrawn without
     * answers.
     */
    public void updateAnswer(List<Map<String, List<List<Point>>>> answers_arg, int replace_index) {
        if(this.answers!=null){
            if(answers_arg.size()>0){
                if(this.answers.size()>replace_index){
                    // 已经存在的删除掉
                    this.answers.remove(replace_index);
                    // 加一个进去
                    this.answers.add(replace_index,answers_arg.get(0));
                }else{
                    this.answers.add(answers_arg.get(0));
                }
            }
        }

        this.applyAnswers(this.answers);
    }


    public List<Map<String, List<List<Point>>>> answers;
    /**
     * moving and resizing are set on ACTION_DOWN and cleared on ACTION_UP, and they choose what
     * ACTION_MOVE does.
     */
    public boolean moving = false;
    /**
     * While true, ACTION_MOVE skips resizing; ACTION_UP clears it.
     */
    public boolean frozen = false;
    public boolean resizing = false;
    /**
     * Point of the last applied step; each move delta is measured from here.
     */
    public float lastTouchX = 0, lastTouchY = 0;
    /**
     * Position in topicBoxes of the selected box, or null; redraw highlights it and deleteSelected
     * removes it.
     */
    public volatile Integer selectedIndex = null;
    /**
     * The corner being dragged in a resize, as the resize branches read it: 1 top-left, 2
     * top-right, 3 bottom-right, 4 bottom-left.
     */
    public Integer handleIndex = null;
    /**
     * A resize step is refused unless the width and height stay strictly above these.
     */
    public int minWidth = 100, minHeight = 100; // 最小框尺寸
    public volatile List<List<Point>> topicBoxes;

    public Point minBound;
    public Point maxBound;

    public TextView statusView ;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is compared unmasked, so multi-touch pointer-down and pointer-up events match
        // no case and just return true.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float ex = event.getX();
                float ey = event.getY();
                lastTouchX = ex;
                lastTouchY = ey;
                // The earlier selection is remembered so that a redraw happens only when a
                // highlight has to be removed.
                Integer previousIndex = selectedIndex;
                selectedIndex = null;
                if (selectedIndex != null) {
                    Integer handle = findHandleAt(ex, ey);
                    if (handle != null) {
                        resizing = true;
                        handleIndex = handle;
                        return true;
                    }
                }
                Integer index = findBoxAt(ex, ey);
                if (index != null) {
                    selectedIndex = index;
                    Integer handle = findHandleAt(ex, ey);
                    List<Point> selectedBox = topicBoxes.get(index);
                    // A resize starts only when the touch is within 50 pixels of this box's own
                    // bottom-right corner. Otherwise the touch starts a move and reports the
                    // selection to the status view and the listener. The highlight appears at the
                    // next redraw, such as the first drag step.
                    if (handle != null && isNear(selectedBox.get(2).x, selectedBox.get(2).y, ex, ey, false)) {
                        resizing = true;
                        handleIndex = handle;
                    } else {
                        moving = true;
                        if(statusView!=null){
                            statusView.setText("当前选中的是第"+(selectedIndex+1)+"个");
                        }
                        if(this.selectionListener!=null){
                            this.selectionListener.pitchUp(this.selectedIndex);
                        }
                    }
                } else {
                    // A touch outside all boxes clears the selection, redraws only if a box was
                    // highlighted, and tells the listener.
                    if(previousIndex != null){
                        selectedIndex = null;
                        this.redraw(topicBoxes, this.answers);
                    }
                    handleIndex = null;
                    lastTouchX = 0;
                    lastTouchY = 0;
                    if(statusView!=null) {
                        statusView.setText("");
                    }
                    if(this.selectionListener!=null) {
                        this.selectionListener.unselected();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The whole box is tested at its new place before anything changes, so a step that
                // would push any corner out of bounds is refused entirely. With maxBound.x at 800
                // and a corner at 790, dx 15 would give 805, so the box stays put.
                if (moving) {
                    if (selectedIndex != null) {
                        // Recorded before any bounds check, so even a refused drag marks the box
                        // as changed.
                        if(!this.changedIndices.contains(this.selectedIndex)){
                            this.changedIndices.add(selectedIndex);
                        }

                        float dx = event.getX() - lastTouchX;
                        float dy = event.getY() - lastTouchY;
                        List<Point> box = topicBoxes.get(selectedIndex);
                        boolean outBounds = false;

                        for (Point p : box) {
                            if (p.x + dx < this.minBound.x || p.x + dx > this.maxBound.x || p.y + dy < this.minBound.y || p.y + dy > this.maxBound.y) {
                                outBounds = true;
                                break;
                            }
                        }
                        if (!outBounds) {
                            for (Point p : box) {
                                p.x += dx;
                                p.y += dy;
                            }
                            this.redraw(this.topicBoxes, this.answers);
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                        }
                        // The event is consumed here whether or not the step was applied.
                        return true;
                    }
                } else if (!frozen) {
                    if (resizing && handleIndex != null && selectedIndex != null) {
                        if(!this.changedIndices.contains(this.selectedIndex)){
                            this.changedIndices.add(selectedIndex);
                        }
                        List<Point> box = topicBoxes.get(selectedIndex);
                        float dx = event.getX() - lastTouchX;
                        float dy = event.getY() - lastTouchY;
                        // The bounds test shifts all four points by the delta, not only the
                        // dragged corner, so a resize near any edge can be refused even when the
                        // dragged corner itself would stay inside.
                        boolean outBounds = false;
                        for (Point p : box) {
                            if (p.x + dx < this.minBound.x || p.x + dx > this.maxBound.x || p.y + dy < this.minBound.y || p.y + dy > this.maxBound.y) {
                                outBounds = true;
                                break;
                            }
                        }
                        if (outBounds) {
                            return true;
                        }
                        boolean dirty = false;
                        // Each branch moves the dragged corner, plus the one coordinate that each
                        // neighbouring corner shares with it, so the four points stay a rectangle.
                        if (handleIndex == 1) { // 左上
                            if (box.get(0).x + dx + minWidth < box.get(2).x && box.get(0).y + dy + minHeight < box.get(2).y) {
                                box.get(0).x += dx;
                                box.get(0).y += dy;
                                box.get(3).x += dx;
                                box.get(1).y += dy;
                                dirty = true;
                            }
                        } else if (handleIndex == 2) { // 右上
                            if (box.get(1).x + dx - minWidth > box.get(3).x && box.get(1).y + dy + minHeight < box.get(3).y) {
                                box.get(1).x += dx;
                                box.get(1).y += dy;
                                box.get(2).x += dx;
                                box.get(0).y += dy;
                                dirty = true;
                            }
                        } else if (handleIndex == 3) { // 右下
                            // With point 0 at (100,100) and point 2 at (250,260), dx -60 would
                            // leave a width of 90, which is not above minWidth 100, so the step is
                            // refused.
                            if (box.get(2).x + dx - minWidth > box.get(0).x && box.get(2).y + dy - minHeight > box.get(0).y) {
                                box.get(2).x += dx;
                                box.get(2).y += dy;
                                box.get(1).x += dx;
                                box.get(3).y += dy;
                                dirty = true;
                            }
                        } else if (handleIndex == 4) { // 左下
                            if (box.get(3).x + dx + minWidth < box.get(1).x && box.get(3).y + dy - minHeight > box.get(1).y) {
                                box.get(3).x += dx;
                                box.get(3).y += dy;
                                box.get(0).x += dx;
                                box.get(2).y += dy;
                                dirty = true;
                            }
                        }
                        // As in moving, the last touch point advances only when a step is
                        // applied, so small refused steps add up.
                        if (dirty) {
                            this.redraw(this.topicBoxes, this.answers);
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                        }
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // selectedIndex is kept, so deleteSelected and clearSelection still act on the
                // last box touched.
                moving = false;
                frozen = false;
                resizing = false;
                lastTouchX = 0;
                lastTouchY = 0;
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }
    public SelectionListener selectionListener ;

    /**
     * Replaces any earlier listener; null stops the callbacks.
     */
    public void setSelectionState(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CropBoxSurfaceView", "surfaceCreated "+this);
        this.redraw(this.topicBoxes, this.answers);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("CropBoxSurfaceView", "surfaceChanged "+this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        Log.d("CropBoxSurfaceView", "surfaceDestroyed "+this);
    }

    /**
     * Used when inflating from a layout. Nothing else is set up here, so initView or setup must
     * follow.
     */
    public CropBoxSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropBoxSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
