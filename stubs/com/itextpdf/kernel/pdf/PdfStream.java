/* Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfStream, as PdfPage.newContentStreamBefore()
   returns it: a page content stream, here OpenPDF's content under the page's own content. */
package com.itextpdf.kernel.pdf;

import com.lowagie.text.pdf.PdfContentByte;

public class PdfStream {

    private final PdfContentByte content;

    PdfStream(PdfContentByte content) {
        this.content = content;
    }

    public PdfContentByte toOpenPdfContent() {
        return content;
    }
}
