/* Stand-in for iText 7's com.itextpdf.io.image.ImageDataFactory: PNG/JPEG/GIF bytes are read by
   OpenPDF's image parsers. */
package com.itextpdf.io.image;

public final class ImageDataFactory {

    private ImageDataFactory() {
    }

    /** Like iText, an unreadable image is an unchecked error. */
    public static ImageData create(byte[] bytes) {
        try {
            return new ImageData(com.lowagie.text.Image.getInstance(bytes));
        } catch (Exception e) {
            throw new IllegalArgumentException("Image format cannot be recognized", e);
        }
    }
}
