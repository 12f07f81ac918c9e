/*
 * Extends the chart library's BarData with two integer indices, upper and lower, that callers set
 * and read back; the class itself never reads or checks them, and both start at zero.
 */
package chart;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarRangeHolder extends BarData {
    private int upperIndex;
    private int lowerIndex;

    public BarRangeHolder(IBarDataSet... dataSets) {
        super(dataSets);
    }

    public void setLowerIndex(int lowerIndex) {
        this.lowerIndex = lowerIndex;
    }

    public int getUpperIndex() {
        return upperIndex;
    }

    public int getLowerIndex() {
        return lowerIndex;
    }

    public void setUpperIndex(int upperIndex) {
        this.upperIndex = upperIndex;
    }
}
