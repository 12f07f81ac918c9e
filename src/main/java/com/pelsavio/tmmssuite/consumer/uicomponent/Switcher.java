/*
 * A toggle made from a LinearLayout holding one ImageView thumb, which is dragged horizontally by
 * touch. On release the thumb snaps to whichever end its centre is nearer, and the checked state
 * and thumb drawable follow. The listener hears only a real change of state. thumbOffset is the
 * shared position: setCurrentPos clamps it, and onLayout places the child there. Widths start from
 * decoded bitmaps and are replaced by measured widths on every layout.
 */
package com.pelsavio.tmmssuite.consumer.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.notification2.StyleableIds;

public class Switcher extends LinearLayout {
	public interface OnSwitchListener {
		void onSwitchChanged(View view, boolean isChecked);
	}

	private ImageView thumb = null;

	private int onBackgroundRes = -1;
	private int offBackgroundRes = -1;

	private OnSwitchListener listener = null;

	private int viewWidth;

	private int thumbWidth;

	private int thumbOffset = 0;
	private boolean checked = true;
	private boolean canChange = true;

	public Switcher(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Load styleable resources.
		TypedArray ta = context.obtainStyledAttributes(attrs,
				StyleableIds.Switcher);
		
		// Attribute indexes follow StyleableIds.Switcher: 0 checked, 1 track background, 2 off
		// thumb, 3 on thumb; each default applies when the attribute is absent.
		checked = ta.getBoolean(0, true);
		
		onBackgroundRes = ta.getResourceId(3, R.drawable.btn_switch_l_on);
		offBackgroundRes = ta.getResourceId(2, R.drawable.btn_switch_l_off);
		int backgroundRes = ta.getResourceId(1, R.drawable.btn_switch_l);
		setBackgroundResource(ta.getResourceId(1, R.drawable.btn_switch_l));
		ta.recycle();

		thumb = new ImageView(context);
		LayoutParams thumbLP = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		thumbLP.gravity = Gravity.LEFT;
		// Bitmap pixel widths give setEnable a usable right end before the first layout; onLayout
		// later overwrites both values with measured widths.
		thumbWidth = BitmapFactory.decodeResource(getResources(), onBackgroundRes).getWidth();
		viewWidth = BitmapFactory.decodeResource(getResources(), backgroundRes).getWidth();
		updateBackground();
		
		addView(thumb, thumbLP);

		this.setOrientation(LinearLayout.VERTICAL);
		this.setClickable(true);
		
	}

	private void updateBackground() {
		if (checked) {
			thumb.setBackgroundResource(onBackgroundRes);
			thumb.setId(onBackgroundRes);
		} else {
			thumb.setBackgroundResource(offBackgroundRes);
			thumb.setId(offBackgroundRes);
		}
	}

	/**
	 * Clamps pos into 0..viewWidth-thumbWidth; with viewWidth 120 and thumbWidth 50, pos 90
	 * becomes 70, -5 becomes 0, and 30 stays 30.
	 */
	private void setCurrentPos(float pos) {
		if (pos <= 0) {
			thumbOffset = 0;
		} else if (pos >= viewWidth - thumbWidth) {
			thumbOffset = viewWidth - thumbWidth;
		} else {
			thumbOffset = (int) pos;
		}

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.LEFT;
		lp.setMargins(thumbOffset, 0, 0, 0);
		thumb.setLayoutParams(lp);
		requestLayout();
	}

	public void setOnSwitchListener(OnSwitchListener l) {
		listener = l;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each child is laid out directly at thumbOffset using the freshly measured widths, so the
		// left margin set in setCurrentPos does not decide placement.
		viewWidth = getMeasuredWidth();
		thumbWidth = thumb.getMeasuredWidth();

		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			v.layout(thumbOffset, 0, thumbWidth + thumbOffset,
					thumb.getMeasuredHeight());
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Returning false on down means this gesture is not consumed, so the thumb stays where
			// it is.
			if(!canChange) {
				return false;
			}
			setCurrentPos(event.getX());
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Keeps the old state so the listener fires only on change; e.g. width 120, thumb 50,
			// offset 40 gives centre 65 ≥ 60, so the switch becomes checked.
			boolean modified = checked;
			setEnable((thumbOffset + thumb.getWidth()/2.0) >= getWidth()/2.0);
			if (null != listener && modified != checked) {
				listener.onSwitchChanged(this, checked);
				return true;
			}
			return true;
		}

		return true;
	}
	
	public void setCanChange(boolean change) {
		canChange = change;
	}

	/**
	 * Sets the state and snaps the thumb to the matching end without calling the listener.
	 */
	public void setEnable(boolean enable) {
		checked = enable;
		updateBackground();
		
		if (!enable) {
			thumbOffset = 0;
		} else {
			thumbOffset = viewWidth - thumbWidth;
		}

		setCurrentPos(thumbOffset);
		invalidate();
	}

}
