/*
 * Moves the view by its translation while a touch drags it, clamped to the parent's bounds, and
 * treats a touch that stayed within the touch slop as a click. onTouchEvent records the start on
 * down and switches to dragging once the finger passes the slop. On up it calls performClick only
 * if no drag began, and performClick then runs the callback set by setOnClickCallback.
 */
package com.ralvirix.common.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The floating button: it can be dragged anywhere inside its parent, and a tap (a touch that
 * did not move past the touch slop) goes to the click callback.
 */
public class DragView extends AppCompatTextView {

    private View.OnClickListener clickCallback;
    private float downX, downY, startTranslationX, startTranslationY;
    private boolean dragging;

    public DragView(Context context) {
        super(context);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnClickCallback(View.OnClickListener callback) {
        this.clickCallback = callback;
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view's own coordinates shift as its
                // translation changes during the drag.
                downX = event.getRawX();
                downY = event.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Once dragging starts it stays on for the rest of the gesture, so small moves
                // still follow the finger; e.g. with a slop of 24, dx 10 moves nothing and dx 30
                // sets the translation to start + 30.
                if (dragging || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    dragging = true;
                    moveTo(startTranslationX + dx, startTranslationY + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Keeps the view inside its parent. */
    private void moveTo(float x, float y) {
        View parent = (View) getParent();
        if (parent != null && parent.getWidth() > 0) {
            // The clamp keeps left + x between 0 and the parent's width; e.g. left 100, right 300
            // and parent width 1080 limit x to -100..780. A parent width of zero, before layout,
            // skips the clamp.
            x = Math.max(-getLeft(), Math.min(parent.getWidth() - getRight(), x));
            y = Math.max(-getTop(), Math.min(parent.getHeight() - getBottom(), y));
        }
        setTranslationX(x);
        setTranslationY(y);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (clickCallback != null) {
            clickCallback.onClick(this);
            return true;
        }
        return handled;
    }
}
