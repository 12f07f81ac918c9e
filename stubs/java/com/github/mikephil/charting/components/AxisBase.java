/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import pelterio.AdjustableDecimalFormatter;
import pelterio.ValueFormatter;

/**
 * An axis: its range, where its labels go (entries), and how its line, grid and labels look.
 */
public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter valueFormatter;
    protected int gridColor = Color.GRAY;
    protected float gridLineWidth = 1f;
    protected int axisLineColor = Color.GRAY;
    protected float axisLineWidth = 1f;
    protected DashPathEffect gridDashPathEffect = null;
    protected DashPathEffect axisLineDashPathEffect = null;
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected boolean drawLabels = true;
    protected int labelCount = 6;
    protected boolean forceLabels = false;
    protected float granularity = 1f;
    protected boolean granularityEnabled = false;
    protected boolean customAxisMin = false;
    protected boolean customAxisMax = false;
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;
    public float mAxisRange = 0f;
    /** The values that get a label, filled by computeAxis. */
    public float[] mEntries = new float[0];
    public int mEntryCount;

    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            valueFormatter = new AdjustableDecimalFormatter(0);
        }
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setLabelCount(int count) {
        // MPAndroidChart caps the label count at 25, while this stub allows up to 50. So a count
        // from 26 to 50 yields more labels here than in the library.
        labelCount = Math.max(2, Math.min(count, 50));
        forceLabels = false;
    }

    /** With force, exactly count labels spread evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        setLabelCount(count);
        forceLabels = force;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    public int getGridColor() {
        return gridColor;
    }

    public float getGridLineWidth() {
        return gridLineWidth;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public DashPathEffect getAxisLineDashPathEffect() {
        return axisLineDashPathEffect;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        mAxisMinimum = min;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    /** Sets the range from the data unless the minimum or maximum was set by hand. */
    public void calculate(float dataMin, float dataMax) {
        float min = customAxisMin ? mAxisMinimum : dataMin;
        float max = customAxisMax ? mAxisMaximum : dataMax;
        // MPAndroidChart pads the data range by the axis spacing and widens an empty range by 1 on
        // both ends. This stub adds no spacing and only raises the maximum, so data from 5 to 5
        // gives 5 to 6 here instead of 4 to 6.
        if (max <= min) {
            max = min + 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        mAxisRange = max - min;
    }

    /** Places the labels between the minimum and the maximum. */
    public void computeEntries() {
        float min = mAxisMinimum;
        float max = mAxisMaximum;
        if (forceLabels) {
            mEntryCount = labelCount;
            mEntries = new float[labelCount];
            float step = (max - min) / (labelCount - 1);
            for (int i = 0; i < labelCount; i++) {
                mEntries[i] = min + step * i;
            }
            return;
        }
        float interval = (max - min) / labelCount;
        if (granularityEnabled && interval < granularity) {
            interval = granularity;
        }
        if (interval <= 0f) {
            mEntryCount = 0;
            mEntries = new float[0];
            return;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(interval)));
        double normalized = interval / magnitude;
        // MPAndroidChart rounds the interval to one significant digit and lifts only a leading
        // digit above 5 to the next power of ten. A raw interval of 3 therefore stays 3 there,
        // while this stub snaps it to 5, since every step here is 1, 2, 5 or 10 times a power of
        // ten.
        double nice = normalized > 5 ? 10 : normalized > 2 ? 5 : normalized > 1 ? 2 : 1;
        interval = (float) Math.max(nice * magnitude, granularityEnabled ? granularity : 0);
        double first = Math.ceil(min / interval) * interval;
        int count = 0;
        for (double v = first; v <= max + 1e-6; v += interval) {
            count++;
        }
        mEntryCount = count;
        mEntries = new float[count];
        for (int i = 0; i < count; i++) {
            mEntries[i] = (float) (first + i * interval);
        }
    }
}
