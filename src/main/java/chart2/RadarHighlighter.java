/*
 * Resolves a touch on a radar chart to one data set's value at a given spoke. buildHighlights
 * computes one highlight per data set at that index, and getHighlight keeps the one whose value is
 * nearest the touch's distance from the center. Both methods work through the inherited
 * highlightBuffer, which is cleared and refilled on each call, so a returned list holds only until
 * the next call.
 */
package chart2;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.highlight.ChartHighlighter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.data.RadarDataSet;

public class RadarHighlighter extends ChartHighlighter<RadarChart> {

  public RadarHighlighter(RadarChart chart) {
    super(chart);
  }

  /**
   * Picks the highlight whose value lies closest to the touch distance from the center.
   */
  @Override protected Highlight getHighlight(int xIndex, float x, float y) {
    List<Highlight> highlights = buildHighlights(xIndex);

    // Dividing the pixel distance by the chart's factor puts it in value units, so it can be
    // compared directly with each highlight's y value.
    float distanceToCenter = chart.distanceToCenter(x, y) / chart
        .getFactor();

    Highlight closest = null;
    float distance = Float.MAX_VALUE;

    for (int i = 0; i < highlights.size(); i++) {

      Highlight high = highlights.get(i);

      // For example, a touch at 5 value units with highlights at 3 and 6 gives gaps of 2 and 1, so
      // the second wins. On a tie the earlier data set is kept because the comparison is strict.
      // With no data sets the method returns null.
      float cdistance = Math.abs(high.getY() - distanceToCenter);
      if (cdistance < distance) {
        closest = high;
        distance = cdistance;
      }
    }

    return closest;
  }

  /**
   * Returns the highlights of every data set at the given index.
   */
  protected List<Highlight> buildHighlights(int index) {

    highlightBuffer.clear();

    float phaseX = chart.getAnimator().getPhaseX();
    float phaseY = chart.getAnimator().getPhaseY();
    float sliceangle = chart.getSliceAngle();
    float factor = chart.getFactor();

    MPPointF pOut = MPPointF.getInstance(0, 0);

    for (int i = 0; i < chart.getData().getDataSetCount(); i++) {

      RadarDataSet dataSet = chart.getData().getDataSetByIndex(i);

      RadarEntry e = dataSet.getEntryForIndex(index);

      // The radius is measured from the chart's minimum y and scaled by the factor and the
      // animation's y phase. The angle is the spoke index times the slice angle, scaled by the x
      // phase, plus the chart rotation. pOut is reused on each pass, and its floats are read into
      // the new Highlight.
      float y = (e.getY() - chart.getYChartMin());

      Utils.getPosition(chart.getCenterOffsets(),
          y * factor * phaseY,
          index * sliceangle * phaseX + chart.getRotationAngle(), pOut);

      highlightBuffer.add(
          new Highlight(index, e.getY(), pOut.x, pOut.y, i, dataSet.getAxisDependency()));
    }

    return highlightBuffer;
  }
}
