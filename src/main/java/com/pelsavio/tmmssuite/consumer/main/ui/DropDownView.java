/*
 * Provides a vertical panel of action rows, one per ACTION_TYPE, that slides down from above and
 * can be dragged upward to dismiss. Rows are stored by enum ordinal in a LinkedHashMap, so
 * insertion order matches child order and drives getActionViewOffset. show() and hide() run fixed
 * 400 ms animations measured relative to the view's own height. Touch events forwarded through
 * TouchEventListener update scrollOffset, which dispatchDraw applies as an upward shift; on
 * release the panel either snaps back or finishes hiding. status records SHOW or HIDE, and
 * interactionState rejects touches while an animation runs. On attach, the view stores itself in
 * the static MainUiView.dropDownView.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import app.util2.LogTag;

import java.util.LinkedHashMap;
import java.util.Map;

public class DropDownView extends LinearLayout implements TouchEventListener {
	public enum DROP_DOWN_STATUS {
		SHOW, HIDE
	}

	public enum ACTION_TYPE {
		NEED_SCAN, 
		CLEAR_THREAT, 
		CLEAR_PRIVACY, 
		BACKGROUND_NETWORK_RESTRICTED, 
		MISSING_PERMISSIONS, 
		REALTIME_SCAN_DISABLED, 
		REALTIME_WARNING_NOT_VIEWABLE,
		WTP_VPN_OFF;

		public static ACTION_TYPE fromOrdinal(int ordinal) {
			// Indexes values() directly, so any ordinal outside 0..7 throws
			// ArrayIndexOutOfBoundsException.
			return ACTION_TYPE.values()[ordinal];
		}
	}

	private final String logTag = LogTag.buildTag(DropDownView.class);

	/**
	 * Keyed by ordinal; the LinkedHashMap keeps insertion order, and the capacity of 4 is only a
	 * sizing hint.
	 */
	private final Map<Integer, View> actionViews;

	private DROP_DOWN_STATUS status;

	private final int touchSlop;
	private float touchStartY;
	private VelocityTracker velocityTracker;
	/**
	 * Measured in pixels per second to match computeCurrentVelocity(1000), with no density
	 * scaling.
	 */
	private final int minFlingVelocity = 600;

	// 0: no event, 1: dragging the drop-down view, 2: animating
	private int interactionState = 0;
	/**
	 * The upward drag distance in pixels, clamped to 0..getHeight().
	 */
	private int scrollOffset = 0;
	private final Animation showAnimation;
	private final Animation hideAnimation;

	private final Animation.AnimationListener showListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {
			setInteractionState(2);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			setInteractionState(0);
		}

	};

	private final Animation.AnimationListener hideListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			setInteractionState(2);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// A view animation does not move the real view, so the panel is only made GONE and
			// marked HIDE once the slide has finished.
			DropDownView.this.setVisibility(View.GONE);
			DropDownView.this.setClickable(false);
			setCurrentStatus(DROP_DOWN_STATUS.HIDE);
			setInteractionState(0);
		}
	};

	public DropDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		actionViews = new LinkedHashMap<Integer, View>(4);
		status = DROP_DOWN_STATUS.HIDE;
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// Starts one full own height above the final position (-1.0) and ends at 0, so the panel
		// slides down into place.
		showAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
				);
		showAnimation.setDuration(400);
		showAnimation.setInterpolator(new AccelerateInterpolator(1f));
		showAnimation.setAnimationListener(showListener);

		hideAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f
				);
		hideAnimation.setDuration(400);
		hideAnimation.setInterpolator(new AccelerateInterpolator(1f));
		hideAnimation.setAnimationListener(hideListener);
	}

	private void setInteractionState(int state) {
		interactionState = state;
	}

	private void setCurrentStatus(DROP_DOWN_STATUS s) {
		status = s;
	}

	@Override
	public boolean handleTouchEvent(MotionEvent ev) {
		// Decides whether to claim the gesture. It declines while an animation runs or while the
		// panel is hidden; once a drag has started, every later MOVE is claimed without further
		// checks.
		if (interactionState == 2
				|| getCurrentDropDownStatus() == DROP_DOWN_STATUS.HIDE) {
			return false;
		}

		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE
				&& interactionState != 0) {
			return true;
		}

		// Converts the event's y into the parent's coordinate space by subtracting the parent's
		// top.
		float y = ev.getY()
				- ((ViewGroup) getParent()).getTop();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchStartY = y;
			interactionState = 0;
			break;

		case MotionEvent.ACTION_MOVE:
			// Only a vertical move larger than the system touch slop turns the gesture into a drag
			// (state 1).
			final int yDiff = (int) Math.abs(touchStartY - y);
			if (yDiff > touchSlop) {
				interactionState = 1;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			interactionState = 0;
			break;
		}

		return interactionState != 0;
	}
	
	@Override
	public boolean handleTouchEventForPointer(MotionEvent ev, int relativeY) {
		if (interactionState == 2
				|| getCurrentDropDownStatus() == DROP_DOWN_STATUS.HIDE) {
			return false;
		}

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		int action = ev.getAction();
		float y = ev.getY()
				- ((ViewGroup) getParent()).getTop();
		// The horizontal coordinate is shifted by the relativeY argument before the bounds test.
		float x = ev.getX() + relativeY;

		// Events outside the panel are dropped, except UP and CANCEL, so a release outside the
		// panel still ends the drag.
		boolean eventDropDownIgnored = x < getLeft()
				|| x > (getLeft() + getWidth())
				|| y > getHeight() || y < 0;

		if (eventDropDownIgnored && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			return false;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// yDiff is positive when the finger moves up. Example: height 300, offset 280, finger
			// moves up 40, giving 320, which is clamped to 300.
			final int yDiff = (int) (touchStartY - y);
			touchStartY = y;
			scrollOffset += yDiff;
			if (scrollOffset <= 0) {
				scrollOffset = 0;
			}

			if (scrollOffset > getHeight()) {
				scrollOffset = getHeight();
			}

			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			
			// The tracker was obtained at the top of this call, so it is non-null at this point.
			VelocityTracker velTracker = velocityTracker;
			velTracker.computeCurrentVelocity(1000);
			int velocity = (int) velTracker.getYVelocity();
			// A negative y velocity means an upward fling. Anything faster than 600 px/s hides the
			// panel regardless of how far it was dragged.
			boolean triggerSkip = (velocity < 0)
					&& (Math.abs(velocity) > minFlingVelocity);
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			
			// With no drag distance there is nothing to animate, so the state is simply reset.
			if (scrollOffset == 0) {
				interactionState = 0;
				return true;
			}

			int toYDelta = 0;
			// With height 300, an offset of 160 (more than 150) hides the panel. An offset of 100
			// with a slow release snaps it back to 0.
			if (Math.abs(scrollOffset) > (getHeight() / 2) || triggerSkip) {
				toYDelta = -getHeight();
			}

			Animation moveAnim = new TranslateAnimation(
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, -scrollOffset,
					Animation.ABSOLUTE, toYDelta
					);

			// The duration scales with the remaining distance. Hiding from an offset of 160: |160
			// - 300| = 140, 140/300 of 400 ms gives 186 ms. Snapping back from 100 gives 133 ms.
			double anchorDelta = Math.abs(scrollOffset + toYDelta);
			double timeRatio = anchorDelta / (double) getHeight();
			long duration = (long) (400 * timeRatio);
			moveAnim.setDuration(duration);
			moveAnim.setInterpolator(new AccelerateInterpolator(1f));
			interactionState = 2;
			setCurrentStatus(toYDelta == 0 ? DROP_DOWN_STATUS.SHOW
					: DROP_DOWN_STATUS.HIDE);
			moveAnim.setAnimationListener(toYDelta == 0 ? showListener
					: hideListener);
			startAnimation(moveAnim);
			// Resetting scrollOffset removes the canvas shift now that the animation, which starts
			// at -scrollOffset, holds the dragged position on screen.
			scrollOffset = 0;

			break;
		}

		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		// Shifts the children up by scrollOffset so a drag moves the content without a relayout.
		// save and restore keep the translation from leaking into later drawing.
		canvas.translate(0, -scrollOffset);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	public void addActionView(ACTION_TYPE type, View view) {
		// A repeated type replaces the old row: the old view leaves both the layout and the map,
		// and the new one is added at the end of the order.
		View predefine = actionViews.get(type.ordinal());
		if (predefine != null) {
			Log.w(logTag, type + " already exists");
			removeActionView(type);
		}
		actionViews.put(type.ordinal(), view);
		addView(view);
	}

	public View getActionView(ACTION_TYPE type) {
		View view = actionViews.get(type.ordinal());
		if (view == null) {
			Log.w(logTag, type + " isn't exist for read");
		}
		return view;
	}

	public int getActionViewHeight(ACTION_TYPE type) {
		if (!actionViews.containsKey(type.ordinal())) {
			// Returns -1 for an absent type; a row that has not yet been laid out reports a height
			// of 0.
			return -1;
		}

		return getActionView(type).getHeight();
	}

	public DROP_DOWN_STATUS getCurrentDropDownStatus() {
		return status;
	}

	/**
	 * Sums the heights of the rows inserted before this type. Example: rows of height 48 and 60
	 * ahead of it give an offset of 108.
	 */
	public int getActionViewOffset(ACTION_TYPE type) {

		if (!actionViews.containsKey(type.ordinal())) {
			return -1;
		}
		int offset = 0;
		for (int key : actionViews.keySet()) {
			if (key == type.ordinal()) {
				break;
			}
			offset += this.getActionView(ACTION_TYPE.fromOrdinal(key))
					.getHeight();
		}
		return offset;
	}

	public void hide() {
		// status stays SHOW until hideListener's onAnimationEnd, so isShowing() is still true
		// during the slide up.
		if (status.equals(DROP_DOWN_STATUS.HIDE)) {
			return;
		}
		interactionState = 2;
		startAnimation(hideAnimation);
	}

	public boolean isShowing() {
		return status.equals(DROP_DOWN_STATUS.SHOW);
	}

	public void removeActionView(ACTION_TYPE type) {
		View view = actionViews.get(type.ordinal());
		if (view == null) {
			Log.w(logTag, type + " isn't exist for remove");
			return;
		}
		removeView(view);
		actionViews.remove(type.ordinal());
	}

	public void clearActionViews() {
		// removeAllViews also drops any children that were not added through addActionView.
		actionViews.clear();
		removeAllViews();
	}

	public void setActionClickListener(ACTION_TYPE type,
			android.view.View.OnClickListener listener) {
		View view = getActionView(type);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	public void show() {
		if (status.equals(DROP_DOWN_STATUS.SHOW)) {
			return;
		}
		// SHOW is set immediately, while interactionState stays 2 until showListener resets it, so
		// touches are ignored during the slide down.
		interactionState = 2;
		startAnimation(showAnimation);
		setVisibility(View.VISIBLE);
		setCurrentStatus(DROP_DOWN_STATUS.SHOW);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The static field holds only the most recently attached instance.
		MainUiView.dropDownView = this;
	}
}
