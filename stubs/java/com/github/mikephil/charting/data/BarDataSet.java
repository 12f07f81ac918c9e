/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;

import java.util.List;

/** A series of bars, stacked when its entries hold several values. */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private int stackSize = 1;
    private int barShadowColor = Color.rgb(215, 215, 215);
    private float barBorderWidth = 0f;
    private int barBorderColor = Color.BLACK;
    private int highLightAlpha = 120;
    private int highLightColor = Color.BLACK;
    private GradientColor gradientColor = null;
    private List<GradientColor> gradientColors = null;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
        for (BarEntry e : this.entries) {
            float[] vals = e.getYVals();
            if (vals != null && vals.length > stackSize) {
                stackSize = vals.length;
            }
        }
    }

    @Override
    protected void calcMinMax(BarEntry e) {
        // MPAndroidChart skips an entry whose y is NaN. This stub folds every entry in, so one NaN
        // value turns the y minimum and maximum into NaN through Math.min and Math.max.
        xMin = Math.min(xMin, e.getX());
        xMax = Math.max(xMax, e.getX());
        float low = e.getYVals() == null ? e.getY() : -e.getNegativeSum();
        float high = e.getYVals() == null ? e.getY() : e.getPositiveSum();
        yMin = Math.min(yMin, low);
        yMax = Math.max(yMax, high);
    }

    @Override
    public boolean isStacked() {
        return stackSize > 1;
    }

    @Override
    public int getStackSize() {
        return stackSize;
    }

    @Override
    public int getBarShadowColor() {
        return barShadowColor;
    }

    @Override
    public float getBarBorderWidth() {
        return barBorderWidth;
    }

    @Override
    public int getBarBorderColor() {
        return barBorderColor;
    }

    @Override
    public int getHighLightAlpha() {
        return highLightAlpha;
    }

    public void setHighLightAlpha(int alpha) {
        highLightAlpha = alpha;
    }

    @Override
    public int getHighLightColor() {
        return highLightColor;
    }

    @Override
    public GradientColor getGradientColor() {
        return gradientColor;
    }

    @Override
    public List<GradientColor> getGradientColors() {
        return gradientColors;
    }

    @Override
    public GradientColor getGradientColor(int index) {
        return gradientColors.get(index % gradientColors.size());
    }
}
