/*
 * Hosts the launcher, settings and history fragments as three tabs in a ViewPager with a tab
 * indicator, kept in one list that the pager adapter reads by position. Because the fragment is
 * retained, its fields outlive activity recreation. On a fresh instance, onActivityCreated first
 * restores the tab index and any fragments saved by onSaveInstanceState, then setupViewPager
 * builds the pager. Page selection and onEvrivoStatusChanged both go through refreshTab, which
 * refreshes the launcher or settings tab and does nothing for history.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util2.LogTag;
import app.util2.UiUtils;

import com.pelsavio.tmmssuite.consumer.pagerindicator.TabPageIndicator;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.ArrayList;
import java.util.List;

import com.pelsavio.tmmssuite.consumer.pagerindicator.PagerIndicator;

/**
 * Tabbed EvriVo config: apps (launcher), settings, history. It is retained across configuration
 * changes.
 */
public class EvrivoConfigFragment extends Fragment {

    private static final String logTag = LogTag.buildTag(EvrivoConfigFragment.class);
    /**
     * These are the bundle keys under which the child fragment manager saves and restores each
     * tab's fragment.
     */
    private static final String TAG_LAUNCHER = "pg_l_fragment";
    private static final String TAG_SETTINGS = "pg_s_fragment";
    private static final String TAG_HISTORY = "pg_h_fragment";

    private ViewPager viewPager;
    PagerIndicator pageIndicator;
    private ConfigPagerAdapter pagerAdapter;
    private EvriVoLauncherFragment launcherFragment;
    private EvriVoHistoryFragment historyFragment;
    private EvriVoSettingsFragment settingsFragment;
    /**
     * The list is built once in setupViewPager in launcher, settings, history order. That order
     * must match the titles in getPageTitle and the cases in refreshTab.
     */
    private List<Fragment> fragments;
    private int currentTab;

    public class ConfigPagerAdapter extends FragmentStatePagerAdapter {
        public ConfigPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position modulo 3 picks the title: 0 is apps, 1 is settings and 2 is history,
            // matching the list order. For non-negative positions the default case is never
            // reached.
            switch (position % 3) {
                case 0:
                    return getActivity().getString(R.string.evrivo_config_tab_apps);
                case 1:
                    return getActivity().getString(R.string.evrivo_config_tab_settings);
                case 2:
                    return getActivity().getString(R.string.evrivo_config_tab_history);
                default:
                    return "Error";
            }
        }
    }

    private void setupViewPager() {
        // The null check keeps the existing list when the retained fragment's view is rebuilt, so
        // the same three instances are reused. Fields restored from the bundle take the place of
        // new instances.
        if (fragments == null) {
            fragments = new ArrayList<Fragment>();
            if (launcherFragment == null) {
                launcherFragment = EvriVoLauncherFragment.newInstance(false);
            }
            if (settingsFragment == null) {
                settingsFragment = EvriVoSettingsFragment.newInstance(false);
            }
            if (historyFragment == null) {
                historyFragment = EvriVoHistoryFragment.newInstance(false);
            }
            fragments.add(launcherFragment);
            fragments.add(settingsFragment);
            fragments.add(historyFragment);
        }

        // Views are looked up through the activity, so this needs the fragment's layout already
        // attached, which is true by onActivityCreated.
        viewPager = (ViewPager) getActivity().findViewById(R.id.evrivo_vPager);
        // The child fragment manager makes the tab fragments belong to this fragment, which is
        // also the manager saveFragments and restoreFragments go through.
        pagerAdapter = new ConfigPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 with three pages keeps every tab alive whichever one is selected.
        viewPager.setOffscreenPageLimit(2);

        pageIndicator = (TabPageIndicator) getActivity().findViewById(R.id.evrivo_indicator);
        pageIndicator.setViewPager(viewPager);

        Log.d(logTag, "setCurrentItem = " + currentTab);
        viewPager.setCurrentItem(currentTab);

        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
                // State 1 is ViewPager's dragging state, so the dividers show only while the user
                // drags and hide once scrolling settles or stops.
                UiUtils.setViewVisible(getActivity(), R.id.ly_tab_divider, arg0 == 1);
                UiUtils.setViewVisible(getActivity(), R.id.ly_tab_divider_hs, arg0 == 1);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                refreshTab(arg0);
            }
        });
    }

    public static EvrivoConfigFragment newInstance() {
        Bundle args = new Bundle();
        EvrivoConfigFragment fragment = new EvrivoConfigFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void restoreFragments(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getChildFragmentManager();

        launcherFragment = (EvriVoLauncherFragment) fragmentManager.getFragment(savedInstanceState, TAG_LAUNCHER);
        historyFragment = (EvriVoHistoryFragment) fragmentManager.getFragment(savedInstanceState, TAG_HISTORY);
        settingsFragment = (EvriVoSettingsFragment) fragmentManager.getFragment(savedInstanceState, TAG_SETTINGS);
    }

    private void saveFragments(Bundle outState) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // putFragment only accepts fragments currently in the manager, so tabs not yet added are
        // skipped. restoreFragments then gets null for those, and setupViewPager creates fresh
        // instances.
        if (launcherFragment != null && launcherFragment.isAdded()) {
            fragmentManager.putFragment(outState, TAG_LAUNCHER, launcherFragment);
        }
        if (settingsFragment != null && settingsFragment.isAdded()) {
            fragmentManager.putFragment(outState, TAG_SETTINGS, settingsFragment);
        }
        if (historyFragment != null && historyFragment.isAdded()) {
            fragmentManager.putFragment(outState, TAG_HISTORY, historyFragment);
        }
    }

    public void onEvrivoStatusChanged() {
        Log.d(logTag, "OnEvrivoStatusChanged");
        refreshTab(getCurrentItem());
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * For example, tab 1 calls settingsFragment.refreshControls, tab 0 calls the launcher's
     * onResume, and tab 2 matches no case, so nothing is refreshed.
     */
    void refreshTab(int tabIndex) {
        switch (tabIndex % 3) {
            case 0:
                if (launcherFragment != null) {
                    launcherFragment.onResume();
                }
                break;
            case 1:
                if (settingsFragment != null) {
                    settingsFragment.refreshControls();
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(logTag, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Starts from tab 0. A saved index replaces it only when the key is present, with -1
        // marking an absent key.
        currentTab = 0;
        if (savedInstanceState != null) {
            int tabIndex = savedInstanceState.getInt("tab_index", -1);
            if (tabIndex != -1) {
                currentTab = savedInstanceState.getInt("tab_index");
                Log.d(logTag, "currentItem = " + currentTab);
            }
            restoreFragments(savedInstanceState);
        }

        setupViewPager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        return inflater.inflate(R.layout.evrivo_config_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(logTag, "mPager.getCurrentItem() = " + viewPager.getCurrentItem());
        outState.putInt("tab_index", viewPager.getCurrentItem());
        saveFragments(outState);
    }
}
