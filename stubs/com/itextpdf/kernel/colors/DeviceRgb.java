/* Stand-in for iText 7's com.itextpdf.kernel.colors.DeviceRgb. */
package com.itextpdf.kernel.colors;

public class DeviceRgb extends Color {

    /** Components 0..255, as iText takes them. */
    public DeviceRgb(int r, int g, int b) {
        this(r / 255f, g / 255f, b / 255f);
    }

    /** Components 0..1. */
    public DeviceRgb(float r, float g, float b) {
        super(new float[] {r, g, b});
    }
}
