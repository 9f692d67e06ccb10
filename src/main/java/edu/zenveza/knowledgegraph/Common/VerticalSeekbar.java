/*
 * Turns the horizontal base seek bar on its side: measuring and size changes get swapped width and
 * height, drawing is rotated a quarter turn, and touch is turned into progress from the vertical
 * position by hand. The class keeps its own change listener and calls it itself from touch
 * handling. The base class's listener is never set, so progress set from code notifies no one.
 */
package edu.zenveza.knowledgegraph.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * 竖直的滚动条：上端为 0，下端为 max；与 DrawViewScrollView 绑定（ScrollBindHelper）
 */
public class VerticalSeekbar extends AppCompatSeekBar {
    /**
     * Held here instead of being passed to the base class, so only setProgressFromUser and the
     * touch start and stop calls reach it.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekbar(Context context) {
        super(context);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the height as the width lets the base class lay its track along the view's long,
        // vertical side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped, then the measured size swapped back, so a bar laid out
        // tall reports a tall size.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After the 90 degree rotation about the origin the horizontal drawing would land at
        // negative x; shifting by the width in rotated coordinates maps its 0..width band back
        // onto the view.
        canvas.rotate(90);
        canvas.translate(0, -getWidth());
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-running onSizeChanged with the current size makes the base class place the thumb
        // again for the new value.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                setPressed(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // Usable track height; when padding leaves nothing, progress is set to 0 instead
                // of dividing by zero.
                int h = getHeight() - getPaddingTop() - getPaddingBottom();
                // Example: max 100, height 220 with 10 px padding top and bottom gives h = 200; a
                // touch at y = 110 gives 100 × 100 / 200 = 50, and a touch at y = 5 gives a
                // negative value.
                int p = h <= 0 ? 0 : (int) (getMax() * (event.getY() - getPaddingTop()) / h);
                // The clamp turns touches above or below the track into 0 or max, so the negative
                // value from y = 5 becomes 0.
                setProgressFromUser(Math.max(0, Math.min(getMax(), p)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed while enabled, so the bar keeps getting the move and up events
        // of a drag.
        return true;
    }

    /**
     * Unlike setProgress, this reports the change to the listener with fromUser set to true.
     */
    private void setProgressFromUser(int p) {
        super.setProgress(p);
        if (listener != null) listener.onProgressChanged(this, p, true);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
