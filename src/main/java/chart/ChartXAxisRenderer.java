/*
 * Replaces the chart library's x-axis drawing so that labels can hold several newline-separated
 * lines, each drawn on its own line, and so that the axis line reaches past the content area by
 * the chart_padding dimension. drawLabel sends every label to drawMultilineText. That method
 * changes the shared label paint for each line (size, typeface, colour and alignment), then puts
 * the size, typeface and alignment back at the end. textBounds and fontMetrics are scratch buffers
 * that each call overwrites, so one renderer draws one label at a time.
 */
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.github.mikephil.charting.renderer.XAxisRenderer;

import com.github.mikephil.charting.components.XAxis;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import app.util2.UiUtils;

public class ChartXAxisRenderer extends XAxisRenderer {
    private final Context context;
    private final Rect textBounds = new Rect();
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * When true, each line is anchored by its own measured width. When false, every line is
     * anchored by the width of the first line.
     */
    private boolean multiLine = false;

    @Override
    protected void drawLabel(Canvas canvas, String text, float x, float y, MPPointF anchor, float angleDegrees) {
        // Every label, rotated or not, goes through the multi-line path below.
        drawMultilineText(canvas, text, x, y, this.mAxisLabelPaint, anchor, angleDegrees);
    }

    public ChartXAxisRenderer(Context context, ViewPortHandler viewPortHandler, XAxis xAxis, Transformer transformer, boolean multiLine) {
        super(viewPortHandler, xAxis, transformer);
        this.context = context;
        this.multiLine = multiLine;
    }

    @Override
    public void renderAxisLine(Canvas canvas) {
        if (this.mXAxis.isEnabled() && this.mXAxis.isDrawAxisLineEnabled()) {
            // The padding in pixels is added on both ends. For example, with 16 px of padding and
            // content from 40 to 1040, the line runs from 24 to 1056.
            int x = context.getResources().getDimensionPixelOffset(R.dimen.chart_padding);
            this.mAxisLinePaint.setColor(this.mXAxis.getAxisLineColor());
            this.mAxisLinePaint.setStrokeWidth(this.mXAxis.getAxisLineWidth());
            this.mAxisLinePaint.setPathEffect(this.mXAxis.getAxisLineDashPathEffect());
            // BOTH_SIDED matches this check and the bottom one, so it draws two lines.
            if (this.mXAxis.getPosition() == XAxis.XAxisPosition.TOP || this.mXAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE || this.mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED) {
                canvas.drawLine(mViewPortHandler.contentLeft() - (float) x, mViewPortHandler.contentTop(), mViewPortHandler.contentRight() + ((float) x), mViewPortHandler.contentTop(), this.mAxisLinePaint);
            }
            if (this.mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM || this.mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM_INSIDE || this.mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED) {
                canvas.drawLine(mViewPortHandler.contentLeft() - (float) x, mViewPortHandler.contentBottom(), mViewPortHandler.contentRight() + ((float) x), mViewPortHandler.contentBottom(), this.mAxisLinePaint);
            }
        }
    }

