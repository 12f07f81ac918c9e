/*
 * A view that fills a circle in the "poor" health color, centered in its bounds. The radius is
 * half the width, so a square view, as the marker sets up, gives a circle touching every edge.
 */
package com.pelsavio.tmmssuite.consumer.appreport.custom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

public class RedDotView extends View {

    private final Context context;
    private final Paint paint;
    private int viewWidth, viewHeight;

    public RedDotView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RedDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.health_check_poor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size is read on each draw, so the circle follows layout changes such as the marker
        // resizing the dot.
        viewWidth = getWidth();
        viewHeight = getHeight();
        canvas.drawCircle(viewWidth * 1.0f / 2, viewHeight * 1.0f / 2, viewWidth * 1.0f / 2, paint);
    }
}
