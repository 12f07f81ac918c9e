/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.model;

/** A vertical gradient of a bar, from its bottom (start) to its top (end). */
public class GradientColor {
    private int startColor;
    private int endColor;

    public int getStartColor() {
        return startColor;
    }

    public int getEndColor() {
        return endColor;
    }
}
