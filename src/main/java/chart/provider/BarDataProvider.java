/*
 * Exposes bar data and three drawing flags: values above bars, bar shadows and full-bar
 * highlighting.
 */
package chart.provider;

import com.github.mikephil.charting.data.BarData;

public interface BarDataProvider extends ChartDataProvider {

  BarData getBarData();

  boolean isDrawValueAboveBarEnabled();

  boolean isDrawBarShadowEnabled();

  boolean isHighlightFullBarEnabled();
}
