/* Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfDocumentInfo: the Info dictionary, written
   when the document opens. */
package com.itextpdf.kernel.pdf;

/**
 * Values set after the document opens are dropped here; iText writes them on close.
 */
public class PdfDocumentInfo {

    String title;
    String author;
    String subject;
    String keywords;
    String creator;

    public PdfDocumentInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public PdfDocumentInfo setAuthor(String author) {
        this.author = author;
        return this;
    }

    public PdfDocumentInfo setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public PdfDocumentInfo setKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public PdfDocumentInfo setCreator(String creator) {
        this.creator = creator;
        return this;
    }
}
