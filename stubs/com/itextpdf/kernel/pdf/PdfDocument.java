/* Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfDocument (iText is AGPL, ruled out here):
   holds the writer, the Info values and the event handlers; com.itextpdf.layout.Document opens the
   OpenPDF document through it, and each page OpenPDF begins fires INSERT_PAGE. */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.lowagie.text.pdf.PdfPageEventHelper;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {

    private final PdfWriter writer;
    private final PdfDocumentInfo info = new PdfDocumentInfo();
    private final List<String> handlerTypes = new ArrayList<>();
    private final List<IEventHandler> handlers = new ArrayList<>();
    private PageSize defaultPageSize = PageSize.A4;
    private com.lowagie.text.Document openPdfDocument;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
    }

    public PdfDocumentInfo getDocumentInfo() {
        return info;
    }

    public void addEventHandler(String type, IEventHandler handler) {
        handlerTypes.add(type);
        handlers.add(handler);
    }

    public int getPageNumber(PdfPage page) {
        return page.getNumber();
    }

    public void setDefaultPageSize(PageSize pageSize) {
        defaultPageSize = pageSize;
    }

    /**
     * Stand-in internals: the OpenPDF document behind this one, opened on first use with the Info
     * values set so far and the given page size and margins (points).
     */
    public com.lowagie.text.Document openPdfDocument(PageSize pageSize, float margin) {
        if (openPdfDocument != null) {
            return openPdfDocument;
        }
        if (pageSize != null) {
            defaultPageSize = pageSize;
        }
        com.lowagie.text.Document document = new com.lowagie.text.Document(
                new com.lowagie.text.Rectangle(defaultPageSize.getWidth(), defaultPageSize.getHeight()),
                margin, margin, margin, margin);
        com.lowagie.text.pdf.PdfWriter openPdfWriter = com.lowagie.text.pdf.PdfWriter.getInstance(document, writer.getOutputStream());
        // Images stay in the order they were added, also when one moves to the next page.
        openPdfWriter.setStrictImageSequence(true);
        openPdfWriter.setPageEvent(new PdfPageEventHelper() {
            @Override
            public void onStartPage(com.lowagie.text.pdf.PdfWriter w, com.lowagie.text.Document d) {
                com.lowagie.text.Rectangle size = d.getPageSize();
                PdfPage page = new PdfPage(PdfDocument.this, w.getPageNumber(),
                        new Rectangle(size.getLeft(), size.getBottom(), size.getWidth(), size.getHeight()),
                        w.getDirectContentUnder());
                fire(new PdfDocumentEvent(PdfDocumentEvent.INSERT_PAGE, page));
            }
        });
        if (info.title != null) document.addTitle(info.title);
        if (info.author != null) document.addAuthor(info.author);
        if (info.subject != null) document.addSubject(info.subject);
        if (info.keywords != null) document.addKeywords(info.keywords);
        if (info.creator != null) document.addCreator(info.creator);
        document.open();
        openPdfDocument = document;
        return document;
    }

    private void fire(PdfDocumentEvent event) {
        for (int i = 0; i < handlers.size(); i++) {
            if (handlerTypes.get(i).equals(event.getType())) {
                handlers.get(i).handleEvent(event);
            }
        }
    }

    /** Writes the file; a document that never got a page cannot be written (as in iText). */
    public void close() {
        if (openPdfDocument == null) {
            throw new IllegalStateException("Document has no pages.");
        }
        if (openPdfDocument.isOpen()) {
            openPdfDocument.close();
        }
    }
}
