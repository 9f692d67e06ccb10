/* Stand-in for iText 7's com.itextpdf.layout.element.BlockElement: margins (points). */
package com.itextpdf.layout.element;

public abstract class BlockElement<T> extends AbstractElement<T> implements IBlockElement {

    private float marginLeft;
    /**
     * Fixed at 4 pt here, unlike iText's BlockElement, which has setters for both.
     */
    private final float marginTop = 4;
    private final float marginBottom = 4;

    @SuppressWarnings("unchecked")
    public T setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
        return (T) this;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public float getMarginBottom() {
        return marginBottom;
    }
}
