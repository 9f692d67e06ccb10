/* Stand-in for iText 7's com.itextpdf.layout.element.Paragraph: texts and inline images in
   lines, with iText's defaults (4 pt above and below, leading 1.35 times the font size). */
package com.itextpdf.layout.element;

import java.util.ArrayList;
import java.util.List;

public class Paragraph extends BlockElement<Paragraph> {

    private final List<ILeafElement> children = new ArrayList<>();

    public Paragraph() {
    }

    public Paragraph(String text) {
        this(new Text(text));
    }

    public Paragraph(Text text) {
        children.add(text);
    }

    public Paragraph add(ILeafElement element) {
        children.add(element);
        return this;
    }

    public Paragraph add(String text) {
        return add(new Text(text));
    }

    public List<ILeafElement> getChildren() {
        return children;
    }
}
