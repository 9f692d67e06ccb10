/* Stand-in for iText 7's com.itextpdf.layout.element.Image: an image placed inline, one pixel as
   one point unless a width or height is set (one of them set keeps the aspect ratio). */
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;

public class Image extends AbstractElement<Image> implements ILeafElement {

    private final ImageData imageData;
    private Float width;
    private Float height;

    public Image(ImageData imageData) {
        this.imageData = imageData;
    }

    public Image setWidth(float width) {
        this.width = width;
        return this;
    }

    public Image setHeight(float height) {
        this.height = height;
        return this;
    }

    public ImageData getImageData() {
        return imageData;
    }

    /** The width it is placed with. */
    public float getImageScaledWidth() {
        if (width != null) return width;
        if (height != null) return height * imageData.getWidth() / imageData.getHeight();
        return imageData.getWidth();
    }

    /** The height it is placed with. */
    public float getImageScaledHeight() {
        if (height != null) return height;
        if (width != null) return width * imageData.getHeight() / imageData.getWidth();
        return imageData.getHeight();
    }
}
