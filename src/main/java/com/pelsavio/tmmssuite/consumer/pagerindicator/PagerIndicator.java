package com.pelsavio.tmmssuite.consumer.pagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * A strip that shows a ViewPager's pages and follows its scrolling. The indicator is the pager's
 * page-change listener and passes each event on to the listener set here.
 */
public interface PagerIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager viewPager);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
