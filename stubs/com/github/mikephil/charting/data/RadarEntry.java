/* Stand-in for MPAndroidChart's com.github.mikephil.charting.data.RadarEntry: one value of a
   radar data set; its spoke is its index in the set. */
package com.github.mikephil.charting.data;

public class RadarEntry extends Entry {

    public RadarEntry(float value) {
        super(0f, value);
    }

    public float getValue() {
        return getY();
    }
}
