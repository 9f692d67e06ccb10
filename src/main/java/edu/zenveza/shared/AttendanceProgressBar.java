package edu.zenveza.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar with its percentage and one line of hint text (txt1) under it,
 * e.g. the upload progress and "网络不稳定,努力上传中".
 */
public class AttendanceProgressBar extends View {

    private static final int MAX = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;
    private String txt1 = "";

    public AttendanceProgressBar(Context context) {
        this(context, null);
    }

    public AttendanceProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.parseColor("#FFE3E8F0"));
        progressPaint.setColor(Color.parseColor("#FF3D7BF7"));
        textPaint.setColor(Color.parseColor("#FF333333"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
    }

    /** Progress in percent; values outside 0..100 are clamped. */
    public synchronized void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    /** The hint line under the bar; null clears it. */
    public void setTxt1(String text) {
        txt1 = text == null ? "" : text;
        postInvalidate();
    }

    public String getTxt1() {
        return txt1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        float left = getPaddingLeft();
        float barHeight = Math.min(h / 4f, 12 * getResources().getDisplayMetrics().density);
        float top = getPaddingTop() + h / 2f - barHeight;
        float radius = barHeight / 2f;
        rect.set(left, top, left + w, top + barHeight);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        rect.right = left + w * getProgress() / MAX;
        canvas.drawRoundRect(rect, radius, radius, progressPaint);
        float textY = top - textPaint.getTextSize() / 2f;
        canvas.drawText(getProgress() + "%", left + w / 2f, textY, textPaint);
        if (!txt1.isEmpty()) {
            canvas.drawText(txt1, left + w / 2f, top + barHeight + textPaint.getTextSize() * 1.5f, textPaint);
        }
    }
}
