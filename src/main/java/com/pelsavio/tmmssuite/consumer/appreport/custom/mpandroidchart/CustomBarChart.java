/*
 * A bar chart view for report data that accepts only BarRangeHolder data: the holder's lower index
 * picks the color scheme and its upper index sets the number of bars. setData checks whether any
 * stacked value is non-zero and scales the left axis to the tallest stack. For an empty report
 * that is no longer generating, it swaps in flat-colored placeholder bars, and onDraw paints a
 * centered no-data message over them. setupRenderers and styleDataSet read the shared colorIndex
 * and barCount fields, so setData assigns those fields before calling either method.
 */
package com.pelsavio.tmmssuite.consumer.appreport.custom.mpandroidchart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import pelterio.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.report.ReportDataManager;

import chart.BarRangeHolder;
import chart.ChartXAxisRenderer;
import chart.DateAxisFormatter;
import chart.RoundedBarRenderer;

import java.util.ArrayList;
import java.util.List;

public class CustomBarChart extends BarChart {

    private Context context;
    private final TextPaint axisTextPaint = new TextPaint();
    private final TextPaint noDataTextPaint = new TextPaint();
    private String noDataText = "";
    /**
     * Field initializers run before the constructor body assigns context, so resolveColor falls
     * back to the application context here. Entry 0 is the empty color, and entries 1 to 4 are the
     * single colors chosen by colorIndex.
     */
    private final int[] barColors = new int[]{
            resolveColor(R.color.color_report_empty),
            resolveColor(R.color.color_report_evrivo),
            resolveColor(R.color.color_report_wtp),
            resolveColor(R.color.color_report_privacy_scan),
            resolveColor(R.color.color_report_virus_scan)
    };
    /**
     * 0 means all colors in barColors, 1 to 4 index a single entry of barColors, and 5 means every
     * bar in the empty color; updateEmptyState also treats 5 as "no data".
     */
    private int colorIndex;
    /**
     * Number of bars to read and label; each loop over the data set assumes the first data set has
     * at least this many entries.
     */
    private int barCount;
    private RoundedBarRenderer barRenderer;
    private boolean isDataEmpty = true;
    private boolean showNoDataText = false;
    /**
     * Placeholder bar heights, read by index up to barCount, so barCount must not exceed 30 when
     * placeholders are built.
     */
    public static final int[] placeholderValues = {
            38, 51, 94, 38, 51, 94, 38, 51, 94, 38, 51, 94, 38, 51, 94,
            38, 51, 94, 38, 51, 94, 38, 51, 94, 38, 51, 94, 38, 51, 94
    };
    private BarRangeHolder placeholderData;

