/* Stand-in for iText 7's com.itextpdf.layout.element.BlockElement: margins (points). */
package com.itextpdf.layout.element;

public abstract class BlockElement<T> extends AbstractElement<T> implements IBlockElement {

    private float marginLeft;
    private float marginTop = 4;
    private float marginBottom = 4;

    @SuppressWarnings("unchecked")
    public T setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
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
