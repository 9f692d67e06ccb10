/* Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfResources: a page's resources. OpenPDF
   registers fonts and images on the page by itself, so this only stands for the page. */
package com.itextpdf.kernel.pdf;

public class PdfResources {

    PdfResources() {
    }
}
