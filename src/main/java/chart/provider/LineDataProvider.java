/*
 * Adds line data access on top of the common chart data provider.
 */
package chart.provider;

import com.github.mikephil.charting.data.LineData;

public interface LineDataProvider extends ChartDataProvider {

  LineData getLineData();
}
