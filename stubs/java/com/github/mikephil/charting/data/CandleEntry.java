/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

/** A candle at an x position; only its high is read. */
public class CandleEntry extends Entry {
    private float high;

    public float getHigh() {
        return high;
    }
}
