/* Stand-in for iText 7's com.itextpdf.kernel.pdf.canvas.draw.ILineDrawer. */
package com.itextpdf.kernel.pdf.canvas.draw;

import com.itextpdf.kernel.colors.Color;

public interface ILineDrawer {

    float getLineWidth();

    Color getColor();
}
