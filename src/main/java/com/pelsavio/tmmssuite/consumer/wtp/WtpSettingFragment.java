/*
 * Holds the tabbed lower half of the web-threat-protection screen: a ViewPager with three child
 * pages (safe surf options, parental control options, history log) and a tab indicator. The
 * fragment is retained. onActivityCreated restores the saved tab index and child fragments, and
 * then setupPager builds the page list, adapter and indicator and selects the tab. Each page
 * change updates the status fragment's layout and the host's block-list menu item, based on the
 * chosen index and on whether a parental password exists. The host activity calls
 * refreshSafeSurfStatus, refreshPcStatus and getCurrentTab, which all need setupPager to have run.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.parentalcontrol.ParentalControlPrefs;
import app.util2.LogTag;
import app.util2.UiUtils;
import com.pelsavio.tmmssuite.consumer.pagerindicator.PagerIndicator;

import com.pelsavio.tmmssuite.consumer.pagerindicator.TabPageIndicator;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.ArrayList;
import java.util.List;

public class WtpSettingFragment extends Fragment {

    private static final String TAG = LogTag.buildTag(WtpSettingFragment.class);
	PagerIndicator tabIndicator = null;

	private ViewPager viewPager = null;
	private WtpPagerAdapter pagerAdapter = null;
    private ParentalControlPrefs protectionSettings = null;

	/**
	 * Page list in tab order: 0 safe surf, 1 parental control, 2 history. It is built once and,
	 * because the instance is retained, reused by later setupPager calls.
	 */
	private List<Fragment> fragments = null;

	private SafeSurfOptionFragment safeSurfFragment = null;
	private ParentalControlOptionFragment parentalControlFragment = null;
	private WtpHistoryFragment historyFragment = null;
    /**
     * Tab to select when the pager is set up; onActivityCreated resets it to 0 and then takes it
     * from the saved state.
     */
    private int currentTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

        protectionSettings = ParentalControlPrefs.getInstance();

		// Retaining keeps this object, and with it fields such as fragments, across configuration
		// changes, so setupPager can reuse the existing pages.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.wtp_setting_fragment, container, false);
		return rootView;
	}

	/**
	 * Serves the shared fragments list by position, so getCount follows that list: three pages
	 * once setupPager has run.
	 */
	public class WtpPagerAdapter extends FragmentStatePagerAdapter {
		public WtpPagerAdapter(FragmentManager fm) {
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
			String title = "Error";
			// Titles repeat every three positions; with three pages only 0 to 2 occur, and a
			// negative position keeps the "Error" title.
			switch(position%3) {
				case 0:
					title = getActivity().getString(R.string.protection_level_info_title);
					break;
				case 1:
					title = getActivity().getString(R.string.parent_control_title);
					break;
				case 2:
					title = getActivity().getString(R.string.log);
					break;
			}
			return title;
		}
	}

    private void setupPager() {
        // Only the first call builds the list: a child fragment restored from saved state is kept,
        // and a missing one is created fresh.
        if (fragments == null) {
            fragments = new ArrayList<>();
            if (safeSurfFragment == null) {
                safeSurfFragment = new SafeSurfOptionFragment();
            }
            if (parentalControlFragment == null) {
                parentalControlFragment = new ParentalControlOptionFragment();
            }
            if (historyFragment == null) {
                historyFragment = new WtpHistoryFragment();
            }
            fragments.add(safeSurfFragment);
            fragments.add(parentalControlFragment);
            fragments.add(historyFragment);
        }

        // The pager and indicator are looked up through the activity, so wtp_vPager and
        // wtp_indicator must already be in the view hierarchy when this runs.
        viewPager = (ViewPager) getActivity().findViewById(R.id.wtp_vPager);

        // Each call makes a new adapter on the child fragment manager over the same fragments
        // list.
        pagerAdapter = new WtpPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

	    tabIndicator = (TabPageIndicator) getActivity().findViewById(R.id.wtp_indicator);
	    tabIndicator.setViewPager(viewPager);

        Log.d(TAG, "setCurrentItem = " + currentTab);
		viewPager.setCurrentItem(currentTab);
		// The host's block-list item is updated here for the restored tab.
		((WtpMainActivity) getActivity()).setBlockListVisible(!(currentTab == 2
				|| (currentTab == 1 && !protectionSettings.hasPassword())));

		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				FragmentActivity act = getActivity();
				
				WtpStatusFragment frag = (WtpStatusFragment) 
						act.getSupportFragmentManager().findFragmentById(R.id.wtp_status_fragment);
				// State 2 shows the not-logged-in panel in place of the switches and is used only
				// on the parental tab when no password is set. For example, swiping to position 1
				// without a password gives state 2 and also hides the block-list item.
				if (position == 1) {
					if (!protectionSettings.hasPassword()) {
						frag.setLayoutForState(2);
					} else 
						frag.setLayoutForState(1);		//1: Normal
				} else {
					frag.setLayoutForState(1);
				}
				
				// Same rule as at setup: the block-list item hides on the log tab (2) and on the
				// parental tab (1) without a password, and shows otherwise.
				WtpMainActivity actTmp = (WtpMainActivity) act;
				if (2 ==  position) //log tab
					actTmp.setBlockListVisible(false);
				else if (1 == position && !protectionSettings.hasPassword()) 
					actTmp.setBlockListVisible(false);
				else 
					actTmp.setBlockListVisible(true);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Both divider views show only while the user drags the pager; the idle and
				// settling states hide them.
				UiUtils.setViewVisible(getActivity(), R.id.ly_tab_divider,
						state == ViewPager.SCROLL_STATE_DRAGGING);
				UiUtils.setViewVisible(getActivity(), R.id.ly_tab_divider_hs,
						state == ViewPager.SCROLL_STATE_DRAGGING);
			}

		});
    }

    /**
     * getFragment returns null for a key that saveFragments skipped, and setupPager then creates
     * that page anew.
     */
    private void restoreFragments(Bundle savedInstanceState) {
		FragmentManager fm = getChildFragmentManager();
		
		safeSurfFragment = (SafeSurfOptionFragment) 
				fm.getFragment(savedInstanceState, "ss_fragment");
		
		parentalControlFragment = (ParentalControlOptionFragment)
				fm.getFragment(savedInstanceState, "pc_fragment");
		
		historyFragment = (WtpHistoryFragment)
				fm.getFragment(savedInstanceState, "history_fragment");
    }

    /**
     * Only pages currently added to the child manager are saved, because putFragment rejects a
     * fragment that the manager does not hold.
     */
    private void saveFragments(Bundle outState) {
		FragmentManager fm = getChildFragmentManager();
		
		if (safeSurfFragment != null && safeSurfFragment.isAdded())
			fm.putFragment(outState, "ss_fragment", safeSurfFragment);
		
		if (parentalControlFragment != null && parentalControlFragment.isAdded())
			fm.putFragment(outState, "pc_fragment", parentalControlFragment);
		
		if (historyFragment != null && historyFragment.isAdded())
			fm.putFragment(outState, "history_fragment", historyFragment);
    }

	/**
	 * Page 0 is the safe surf fragment because setupPager adds it first.
	 */
	public void refreshSafeSurfStatus() {
        Log.d(TAG, "OnSafeSurfStatusChanged");
		SafeSurfOptionFragment frag = (SafeSurfOptionFragment) fragments.get(0);
		if (frag != null) {
			frag.onSafeSurfStatusChanged();
		}
	}
	
	public int getCurrentTab() {
		return viewPager.getCurrentItem();
	}

	/**
	 * Indexes at or beyond the page count are ignored; valid ones scroll there with animation.
	 */
	public void selectTab(int iIndex) {
		if(iIndex >= fragments.size()) return;

		viewPager.setCurrentItem(iIndex, true);                   
	}

    public  void refreshPcStatus() {
        Log.d(TAG, "onPcStatusChanged");
		// Without a password, the parental tab is brought forward instead of its page being
		// refreshed.
		if(!protectionSettings.hasPassword()) {
			selectTab(1);
		}
		else {
			ParentalControlOptionFragment frag = (ParentalControlOptionFragment) fragments.get(1);
			frag.onPcStatusChanged();
		}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Log.d(TAG, "onActivityCreated");
    	super.onActivityCreated(savedInstanceState);
    	// Resetting first makes a fresh start open on the first tab; an absent tab_index or a
    	// value of -1 keeps 0.
    	currentTab = 0;
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt("tab_index", -1) != -1) {
                currentTab = savedInstanceState.getInt("tab_index");
                Log.d(TAG, "currentItem = " + currentTab);
            }
            restoreFragments(savedInstanceState);
        }
		setupPager();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "mPager.getCurrentItem() = " + viewPager.getCurrentItem());
        // The index saved here is read back as tab_index in onActivityCreated.
        outState.putInt("tab_index", viewPager.getCurrentItem());
		saveFragments(outState);
    }
}