    public CustomBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CustomBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Disables hardware acceleration for this view, so the chart draws in software.
        setHardwareAccelerationEnabled(false);
        noDataTextPaint.setTextSize(this.context.getResources().getDimensionPixelOffset(R.dimen.common_text_14sp));
        noDataTextPaint.setColor(this.context.getResources().getColor(R.color.color_555555));
        axisTextPaint.setTextSize(this.context.getResources().getDimensionPixelOffset(R.dimen.common_text_8sp));
        axisTextPaint.setColor(this.context.getResources().getColor(R.color.color_555555));
        noDataText = this.context.getResources().getText(R.string.report_no_data).toString();
        // Blanks the library's own no-data message; drawNoDataText paints noDataText instead.
        setNoDataText("");
        initChart();
    }

    @Override
    public void setData(BarData data){
        // Plain BarData is ignored entirely, leaving the previous data and settings in place.
        if (!(data instanceof BarRangeHolder)) return;
        BarRangeHolder holder = (BarRangeHolder) data;
        colorIndex = holder.getLowerIndex();
        barCount = holder.getUpperIndex();
        // The no-data text and placeholder bars are shown only once the report manager has
        // finished generating, so a report still being built just shows an empty axis.
        showNoDataText = !ReportDataManager.getInstance(context).isGenerating();
        updateEmptyState(holder);
        if(!isDataEmpty) {
            int max = findMaxValue(holder);
            getAxisLeft().setAxisMaximum(max);
            // Integer division, e.g. max 120 gives granularity 60, so with the forced three labels
            // the axis reads blank, 60, 120.
            getAxisLeft().setGranularity(max / 2);
        }else{
            getAxisLeft().setAxisMaximum(2);
            getAxisLeft().setGranularity(1);
            // Empty report: draw placeholder bars behind the no-data text
            if(showNoDataText) {
                // colorIndex must be 5 before createPlaceholderData, which stores it as the
                // placeholder's lower index and makes every bar the empty color.
                colorIndex = 5;
                createPlaceholderData();
                holder = placeholderData;
            }
        }
        setupRenderers();
        styleDataSet(holder);
        // Styling happens before handing the data to the base class, so the first draw already
        // uses these colors and widths.
        super.setData(holder);
    }

    private void setupRenderers(){
        // The renderer is built once and then only updated with the new bar count, so the marker
        // created below keeps pointing at the same renderer.
        if(barRenderer == null){
            barRenderer = new RoundedBarRenderer(context, this, getAnimator(), getViewPortHandler(), barCount);
        } else {
            barRenderer.setDayRange(barCount);
        }
        setRenderer(barRenderer);
        // A 30-bar range uses the red-dot marker sized to the bar width; any other count uses the
        // numeric marker.
        setMarker(barCount == 30 ? new CustomMarkerView(barRenderer, getContext(), R.layout.report_risk_dot, true)
                : new CustomMarkerView(barRenderer, getContext(), R.layout.view_custom_marker, false));
        getXAxis().setValueFormatter(new DateAxisFormatter(context, barCount));
        getXAxis().setLabelCount(barCount);
        setXAxisRenderer(new ChartXAxisRenderer(context, getViewPortHandler(), getXAxis(), getTransformer(YAxis.AxisDependency.LEFT), true));
    }

    private void styleDataSet(BarData data){
        if(data == null) return;
        data.setDrawValues(false);
        // e.g. 30 bars get width 0.6, while 7 or 14 bars get 0.56 of each x slot.
        data.setBarWidth(barCount > 14 ? 0.6f : 0.56f);
        data.setHighlightEnabled(false);
        IBarDataSet dataSet = data.getDataSetByIndex(0);
        // Only the first data set is colored; a non-BarDataSet is left with the styling above
        // only.
        if(!(dataSet instanceof BarDataSet)) return;
        BarDataSet barDataSet = (BarDataSet) dataSet;
        // colorIndex 0 uses every report color, 5 paints all bars in the empty color
        if(colorIndex != 0){
            barDataSet.setColor(colorIndex == 5 ? resolveColor(R.color.color_report_empty) : barColors[colorIndex]);
        }else{
            barDataSet.setColors(barColors);
        }
        barDataSet.setHighLightAlpha(0);
    }

    private void initChart(){
        setTouchEnabled(false);
        getXAxis().setDrawGridLines(false);
        getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        getAxisLeft().setDrawGridLines(true);
        getAxisLeft().setDrawAxisLine(true);
        getAxisLeft().setDrawLabels(true);
        // Forces exactly three labels from 0 to the axis maximum; the formatter hides the 0 label.
        getAxisLeft().setLabelCount(3, true);
        getAxisLeft().enableGridDashedLine(10, 10, 0);
        getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String formatValue(float value) {
                // 0 is blank, 10 to 9999 round to an integer (12.6 gives "13"), 10000 and above
                // are truncated to thousands (12500 gives "12k"). Other values, such as 1 or
                // negatives, fall through as a float string like "1.0".
                if (value == 0) {
                    return "";
                } else if (value >= 10 && value < 10000) {
                    int i = Math.round(value);
                    return String.valueOf(i);
                } else if (value >= 10000) {
                    int i = (int) (value / 1000);
                    return i + "k";
                }
                return String.valueOf(value);
            }
        });
        getAxisRight().setDrawGridLines(false);
        getAxisRight().setDrawAxisLine(false);
        getAxisRight().setDrawLabels(false);
        getAxisLeft().setAxisMinimum(0);
        getLegend().setEnabled(false);
        getDescription().setEnabled(false);
        // Left and right insets are margin plus padding; top and bottom both use the bottom
        // padding value.
        int offsetLeftRight = getResources().getDimensionPixelOffset(R.dimen.chart_margin) +
                getResources().getDimensionPixelOffset(R.dimen.chart_padding);
        int extraBottomOffset = getResources().getDimensionPixelOffset(R.dimen.chart_bottom_padding);
        setViewPortOffsets(offsetLeftRight, extraBottomOffset, offsetLeftRight, extraBottomOffset);
        setBackgroundColor(getResources().getColor(R.color.color_fafafa));
        // Gives the renderer, marker and x labels a default 14-bar range before any data arrives.
        barCount = 14;
        setupRenderers();
        colorIndex = 5;
        // Before any data is set, getBarData has nothing to style and styleDataSet returns at its
        // null check.
        styleDataSet(getBarData());
    }

    private void updateEmptyState(BarRangeHolder data){
        // Holder data with lower index 5 counts as empty without being scanned, which is how the
        // placeholder data is recognized.
        if(data == null || colorIndex == 5){
            isDataEmpty = true;
            return;
        }
        IBarDataSet rDataSet = data.getDataSetByIndex(0);
        if(!(rDataSet instanceof BarDataSet)) {
            isDataEmpty = true;
            return;
        }
        BarDataSet info = (BarDataSet) rDataSet;
        BarEntry entry;
        float[] reportVal;
        float sum;
        // Returns as soon as any bar's running stack sum is non-zero, e.g. stacks {0,0} then {0,4}
        // stop at the second bar. If barCount is 0 the loop never runs and isDataEmpty keeps its
        // previous value.
        for(int i = 0; i < barCount; i++) {
            entry = info.getEntryForIndex(i);
            reportVal = entry.getYVals();
            sum = 0;
            for(float f: reportVal){
                sum += f;
                if(sum != 0){
                    isDataEmpty = false;
                    return;
                }
            }
            isDataEmpty = true;
        }
    }

    private int findMaxValue(BarRangeHolder data) {
        if(data == null) return 100;
        IBarDataSet rDataSet = data.getDataSetByIndex(0);
        if(!(rDataSet instanceof BarDataSet)) {
            isDataEmpty = true;
            return 100;
        }
        BarDataSet info = (BarDataSet) rDataSet;
        BarEntry entry;
        int max = 0;
        int sum;
        // Tracks the largest stack total across bars; the result becomes the left axis maximum.
        for(int i = 0; i < barCount; i++) {
            entry = info.getEntryForIndex(i);
            float[] reportVal = entry.getYVals();
            sum = 0;
            for(float f: reportVal){
                // Each value is truncated before adding, e.g. {2.7, 3.6} sums to 5, not 6.
                sum += (int) f;
            }
            max = Math.max(max, sum);
        }
        return max;
    }

    private void createPlaceholderData(){
        List<BarEntry> placeholderEntries = new ArrayList<>();
        // One single-value entry per bar at x = i, taken from placeholderValues in order.
        for(int i = 0; i < barCount; i++){
            placeholderEntries.add(new BarEntry(i, new float[]{placeholderValues[i]}));
        }
        BarDataSet placeholderSet = new BarDataSet(placeholderEntries, "");
        placeholderData = new BarRangeHolder(placeholderSet);
        placeholderData.setUpperIndex(barCount);
        placeholderData.setLowerIndex(colorIndex);
    }

    private int resolveColor(int id){
        // Needed because this runs from a field initializer before the constructor stores the
        // view's context.
        if(context == null) context = TmmsSuiteConsumerApplication.getAppContext();
        return context.getResources().getColor(id);
    }

    @Override
    public void setViewPortOffsets(float left, float top, float right, float bottom){
        super.setViewPortOffsets(left, top, right, bottom);
        // The offsets are applied to the viewport and both transform matrices right away, so the
        // next draw uses them.
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        prepareOffsetMatrix();
        prepareValuePxMatrix();
    }

    private void drawNoDataText(Canvas canvas){
        Rect textBounds = new Rect();
        noDataTextPaint.getTextBounds(noDataText, 0, noDataText.length(), textBounds);
        // Centers the measured text horizontally, e.g. width 400 and text width 100 give x 150; y
        // is the baseline, placed half the text height above the vertical center.
        int x = getWidth()/2 - textBounds.width() / 2;
        int y = (getHeight())/2 - textBounds.height()/2;
        canvas.drawText(noDataText, x, y, noDataTextPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The message is drawn after the chart so it sits on top of the placeholder bars.
        if(showNoDataText && isDataEmpty) {
            super.onDraw(canvas);
            drawNoDataText(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Reapplies the same insets as initChart after the base class handles the new size.
        int offsetLeftRight = getResources().getDimensionPixelOffset(R.dimen.chart_margin) +
                getResources().getDimensionPixelOffset(R.dimen.chart_padding);
        int extraBottomOffset = getResources().getDimensionPixelOffset(R.dimen.chart_bottom_padding);
        setViewPortOffsets(offsetLeftRight, extraBottomOffset, offsetLeftRight, extraBottomOffset);
    }

}
