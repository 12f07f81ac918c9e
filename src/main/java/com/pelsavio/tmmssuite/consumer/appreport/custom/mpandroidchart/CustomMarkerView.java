/*
 * A chart marker with two modes chosen at construction: a numeric label showing the highlighted
 * value, or a red dot sized to the current bar width from the shared renderer. getOffset caches
 * the position relative to the highlighted point and rebuilds it when the cached value is zero,
 * which happens if it was first computed before the marker had a measured size.
 */
package com.pelsavio.tmmssuite.consumer.appreport.custom.mpandroidchart;

import android.content.Context;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.pelsavio.tmmssuite.consumer.appreport.custom.widget.RedDotView;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import chart.RoundedBarRenderer;

public class CustomMarkerView extends MarkerView {

    private MPPointF offset;
    private AppCompatTextView alertNumView;
    private RedDotView redDot;
    private final RoundedBarRenderer renderer;
    private boolean isRiskDot;

    public CustomMarkerView(RoundedBarRenderer renderer, Context context, int layoutResource, boolean isRiskDot) {
        super(context, layoutResource);
        this.renderer = renderer;
        this.isRiskDot = isRiskDot;
        // Only the view for the chosen mode is looked up; the other field stays null and is never
        // read in that mode.
        if(!isRiskDot)
            alertNumView = findViewById(R.id.tv_alert_num);
        else
            redDot = findViewById(R.id.view_dot);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if(!isRiskDot) {
            alertNumView.setText("" + (int) highlight.getY());
        } else {
            ViewGroup.LayoutParams lParams = redDot.getLayoutParams();
            // The dot is square and matches the renderer's current bar width, so it spans one bar.
            lParams.width = (int) renderer.getBarWidth();
            lParams.height = (int) renderer.getBarWidth();
            redDot.setLayoutParams(lParams);
        }
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        if (offset == null) {
            if(isRiskDot) {
                offset = new MPPointF(0, -getHeight());
            } else {
                // Numeric mode centers the marker horizontally over the point and places it just
                // above.
                offset = new MPPointF(-getWidth() * 1.0f / 2, -getHeight());
            }
        } else {
            if(isRiskDot){
                // Risk-dot mode always uses x 0, so only y can show whether the size was zero when
                // cached; numeric mode checks x instead.
                if(((int) offset.getY()) == 0){
                    offset = new MPPointF(0, -getHeight());
                }
            } else {
                if(((int) offset.getX()) == 0){
                    offset = new MPPointF(-getWidth() * 1.0f / 2, -getHeight());
                }
            }
        }
        return offset;
    }
}
