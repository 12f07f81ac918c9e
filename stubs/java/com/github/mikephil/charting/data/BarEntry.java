/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Range;

/** A bar, either one value or a stack of values drawn on top of each other. */
public class BarEntry extends Entry {
    private float[] yVals;
    private Range[] ranges;
    private float negativeSum;
    private float positiveSum;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        yVals = vals;
        calcPosNegSum();
        calcRanges();
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) {
                sum += v;
            }
        }
        return sum;
    }

    public float[] getYVals() {
        return yVals;
    }

    public boolean isStacked() {
        return yVals != null;
    }

    public Range[] getRanges() {
        return ranges;
    }

    public float getNegativeSum() {
        return negativeSum;
    }

    public float getPositiveSum() {
        return positiveSum;
    }

    private void calcPosNegSum() {
        float neg = 0f;
        float pos = 0f;
        for (float v : yVals) {
            if (v <= 0f) {
                neg += Math.abs(v);
            } else {
                pos += v;
            }
        }
        negativeSum = neg;
        positiveSum = pos;
    }

    /** Each segment's span: negatives stack downwards from 0, the rest upwards. */
    private void calcRanges() {
        ranges = new Range[yVals.length];
        float negRemain = -negativeSum;
        float posRemain = 0f;
        for (int i = 0; i < yVals.length; i++) {
            float value = yVals[i];
            if (value < 0) {
                ranges[i] = new Range(negRemain, negRemain - value);
                negRemain -= value;
            } else {
                ranges[i] = new Range(posRemain, posRemain + value);
                posRemain += value;
            }
        }
    }
}
