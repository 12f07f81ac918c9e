/*
 * Shows a horizontally scrollable strip of text tabs bound to a ViewPager. setViewPager registers
 * this view as the pager's page listener and builds one tab per adapter page. A tab click switches
 * the pager page; onPageSelected then marks the matching tab, centres it with a posted scroll and
 * forwards the event to an optional outer listener. Each TabView records its measured width in
 * tabWidths by index, and onMeasure sums these to add a filler tab under key -1 when the tabs are
 * narrower than the view, or to remove it when they overflow.
 */
package com.pelsavio.tmmssuite.consumer.pagerindicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsavio.tmmssuite.antispam.ui.AutoResizeTextView;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.HashMap;
import java.util.Map;

import app.util2.LogTag;
import app.util2.UiUtils;

public class TabPageIndicator extends HorizontalScrollView implements PagerIndicator {

    private static final String logTag = LogTag.buildTag(TabPageIndicator.class);

    private static final CharSequence emptyTitle = "";

    private class TabView extends AutoResizeTextView {

        /**
         * -1 marks the filler tab; real tabs hold their adapter page index.
         */
        private int tabIndex;

        static void setTabIndex(TabView tab, int index) {
            tab.tabIndex = index;
        }

        public TabView(Context context) {
            super(context, null, R.attr.vpiTabPageIndicatorStyle);
        }

