/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.components;

/** The chart's description text; this app turns it off. */
public class Description extends ComponentBase {
}
