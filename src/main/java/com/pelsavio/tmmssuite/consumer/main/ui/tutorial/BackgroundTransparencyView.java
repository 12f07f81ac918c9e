/*
 * An empty public final class with no members besides its default constructor.
 */
package com.pelsavio.tmmssuite.consumer.main.ui.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import highlight.HighlightRect;

public class BackgroundTransparencyView extends View {

    private CornerPathEffect pathEffect;

    private HighlightRect holeRect = null;

    private boolean expanded = false;

    private int expansion = 0;

    private final Paint paint = new Paint();

    private final Path path = new Path();

    /**
     * Static, so setMaskAlpha on any instance changes the mask alpha for every instance; 204 is
     * 80% of 255.
     */
    private static int maskAlpha = 204;   // default 80%

    public BackgroundTransparencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Test whether motion event is inside reserved display area.
     */
    public boolean isTouchInHoleRect(MotionEvent event) {
        // Requires a non-null hole set through setHoleRect; only ACTION_DOWN can return true, and
        // points on the edges count as inside.
        return  (event.getAction() == MotionEvent.ACTION_DOWN &&
                 event.getY() >= holeRect.top &&
                 event.getY() <= holeRect.top + holeRect.height &&
                 event.getX() >= holeRect.left &&
                 event.getX() <= holeRect.left + holeRect.width
        );
    }

    /**
     * Reserve space for showing outside of mask.
     */
    public void setExpansion(boolean expanded, int expansion) {
        this.expanded = expanded;
        this.expansion = expansion;
        // The expansion doubles as the corner radius, so onDraw grows the outer rectangle by the
        // same distance that corners are rounded.
        this.pathEffect = new CornerPathEffect(expansion);
        this.invalidate();
    }

    @Override
    @SuppressLint("CanvasSize")
    protected void onDraw(Canvas canvas) {
        path.reset();
        paint.setColor(Color.BLACK);
        paint.setAlpha(maskAlpha);
        // With expansion 20 on a 1080x1920 canvas the outer rectangle spans -20,-20 to 1100,1940,
        // so any corner rounding falls off-canvas.
        path.addRect(expanded ? -expansion : 0, expanded ? -expansion : 0,
                     canvas.getWidth() + (expanded ? expansion : 0),
                     canvas.getHeight() + (expanded ? expansion : 0), Path.Direction.CW);
        if (null != holeRect) {
            if (expanded)
                paint.setPathEffect(pathEffect);
            // The hole is added counter-clockwise against the clockwise outer rectangle, so under
            // the path's default winding fill it is left unpainted.
            path.addRect(holeRect.left, holeRect.top, holeRect.left + holeRect.width,
                    holeRect.top + holeRect.height, Path.Direction.CCW);
        }
        canvas.drawPath(path, paint);
    }

    public void setHoleRect(HighlightRect rect){
         holeRect = rect;
    }

    public void setMaskAlpha(float alpha) {
        // The cast truncates, so an alpha of 0.5 gives 127, not 128.
        maskAlpha = (int)(alpha * 255);
    }
}
