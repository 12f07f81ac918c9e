/*
 * Shows the privacy settings as two swipeable tabs, option and approved list, held as child
 * fragments in a ViewPager with a tab indicator. onActivityCreated restores the selected tab index
 * and child fragment references from saved state, then setupViewPager builds the page list,
 * adapter and indicator. onSaveInstanceState writes the current tab and puts the added child
 * fragments into the bundle through the child fragment manager, so the next restore can reuse
 * them.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsavio.tmmssuite.consumer.pagerindicator.TabPageIndicator;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogTag;
import app.util2.UiUtils;

import com.pelsavio.tmmssuite.consumer.pagerindicator.PagerIndicator;

public class PrivacySettingFragment extends Fragment {
	private static final String LOG_TAG = LogTag.buildTag(PrivacySettingFragment.class);

	private ViewPager viewPager = null;
	private PrivacyPagerAdapter pagerAdapter = null;
	PagerIndicator tabIndicator = null;

	private List<Fragment> fragments = null;

	private PrivacyOptionFragment optionFragment = null;
	private PrivacyApprovedListFragment approvedListFragment = null;

	/**
	 * Reset to 0 in onActivityCreated, overwritten from saved state when present, and applied in
	 * setupViewPager.
	 */
	private int currentTabIndex = 0;

	private void setupViewPager() {
		// The list is built once per instance, reusing restored fragments when found and creating
		// new ones otherwise; index 0 is options and index 1 the approved list, matching
		// getPageTitle.
		if (fragments == null) {
			fragments = new ArrayList<>();
			if (optionFragment == null) {
				optionFragment = new PrivacyOptionFragment();
			}
			if (approvedListFragment == null) {
				approvedListFragment = new PrivacyApprovedListFragment();
			}
			fragments.add(optionFragment);
			fragments.add(approvedListFragment);
		}

		viewPager = getActivity().findViewById(R.id.privacy_vPager);

		// Uses the child fragment manager, so the pages are nested in this fragment. A fresh adapter
		// is set on every call.
		pagerAdapter = new PrivacyPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		tabIndicator = (TabPageIndicator) getActivity().findViewById(R.id.privacy_indicator);
		tabIndicator.setViewPager(viewPager);
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The divider is visible only while the user drags; it is hidden on idle and while
				// settling.
				UiUtils.setViewVisible(getActivity(), R.id.ly_tab_divider, (state == ViewPager.SCROLL_STATE_DRAGGING));
			}
		});

		Log.d(LOG_TAG, "setCurrentItem = " + currentTabIndex);
		// Selects the restored tab; for example, a saved index of 1 opens the approved list.
		viewPager.setCurrentItem(currentTabIndex);
	}

	private void restoreFragments(final Bundle savedInstanceState) {
		FragmentManager fm = getChildFragmentManager();

		// getFragment returns null when the key is absent, which happens when saveFragments
		// skipped a fragment that was not added; setupViewPager then creates a new one.
		optionFragment = (PrivacyOptionFragment) fm.getFragment(savedInstanceState, "option_fragment");
		approvedListFragment = (PrivacyApprovedListFragment) fm.getFragment(savedInstanceState, "approvedlist_fragment");
	}

	private void saveFragments(final Bundle savedInstanceState) {
		FragmentManager fm = getChildFragmentManager();
		if (optionFragment != null && optionFragment.isAdded()) {
			fm.putFragment(savedInstanceState, "option_fragment", optionFragment);
		}
		if (approvedListFragment != null && approvedListFragment.isAdded()) {
			fm.putFragment(savedInstanceState, "approvedlist_fragment", approvedListFragment);
		}
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onActivityCreated");

		super.onActivityCreated(savedInstanceState);

		currentTabIndex = 0;
		if (savedInstanceState != null) {
			// The -1 default marks a missing key, so the index is replaced only when one was
			// saved.
			if (savedInstanceState.getInt("tab_index", -1) != -1) {
				currentTabIndex = savedInstanceState.getInt("tab_index");
				Log.d(LOG_TAG, "currentItem = " + currentTabIndex);
			}

			restoreFragments(savedInstanceState);
		}

		setupViewPager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");

		super.onCreate(savedInstanceState);
	}

	/*
	 * helps create an instance of the UI, returning it as a View
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView");

		View rootView = inflater.inflate(R.layout.privacy_setting_fragment, container, false);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		Log.d(LOG_TAG, "mPager.getCurrentItem() = " + viewPager.getCurrentItem());
		// Saved before saveFragments so both sit in the same bundle read by onActivityCreated.
		savedInstanceState.putInt("tab_index", viewPager.getCurrentItem());

		saveFragments(savedInstanceState);
	}

	/* Lifecycle */
	@Override
	public void onStart() {
		Log.d(LOG_TAG, "onStart");

		super.onStart();
	}

	public class PrivacyPagerAdapter extends FragmentStatePagerAdapter {

		public PrivacyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			// Size of the list built in setupViewPager, which holds two fragments.
			return fragments.size();
		}

		@Override
		public Fragment getItem(int index) {
			return fragments.get(index);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			Context activity;
			// With two pages only positions 0 and 1 arrive; for example, position 1 yields the
			// approved list title, and a negative position would yield the default.
			switch (position % 2) {
				case 0:
					activity = getActivity();
					title = activity.getString(R.string.scan_4privacy);
					break;
				case 1:
					activity = getActivity();
					title = activity.getString(R.string.privacy_trusted_app);
					break;
				default:
					title = "Error";
					break;
			}
			return title;
		}

	}
}
