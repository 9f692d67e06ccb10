/* Stand-in for iText 7's com.itextpdf.layout.element.Text: a run of text with its own style. */
package com.itextpdf.layout.element;

public class Text extends AbstractElement<Text> implements ILeafElement {

    private final String text;

    public Text(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
