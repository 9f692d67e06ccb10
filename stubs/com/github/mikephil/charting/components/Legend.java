/* Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend: while enabled, a
   chart draws a colour square and the label of each data set along its bottom left. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
