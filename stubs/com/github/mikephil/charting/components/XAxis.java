/* Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis; on a radar chart
   its labels name the spokes. */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
