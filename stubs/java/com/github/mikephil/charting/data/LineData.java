/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/** Data of a line chart; this app draws none, it only names the type. */
public class LineData extends BarLineScatterCandleBubbleData<IDataSet<? extends Entry>> {
}
