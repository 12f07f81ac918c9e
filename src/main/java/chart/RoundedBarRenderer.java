/*
 * Draws bar chart data sets so that the segments of each bar are painted together into a cached
 * off-screen bitmap and then masked with an outline whose two top corners are rounded. setDayRange
 * chooses which cached canvas and bitmap lists from BitmapCacheManager serve a 7, 14 or 30 day
 * chart. drawDataSet then fills those lists one bar group at a time, in on-screen order.
 * Highlights are drawn as plain rectangles, anchored at the left edge for 30 days and at the
 * centre otherwise. For 30 days the first bar's pixel width is recorded and exposed through
 * getBarWidth.
 */
package chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.report.BitmapCacheManager;
import chart.provider.BarDataProvider;

import java.util.ArrayList;

public class RoundedBarRenderer extends BarChartRenderer {

    /**
     * Pixel width of the first bar, measured once in the 30-day range; it stays -1 until then and
     * in the other ranges.
     */
    private float barWidth = -1;
    private final Context context;
    /**
     * Largest corner radius in pixels; roundedBarPath shrinks it for narrow or short bars.
     */
    private final float cornerRadius;
    private final RectF barRect = new RectF();
    /**
     * Segments collected for the group being built, with their colours at the same index in
     * barColors; both are emptied after each group is painted.
     */
    private final ArrayList<RectF> barRects = new ArrayList<>();
    private final ArrayList<Integer> barColors = new ArrayList<>();
    /**
     * Area of the current group on the chart canvas; its bottom is taken from the first visible
     * bar of a pass, its other edges per group.
     */
    private final RectF roundedBarClipRect = new RectF();
    private final RectF tempRect = new RectF();
    /**
     * Reused by every roundedBarPath call, so a returned path holds only until the next call.
     */
    private final Path path = new Path();
    /**
     * DST_IN keeps what is already in the layer only where the mask is drawn, scaled by the mask's
     * alpha.
     */
    private final PorterDuffXfermode maskXfermode;
    private final Paint paint;
    private int dayRange;
    /**
     * Cached surfaces for content (canvases, bitmaps) and for masks (maskCanvases, maskBitmaps);
     * entry n serves the n-th painted group.
     */
    private ArrayList<Canvas> canvases;
    private ArrayList<Canvas> maskCanvases;
    private ArrayList<Bitmap> bitmaps;
    private ArrayList<Bitmap> maskBitmaps;

