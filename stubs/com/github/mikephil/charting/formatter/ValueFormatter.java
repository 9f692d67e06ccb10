/* Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.ValueFormatter
   (com.github.PhilJay:MPAndroidChart 3.1, served only by JitPack): turns an axis value or an
   entry value into its label. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {

    /** The label of an axis value; for a radar chart's x axis the value is the spoke's index. */
    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
