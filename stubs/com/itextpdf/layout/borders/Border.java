/* Stand-in for iText 7's com.itextpdf.layout.borders.Border: a colour and a width (points). */
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;

public abstract class Border {

    protected final Color color;
    protected final float width;

    protected Border(Color color, float width) {
        this.color = color;
        this.width = width;
    }

    public Color getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
