/*
 * A RelativeLayout that turns child clipping on only while it draws a FrameLayout child, then
 * turns it off again. After any FrameLayout child has been drawn, clipping is left off for the
 * other children.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {
    private boolean clipForFrame;

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.clipForFrame = false;
    }


    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child instanceof FrameLayout) {
            this.clipForFrame = true;
            setClipChildren(true);
        }
        boolean more = super.drawChild(canvas, child, drawingTime);
        // The flag means that this call turned clipping on, so only that same call turns it back
        // off.
        if (this.clipForFrame) {
            this.clipForFrame = false;
            setClipChildren(false);
        }
        return more;
    }
}
