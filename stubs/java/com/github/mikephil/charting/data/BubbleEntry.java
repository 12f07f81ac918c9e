/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

/** A bubble: a point with a size. */
public class BubbleEntry extends Entry {
    private float size;

    public float getSize() {
        return size;
    }
}
