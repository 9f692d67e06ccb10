/*
 * Edits a set of rectangular question boxes drawn over a page: each box is filled, outlined and
 * given a 1-based number label, answer-block outlines can be drawn on top, and touch input toggles
 * a box's selection, drags a box or drags a box's bottom-right corner to resize it, all within
 * minBound and maxBound. The box list is held by reference and its Points are changed in place.
 * selectionStates (box index to Boolean) drives fill colours and what deleteSelected removes, and
 * changedIndexes records edited boxes until getChangedTopicBox hands them out. setupView (directly
 * or through initBoard) must run before any drawing or touch, since it creates holder, paint and
 * changedIndexes. Every change repaints through drawAll, which can draw only while the surface
 * exists, so surfaceCreated repaints once it does.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ralvirix.camera.R;
import org.opencv.core.Point;

public class CropBoxErrorBookSurfaceView extends SurfaceView  implements SurfaceHolder.Callback{
    public  final String logTag = "CropBoxErrorBookSurfaceView";
    //定义画布 画笔
    public SurfaceHolder holder;
    /**
     * Shared with drawAll, which locks into it and posts it each time it repaints.
     */
    public Canvas canvas;
    public Paint paint;

    //画布区域的左上坐标值、右下坐标值
    public  Point minBound;
    /**
     * minBound and maxBound bound every point of a box during a drag or resize; a step that would
     * push any point past them is rejected as a whole.
     */
    public  Point maxBound;

    //上次操作后，在上次 切题框bound 和 最终生成的切题框bound 均发生变化的 topicBox的index
    public List<Integer> changedIndexes;

    //切题框坐标list
    public volatile List<List<Point>> topicBoxes;

    /**
     * One map per answer entry, from an answer type name to its quadrilaterals; drawAll outlines
     * only the types listed in its typeArray and ignores any other key.
     */
    public List<Map<String,List<List<Point>>>> answerBlocks;

    //当前选定的切题框的index 若没有选中，则为null
    public  volatile Integer selectedIndex = null;
    /**
     * Optional; when null, all status messages are skipped.
     */
    public TextView statusView;
    public SelectionListener selectionListener;
    //当前选定的切题框，选中：true  否则：false
    public  ConcurrentHashMap<Integer,Boolean> selectionStates;

    //当前滑选定的切题框
    public  volatile LinkedHashSet<List<Point>> pitchedBoxes;

    /**
     * Set when ACTION_DOWN toggles a box, and cleared on ACTION_UP, ACTION_OUTSIDE or
     * ACTION_CANCEL; while set, ACTION_MOVE translates the selected box.
     */
    public boolean movingBox = false;
    public boolean editLocked = false;
    public boolean cornerGrabbed = false;
    /**
     * Corner code from findCornerAt; only 3 (the bottom-right point, index 2 of the box) is
     * produced and handled.
     */
    public Integer cornerIndex = null;
    /**
     * Last accepted touch position; drag deltas are measured from here.
     */
    public float touchX = 0.0f;
    public float touchY = 0.0f;
    /**
     * Smallest width and height, in view pixels, a corner resize may leave.
     */
    public int minWidth = 100;
    public int minHeight = 100;

    public CropBoxErrorBookSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates only the selection collections; holder, paint and changedIndexes stay null until
     * setupView runs.
     */
    public CropBoxErrorBookSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selectionStates = new ConcurrentHashMap<>();
        pitchedBoxes = new LinkedHashSet<>();
    }

    /**
     * pitchUp receives the selected index after every repaint that draws boxes while a box is
     * selected; unselected fires when a tap misses every box. Both default to doing nothing.
     */
    public interface SelectionListener{
       default void pitchUp(int position){

       }
       default void unselected(){

       }
    }

    /**
     * setupView has to come first, because setTopicBoxes draws at once through holder and paint.
     */
    public void initBoard(Point minBound, Point maxBound,List<List<Point>> topicList,TextView statusView){
        setupView(minBound,maxBound,statusView);
        setTopicBoxes(topicList);
    }

    /**
     * Keeps the caller's list, not a copy, so drags and deletions show up in it. Answers are left
     * out of this repaint.
     */
    public final void setTopicBoxes(List<List<Point>> topicList) {
        this.topicBoxes = topicList;
        drawAll(this.topicBoxes,null);
    }

    public void setupView(Point minBound, Point maxBound,TextView statusView){
        //初始化SurfaceHolder
        holder = this.getHolder();
        // Registering the callback lets surfaceCreated repaint the boxes once the surface exists.
        holder.addCallback(this);
        //初始化Paint
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getContext().getColor(R.color.defaultColor));
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        changedIndexes = new ArrayList<>();
        this.minBound = minBound;
        this.maxBound = maxBound;
        this.statusView = statusView;
    }

    /**
     * Counts only true entries. A box tapped twice keeps a false entry, so three boxes tapped once
     * and one tapped twice give 3.
     */
    public int getSelectionCount(){
       int count = 0;
       for (Integer key : selectionStates.keySet()){
          if(selectionStates.get(key))
              count++;
       }
       return count;
    }
    public void setAnswers(List<Map<String,List<List<Point>>>> answers) {
       updateAnswers(answers);

    }
    public final void updateAnswers(List<Map<String,List<List<Point>>>> answers){
        this.answerBlocks = answers;
        drawAll(this.topicBoxes,answerBlocks);
    }

    /**
     * Draws every box in list order, then the answer outlines. Any failure, such as a null canvas
     * when the surface is not ready, is caught and logged, so a call can draw nothing without
     * telling the caller.
     */
    public final void drawAll(List<List<Point>> topicList,List<Map<String,List<List<Point>>>> answers) {
        try {
            // 获取画布
            canvas = holder.lockCanvas();
            // 清空画布
            canvas.drawColor(Color.WHITE);
            // Filling with colour 0 in SRC mode replaces every pixel with transparent, so the
            // white fill before it does not stay visible.
            canvas.drawColor(0,PorterDuff.Mode.SRC);
            //绘制切题窗口
            if(topicList != null){

                for (int i = 0; i < topicList.size(); i++) {
                    List<Point> _tb = topicList.get(i);
                    // A box with no entry has never been tapped; a false entry was tapped off, and
                    // that box is also dropped from pitchedBoxes.
                    if(selectionStates.containsKey(i)){
                        if(selectionStates.get(i)){

                            paint.setColor(getContext().getColor(R.color.colorSelect));
                            paint.setStyle(Paint.Style.FILL);
                            paint.setAlpha(50);
                            // Points 0 and 2 are treated as top-left and bottom-right, so a box
                            // must keep its corners in that order for the fill and hit tests to
                            // match.
                            canvas.drawRect((float) _tb.get(0).x,  (float) _tb.get(0).y,  (float) _tb.get(2).x, (float) _tb.get(2).y, paint);
                        }else{
                            paint.setColor(getContext().getColor(R.color.colorTopic));
                            paint.setStyle(Paint.Style.FILL);
                            paint.setAlpha(50);
                            canvas.drawRect((float) _tb.get(0).x,  (float) _tb.get(0).y,  (float) _tb.get(2).x, (float) _tb.get(2).y, paint);
                            pitchedBoxes.remove(_tb);
                        }
                    } else {
                        paint.setColor(getContext().getColor(R.color.colorTopic));
                        paint.setStyle(Paint.Style.FILL);
                        paint.setAlpha(50);
                        canvas.drawRect((float) _tb.get(0).x,  (float) _tb.get(0).y,  (float) _tb.get(2).x, (float) _tb.get(2).y, paint);
                    }

                    paint.setStrokeWidth(1f);
                    paint.setAlpha(256);
                    paint.setColor(getContext().getColor(R.color.defaultColor));
                    // The four edges join the points in order 0-1-2-3, which assumes a closed
                    // outline stored corner by corner.
                    canvas.drawLine((float) _tb.get(0).x,  (float) _tb.get(0).y,  (float) _tb.get(1).x, (float) _tb.get(1).y, paint);
                    canvas.drawLine((float) _tb.get(1).x,  (float) _tb.get(1).y,  (float) _tb.get(2).x, (float) _tb.get(2).y, paint);
                    canvas.drawLine((float) _tb.get(2).x,  (float) _tb.get(2).y,  (float) _tb.get(3).x, (float) _tb.get(3).y, paint);
                    canvas.drawLine((float) _tb.get(3).x,  (float) _tb.get(3).y,  (float) _tb.get(0).x, (float) _tb.get(0).y, paint);

                    paint.setColor(getContext().getColor(R.color.colorTopicText));
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(150);
                    // A 50×30 label patch at the top-left corner, with the number i + 1 drawn
                    // inside it, so index 0 is labelled 1.
                    canvas.drawRect((float) _tb.get(0).x,  (float) _tb.get(0).y, (float) _tb.get(0).x+50, (float) _tb.get(0).y+30, paint);

                    paint.setColor(Color.WHITE);
                    paint.setTextSize(18);
                    canvas.drawText(String.valueOf(i + 1), (float) _tb.get(0).x+20, (float) _tb.get(0).y+18, paint);
                    paint.setStrokeWidth(1f);
                    paint.setColor(getContext().getColor(R.color.defaultColor));

                }
                // Runs on every repaint of the boxes, not only when the selection changes.
                if(selectionListener !=null && selectedIndex !=null){
                    selectionListener.pitchUp(selectedIndex);
                }
            }
            //绘制答案块
            if(answers != null){
                paint.setColor(getContext().getColor(R.color.defaultColor));
                paint.setStrokeWidth(2f);
                // Only these answer types are outlined; quadrilaterals under other keys are
                // skipped.
                List<String> typeArray = Arrays.asList("choice_ans","fill_ans","handwriting","choice_ans_blank","fill_ans_blank");
                for (Map<String,List<List<Point>>> _answer:answers) {
                    List<String> keyList = new ArrayList<>(_answer.keySet());
                    for(int j=0;j<keyList.size();j++){
                        String type = keyList.get(j);
                        if(typeArray.contains(type)){
                            for(List<Point> _tb : _answer.get(type)){
                                canvas.drawLine((float) _tb.get(0).x,  (float) _tb.get(0).y,  (float) _tb.get(1).x, (float) _tb.get(1).y, paint);
                                canvas.drawLine((float) _tb.get(1).x,  (float) _tb.get(1).y,  (float) _tb.get(2).x, (float) _tb.get(2).y, paint);
                                canvas.drawLine((float) _tb.get(2).x,  (float) _tb.get(2).y,  (float) _tb.get(3).x, (float) _tb.get(3).y, paint);
                                canvas.drawLine((float) _tb.get(3).x,  (float) _tb.get(3).y,  (float) _tb.get(0).x, (float) _tb.get(0).y, paint);
                            }
                        }
                    }
                }
                // Puts the stroke back to 1 so the next box pass draws with its usual width.
                paint.setColor(getContext().getColor(R.color.defaultColor));
                paint.setStrokeWidth(1f);
            }

        } catch (Exception e) {
            Log.e("DaldeRa","exception",e);
        }finally {
            // Posting has its own try so that a failure there is logged and does not escape the
            // finally block.
            try {
                if (canvas != null) {
                    //post刷新画布
                    holder.unlockCanvasAndPost(canvas);
                }
            } catch (Exception e) {
                Log.w("DaldeRa", "swallowed Exception", e);
            }
        }
    }

    /**
     * The new box gets the last index, which is recorded as changed so getChangedTopicBox reports
     * it; the status shows that index plus one.
     */
    public void addTopicBox(List<Point> topicBox) {
        if(this.topicBoxes == null)
            this.topicBoxes = new ArrayList<>();
        this.topicBoxes.add(topicBox);

        if(this.changedIndexes == null)
            this.changedIndexes = new ArrayList<>();
        this.changedIndexes.add(this.topicBoxes.size() - 1);
        drawAll(topicBoxes,answerBlocks);
        if(statusView != null)
            statusView.setText("添加成功,题目序号为："+topicBoxes.size());
    }

    public void setSelectionState(SelectionListener listener){
       this.selectionListener = listener;
    }
    /**
     * Only selectedIndex is cleared; selectionStates is kept, so toggled boxes still keep their
     * selection fill.
     */
    public void cancelSelection() {
        if(selectedIndex != null) {
            selectedIndex = null;
            drawAll(topicBoxes,answerBlocks);
            if(statusView != null)
                statusView.setText("");
        }else{
            if(statusView!= null)
                statusView.setText("当前没有选中任何题目，无法取消选中");
        }
    }

    /**
     * Removes every box whose state is true, then re-indexes changedIndexes so the surviving
     * edited boxes keep their records.
     */
    public void deleteSelected() {
        List<List<Point>> willDeleteItems = new LinkedList<>();
        Iterator<Integer> keys = selectionStates.keySet().iterator();
        while (keys.hasNext()){
            Integer key = keys.next();
            if(selectionStates.get(key)){
                willDeleteItems.add(topicBoxes.get(key));
            }
        }
        List<List<Point>> changedItems = new ArrayList<>();
        if(changedIndexes != null){
            for(Integer index : changedIndexes){
                // Changed boxes are captured by reference before removal, because their indices
                // shift afterwards.
                if(topicBoxes.size() > index && !willDeleteItems.contains(topicBoxes.get(index))){
                    changedItems.add(topicBoxes.get(index));
                }
            }
        }
        // removeAll matches with List.equals, which compares the points element by element.
        topicBoxes.removeAll(willDeleteItems);
        if(changedIndexes != null){
            changedIndexes.clear();
            for(List<Point> item : changedItems){
                // Example: boxes [A, B, C], changed [2], delete B: C moves to index 1, so
                // changedIndexes becomes [1].
                int newIndex = topicBoxes.indexOf(item);
                if(newIndex >= 0 && !changedIndexes.contains(newIndex))
                    changedIndexes.add(newIndex);
            }
        }
        selectionStates.clear();
        selectedIndex = null;
        // Selection is reset because the stored indices no longer fit the shortened list; answers
        // are left out of this repaint although answerBlocks is kept.
        drawAll(topicBoxes,null);
    }

    /**
     * Clears the surface to transparent without touching any stored box or answer, so the next
     * drawAll brings everything back.
     */
    public void clearCanvas(){
        Canvas canvas = null;
        try {
            // 获取画布
            canvas = holder.lockCanvas(null);
            if(canvas != null) {
                // 清空画布
                canvas.drawColor(Color.WHITE);
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }
        } catch (Exception e) {
            Log.e("DaldeRa","exception",e);
        }finally {
            if(canvas != null) {
                //post刷新画布
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Maps each recorded index still inside the list to its live box. It returns null when none
     * qualifies, and then leaves changedIndexes as it was; otherwise it clears the record, so each
     * edit is reported once.
     */
    public Map<Integer,List<Point>> getChangedTopicBox() {
        Map<Integer,List<Point>> changedBoxes = new HashMap<>();
        for(Integer index : changedIndexes){
            if(topicBoxes.size() > index){
                changedBoxes.put(index,topicBoxes.get(index));
            }
        }
        if(changedBoxes.size() == 0){
            changedBoxes = null;
        }else{
            changedIndexes.clear();
        }
        return changedBoxes;
    }

    /**
     * Returns the live list, so edits made by the caller change what is drawn.
     */
    public List<List<Point>> getTopicBoxList(){
        return topicBoxes;
    }

    /**
     * 返回滑选的框的列表
     * */
    public LinkedHashSet<List<Point>> getPitchOnTopicBoxList(){
        // Rebuilt from selectionStates on every call, in the map's iteration order rather than tap
        // order; entries set to false are left out.
        pitchedBoxes.clear();
        //遍历
        Iterator<Map.Entry<Integer, Boolean>> iterator = selectionStates.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iterator.next();
            if(entry.getValue()){
                List<Point> changeOne = topicBoxes.get(entry.getKey());
                pitchedBoxes.add(changeOne);
            }
        }
        return pitchedBoxes;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(logTag, "surfaceCreated " + this);
        // Drawing attempted before the surface exists fails inside drawAll and is only logged, so
        // this repaint is what first shows the stored boxes and answers.
        drawAll(topicBoxes,answerBlocks);
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(logTag, "surfaceChanged " + this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(logTag, "surfaceDestroyed " + this);
    }

    /**
     * Among boxes containing the point, edges included, picks the one whose centre is nearest.
     * Example: A (0,0)-(100,100) and B (40,40)-(200,200), tap (60,60): distances about 14.1 and
     * 84.9, so A wins. Returns null if no box contains the point.
     */
    public final Integer findBoxAt(double x,double y){
        if(topicBoxes == null)
            return null;
        Map<Integer,Double> map = new HashMap<>();
        for(int i = 0;i<topicBoxes.size();i++){
            List<Point> box = topicBoxes.get(i);
            double left = box.get(0).x;
            double top = box.get(0).y;
            double right = box.get(2).x;
            double bottom = box.get(2).y;
            double centerX = left + (right - left)/2f;
            double centerY = top + (bottom - top)/2f;
            if(x>=left && x<=right && y>=top && y<=bottom) {
                double openX = Math.abs(x - centerX);
                double openY = Math.abs(y  - centerY);
                //求得点击点离中心点的距离
                double openCenter = Math.pow(openX*openX+openY*openY,0.5);
                map.put(i,openCenter);
            }
        }

        //取离中心点最近的框
        Double found = null;
        Integer selectedIndex = null;
        if(map.size() > 0){
            for (Integer key : map.keySet()){
                Double dis = map.get(key);
                // The strict < keeps the first box seen on equal distances, and seen means HashMap
                // iteration order.
                if((found == null) || (dis < found)){
                    selectedIndex = key;
                    found = dis;
                }
            }
        }
        return selectedIndex;
    }
    /**
     * Returns 3 when the point lies within 50 of a box's bottom-right point, or null. Boxes are
     * checked in list order, and the search stops at the first box whose centre lies within 20, so
     * a tap near a centre blocks corner hits on later boxes. It gives no box index; onTouchEvent
     * works out the box.
     */
    public final Integer findCornerAt(double x,double y){
        if(topicBoxes == null)
            return null;
        Integer foundIndex = null;
        for(int i = 0; i<topicBoxes.size();i++){
            List<Point> box = topicBoxes.get(i);
            double top = box.get(0).y;
            double bottom = box.get(2).y;
            // Half width comes from points 0 and 1, half height from points 0 and 2.
            double toCenterWidth = (box.get(1).x - box.get(0).x)/2f;
            double toCenterHeight = (bottom - top)/2f;

            //点中框的中心时不算角点
            if(isWithinTolerance(box.get(0).x+toCenterWidth,top + toCenterHeight,x,y,true)) {
                break;
            }
            //右下角
            if(isWithinTolerance(box.get(2).x,box.get(2).y,x,y,false)) {
                foundIndex = 3;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Euclidean distance between the two points, compared with 20 for a centre and 50 for a
     * corner. Example: corner (100,100), tap (130,140): distance 50, so it is a hit.
     */
    public boolean isWithinTolerance(double x, double y, double openX, double openY, boolean isCenter) {
        double openXDis = Math.abs(x - openX);
        double openYDis = Math.abs(y  - openY);
        double openCenter = Math.pow(openXDis*openXDis+openYDis*openYDis,0.5);

        return isCenter ? (openCenter <= 20) : (openCenter <= 50);
    }

    /**
     * Replaces the entry at position with the first map of answer, or appends it when position is
     * past the end; further maps are ignored. It always repaints, even when nothing changed
     * because answerBlocks is null or answer is empty.
     */
    public void setAnswerAt(List<Map<String, List<List<Point>>>> answer,int position){
      if(answerBlocks != null && answer.size() > 0) {
          if(answerBlocks.size() > position){
              answerBlocks.remove(position);
              answerBlocks.add(position,answer.get(0));
          }else{
              answerBlocks.add(answer.get(0));
          }
      }
      updateAnswers(answerBlocks);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                Integer boxIndex = findBoxAt(touchX, touchY);
                // A corner grab takes precedence and does not toggle selection. The grabbed box
                // becomes selectedIndex, which is null if the tap misses every box; a tap inside a
                // box grabs only that box's own corner.
                Integer cornerIdx = findCornerAt(touchX,touchY);
                if(cornerIdx != null && (boxIndex == null || isWithinTolerance(topicBoxes.get(boxIndex).get(2).x,
                        topicBoxes.get(boxIndex).get(2).y, touchX, touchY, false))){
                    cornerGrabbed = true;
                    cornerIndex = cornerIdx;
                    selectedIndex = boxIndex;
                }else if(boxIndex != null) {
                    //滑选
                    Boolean selectionState = null;
                    // The first tap on a box selects it; each later tap flips its state.
                    // selectedIndex is set even when the flip turns it off, so a drag still moves
                    // that box.
                    if(selectionStates.containsKey(boxIndex)){
                        selectionState = selectionStates.get(boxIndex);
                        selectionState = !selectionState;
                        selectionStates.put(boxIndex,selectionState);
                    }else{
                        selectionState = true;
                        selectionStates.put(boxIndex,selectionState);
                    }
                    selectedIndex = boxIndex;

                    if( statusView != null) {
                             statusView.setText("当前选中的是第" + (selectedIndex + 1) + "个");
                    }
                    movingBox = true;
                } else {
                    // A tap on empty space clears the current selection and drag start but leaves
                    // selectionStates alone, so toggled boxes keep their fill.
                    if (selectedIndex != null) {
                        selectedIndex = null;
                    }
                    cornerIndex = null;
                    touchX = 0;
                    touchY = 0;
                    if (statusView != null) {
                        statusView.setText("");
                    }
                    if( selectionListener != null){
                        selectionListener.unselected();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A translation is accepted only if all four shifted points stay within the
                // bounds.
                if (movingBox && (selectedIndex != null)) {
                    // 平移效果
                    if (!changedIndexes.contains(selectedIndex))
                        changedIndexes.add(selectedIndex);

                    float openX = event.getX() - touchX;
                    float openY = event.getY() - touchY;
                    List<Point> box = topicBoxes.get(selectedIndex);
                    boolean isOut = false;
                    for(Point _point:box){
                        if((_point.x + openX < minBound.x) || ( _point.x + openX > maxBound.x)
                             || (_point.y + openY < minBound.y) || (_point.y + openY > maxBound.y)){
                            isOut = true;
                            break;
                        }
                    }
                    // On rejection touchX and touchY are not updated, so the next move measures
                    // from the last accepted position. Example: box right edge at maxBound.x - 5,
                    // finger moves +8: rejected; finger back to +3 from the stored touch:
                    // accepted.
                    if(!isOut) {
                        for(Point _point:box){
                            _point.x += openX;
                            _point.y += openY;
                        }
                        drawAll(topicBoxes, answerBlocks);
                        touchX = event.getX();
                        touchY = event.getY();
                    }
                }else if(editLocked){
                    ;
                }else if(cornerGrabbed && (cornerIndex != null && selectedIndex != null)){
                    boolean outBoundGrow = false;
                    boolean heightChanged = false;
                    //角点调整
                    if (!changedIndexes.contains(selectedIndex))
                        changedIndexes.add(selectedIndex);

                    float openX = event.getX() - touchX;
                    float openY = event.getY() - touchY;
                    List<Point> box = topicBoxes.get(selectedIndex);
                    // The bounds test shifts all four points even though only the corner moves; a
                    // rejected step leaves the switch through the break below without updating the
                    // touch position.
                    for(Point _point:box){
                        if((_point.x + openX < minBound.x) || ( _point.x + openX > maxBound.x)
                                || (_point.y + openY < minBound.y) || (_point.y + openY > maxBound.y)){
                            outBoundGrow = true;
                            break;
                        }
                    }
                    if(outBoundGrow){
                        break;
                    }
                    if(cornerIndex ==3){
                        // A resize needs the new bottom-right to stay more than minWidth right of
                        // and minHeight below point 0. Example: box (0,0)-(150,120), drag
                        // (-30,-10): 20 > 0 and 10 > 0, so it is accepted, giving (120,110); a
                        // further -60 in x fails.
                        if(box.get(2).x + openX-minWidth>box.get(0).x
                                && box.get(2).y+openY-minHeight>box.get(0).y) {
                            heightChanged = true;
                            // Point 1 takes the x shift and point 3 the y shift, so the box stays
                            // an axis-aligned rectangle.
                            box.get(2).x += openX;
                            box.get(2).y += openY;
                            box.get(1).x += openX;
                            box.get(3).y += openY;
                        }
                    }
                    if(heightChanged){
                        drawAll(topicBoxes, answerBlocks);
                    }
                    // The touch position is updated even when the size check fails, so a rejected
                    // step is dropped rather than added to the next one.
                    touchX = event.getX();
                    touchY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                // Ends any drag or resize; selection state and selectedIndex are kept.
                movingBox = false;
                editLocked = false;
                cornerGrabbed = false;
                touchX = 0f;
                touchY = 0f;
                break;
        }
        // Every event is consumed, so nothing under the view receives touches.
        return true;
    }
}
