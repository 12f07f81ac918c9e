/*
 * Hosts the three threat-scanner tabs (scan, update and history) in a ViewPager with a tab
 * indicator, both found in the host activity's layout. onActivityCreated reads the saved tab index
 * and restores the child fragments from the bundle. It then calls setupViewPager, which builds the
 * ordered fragment list that TabPagerAdapter reads for its page count and its pages. The activity
 * calls showUpdateTab and the refresh methods, which reach children by list position, so they work
 * only after setupViewPager has run. onSaveInstanceState stores the current tab and the attached
 * children for the next restore.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class SettingFragment extends Fragment {

	private static final String TAG = LogTag.buildTag(SettingFragment.class);

	private ViewPager viewPager = null;
	private TabPagerAdapter pagerAdapter = null;
	PagerIndicator indicator = null;
	/**
	 * Ordered children shown by the pager. It is null until setupViewPager builds it, and
	 * restoreFragments sets it back to null so it is rebuilt around the restored instances.
	 */
	private List<Fragment> fragments = null;
	private ScanFragment scanFragment = null;
	private UpdateFragment updateFragment = null;
	private HistoryFragment historyFragment = null;
	private int tabIndex = 0;

	/**
	 * Static accessor that the inner adapter uses to read the outer fragment's list.
	 */
	static List getFragments(SettingFragment fragment) {
		return fragment.fragments;
	}

	private void setupViewPager() {
		// The list is built once and reused, unless restoreFragments cleared it. The add order fixes
		// the positions: 0 scan, 1 update, 2 history. showUpdateTab and the refresh methods depend
		// on these indexes.
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();

			if (scanFragment == null)
				scanFragment = new ScanFragment();
			if (updateFragment == null)
				updateFragment = new UpdateFragment();
			if (historyFragment == null)
				historyFragment = new HistoryFragment();

			fragments.add(scanFragment);
			fragments.add(updateFragment);
			fragments.add(historyFragment);
		}
		
		// The pager and indicator live in the activity's view tree, so this must run once the
		// activity has its content view, which is why onActivityCreated calls it.
		viewPager = (ViewPager) getActivity().findViewById(R.id.antimalware_vPager);
		// A new adapter is made on each call. It keeps no list of its own and reads the outer list
		// on every getCount or getItem.
		pagerAdapter = new TabPagerAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		indicator = (TabPageIndicator) getActivity().findViewById(R.id.antimalware_indicator);
		indicator.setViewPager(viewPager);

		Log.d(TAG, "setCurrentItem = " + tabIndex);
		// tabIndex is 0 unless a saved index was found, for example 2 if the user left while on
		// the history tab.
		viewPager.setCurrentItem(tabIndex);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// State 1 is ViewPager's dragging state, so both dividers show only while the user
				// drags and are hidden once scrolling settles or goes idle.
				UiUtils.setViewVisible(getActivity(), R.id.ly_tab_divider, state==1);
				UiUtils.setViewVisible(getActivity(), R.id.ly_tab_divider_hs, state==1);
			}
		});
	}
	
	private void restoreFragments(Bundle savedInstanceState) {
		FragmentManager fragmentManager = getFragmentManager();
		// Any of these that come back null are created anew by setupViewPager.
		scanFragment = (ScanFragment)fragmentManager.getFragment(savedInstanceState, "scan_fragment");
		updateFragment = (UpdateFragment)fragmentManager.getFragment(savedInstanceState, "update_fragment");
		historyFragment = (HistoryFragment)fragmentManager.getFragment(savedInstanceState, "history_fragment");
		// Clearing the list makes setupViewPager rebuild it around the restored children instead
		// of keeping the instances held before.
		fragments = null;
	}
	
	private void saveFragments(Bundle outState) {
		FragmentManager fragmentManager = getFragmentManager();
		// Only children currently added to the fragment manager are stored, since putFragment must
		// be given a fragment that the manager holds.
		if(scanFragment != null && scanFragment.isAdded()) {
			fragmentManager.putFragment(outState, "scan_fragment", scanFragment);
		}
		
		if(updateFragment != null && updateFragment.isAdded()) {
			fragmentManager.putFragment(outState, "update_fragment", updateFragment);
		}
		
		if(historyFragment != null && historyFragment.isAdded()) {
			fragmentManager.putFragment(outState, "history_fragment", historyFragment);
		}
	}	

	public void showUpdateTab() {
		Log.d(TAG, "doUpdate");
		// Position 1 is the update tab, following the add order in setupViewPager.
		viewPager.setCurrentItem(1);
	}
	
	public int getCurrentTab() {
		return viewPager.getCurrentItem();
	}
	
	public void refreshScanTab() {
		// Reads the child by position rather than from the field, so it gets the instance the
		// pager shows. The fragments list must already be built.
		ScanFragment scanFragment = (ScanFragment)fragments.get(0);
		
		if (scanFragment != null) {
			scanFragment.refreshScanSettings();
		}
	}
	
	public void refreshUpdateInterval() {
		UpdateFragment updateFragment = (UpdateFragment)fragments.get(1);
		
		if (updateFragment != null) {
			updateFragment.refreshIntervalSetting();
		}
	}
	
	public void refreshUpdateTiming() {
		UpdateFragment updateFragment = (UpdateFragment)fragments.get(1);
		
		if (updateFragment != null) {
			updateFragment.refreshTimingSetting();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps fields such as the fragment list alive across configuration
		// changes.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Reset on every call so a retained instance does not carry over an old index. A value of
		// -1 below marks a bundle with no saved index.
		tabIndex = 0;
		
		if (savedInstanceState != null) {
			if (savedInstanceState.getInt("tab_index", -1) != -1) {
				tabIndex = savedInstanceState.getInt("tab_index");
				Log.d(TAG, "currentItem = " + tabIndex);
			}
			
			restoreFragments(savedInstanceState);
		}

		setupViewPager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View result = inflater.inflate(R.layout.threat_setting_fragment, container, false);

		return result;
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "mPager.getCurrentItem() = " + viewPager.getCurrentItem());
		// Read back as tab_index in onActivityCreated.
		outState.putInt("tab_index", viewPager.getCurrentItem());
		saveFragments(outState);
	}

	/**
	 * Pages come straight from the outer list, so page count and order follow setupViewPager's add
	 * order.
	 */
	public class TabPagerAdapter extends FragmentStatePagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return getFragments(SettingFragment.this).size();
		}

		@Override
		public Fragment getItem(int pos) {
			return (Fragment) getFragments(SettingFragment.this).get(pos);
		}

		@Override
		public CharSequence getPageTitle(int pos) {
			// Positions 0 to 2 map to the three titles. Only a negative position, whose remainder
			// is negative, reaches the fallback.
			switch (pos % 3) {
			case 0:
				return getActivity().getString(R.string.anti_mal);
			case 1:
				return getActivity().getString(R.string.update);
			case 2:
				return getActivity().getString(R.string.log);
			}
			return "Error";
		}
	}
}
