/*
 * Adds candle data access on top of the common chart data provider.
 */
package chart.provider;

import com.github.mikephil.charting.data.CandleData;

public interface CandleDataProvider extends ChartDataProvider {

  CandleData getCandleData();
}
