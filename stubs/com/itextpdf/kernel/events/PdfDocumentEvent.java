/* Stand-in for iText 7's com.itextpdf.kernel.events.PdfDocumentEvent: fired once for each page as
   the page begins (INSERT_PAGE). */
package com.itextpdf.kernel.events;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;

public class PdfDocumentEvent extends Event {

    public static final String INSERT_PAGE = "InsertPdfPage";

    private final PdfDocument document;
    private final PdfPage page;

    public PdfDocumentEvent(String type, PdfPage page) {
        super(type);
        this.page = page;
        this.document = page.getDocument();
    }

    public PdfDocument getDocument() {
        return document;
    }

    public PdfPage getPage() {
        return page;
    }
}
