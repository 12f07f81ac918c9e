/*
 * Paints a single blurred, translucent rectangle over the whole view. Its colour and alpha are
 * static, so the setters change every instance on its next draw. The blur radius is 4 dp converted
 * to pixels, and the rectangle is pushed that far past each edge of the canvas.
 */
package com.pelsavio.tmmssuite.consumer.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.util2.UiUtils;

public class BackgroundView extends View {
	private Paint p = null;
	private Path path = null;
	
	/**
	 * Static and shared by all instances; 178 of 255 gives a mostly opaque mask.
	 */
	private static int maskAlpha = 178;
	private static int maskColor = Color.BLACK;
	
	public BackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		p = new Paint(); 
		path = new Path();
			
	}

	public static void setMaskAlpha(int alpha) {
		BackgroundView.maskAlpha = alpha;
	}
	
	public static void setMaskColor(int color) {
		BackgroundView.maskColor = color;
	}
	
	@SuppressLint({"NewApi", "DrawAllocation"})
	@Override
	protected void onDraw(Canvas canvas) {
		
		int blurRadius = UiUtils.dpToPxSafe(getContext(), 4.0F);
		BlurMaskFilter bmf1 =new BlurMaskFilter(blurRadius,BlurMaskFilter.Blur.NORMAL); 
		p.setColor(maskColor);
		p.setAlpha(maskAlpha);
		
		p.setMaskFilter(bmf1);
		
		path.reset();
		// The rectangle reaches blurRadius beyond the left and top and 2×blurRadius beyond the
		// right and bottom, so the blur's soft fringe falls off-canvas; e.g. radius 8 px on a
		// 100×100 canvas gives -8,-8 to 116,116.
		path.addRect(-blurRadius, -blurRadius, canvas.getWidth() + blurRadius * 2, 
				canvas.getHeight() + blurRadius * 2, Path.Direction.CW);
		canvas.drawPath(path, p);
	}
	
}
