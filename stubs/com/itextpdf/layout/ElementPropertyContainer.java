/* Stand-in for iText 7's com.itextpdf.layout.ElementPropertyContainer: the style setters that
   return the element itself (font, size, colour, alignment, border, stroke colour). Unset values
   are null and are inherited from the enclosing element when the document lays them out. */
package com.itextpdf.layout;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.properties.TextAlignment;

public abstract class ElementPropertyContainer<T> {

    private PdfFont font;
    private Float fontSize;
    private Color fontColor;
    private TextAlignment textAlignment;
    private Border border;
    private Color strokeColor;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setFont(PdfFont font) {
        this.font = font;
        return self();
    }

    public T setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return self();
    }

    public T setFontColor(Color fontColor) {
        this.fontColor = fontColor;
        return self();
    }

    public T setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return self();
    }

    public T setBorder(Border border) {
        this.border = border;
        return self();
    }

    public T setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
        return self();
    }

    public PdfFont getFont() {
        return font;
    }

    public Float getFontSize() {
        return fontSize;
    }

    public Color getFontColor() {
        return fontColor;
    }

    public TextAlignment getTextAlignment() {
        return textAlignment;
    }

    public Border getBorder() {
        return border;
    }

    public Color getStrokeColor() {
        return strokeColor;
    }
}
