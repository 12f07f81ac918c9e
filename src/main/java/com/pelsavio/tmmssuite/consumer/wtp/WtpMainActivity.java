/*
 * Hosts the web-threat-protection screen: a status fragment with the on/off switches above a
 * setting fragment with tabbed pages, both added on first creation only. The status fragment
 * reports switch changes through OnStatusChangedListener, and the activity forwards each one to
 * the setting fragment, found by its container id. The setting fragment drives the visibility of
 * the action bar's block/approve list item through setBlockListVisible. Tapping that item opens
 * WtpBWListActivity with list type 1, and with function type 2 on the second tab or 1 on any other
 * tab.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import app.util2.LogTag;
import app.util2.ActivityHelper;

import com.pelsavio.tmmssuite.consumer.appreport.activity.TrackedMenuActivity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

public class WtpMainActivity extends TrackedMenuActivity 
		implements WtpStatusFragment.OnStatusChangedListener {
	
	private static final String TAG = LogTag.buildTag(WtpMainActivity.class);
    private WtpStatusFragment statusFragment;
    private WtpSettingFragment settingFragment;
	/**
	 * Read in onPrepareOptionsMenu; the setting fragment sets it at pager setup and on each tab
	 * change.
	 */
	private boolean blockListVisible = true; // this property would changed when tab selected
	
	/**
	 * Asks the setting fragment's pager for its page index, so it works only after that fragment
	 * has been added and its pager set up.
	 */
	public int getCurrentTab() {
		WtpSettingFragment frag = (WtpSettingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.wtp_setting_fragment);
		return frag.getCurrentTab();
	}

	public void setBlockListVisible(boolean visible) {
		blockListVisible = visible;
		// Invalidating makes the system call onPrepareOptionsMenu again, which applies the new
		// visibility.
		invalidateOptionsMenu();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        Log.d(TAG, "onCreate");
		setContentView(R.layout.wtp_main);

		getSupportActionBar().setTitle(R.string.premium_wtp);

		// menuHelper is inherited; it prepares the menu and handles every item other than the
		// block list.
		menuHelper = new ActivityHelper(this);

		// On recreation the fragment manager restores the fragments itself, so adding new ones
		// would stack duplicates. statusFragment and settingFragment then stay null, and the
		// fragments are looked up by container id instead.
		if (icicle != null) {
			return;
		}

		statusFragment = new WtpStatusFragment();
		settingFragment = new WtpSettingFragment();
		
	    getSupportFragmentManager()
	    	.beginTransaction()
	    	.add(R.id.wtp_status_fragment, statusFragment)
	    	.add(R.id.wtp_setting_fragment, settingFragment)
	    	.commit();
	}

	
	public void doNothing() {}

	@Override
	public void onSafeSurfStatusChanged() {
		WtpSettingFragment frag = (WtpSettingFragment) getSupportFragmentManager()
					.findFragmentById(R.id.wtp_setting_fragment);
		frag.refreshSafeSurfStatus();		
	}
	
	@Override
	public void onPcStatusChanged() {
		WtpSettingFragment frag = (WtpSettingFragment) getSupportFragmentManager()
					.findFragmentById(R.id.wtp_setting_fragment);
		frag.refreshPcStatus();
	}

	/**
	 * The parental control page changed its stored settings; the status switch follows them.
	 */
	public void onPcSettingsChanged() {
		WtpStatusFragment.refreshPcToggle();
	}

	/**
	 * The safe surf page changed its stored settings; the status switch follows them.
	 */
	public void refreshWtpStatus() {
		WtpStatusFragment.refreshWtpToggle();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, 10010, 0, R.string.block_approve_list)
	    	.setIcon(R.drawable.btn_act_block_list)
	    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
        if (id == 10010) {
            Intent blockListIntent = new Intent();
            blockListIntent.setClass(WtpMainActivity.this, WtpBWListActivity.class);
            
            // On the second tab the list opens only while NetworkJobManager reports that a license
            // refresh is needed. When it reports false, the tap is consumed and nothing opens.
            if (getCurrentTab() == 1) {
            	NetworkJobManager jobManager = NetworkJobManager.getInstance(WtpMainActivity.this);
            	if (!jobManager.needsLicenseRefresh()) return true;
            	blockListIntent.putExtra("wtp_func_type", 2);
            } else {
            	blockListIntent.putExtra("wtp_func_type", 1);
            }
            
        	blockListIntent.putExtra("wtp_list_type", 1);
        	if (getCurrentTab() == 1) {
        		NetworkJobManager jobManager = NetworkJobManager.getInstance(WtpMainActivity.this);
        		if (!jobManager.needsLicenseRefresh()) return true;
        	}
        	startActivity(blockListIntent);
		} else {
			// Every other id goes to the helper, and the method reports every item as handled.
			this.menuHelper.handleMenuItem(id);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        menuHelper.prepareMenu(menu);
        // findItem relies on item 10010 having been added in onCreateOptionsMenu before this runs.
        menu.findItem(10010).setVisible(blockListVisible);
		return super.onPrepareOptionsMenu(menu);
	}
}
