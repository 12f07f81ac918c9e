package chart.provider;

import chartdata.BubbleData;

/**
 * Supplies bubble data to bubble renderers.
 */
public interface BubbleDataProvider extends ChartDataProvider {

  BubbleData getBubbleData();
}