        public int getTabIndex() {
            return tabIndex;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Re-measure if we went beyond the maximum or below the minimum width.
            if (tabIndex != -1) {
                if (getMaxTabWidth(TabPageIndicator.this) > 0
                        && getMeasuredWidth() > getMaxTabWidth(TabPageIndicator.this)) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            getMaxTabWidth(TabPageIndicator.this), MeasureSpec.EXACTLY), heightMeasureSpec);
                } else if (getMinTabWidth(TabPageIndicator.this) > 0
                        && getMeasuredWidth() < getMinTabWidth(TabPageIndicator.this)) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            getMinTabWidth(TabPageIndicator.this), MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            }
            int tabWidth = getMeasuredWidth();
            // Runs inside the indicator's own measure pass, so tabWidths is fresh by the time
            // onMeasure sums it.
            getTabWidths(TabPageIndicator.this).put(tabIndex, tabWidth);
        }
    }

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TabView tabView = (TabView) v;
            ViewPager viewPager = getViewPager(TabPageIndicator.this);
            // Tabs exist only after setViewPager has stored the pager, so the pager is set here.
            viewPager.setCurrentItem(tabView.getTabIndex());
        }
    };

    private final LinearLayout tabContainer;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    private int maxTabWidth;
    private int minTabWidth;
    private int currentItem;
    private int viewWidth = -1;
    private int fillerWidth = 0;
    private Runnable scrollRunnable;
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, Integer> tabWidths = new HashMap<Integer, Integer>();

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read the tab width limits.
        maxTabWidth = context.getResources().getInteger(R.integer.tab_max_with);
        minTabWidth = context.getResources().getInteger(R.integer.tab_min_with);

        Log.d(logTag, "get mMaxTabWidth: " + maxTabWidth + ", mMinTabWidth: " + minTabWidth);
        // The resource values are passed through UiUtils.dpToPxRound, and the TabView limits
        // compare measured widths against these results.
        maxTabWidth = UiUtils.dpToPxRound(context, maxTabWidth);
        minTabWidth = UiUtils.dpToPxRound(context, minTabWidth);
        Log.d(logTag, "used mMaxTabWidth: " + maxTabWidth + ", mMinTabWidth: " + minTabWidth);
        // Do not show the scroll bar.
        this.setHorizontalScrollBarEnabled(false);
        tabContainer = new LinearLayout(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(tabContainer, params);
    }

    /**
     * Add an empty tab as filler.
     */
    private void addFillerTab() {
        TabView tabView = new TabView(getContext());
        TabView.setTabIndex(tabView, -1);
        tabView.setFocusable(false);
        tabView.setClickable(false);
        tabView.setText(emptyTitle);
        // Appended after every real tab, so its child index equals the adapter count, which
        // removeFillerTab relies on.
        tabContainer.addView(tabView, new LinearLayout.LayoutParams(
            fillerWidth, LayoutParams.FILL_PARENT, 1));
    }

    /**
     * Add a tab.
     */
    private void addTab(CharSequence text, final int index) {
        TabView tabView = new TabView(getContext());
        TabView.setTabIndex(tabView, index);
        tabView.setFocusable(true);
        tabView.setOnClickListener(tabClickListener);
        tabView.setText(text);
        tabView.setPadding(0, 0, 0, 0);
        // Zero base width with weight 1 lets LinearLayout share any spare container width evenly
        // among the tabs.
        tabContainer.addView(tabView, new LinearLayout.LayoutParams(
            0, LayoutParams.FILL_PARENT, 1));
    }

    /**
     * Post a runnable that scrolls the given tab to the center.
     */
    private void scrollToTab(final int tabIndex) {
        final View tabView = tabContainer.getChildAt(tabIndex);
        // Cancels a still-pending scroll so that only the latest selection moves the strip.
        if (scrollRunnable != null)
            removeCallbacks(scrollRunnable);
        scrollRunnable = new Runnable() {
            public void run() {
                // Runs after layout, so left and width are set: a tab at left 600 and 200 wide in
                // a 1000-wide strip gives 600 - 400 = 200.
                int scrollPos = tabView.getLeft()
                    - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                // Clearing the field stops onAttachedToWindow from posting a scroll that has
                // already run.
                setScrollRunnable(TabPageIndicator.this, null);
            }
        };
        post(scrollRunnable);
    }

    /**
     * Add tabs.
     */
    private void populateTabs() {
        tabContainer.removeAllViews();
        // Widths are recorded again when the new tabs are measured, so stale entries, including
        // the filler's, must go.
        tabWidths.clear();
        PagerAdapter adapter = viewPager.getAdapter();
        int adapterCount = adapter.getCount();
        for (int i = 0; i < adapterCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            if (title == null)
                title = emptyTitle;
            addTab(title, i);
        }

        // Keeps the selection in range after the adapter shrinks: item 5 with 3 pages becomes 2;
        // an empty adapter leaves it unchanged.
        if (currentItem >= adapterCount && adapterCount > 0)
            currentItem = adapterCount - 1;

        setCurrentItem(currentItem);
        requestLayout();
    }

    /**
     * Remove the filler tab.
     */
    private void removeFillerTab() {
        try {
            // The filler sits right after the real tabs; any exception here is only printed and
            // the width entry is then not removed.
            tabContainer.removeViewAt(viewPager.getAdapter().getCount());
            tabWidths.remove(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reposts a scroll that onDetachedFromWindow cancelled before it could run.
        if (scrollRunnable != null)
            post(scrollRunnable);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrollRunnable != null)
            removeCallbacks(scrollRunnable);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setFillViewport(false);

        // Do the initial measurement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = getMeasuredWidth();

        // Total tab width.
        int totalTabWidth = 0;
        // The sum includes the filler's width under key -1 if it is present.
        for (Integer i : tabWidths.keySet())
            totalTabWidth += tabWidths.get(i);

        // Current filler width.
        int fillerWidth = tabWidths.containsKey(-1) ? tabWidths.get(-1) : 0;

        if (totalTabWidth < viewWidth) {
            if (fillerWidth != 0) {
                // Drops an outdated filler and measures again, so the next pass adds one sized to
                // the current gap.
                removeFillerTab();
                measure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Fill the remaining width with an empty tab.
                this.fillerWidth = totalTabWidth != 0 ? viewWidth - totalTabWidth : viewWidth;
                addFillerTab();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                requestLayout();
            }
        } else if (totalTabWidth > viewWidth) {
            if (fillerWidth != 0) {
                // The real tabs alone overflow, so the filler is dropped for good and the strip
                // scrolls.
                if (totalTabWidth - fillerWidth > viewWidth) {
                    removeFillerTab();
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    viewWidth = getMeasuredWidth();
                } else if ((totalTabWidth - viewWidth) < fillerWidth) {
                    removeFillerTab();
                    measure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        if (pageChangeListener != null)
            pageChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(final int position,
                               final float positionOffset,
                               final int positionOffsetPixels) {
        if (pageChangeListener != null)
            pageChangeListener.onPageScrolled(
                    position,
                    positionOffset,
                    positionOffsetPixels);
    }

    @Override
    public void onPageSelected(final int position) {
        // Selection is updated before the outer listener hears of the change.
        setCurrentItem(position);
        if (pageChangeListener != null)
            pageChangeListener.onPageSelected(position);
    }

    @Override
    public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @Override
    public void setViewPager(final ViewPager viewPager) {
        if (this.viewPager == viewPager)
            return;
        // Detaches from the previous pager so it stops calling this indicator.
        if (this.viewPager != null)
            this.viewPager.setOnPageChangeListener(null);
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
        populateTabs();
    }

    private void setCurrentItem(final int item) {
        if (this.viewPager == null)
            throw new IllegalStateException("ViewPager has not been bound.");
        this.currentItem = item;
        viewPager.setCurrentItem(item);

        final int tabCount = tabContainer.getChildCount();
        // Only the child whose index equals the item is selected, and only that tab is scrolled
        // into the centre.
        for (int i = 0; i < tabCount; i++) {
            final View child = tabContainer.getChildAt(i);
            final boolean isSelected = i == item;
            child.setSelected(isSelected);
            if (isSelected)
                scrollToTab(item);
        }
    }

    /**
     * Static accessors that TabView, the click listener and the scroll runnable use to reach this
     * indicator's state.
     */
    static ViewPager getViewPager(TabPageIndicator self) {
        return self.viewPager;
    }

    /**
     * Returns the live map, so TabView writes go straight into the widths that onMeasure sums.
     */
    static Map getTabWidths(TabPageIndicator self) {
        return self.tabWidths;
    }

    static int getMaxTabWidth(TabPageIndicator self) {
        return self.maxTabWidth;
    }

    static int getMinTabWidth(TabPageIndicator self) {
        return self.minTabWidth;
    }

    static void setScrollRunnable(TabPageIndicator self, Runnable runnable) {
        self.scrollRunnable = runnable;
    }
}
