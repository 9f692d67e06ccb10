/* Stand-in for iText 7's com.itextpdf.kernel.colors.Color: an RGB colour value. */
package com.itextpdf.kernel.colors;

public class Color {

    protected final float[] colorValue;

    protected Color(float[] colorValue) {
        this.colorValue = colorValue;
    }

    /** The same colour for OpenPDF, which the stand-in writes through. */
    public java.awt.Color toAwtColor() {
        return new java.awt.Color(clamp(colorValue[0]), clamp(colorValue[1]), clamp(colorValue[2]));
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
