/* Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description: the text a
   chart draws at its bottom right corner while enabled. */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String text = "Description Label";

    public Description() {
        mTextSize = dpToPx(8f);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
