/*
 * A handwriting board drawn on a SurfaceView. Each touch from down to up becomes one Stroke, kept
 * in order in strokes, and every change repaints the whole surface from that list. Undo and redo
 * move strokes between strokes and undone, and a new stroke empties undone. After each change the
 * attached undo, redo and clear buttons are enabled according to whether those lists are empty. In
 * draft mode the surface is transparent and eraser strokes clear pixels; otherwise erasing paints
 * white.
 */
package edu.zenveza.shared.kg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 手写板（答题板 / 草稿）：一笔一笔记下来，画在 Surface 上；橡皮擦、清空、撤销、恢复。
 * setLeft / setRight / setDelete 给出撤销、恢复、清空三个按钮，板子按有无可撤销 / 可恢复的笔画启用它们。
 */
public class DrawView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * The erase flag is fixed when the stroke starts, so switching eraser mode later leaves
     * earlier strokes as they were.
     */
    private static class Stroke {
        final Path path = new Path();
        final boolean erase;

        Stroke(boolean erase) {
            this.erase = erase;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * Holds the strokes taken off by undo, with the last one at the end; redo takes from the end,
     * so the original order comes back.
     */
    private final List<Stroke> undone = new ArrayList<>();
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private Stroke current;
    private boolean isDelete;
    private boolean isGray;
    private boolean isDraft;
    private boolean needLine;
    private ImageView left, right, delete;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeWidth(4);
        pen.setColor(Color.BLACK);
        // The eraser copies the pen's round caps and joins, then draws wider and clears pixels
        // instead of painting them.
        eraser.set(pen);
        eraser.setStrokeWidth(30);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        linePaint.setColor(Color.LTGRAY);
        getHolder().addCallback(this);
    }

    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    /** 灰色笔迹（草稿） */
    public void setIsGray(boolean isGray) {
        this.isGray = isGray;
        pen.setColor(isGray ? Color.GRAY : Color.BLACK);
    }

    /** 草稿板：透明背景，盖在题目上面 */
    public void setIsDraft(boolean isDraft) {
        this.isDraft = isDraft;
        if (isDraft) {
            getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
    }

    /** 画横线格 */
    public void setNeedLine(boolean needLine) {
        this.needLine = needLine;
        redraw();
    }

    public void setLeft(ImageView left) {
        this.left = left;
        updateButtons();
    }

    public void setRight(ImageView right) {
        this.right = right;
        updateButtons();
    }

    public void setDelete(ImageView delete) {
        this.delete = delete;
        updateButtons();
    }

    /** 是否画了东西 */
    public boolean getdrawImage() {
        return !strokes.isEmpty();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            redraw();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            redraw();
        }
    }

    /** 清空，可撤销的记录也清掉 */
    public void clear() {
        strokes.clear();
        undone.clear();
        // Dropping current means a move that arrives after clear cannot extend a stroke that is no
        // longer in the list.
        current = null;
        redraw();
    }

    /** 回到初始状态：清空并退出橡皮擦 */
    public void reset() {
        isDelete = false;
        clear();
    }

    /** 把笔迹画到一张位图上 */
    public Bitmap getBitmap() {
        // Before layout the width and height are 0, and createBitmap needs at least 1 pixel in
        // each direction.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawStrokes(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the view is disabled the event is not consumed and no stroke starts.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The stroke joins the list at touch down, so it shows while it is drawn and
                // counts for undo at once; starting it also clears the redo history.
                current = new Stroke(isDelete);
                current.path.moveTo(x, y);
                strokes.add(current);
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) current.path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) current.path.lineTo(x, y);
                current = null;
                break;
        }
        // Every touch event repaints all strokes, not only the new segment.
        redraw();
        return true;
    }

    private void drawStrokes(Canvas canvas) {
        if (needLine) {
            // Ruled lines are drawn every 60 px starting at y = 60, so a 200 px tall canvas gets
            // lines at 60, 120 and 180.
            for (int y = 60; y < canvas.getHeight(); y += 60) {
                canvas.drawLine(0, y, canvas.getWidth(), y, linePaint);
            }
        }
        Paint erasePaint = eraser;
        if (!isDraft) {
            // On an opaque board a copy of the eraser paints white without the clear mode, and the
            // shared eraser stays unchanged.
            erasePaint = new Paint(eraser);
            erasePaint.setXfermode(null);
            erasePaint.setColor(Color.WHITE);
        }
        for (Stroke s : strokes) {
            canvas.drawPath(s.path, s.erase ? erasePaint : pen);
        }
    }

    private void redraw() {
        updateButtons();
        SurfaceHolder holder = getHolder();
        // Without a valid surface nothing is drawn, but the buttons have already been updated;
        // surfaceCreated repaints later.
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            if (isDraft) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            drawStrokes(canvas);
        } finally {
            // The canvas is posted even if drawing throws, so the surface is not left locked.
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private void updateButtons() {
        if (left != null) left.setEnabled(!strokes.isEmpty());
        if (right != null) right.setEnabled(!undone.isEmpty());
        if (delete != null) delete.setEnabled(!strokes.isEmpty());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        redraw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        redraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
