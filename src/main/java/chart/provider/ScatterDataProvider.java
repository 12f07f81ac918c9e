/*
 * Adds scatter data access on top of the common chart data provider.
 */
package chart.provider;

import com.github.mikephil.charting.data.ScatterData;

public interface ScatterDataProvider extends ChartDataProvider
{
    ScatterData getScatterData();
}
