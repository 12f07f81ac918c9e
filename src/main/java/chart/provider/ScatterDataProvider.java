package chart.provider;

import chartdata.ScatterData;

/**
 * Supplies scatter data to scatter renderers.
 */
public interface ScatterDataProvider extends ChartDataProvider
{
    ScatterData getScatterData();
}
