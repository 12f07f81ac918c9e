/*
 * Draws up to three arcs inside a square whose side is the smaller of the view's width and height.
 * A full track is drawn first. The main progress is swept clockwise from the top, and the sub
 * progress is swept inside it with half the stroke. The setters clamp values to 0..100 and
 * invalidate, and onDraw converts each value to degrees.
 */
package com.pelsavio.tmmssuite.consumer.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring on the scanning page: the main progress (0-100) as an arc over a faint track, the sub
 * progress as a thinner inner arc.
 */
public class CircleProgress extends View {
    private static final int MAX = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int mainProgress = 0;
    private int subProgress = 0;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp converted to pixels, e.g. 16 px at density 2; the sub arc uses half of that.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x22000000);
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setStrokeWidth(stroke);
        mainPaint.setStrokeCap(Paint.Cap.ROUND);
        mainPaint.setColor(0xFF2E7D32);
        subPaint.setStyle(Paint.Style.STROKE);
        subPaint.setStrokeWidth(stroke / 2);
        subPaint.setColor(0x882E7D32);
    }

    public void setMainProgress(int progress) {
        mainProgress = clamp(progress);
        invalidate();
    }

    public void setSubProgress(int progress) {
        subProgress = clamp(progress);
        invalidate();
    }

    private static int clamp(int progress) {
        // Keeps values in range, e.g. 150 becomes 100 and -5 becomes 0.
        return Math.max(0, Math.min(MAX, progress));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by a full stroke width keeps the ring
        // inside the view.
        float inset = mainPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // -90 degrees starts at the top and the sweep runs clockwise, e.g. 25 sweeps 90 degrees.
        canvas.drawArc(bounds, -90, 360f * mainProgress / MAX, false, mainPaint);
        // Shrinks the box by 1.5 stroke widths on each side, e.g. 24 px for a 16 px stroke, so the
        // sub arc sits inside the main ring.
        bounds.inset(inset * 1.5f, inset * 1.5f);
        canvas.drawArc(bounds, -90, 360f * subProgress / MAX, false, subPaint);
    }
}
