/* Stand-in for the Android port of JLaTeXMath's org.scilab.forge.jlatexmath.core.TeXIcon
   (a vendored library that no registry serves): the formula's plain text (see TeXFormula), in
   lines, measured and painted with a Paint of the built size. */
package org.scilab.forge.jlatexmath.core;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

public class TeXIcon {

    private final List<List<TeXFormula.Run>> lines;
    private final Paint paint;
    private final int defaultColor;
    private final float lineHeight;
    private float textWidth;
    private Insets insets = new Insets(0, 0, 0, 0);

    TeXIcon(List<List<TeXFormula.Run>> lines, float size, int color) {
        this.lines = lines;
        this.paint = AjLatexMath.newPaint(size);
        this.defaultColor = color;
        Paint.FontMetrics fm = paint.getFontMetrics();
        this.lineHeight = fm.bottom - fm.top;
        for (List<TeXFormula.Run> line : lines) {
            float w = 0;
            for (TeXFormula.Run run : line) {
                w += paint.measureText(run.text);
            }
            textWidth = Math.max(textWidth, w);
        }
    }

    public void setInsets(Insets insets) {
        this.insets = insets;
    }

    /** Text width plus the left and right insets, at least 1. */
    public int getIconWidth() {
        return Math.max(1, (int) Math.ceil(textWidth) + insets.left + insets.right);
    }

    /** One line height per line plus the top and bottom insets, at least 1. */
    public int getIconHeight() {
        return Math.max(1, (int) Math.ceil(lineHeight * Math.max(1, lines.size())) + insets.top + insets.bottom);
    }

    public void paintIcon(Canvas g, int x, int y) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = y + insets.top - fm.top;
        for (List<TeXFormula.Run> line : lines) {
            float left = x + insets.left;
            for (TeXFormula.Run run : line) {
                paint.setColor(run.color != null ? run.color : defaultColor);
                g.drawText(run.text, left, baseline, paint);
                left += paint.measureText(run.text);
            }
            baseline += lineHeight;
        }
    }
}
