/* Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.RadarChart
   (com.github.PhilJay:MPAndroidChart 3.1, served only by JitPack): a View that draws the radar
   plainly with Canvas from its data - the web, each data set's outline (filled if asked) and
   values, the x-axis labels at the spokes, and the description and legend while enabled. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;

/**
 * Touches do nothing on this view, while the library's radar chart turns with a drag and
 * highlights a tapped value by default.
 */
public class RadarChart extends View {

    /** The first spoke points up; the others follow clockwise. */
    private static final float ROTATION_ANGLE = 270f;
    private static final int WEB_LEVELS = 5;

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mYAxis = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RadarData mData;
    private final String mNoDataText = "No chart data available.";

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(RadarData data) {
        mData = data;
        invalidate();
    }

    public RadarData getData() {
        return mData;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    /** The value at the centre. */
    public float getYChartMin() {
        if (mYAxis.isAxisMinCustom()) return mYAxis.getAxisMinimum();
        float min = mData == null ? 0f : mData.getYMin();
        float max = mData == null ? 0f : mData.getYMax();
        return min == max ? min - 1 : min - (max - min) * 0.1f;
    }

    /** The value at the outer web. */
    public float getYChartMax() {
        if (mYAxis.isAxisMaxCustom()) return mYAxis.getAxisMaximum();
        float min = mData == null ? 0f : mData.getYMin();
        float max = mData == null ? 0f : mData.getYMax();
        return min == max ? max + 1 : max + (max - min) * 0.1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        if (mData == null) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(12f * density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, cx, cy, mPaint);
            return;
        }
        RadarDataSet maxSet = mData.getMaxEntryCountSet();
        int spokes = maxSet == null ? 0 : maxSet.getEntryCount();
        if (spokes > 0) {
            drawRadar(canvas, cx, cy, width, height, spokes, density);
        }
        drawDescription(canvas, density);
        drawLegend(canvas, density);
    }

    private void drawRadar(Canvas canvas, float cx, float cy, float width, float height, int spokes, float density) {
        // Only the x axis's enabled flag decides whether spoke labels are measured and drawn; the
        // library also requires the axis's draw-labels setting to be on.
        boolean labels = mXAxis.isEnabled();
        mPaint.setTextSize(mXAxis.getTextSize());
        float labelWidth = 0f;
        if (labels) {
            for (int i = 0; i < spokes; i++) {
                labelWidth = Math.max(labelWidth, mPaint.measureText(label(i)));
            }
        }
        float offset = labels ? labelWidth + 5f * density : 10f * density;
        // The radius leaves no room for the legend or description, which are drawn over the chart
        // area, whereas the library shrinks the chart by offsets that take the legend into
        // account.
        float radius = Math.max(0f, Math.min(width, height) / 2f - offset);
        float yMin = getYChartMin();
        float yMax = getYChartMax();
        float factor = yMax == yMin ? 0f : radius / (yMax - yMin);
        float sliceAngle = 360f / spokes;

        // web: spokes and the level polygons
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(122, 122, 122));
        mPaint.setAlpha(150);
        mPaint.setStrokeWidth(2.5f * density);
        for (int i = 0; i < spokes; i++) {
            float[] p = position(cx, cy, radius, sliceAngle * i + ROTATION_ANGLE);
            canvas.drawLine(cx, cy, p[0], p[1], mPaint);
        }
        mPaint.setStrokeWidth(1.5f * density);
        // There are always five evenly spaced inner webs. The library instead draws one at each
        // y-axis label value, so its count and spacing follow the y axis's label settings.
        for (int level = 1; level <= WEB_LEVELS; level++) {
            float r = radius * level / WEB_LEVELS;
            Path web = new Path();
            for (int i = 0; i < spokes; i++) {
                float[] p = position(cx, cy, r, sliceAngle * i + ROTATION_ANGLE);
                if (i == 0) web.moveTo(p[0], p[1]);
                else web.lineTo(p[0], p[1]);
            }
            web.close();
            canvas.drawPath(web, mPaint);
        }
        mPaint.setAlpha(255);

        // data sets
        for (RadarDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            Path path = new Path();
            float[][] points = new float[set.getEntryCount()][];
            for (int i = 0; i < set.getEntryCount(); i++) {
                RadarEntry e = set.getEntryForIndex(i);
                points[i] = position(cx, cy, (e.getValue() - yMin) * factor, sliceAngle * i + ROTATION_ANGLE);
                if (i == 0) path.moveTo(points[i][0], points[i][1]);
                else path.lineTo(points[i][0], points[i][1]);
            }
            path.close();
            if (set.isDrawFilledEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(path, mPaint);
                mPaint.setAlpha(255);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, mPaint);
            if (set.isDrawValuesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getValueTextColor());
                mPaint.setTextSize(set.getValueTextSize());
                mPaint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < points.length; i++) {
                    float v = set.getEntryForIndex(i).getValue();
                    // The data set's value formatter is not consulted here: whole values print
                    // without decimals and others with one, whereas the library formats each value
                    // through the set's formatter.
                    String text = v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.US, "%.1f", v);
                    canvas.drawText(text, points[i][0], points[i][1] - 5f * density, mPaint);
                }
            }
        }

        // spoke labels from the x axis formatter (the value is the spoke's index)
        if (labels) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextSize(mXAxis.getTextSize());
            mPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            for (int i = 0; i < spokes; i++) {
                float[] p = position(cx, cy, radius + labelWidth / 2f, sliceAngle * i + ROTATION_ANGLE);
                canvas.drawText(label(i), p[0], p[1] - (fm.ascent + fm.descent) / 2f, mPaint);
            }
        }
    }

    private String label(int index) {
        String label = mXAxis.getValueFormatter().getAxisLabel(index, mXAxis);
        return label == null ? "" : label;
    }

    private void drawDescription(Canvas canvas, float density) {
        String text = mDescription.getText();
        if (!mDescription.isEnabled() || text == null || text.isEmpty()) return;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDescription.getTextColor());
        mPaint.setTextSize(mDescription.getTextSize());
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(text, getWidth() - getPaddingRight() - 5f * density, getHeight() - getPaddingBottom() - 5f * density, mPaint);
    }

    private void drawLegend(Canvas canvas, float density) {
        if (!mLegend.isEnabled()) return;
        float x = getPaddingLeft() + 5f * density;
        float y = getHeight() - getPaddingBottom() - 5f * density;
        float form = 8f * density;
        mPaint.setTextSize(mLegend.getTextSize());
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (RadarDataSet set : mData.getDataSets()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor());
            canvas.drawRect(x, y - form, x + form, y, mPaint);
            x += form + 4f * density;
            String label = set.getLabel();
            if (label != null && !label.isEmpty()) {
                mPaint.setColor(mLegend.getTextColor());
                canvas.drawText(label, x, y, mPaint);
                x += mPaint.measureText(label) + 8f * density;
            }
        }
    }

    private static float[] position(float cx, float cy, float distance, float angle) {
        double rad = Math.toRadians(angle);
        return new float[] {(float) (cx + distance * Math.cos(rad)), (float) (cy + distance * Math.sin(rad))};
    }
}
