/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * A spider web chart: one spoke per entry index, the values of each series joined into a
 * polygon. Spoke 0 points up and the spokes follow clockwise.
 */
public class RadarChart extends Chart<RadarData> {
    private final Paint webPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float yChartMin = 0f;
    private float yChartMax = 1f;
    private float rotationAngle = 270f;

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        mData.notifyDataChanged();
        yChartMin = Math.min(0f, mData.getYMin());
        yChartMax = Math.max(yChartMin + 1f, mData.getYMax());
        float min = Utils.convertDpToPixel(10f);
        mViewPortHandler.restrainViewPort(min, min, min, min);
    }

    public float getYChartMin() {
        return yChartMin;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    /** Pixels per value unit along a spoke. */
    public float getFactor() {
        float radius = Math.min(mViewPortHandler.contentWidth(), mViewPortHandler.contentHeight()) / 2f;
        return radius / (yChartMax - yChartMin);
    }

    /** Degrees between two spokes. */
    public float getSliceAngle() {
        int count = 0;
        if (mData != null) {
            for (RadarDataSet set : mData.getDataSets()) {
                count = Math.max(count, set.getEntryCount());
            }
        }
        return count == 0 ? 360f : 360f / count;
    }

    public float distanceToCenter(float x, float y) {
        MPPointF c = getCenterOffsets();
        return (float) Math.hypot(x - c.x, y - c.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        MPPointF center = getCenterOffsets();
        float slice = getSliceAngle();
        float factor = getFactor();
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        int spokes = (int) (360f / slice);
        webPaint.setColor(Color.LTGRAY);
        webPaint.setStyle(Paint.Style.STROKE);
        MPPointF p = new MPPointF();
        // MPAndroidChart's radar chart also draws web rings between the spokes at the axis label
        // values, the x and y labels, an optional fill, and the markers of highlighted values.
        // This stub draws only the spokes and each series' outline.
        for (int i = 0; i < spokes; i++) {
            Utils.getPosition(center, (yChartMax - yChartMin) * factor, i * slice + rotationAngle, p);
            canvas.drawLine(center.x, center.y, p.x, p.y, webPaint);
        }
        for (RadarDataSet set : mData.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                RadarEntry e = set.getEntryForIndex(i);
                Utils.getPosition(center, (e.getY() - yChartMin) * factor * phaseY, i * slice * phaseX + rotationAngle, p);
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            path.close();
            dataPaint.setColor(set.getColor());
            dataPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, dataPaint);
        }
    }
}
