package chart.provider;

import chartdata.CandleData;

/**
 * Supplies candle data to candle renderers.
 */
public interface CandleDataProvider extends ChartDataProvider {

  CandleData getCandleData();
}
