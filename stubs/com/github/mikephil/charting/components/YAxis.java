/* Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis; on a radar chart
   its range maps values from the centre (minimum) to the outer web (maximum). */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