    public RoundedBarRenderer(Context context, BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler, int dayRange) {
        super(chart, animator, viewPortHandler);
        this.context = context;
        this.cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.max_round_corner_radius);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        // the inherited highlight paint is made fully transparent
        mHighlightPaint.setAlpha(0);
        setDayRange(dayRange);
    }

    // Outline of a bar whose two top corners are rounded
    private Path roundedBarPath(float left, float top, float right, float bottom) {
        // The radius never exceeds half the width or the full height, so a 30-pixel-wide bar with
        // a larger configured radius gets 15.
        float actualRadius = Math.min(cornerRadius, Math.min((right - left) / 2f, bottom - top));
        float cy = top + actualRadius;
        float cx2 = right - actualRadius;
        float x2 = left + 2 * actualRadius;
        // Traced clockwise from the bottom-left: up the left side, a quarter arc from 180 degrees
        // into the top edge, across, a quarter arc from 270 degrees down the right side, then back
        // along a square bottom.
        path.reset();
        path.moveTo(left, bottom);
        path.lineTo(left, cy);
        tempRect.set(left, top, x2, top + 2 * actualRadius);
        path.arcTo(tempRect, 180, 90, false);
        path.lineTo(cx2, top);
        tempRect.set(right - 2 * actualRadius, top, right, top + 2 * actualRadius);
        path.arcTo(tempRect, 270, 90, false);
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        path.close();
        return path;
    }

    /**
     * Draws highlights. A stacked highlight covers only the segment at the highlighted stack index
     * unless the chart highlights full bars. A plain bar runs from 0 to its value.
     */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData barData = mChart.getBarData();
        for (Highlight high : indices) {
            IBarDataSet set = barData.getDataSetByIndex(high.getDataSetIndex());
            // Highlights pointing at a missing data set or at an entry outside the drawn x range
            // are skipped.
            if (set == null) {
                continue;
            }
            BarEntry e = set.getEntryForXValue(high.getX(), high.getY());
            if (!isInBoundsX(e, set))
                continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            mHighlightPaint.setColor(set.getHighLightColor());
            // The set's own alpha replaces the zero alpha given in the constructor.
            mHighlightPaint.setAlpha(set.getHighLightAlpha());
            boolean isStack = high.getStackIndex() >= 0 && e.isStacked();
            final float top;
            final float bottom;
            if (isStack) {
                if (mChart.isHighlightFullBarEnabled()) {
                    top = e.getPositiveSum();
                    bottom = -e.getNegativeSum();
                } else {
                    Range range = e.getRanges()[high.getStackIndex()];
                    top = range.from;
                    bottom = range.to;
                }
            } else {
                top = e.getY();
                bottom = 0.f;
            }
            // Extends half the bar width on each side of the entry's x and leaves the pixel
            // rectangle in mBarRect.
            prepareBarHighlight(e.getX(), top, bottom, barData.getBarWidth() / 2f, trans);
            // The draw position is stored even when the data set has highlighting turned off.
            setHighlightDrawPos(high, mBarRect);
            if (set.isHighlightEnabled())
                c.drawRect(mBarRect, mHighlightPaint);
        }
    }

    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        // Retries the cache lookup if the lists were not ready when the day range was set.
        if (canvases == null || canvases.isEmpty()) {
            setDayRange(dayRange);
        }
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));
        final boolean drawBorder = dataSet.getBarBorderWidth() > 0.f;
        final float phaseX = mAnimator.getPhaseX();
        final float phaseY = mAnimator.getPhaseY();
        if (mChart.isDrawBarShadowEnabled()) {
            mShadowPaint.setColor(dataSet.getBarShadowColor());
            BarData barData = mChart.getBarData();
            float barWidthHalf = barData.getBarWidth() / 2f;
            // During an animation only the first phaseX share of entries gets a shadow: 10 entries
            // at phase 0.35 give ceil(3.5) = 4.
            int bufferSize = Math.min((int) Math.ceil(dataSet.getEntryCount() * phaseX), dataSet.getEntryCount());
            for (int i = 0; i < bufferSize; i++) {
                float x = dataSet.getEntryForIndex(i).getX();
                barRect.left = x - barWidthHalf;
                barRect.right = x + barWidthHalf;
                trans.rectValueToPixel(barRect);
                // A right edge left of the content skips only this bar; a left edge right of it ends
                // the loop for all later ones.
                if (!mViewPortHandler.isInBoundsLeft(barRect.right))
                    continue;
                if (!mViewPortHandler.isInBoundsRight(barRect.left))
                    break;
                barRect.top = mViewPortHandler.contentTop();
                barRect.bottom = mViewPortHandler.contentBottom();
                c.drawRect(barRect, mShadowPaint);
            }
        }
        // The buffer holds four floats per bar or stack segment (left, top, right, bottom), which
        // the transformer turns into pixels.
        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.feed(dataSet);
        trans.pointValuesToPixel(buffer.buffer);
        // Measured once from the first bar's pixel edges and kept only if positive.
        if (dayRange == 30 && barWidth < 0 && buffer.buffer.length > 3)
            barWidth = buffer.buffer[2] - buffer.buffer[0] > 0 ? buffer.buffer[2] - buffer.buffer[0] : barWidth;
        final boolean isSingleColor = dataSet.getColors().size() == 1;
        if (isSingleColor) {
            mRenderPaint.setColor(dataSet.getColor());
        }
        int indexStart = 0;
        int canvasIndex = 0;
        boolean isDoubleValue = true;
        // Segments sharing a left edge belong to one bar; they are collected and painted together
        // when the next bar begins or the buffer ends.
        for (int j = 0; j < buffer.size(); j += 4) {
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2]))
                continue;
            // The first bar starting past the right edge ends drawing for this data set.
            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j]))
                return;
            if (!isSingleColor) {
                mRenderPaint.setColor(dataSet.getColor(j / 4));
                barColors.add(dataSet.getColor(j / 4));
            } else {
                barColors.add(dataSet.getColor());
            }
            if (dataSet.getGradientColor() != null) {
                GradientColor gradientColor = dataSet.getGradientColor();
                mRenderPaint.setShader(new LinearGradient(
                        buffer.buffer[j],
                        buffer.buffer[j + 3],
                        buffer.buffer[j],
                        buffer.buffer[j + 1],
                        gradientColor.getStartColor(),
                        gradientColor.getEndColor(),
                        Shader.TileMode.MIRROR));
            }
            if (dataSet.getGradientColors() != null) {
                mRenderPaint.setShader(new LinearGradient(
                        buffer.buffer[j],
                        buffer.buffer[j + 3],
                        buffer.buffer[j],
                        buffer.buffer[j + 1],
                        dataSet.getGradientColor(j / 4).getStartColor(),
                        dataSet.getGradientColor(j / 4).getEndColor(),
                        Shader.TileMode.MIRROR));
            }
            // Taken from the first visible bar only and shared by every group. The +1 keeps the
            // row lost when truncating, so 250.7 becomes 251.
            if (canvasIndex == 0 && barRects.isEmpty()) {
                roundedBarClipRect.bottom = (int) buffer.buffer[j + 3] + 1;
            }
            // A segment with height sets the group's left, top and right edges, so the last such
            // segment wins; a group holding only zero-height segments is not closed.
            if (buffer.buffer[j + 1] != buffer.buffer[j + 3]) {
                indexStart = j;
                isDoubleValue = false;
            }
            barRects.add(new RectF((int) buffer.buffer[j], (int) buffer.buffer[j + 1], (int) buffer.buffer[j + 2], (int) buffer.buffer[j + 3]));
            // A group closes at the end of the buffer, or when the next segment starts a new bar
            // and this group already has a segment with height.
            if (j + 4 >= buffer.size() || (buffer.buffer[j] != buffer.buffer[j + 4] && !isDoubleValue)) {
                // Paint the collected segments into the cached bitmap and mask it with the rounded outline
                Canvas canvas = canvases.get(canvasIndex);
                Canvas maskCanvas = maskCanvases.get(canvasIndex);
                Bitmap bitmap1 = bitmaps.get(canvasIndex);
                // canvasIndex advances once per painted group, so the n-th group uses the n-th
                // cached pair.
                Bitmap bitmap2 = maskBitmaps.get(canvasIndex++);
                // Both bitmaps are cleared because every group and every frame reuses them.
                bitmap1.eraseColor(Color.TRANSPARENT);
                bitmap2.eraseColor(Color.TRANSPARENT);
                roundedBarClipRect.left = (int) buffer.buffer[indexStart];
                roundedBarClipRect.top = (int) buffer.buffer[indexStart + 1];
                roundedBarClipRect.right = (int) buffer.buffer[indexStart + 2];
                // A layer bounded by the group's area confines the DST_IN masking below to this
                // bar and leaves earlier drawing untouched.
                int save = c.saveLayer(roundedBarClipRect, paint, Canvas.ALL_SAVE_FLAG);
                float top = 0;
                // Segments are stacked downward from y = 0 in reverse order of collection, so the
                // last one is on top: heights 40 then 60 put the 60 at rows 0 to 60 and the 40 at
                // rows 60 to 100.
                for (int i = barRects.size() - 1; i >= 0; i--) {
                    RectF rect = barRects.get(i);
                    paint.setColor(barColors.get(i));
                    canvas.drawRect(0, top, 0 + rect.width(), top + rect.height(), paint);
                    top += rect.height();
                }
                barRects.clear();
                barColors.clear();
                c.drawBitmap(bitmap1, roundedBarClipRect.left, roundedBarClipRect.top, paint);
                // The mask is the rounded outline at the group's size, drawn at the bitmap origin
                // so it lines up with the content drawn at the same offset.
                maskCanvas.drawPath(roundedBarPath(0, 0, roundedBarClipRect.width(), roundedBarClipRect.height()), paint);
                paint.setXfermode(maskXfermode);
                // DST_IN trims the layer's content outside the outline, which rounds the top
                // corners.
                c.drawBitmap(bitmap2, roundedBarClipRect.left, roundedBarClipRect.top, paint);
                // Clearing the transfer mode keeps the next plain draw with this paint from being
                // masked.
                paint.setXfermode(null);
                // Restoring composites the masked layer onto the chart canvas.
                c.restoreToCount(save);
                isDoubleValue = true;
            }

            if (j + 4 >= buffer.size() && barRects.size() > 6) {
                barRects.clear();
                barColors.clear();
            } else if (drawBorder) {
                c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], mBarBorderPaint);
            }

        }
    }

    @Override
    protected void setHighlightDrawPos(Highlight high, RectF bar) {
        float drawPosx;
        // For 30 days the highlight is anchored at the bar's left edge, otherwise at its centre; y
        // is always the bar's top.
        if(dayRange == 30) {
            drawPosx = bar.left;
        }else {
            drawPosx = bar.centerX();
        }
        high.setDraw(drawPosx, bar.top);
    }


    /**
     * Returns -1 until a 30-day chart has drawn a data set with at least one bar.
     */
    public float getBarWidth() {
        return barWidth;
    }

    /**
     * Any other range stores the value but keeps the lists chosen before, which are null if none
     * were chosen.
     */
    public void setDayRange(int range){
        dayRange = range;
        switch (range){
            case 7:
                // The A lists are the content bitmaps and canvases and the B lists are the masks,
                // matching how drawDataSet uses them.
                canvases = BitmapCacheManager.getInstance(context).getWeekCanvasA();
                maskCanvases = BitmapCacheManager.getInstance(context).getWeekCanvasB();
                bitmaps = BitmapCacheManager.getInstance(context).getWeekBitmapA();
                maskBitmaps = BitmapCacheManager.getInstance(context).getWeekBitmapB();
                break;
            case 14:
                canvases = BitmapCacheManager.getInstance(context).getTwoWeekCanvasA();
                maskCanvases = BitmapCacheManager.getInstance(context).getTwoWeekCanvasB();
                bitmaps = BitmapCacheManager.getInstance(context).getTwoWeekBitmapA();
                maskBitmaps = BitmapCacheManager.getInstance(context).getTwoWeekBitmapB();
                break;
            case 30:
                canvases = BitmapCacheManager.getInstance(context).getMonthCanvasA();
                maskCanvases = BitmapCacheManager.getInstance(context).getMonthCanvasB();
                bitmaps = BitmapCacheManager.getInstance(context).getMonthBitmapA();
                maskBitmaps = BitmapCacheManager.getInstance(context).getMonthBitmapB();
                break;
        }
    }

}
