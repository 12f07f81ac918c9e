/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.utils.ViewPortHandler;

/** Base of the parts that draw a chart. */
public abstract class Renderer {
    protected ViewPortHandler mViewPortHandler;

    public Renderer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }
}
