/*
 * Sets the minimal chart contract: the chart's data, its maximum visible count and its maximum
 * highlight distance.
 */
package chart.provider;

import com.github.mikephil.charting.data.ChartData;

public interface ChartProvider {

    ChartData getData();

    int getMaxVisibleCount();

    float getMaxHighlightDistance();
}
