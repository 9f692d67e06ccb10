/* Stand-in for iText 7's com.itextpdf.kernel.font.PdfFont: wraps an OpenPDF BaseFont. */
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

public class PdfFont {

    private final BaseFont baseFont;

    PdfFont(BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    public BaseFont toOpenPdfFont() {
        return baseFont;
    }
}
