/*
 * Draws two vertical and two horizontal lines across the whole view with one semi-transparent
 * white Paint, which is public so callers may restyle it.
 */
package com.ralvirix.camera.customCamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 拍照取景的辅助线：盖在预览上的井字格，把画面横竖各分成三等份。
 */
public class CameraLine extends View {
    public Paint linePaint;

    public CameraLine(Context context) {
        this(context, null);
    }

    public CameraLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.parseColor("#80FFFFFF"));
        // This is 1.5 dp converted to pixels, for example 3 px at density 2.
        linePaint.setStrokeWidth(1.5f * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        for (int i = 1; i < 3; i++) {
            // Dividing by 3f keeps fractional positions. Width 1000 puts the lines at 333.33 and
            // 666.67 instead of rounding them to whole pixels.
            canvas.drawLine(width * i / 3f, 0, width * i / 3f, height, linePaint);
            canvas.drawLine(0, height * i / 3f, width, height * i / 3f, linePaint);
        }
    }
}
