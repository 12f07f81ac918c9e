/*
 * Lays out its children side by side, each measured with this view's own size, and shows page N by
 * setting scrollX to N times the width. onInterceptTouchEvent gives the static drop-down the first
 * look at each event. It takes the gesture for paging only when the movement is mostly horizontal
 * and past the touch slop. onTouchEvent then drags the pages within bounds and, on release, snaps
 * by fling speed or to the nearest page. A Scroller animates each snap through computeScroll, and
 * the listener is told the page after every snapToScreen call.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The portrait dashboard: its pages (the report cards and the feature list) side by side, one
 * screen wide each, swiped or snapped from one to the other. A vertical drag goes to the
 * "action required" drop-down, which registers itself here when attached.
 */
public class MainUiView extends ViewGroup {

    /** Told the page shown after each snap. */
    public interface PageListener {
        void onPageChanged(int page);
    }

    /**
     * Static, so every instance shares it. When set, both touch methods offer it events before
     * paging does.
     */
    static DropDownView dropDownView;

    /**
     * In pixels per second, because velocity is computed over 1000 ms.
     */
    private static final int SNAP_VELOCITY = 600;
    private static final int TOUCH_IDLE = 0;
    private static final int TOUCH_PAGING = 1;
    private static final int TOUCH_DROP_DOWN = 2;

    private final Scroller scroller;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private PageListener pageListener;
    private int curScreen;
    private int touchState = TOUCH_IDLE;
    private float lastMotionX;
    private float downX;
    private float downY;

    public MainUiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainUiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    public int getCurScreen() {
        return curScreen;
    }

    public boolean isScrolling() {
        // True during a drag and while a snap animation is still running.
        return touchState == TOUCH_PAGING || !scroller.isFinished();
    }

    public void snapToScreen(int whichScreen) {
        // Clamps the target to an existing page: with 3 children, 5 becomes 2 and -1 becomes 0.
        // With no children the result is 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        // Example: width 1080, target page 1, scrollX 700 gives a delta of 380, animated over 380
        // ms.
        int delta = whichScreen * getWidth() - getScrollX();
        if (delta != 0) {
            scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
            invalidate();
        }
        // The page is recorded and the listener is told even when no scrolling was needed.
        curScreen = whichScreen;
        if (pageListener != null) {
            pageListener.onPageChanged(curScreen);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true while the snap runs; scrolling and then posting an
        // invalidate triggers the next call until it ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child receives this view's own specs, so with an exact spec every page is one
            // screen wide.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Reapplying the scroll keeps the current page in view after a size change, e.g. page 2 at
        // width 1920 goes to 3840.
        scrollTo(curScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no slot, so the next visible child starts where the last visible
            // one ended.
            if (child.getVisibility() != View.GONE) {
                int width = child.getMeasuredWidth();
                child.layout(left, 0, left + width, child.getMeasuredHeight());
                left += width;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once the drop-down claims an event, TOUCH_DROP_DOWN routes the rest of the gesture to it
        // in onTouchEvent.
        if (dropDownView != null && dropDownView.handleTouchEvent(ev)) {
            touchState = TOUCH_DROP_DOWN;
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastMotionX = ev.getX();
                downY = ev.getY();
                // A touch during a snap animation is taken for paging at once, so the finger
                // catches the moving page.
                touchState = scroller.isFinished() ? TOUCH_IDLE : TOUCH_PAGING;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // Paging starts only if the horizontal distance from the down point exceeds both
                // the slop and the vertical distance; e.g. slop 16, dx 20, dy 30 stays idle and
                // leaves the gesture to the children.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    touchState = TOUCH_PAGING;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchState = TOUCH_IDLE;
                break;
        }
        return touchState == TOUCH_PAGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchState == TOUCH_DROP_DOWN && dropDownView != null) {
            // The drop-down receives the pointer's y. The state returns to idle on up or cancel,
            // so the next gesture is judged again.
            boolean handled = dropDownView.handleTouchEventForPointer(ev, (int) ev.getY());
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                touchState = TOUCH_IDLE;
            }
            return handled;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running snap where it is, so the drag continues from the page's current
                // position.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left gives a positive delta and moves toward later pages. The
                // target is clamped to 0..(n-1)*width, e.g. 0..2160 for 3 pages of 1080.
                int deltaX = (int) (lastMotionX - ev.getX());
                lastMotionX = ev.getX();
                int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
                int target = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
                scrollTo(target, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                // A fling right faster than 600 px/s goes back one page, and a fling left goes
                // forward one, each only when such a page exists. Otherwise the nearest page wins:
                // scrollX 1700 at width 1080 gives (1700+540)/1080 = 2.
                if (velocityX > SNAP_VELOCITY && curScreen > 0) {
                    snapToScreen(curScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && curScreen < getChildCount() - 1) {
                    snapToScreen(curScreen + 1);
                } else if (getWidth() > 0) {
                    snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
                }
                // Recycled and nulled, so the next gesture obtains a fresh tracker.
                velocityTracker.recycle();
                velocityTracker = null;
                touchState = TOUCH_IDLE;
                break;
        }
        return true;
    }
}
