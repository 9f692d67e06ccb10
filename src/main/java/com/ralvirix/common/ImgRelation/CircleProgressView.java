/*
 * Keeps a sweep angle that the animator updates on each frame. onDraw turns it into two arcs: a
 * full grey track and a progress arc that starts at the top. Each new animation cancels the one
 * before, and detaching from the window cancels the running one, so only one animator writes
 * mSweep.
 */
package com.ralvirix.common.ImgRelation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A ring that fills up with an animation. setProgressWithAnimation(value, ms) animates from 0 to
 * value; on each frame the listener names the text of the linked TextView and may recolour the
 * ring. An associated ring fills to value / maxNum; one that is not associated (a count, a time)
 * fills completely whatever the value.
 */
public class CircleProgressView extends View {

    public interface OnAnimationListener {
        /** The text shown at interpolatedTime (0..1) of an animation to updateNumber. */
        String howToChangeText(float interpolatedTime, float updateNumber, float maxNum);

        /**
         * Called on every frame after the text, with the progress paint itself. A colour set here
         * shows in the draw that the following invalidate triggers.
         */
        void howTiChangeProgressColor(Paint mPaint, float interpolatedTime, float updateNumber, float maxNum);
    }

    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private TextView mTextView;
    private float mMaxNum = 100;
    private boolean mAssociated = true;
    private float mSweep = 0;
    private OnAnimationListener mListener;
    private ValueAnimator mAnimator;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 8 dp in pixels. Both paints use it, so the track and progress arcs line up.
        float stroke = 8 * context.getResources().getDisplayMetrics().density;
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeWidth(stroke);
        mBackPaint.setColor(Color.rgb(230, 233, 240));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.rgb(68, 91, 141));
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    public void setMaxNum(int maxNum) {
        mMaxNum = maxNum;
    }

    public void setAssociated(boolean associated) {
        mAssociated = associated;
    }

    public void setOnAnimationListener(OnAnimationListener listener) {
        mListener = listener;
    }

    public void setProgressWithAnimation(float value, int durationMs) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // This is the fraction of the ring to fill, clamped to 0..1. Value 75 with maxNum 100
        // gives 0.75, and 150 gives 1. A maxNum of 0 or less gives 0. A ring that is not
        // associated always fills completely.
        final float target = mAssociated ? Math.max(0, Math.min(1, mMaxNum > 0 ? value / mMaxNum : 0)) : 1;
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(durationMs);
        mAnimator.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            // With target 0.75, at t = 0.5 the sweep is 135 degrees.
            mSweep = 360 * target * t;
            if (mListener != null) {
                if (mTextView != null) {
                    // The text changes only when both a listener and a TextView are set. The
                    // listener gets the raw value, not the clamped fraction.
                    mTextView.setText(mListener.howToChangeText(t, value, mMaxNum));
                }
                mListener.howTiChangeProgressColor(mProgressPaint, t, value, mMaxNum);
            }
            invalidate();
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mBackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        // Insets the centred square by half the stroke so the stroke stays inside the view. A
        // 200×100 view with a 16 px stroke gives a rect from (58, 8) to (142, 92).
        mRect.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawArc(mRect, 0, 360, false, mBackPaint);
        // A start angle of -90 puts the arc at twelve o'clock, and a positive sweep runs
        // clockwise.
        canvas.drawArc(mRect, -90, mSweep, false, mProgressPaint);
    }
}
