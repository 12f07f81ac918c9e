/*
 * Adds bubble data access on top of the common chart data provider.
 */
package chart.provider;

import com.github.mikephil.charting.data.BubbleData;

public interface BubbleDataProvider extends ChartDataProvider {

  BubbleData getBubbleData();
}
