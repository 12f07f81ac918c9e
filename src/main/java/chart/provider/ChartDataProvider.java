/*
 * Extends the basic provider with the shared axis-based data type, the visible x range, and a
 * per-axis inversion flag and transformer for the left or right y axis.
 */
package chart.provider;

import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.utils.Transformer;

import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;

public interface ChartDataProvider extends ChartProvider {

  BarLineScatterCandleBubbleData getData();

  float getLowestVisibleX();
  float getHighestVisibleX();

  boolean isInverted(YAxis.AxisDependency axis);

  Transformer getTransformer(YAxis.AxisDependency axis);
}
