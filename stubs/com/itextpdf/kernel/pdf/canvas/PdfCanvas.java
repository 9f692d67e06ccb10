/* Stand-in for iText 7's com.itextpdf.kernel.pdf.canvas.PdfCanvas: the same content-stream
   operators, written through OpenPDF's PdfContentByte. */
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;
import com.lowagie.text.pdf.PdfContentByte;

public class PdfCanvas {

    private final PdfContentByte content;

    public PdfCanvas(PdfStream contentStream, PdfResources resources, PdfDocument document) {
        this.content = contentStream.toOpenPdfContent();
    }

    public PdfCanvas beginText() {
        content.beginText();
        return this;
    }

    public PdfCanvas endText() {
        content.endText();
        return this;
    }

    public PdfCanvas setFontAndSize(PdfFont font, float size) {
        content.setFontAndSize(font.toOpenPdfFont(), size);
        return this;
    }

    /** Td: moves to the start of the next line, offset from the start of the current one. */
    public PdfCanvas moveText(double x, double y) {
        content.moveText((float) x, (float) y);
        return this;
    }

    public PdfCanvas showText(String text) {
        content.showText(text);
        return this;
    }

    public PdfCanvas setStrokeColor(Color color) {
        content.setColorStroke(color.toAwtColor());
        return this;
    }

    public PdfCanvas setLineWidth(float lineWidth) {
        content.setLineWidth(lineWidth);
        return this;
    }

    public PdfCanvas moveTo(double x, double y) {
        content.moveTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas lineTo(double x, double y) {
        content.lineTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas stroke() {
        content.stroke();
        return this;
    }

    /** The content belongs to the page and is written with it. */
    public void release() {
    }
}
