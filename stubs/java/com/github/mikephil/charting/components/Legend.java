/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.components;

/** The chart's legend; this app turns it off. */
public class Legend extends ComponentBase {
}
