package com.ralvirix.common.ImgRelation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/**
 * 圆环进度：animateProgress 让圆弧从 0 走到 progress（0..100），每一帧问 OnAnimationListener 要文字（写进 setTextView 给的
 * TextView）和圆弧颜色。
 */
public class CircleProgressView extends View {
    public interface OnAnimationListener {
        /**
         * @param interpolatedTime 动画进度 0..1
         * @param updateTime       当前的进度值
         * @param totalTime        满值（100）
         */
        String howToChangeText(float interpolatedTime, float updateTime, float totalTime);

        void howTiChangeProgressColor(Paint paint, float interpolatedTime, float updateTime, float totalTime);
    }

    private static final float MAX = 100f;
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private TextView textView;
    private OnAnimationListener listener;
    private ValueAnimator animator;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(12);
        backPaint.setColor(Color.parseColor("#E5E5E5"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(12);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#3A8CFF"));
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnAnimationListener(OnAnimationListener listener) {
        this.listener = listener;
    }

    public float getProgress() {
        return progress;
    }

    public void animateProgress(float target, int duration) {
        if (animator != null) {
            animator.cancel();
        }
        final float end = Math.max(0, Math.min(MAX, target));
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            progress = end * t;
            if (listener != null) {
                if (textView != null) {
                    textView.setText(listener.howToChangeText(t, end, MAX));
                }
                listener.howTiChangeProgressColor(progressPaint, t, end, MAX);
            }
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = progressPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, 0, 360, false, backPaint);
        canvas.drawArc(oval, -90, 360 * progress / MAX, false, progressPaint);
    }
}
