/* Stand-in for iText 7's com.itextpdf.kernel.pdf.canvas.draw.SolidLine (a 1 pt black rule). */
package com.itextpdf.kernel.pdf.canvas.draw;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;

public class SolidLine implements ILineDrawer {

    private float lineWidth = 1;
    private Color color = new DeviceRgb(0, 0, 0);

    public SolidLine() {
    }

    public SolidLine(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }
}
