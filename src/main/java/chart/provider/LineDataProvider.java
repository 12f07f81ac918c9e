package chart.provider;

import chartdata.LineData;

/**
 * Supplies line data to line renderers.
 */
public interface LineDataProvider extends ChartDataProvider {

  LineData getLineData();
}
