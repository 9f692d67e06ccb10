/*
 * An image span that centres its bitmap vertically on the text instead of sitting it on the
 * baseline. getSize stretches the line's font metrics to fit the image height, and draw moves the
 * image so its middle meets the middle of the glyphs.
 */
package app.latex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.util.Log;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, Bitmap b) {
        super(context, b);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int saveCount = canvas.getSaveCount();
        try {
            Drawable b = getDrawable();
            canvas.save();

            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // Ascent is negative, so (2y + descent + ascent) / 2 is the glyph centre. For y=100,
            // ascent -30 and descent 10, the centre is 90. With a bounds bottom of 40 the offset
            // is 70, so the image spans 70 to 110.
            int transY = (y + y + fm.descent + fm.ascent) / 2 - b.getBounds().bottom / 2;

            canvas.translate(x, transY);
            b.draw(canvas);
        } catch (Exception e) {
            Log.e("", "图片过大");
        } finally {
            // Restoring to the count taken before save undoes the translate even when drawing
            // threw.
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            int centerY = drHeight / 2;
            // With font height 40 and image height 60, ascent and top become -40 and descent and
            // bottom become 20, so the line is exactly as tall as the image. The width returned is
            // the bounds' right edge.
            int transY = centerY - fontHeight / 4;
            fm.ascent = -(centerY + fontHeight / 4);
            fm.top = -(centerY + fontHeight / 4);
            fm.bottom = transY;
            fm.descent = transY;
        }
        return rect.right;
    }
}
