/* Stand-in for iText 7's com.itextpdf.io.image.ImageData (iText is AGPL, ruled out here): the
   image bytes, read once through OpenPDF so their pixel size is known. */
package com.itextpdf.io.image;

public class ImageData {

    private final com.lowagie.text.Image image;

    ImageData(com.lowagie.text.Image image) {
        this.image = image;
    }

    /** Width in pixels (iText places one pixel as one point). */
    public float getWidth() {
        return image.getWidth();
    }

    public float getHeight() {
        return image.getHeight();
    }

    /** The OpenPDF image behind this data; the layout stand-in places copies of it. */
    public com.lowagie.text.Image toOpenPdfImage() {
        return image;
    }
}
