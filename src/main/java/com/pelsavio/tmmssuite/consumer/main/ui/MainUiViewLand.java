/*
 * Lays out its children in a single row, each sized to half of this view's given width minus a
 * fixed inset and to its full given height. onMeasure sizes every child first, and onLayout then
 * places the children that are not GONE from left to right, starting at a start margin and using
 * those measured sizes. The inset and margin are static, so all instances share the values that
 * the most recent constructor computed from the screen density.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MainUiViewLand extends ViewGroup {
    private static int horizontalInset;
    private static int startMargin;
    private final List<View> childViews = new ArrayList<>(2);

    public MainUiViewLand(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainUiViewLand(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAddStatesFromChildren(true);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        MainUiViewLand.horizontalInset = dpToPx(context, 20.0f);
        startMargin = dpToPx(getContext(), 20.0f);
    }

    public static int dpToPx(Context context, float dp) {
        if (dp == 0.0f) {
            return 0;
        }
        // Adds 0.5 before truncating, so the result is rounded to the nearest pixel: at density
        // 1.33, 20 dp is 26.6, plus 0.5 gives 27.1, which becomes 27 px.
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = MainUiViewLand.startMargin;
        int count = getChildCount();
        // The list is rebuilt on every layout pass so it always matches the current children.
        this.childViews.clear();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            this.childViews.add(child);
        }
        for (View child2 : this.childViews) {
            // Gone children take no space, but INVISIBLE ones still move the next
            // child right.
            if (child2.getVisibility() != View.GONE) {
                int right = left + child2.getMeasuredWidth();
                child2.layout(left, 0, right, child2.getMeasuredHeight());
                left = right;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        // The base call records this view's own measured size from the two specs; the loop below
        // only sizes the children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The parent must give a fixed height; any other
        // height mode fails fast.
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ScrollLayout only can run at EXACTLY mode!");
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Example: a 1000 px width with a 55 px inset gives each child 445 px, no matter how
            // many children there are.
            width = (MeasureSpec.getSize(widthMeasureSpec) / 2) - MainUiViewLand.horizontalInset;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }
    }
}
