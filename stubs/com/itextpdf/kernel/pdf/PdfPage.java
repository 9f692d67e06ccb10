/* Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfPage: one page of the OpenPDF document, as
   the INSERT_PAGE event hands it over. */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;

public class PdfPage {

    private final PdfDocument document;
    private final int number;
    private final Rectangle pageSize;
    private final PdfContentByte under;
    private final PdfResources resources;

    PdfPage(PdfDocument document, int number, Rectangle pageSize, PdfContentByte under) {
        this.document = document;
        this.number = number;
        this.pageSize = pageSize;
        this.under = under;
        this.resources = new PdfResources();
    }

    public Rectangle getPageSize() {
        return pageSize;
    }

    /** Content drawn here lies beneath the page's own content. */
    public PdfStream newContentStreamBefore() {
        return new PdfStream(under);
    }

    public PdfResources getResources() {
        return resources;
    }

    public PdfDocument getDocument() {
        return document;
    }

    int getNumber() {
        return number;
    }
}
