/* Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description: the text a
   chart draws at its bottom right corner while enabled. */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private final String text = "Description Label";

    public Description() {
        mTextSize = dpToPx(8f);
    }

    public String getText() {
        return text;
    }
}
