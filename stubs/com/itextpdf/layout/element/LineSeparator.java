/* Stand-in for iText 7's com.itextpdf.layout.element.LineSeparator: a horizontal rule across the
   content width. */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.pdf.canvas.draw.ILineDrawer;

public class LineSeparator extends BlockElement<LineSeparator> {

    private final ILineDrawer lineDrawer;

    public LineSeparator(ILineDrawer lineDrawer) {
        this.lineDrawer = lineDrawer;
    }

    public ILineDrawer getLineDrawer() {
        return lineDrawer;
    }
}
