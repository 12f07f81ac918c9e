/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** Entries in x order with a label, colours and the range their values span. */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected List<T> entries;
    private final String label;
    protected List<Integer> colors = new ArrayList<>();
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private boolean highlightEnabled = true;
    private boolean drawValues = true;
    private boolean visible = true;
    protected float yMax = -Float.MAX_VALUE;
    protected float yMin = Float.MAX_VALUE;
    protected float xMax = -Float.MAX_VALUE;
    protected float xMin = Float.MAX_VALUE;

    public DataSet(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
        calcMinMax();
    }

    @Override
    public void calcMinMax() {
        yMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        xMin = Float.MAX_VALUE;
        for (T e : entries) {
            calcMinMax(e);
        }
    }

    protected void calcMinMax(T e) {
        xMin = Math.min(xMin, e.getX());
        xMax = Math.max(xMax, e.getX());
        yMin = Math.min(yMin, e.getY());
        yMax = Math.max(yMax, e.getY());
    }

    public List<T> getEntries() {
        return entries;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getEntryIndex(T e) {
        return entries.indexOf(e);
    }

    /** The entry at the x value, or the nearest one; among equal x the one closest to y. */
    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        T best = null;
        // Scans every entry, so entries need not be sorted by x; MPAndroidChart instead runs a
        // binary search that expects entries in x order. Among entries at the same x distance, the
        // first one is kept unless closestToY is a number and a later one lies nearer to it.
        for (T e : entries) {
            if (best == null) {
                best = e;
                continue;
            }
            float dx = Math.abs(e.getX() - xValue);
            float bestDx = Math.abs(best.getX() - xValue);
            if (dx < bestDx || (dx == bestDx && !Float.isNaN(closestToY)
                    && Math.abs(e.getY() - closestToY) < Math.abs(best.getY() - closestToY))) {
                best = e;
            }
        }
        return best;
    }

    @Override
    public float getXMin() {
        return xMin;
    }

    @Override
    public float getXMax() {
        return xMax;
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    @Override
    public int getColor() {
        return colors.get(0);
    }

    @Override
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    @Override
    public List<Integer> getColors() {
        return colors;
    }

    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    public void setColors(int... colors) {
        this.colors = new ArrayList<>();
        for (int c : colors) {
            this.colors.add(c);
        }
    }

    @Override
    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    @Override
    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    @Override
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }
}
