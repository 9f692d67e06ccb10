/* Stand-in for iText 7's com.itextpdf.kernel.pdf.canvas.draw.SolidLine (a 1 pt black rule). */
package com.itextpdf.kernel.pdf.canvas.draw;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;

public class SolidLine implements ILineDrawer {

    /**
     * Unlike iText's SolidLine, this width and colour cannot be changed.
     */
    private final float lineWidth = 1;
    private final Color color = new DeviceRgb(0, 0, 0);

    public SolidLine() {
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public Color getColor() {
        return color;
    }
}
