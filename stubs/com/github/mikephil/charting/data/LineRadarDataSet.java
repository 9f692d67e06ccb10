/* Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineRadarDataSet: the outline
   width and the fill under it. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public abstract class LineRadarDataSet<T extends Entry> extends DataSet<T> {

    private int mFillColor = Color.rgb(140, 234, 255);
    private int mFillAlpha = 85;
    private boolean mDrawFilled = false;
    /**
     * Fixed at 2.5 dp here; MPAndroidChart's setLineWidth changes it.
     */
    private final float mLineWidth = 2.5f * android.content.res.Resources.getSystem().getDisplayMetrics().density;

    public LineRadarDataSet(List<T> entries, String label) {
        super(entries, label);
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public int getFillColor() {
        return mFillColor;
    }

    /** 0..255. */
    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public int getFillAlpha() {
        return mFillAlpha;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    /** In pixels. */
    public float getLineWidth() {
        return mLineWidth;
    }
}
