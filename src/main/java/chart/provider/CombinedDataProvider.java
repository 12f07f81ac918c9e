/*
 * Merges every per-type provider, so one chart supplies line, bar, bubble, candle and scatter data
 * plus combined data.
 */
package chart.provider;

import com.github.mikephil.charting.data.CombinedData;

public interface CombinedDataProvider extends LineDataProvider, BarDataProvider, BubbleDataProvider, CandleDataProvider, ScatterDataProvider {

  CombinedData getCombinedData();
}
