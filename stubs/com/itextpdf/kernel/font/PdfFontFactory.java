/* Stand-in for iText 7's com.itextpdf.kernel.font.PdfFontFactory. The Asian CID fonts
   (STSong-Light with UniGB-UCS2-H, ...) come from OpenPDF's CJK tables and, as in iText, are not
   embedded; a font file path is embedded. */
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;

public final class PdfFontFactory {

    private PdfFontFactory() {
    }

    public static PdfFont createFont(String fontProgram, String encoding) throws IOException {
        try {
            return new PdfFont(BaseFont.createFont(fontProgram, encoding, BaseFont.EMBEDDED));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Font " + fontProgram + " with encoding " + encoding + " is not recognized", e);
        }
    }
}
