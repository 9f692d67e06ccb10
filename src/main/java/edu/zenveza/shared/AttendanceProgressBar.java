/*
 * Draws a rounded track, a filled part for the progress, and two centred text lines below it: the
 * percentage and a hint set by the caller. Both setters store the value and call invalidate, so
 * onDraw always paints the latest state.
 */
package edu.zenveza.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A horizontal bar showing a 0-100 progress, with the percentage and a hint line under it. */
public class AttendanceProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;
    private String txt1 = "";

    public AttendanceProgressBar(Context context) {
        this(context, null);
    }

    public AttendanceProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.parseColor("#FFE0E6F0"));
        barPaint.setColor(Color.parseColor("#FF3366CC"));
        textPaint.setColor(Color.parseColor("#FF333333"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size follows the user's font scale through scaledDensity, while the bar height uses
        // plain density.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** The hint line under the bar. */
    public void setTxt1(String text) {
        txt1 = text == null ? "" : text;
        invalidate();
    }

    /** Clamped to 0-100. */
    public void setProgress(int value) {
        // For example, 150 becomes 100 and -5 becomes 0, so the filled part never runs past the
        // track.
        progress = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float barHeight = 12 * getResources().getDisplayMetrics().density;
        // The bar's bottom edge sits on the vertical middle, which leaves the lower half for the
        // two text lines.
        float top = getHeight() / 2f - barHeight;
        rect.set(getPaddingLeft(), top, getPaddingLeft() + w, top + barHeight);
        canvas.drawRoundRect(rect, barHeight / 2, barHeight / 2, trackPaint);
        // Reuses rect with only the right end moved in: with 300 px of inner width and progress
        // 40, the fill ends 120 px after the left padding.
        rect.right = getPaddingLeft() + w * progress / 100f;
        canvas.drawRoundRect(rect, barHeight / 2, barHeight / 2, barPaint);
        float textY = top + barHeight + textPaint.getTextSize() * 1.5f;
        canvas.drawText(progress + "%", getWidth() / 2f, textY, textPaint);
        canvas.drawText(txt1, getWidth() / 2f, textY + textPaint.getTextSize() * 1.4f, textPaint);
    }
}