    public void drawMultilineText(Canvas canvas, String text, float x, float y, Paint paint, MPPointF anchor, float angleDegrees) {
        // An empty label returns before the paint is touched, so nothing needs restoring.
        if (text == null || text.isEmpty()) {
            return;
        }
        String[] lines = text.split("\n");
        String firstLine = lines[0];
        // getFontMetrics fills fontMetrics and returns the recommended line spacing, which is used
        // as the text height for anchoring.
        float textHeight = paint.getFontMetrics(this.fontMetrics);
        paint.getTextBounds(firstLine, 0, firstLine.length(), this.textBounds);
        // Subtracting the left bearing and adding the negated ascent puts the glyphs' left edge at
        // x and the top of the text at y.
        float offsetX = 0.0f - this.textBounds.left;
        float offsetY = 0.0f + (-this.fontMetrics.ascent);
        Paint.Align align = paint.getTextAlign();
        // The offsets assume left-aligned text, so alignment is forced to LEFT here and restored
        // at the end.
        paint.setTextAlign(Paint.Align.LEFT);
        if (angleDegrees != 0.0f) {
            // In the rotated case the block is centred on the pivot: half the first line's width
            // to the left and half the text height up.
            float lineX = offsetX - (((float) this.textBounds.width()) * 0.5f);
            float lineY = offsetY - (textHeight * 0.5f);
            // Anchors other than the centre move the pivot by the rotated size. For example,
            // anchor.x 1.0 with a rotated width of 60 moves x left by 30.
            if (anchor.x != 0.5f || anchor.y != 0.5f) {
                FSize rotatedSize = Utils.getSizeOfRotatedRectangleByDegrees(((float) this.textBounds.width()), textHeight, angleDegrees);
                x -= rotatedSize.width * (anchor.x - 0.5f);
                y -= rotatedSize.height * (anchor.y - 0.5f);
                FSize.recycleInstance(rotatedSize);
            }
            // save and restore keep the translate and rotate from affecting later drawing on the
            // canvas.
            canvas.save();
            canvas.translate(x, y);
            canvas.rotate(angleDegrees);
            for (String line : text.split("\n")) {
                canvas.drawText(line, lineX, lineY, paint);
                // Each following line goes one line height further down along the rotated axis,
                // using the current paint style.
                lineY += paint.descent() - paint.ascent();
            }
            canvas.restore();
        } else {
            String[] splitLines = text.split("\n");
            if (splitLines != null && splitLines.length != 0) {
                float lineX = offsetX;
                float lineY = offsetY;
                int i = 0;
                while (true) {
                    if (i >= splitLines.length) {
                        break;
                    }
                    String line = splitLines[i];
                    // The first line uses the small regular style, the following lines the larger bold one
                    if (i == 0) {
                        paint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.common_text_10sp));
                        paint.setTypeface(Typeface.DEFAULT);
                        paint.setColor(context.getResources().getColor(R.color.color_555555));
                    } else {
                        paint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.common_text_12sp));
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        paint.setColor(context.getResources().getColor(R.color.color_222222));
                    }
                    // This width feeds only the anchor calculation that follows.
                    if (multiLine) {
                        paint.getTextBounds(line, 0, line.length(), this.textBounds);
                    } else {
                        paint.getTextBounds(firstLine, 0, firstLine.length(), this.textBounds);
                    }
                    // With an anchor of (0,0) the previous offsets are kept. With anchor.x 0.5 and
                    // a width of 40, lineX becomes offsetX minus 20, which centres the line on x.
                    if (anchor.x != 0.0f || anchor.y != 0.0f) {
                        lineX = offsetX - (((float) this.textBounds.width()) * anchor.x);
                        lineY = offsetY - (anchor.y * textHeight);
                    }
                    // The line is measured again so that the screen-edge check uses its real
                    // width.
                    paint.getTextBounds(line, 0, line.length(), this.textBounds);
                    // Keep the label inside the screen width
                    float lineRight = lineX + x + ((float) this.textBounds.width());
                    if (lineRight > ((float) UiUtils.getScreenWidth(this.context))) {
                        // When the line would overflow, it is shifted so that it ends at x. For
                        // example, with a screen of 1080, x at 1060 and a width of 50, the right
                        // edge would be 1110, so lineX becomes offsetX minus 50.
                        lineX = offsetX - ((float) this.textBounds.width());
                    }
                    canvas.drawText(line, lineX + x, lineY + y, paint);
                    // offsetY moves down one line height plus a 5-pixel gap. lineY takes it up
                    // through the anchor recomputation above.
                    offsetY += (paint.descent() - paint.ascent()) + 5.0f;
                    i++;
                }
            }
        }
        // The label paint goes back to the first-line size and regular typeface, so the next label
        // starts from the same style.
        paint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.common_text_10sp));
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(align);
    }
}
