/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.charts.Chart;

import java.util.ArrayList;
import java.util.List;

/** Finds the value under a touch point of a chart. */
public class ChartHighlighter<T extends Chart<?>> {
    protected final T chart;
    /** Reused by each search. */
    protected final List<Highlight> highlightBuffer = new ArrayList<>();

    public ChartHighlighter(T chart) {
        this.chart = chart;
    }

    /** The highlight for the entry at index, nearest to the point; none by default. */
    protected Highlight getHighlight(int xIndex, float x, float y) {
        return null;
    }
}
