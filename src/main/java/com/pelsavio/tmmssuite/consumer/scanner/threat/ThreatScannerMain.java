/*
 * Hosts the threat scanner screen, with a status fragment above a settings fragment, and passes
 * ScanFragment status changes on to the status fragment. For ids 10110, 10111 and 10112,
 * onCreateDialog builds single-choice dialogs that write the SD card option, update interval or
 * update timing to AppPrefs and then tell the settings fragment to refresh. Interval and timing
 * changes also restart the update schedule from today. Back and home first cancel an update in
 * progress instead of leaving. Each resume can switch to the update tab, and when storage access
 * is granted it starts directory size monitoring for every storage root.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import update.UpdateManager;

import com.pelsavio.tmmssuite.antimalware.facility.DirSizeCalcThreadExecutor;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.consumer.appreport.activity.TrackedMenuActivity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.util2.ActivityHelper;
import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.scan.ScanUtils;
import app.util2.LogTag;
import app.util2.PermissionHelper;

public class ThreatScannerMain extends TrackedMenuActivity implements ScanFragment.OnStatusChangedListener {

	private static final String TAG = LogTag.buildTag(ThreatScannerMain.class);

	/**
	 * Static flag taken from the launching intent's updateOnStart extra, and reset to false at the
	 * start of every onCreate.
	 */
	public static boolean updateOnStart = false;
	
	private AppPrefs settings = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.threat_scanner_main);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(R.string.antimalware_entry);
		
		Intent intent = new Intent();
		intent = getIntent();
		updateOnStart = false;
		
		menuHelper = new ActivityHelper(this);
		settings = AppPrefs.getInstance(getApplicationContext());
		
		// On recreation the fragment manager restores both fragments, so adding them again is
		// skipped, and updateOnStart stays false.
		if (savedInstanceState != null)
			return;
		
		updateOnStart = intent.getBooleanExtra("updateOnStart", false);
		
		StatusFragment statusFragment = new StatusFragment();
		SettingFragment settingFragment = new SettingFragment();
		// These container ids are used later with findFragmentById to reach the two fragments.
		getSupportFragmentManager().beginTransaction()
		   .add(R.id.threat_status_fragment, statusFragment)
		   .add(R.id.threat_setting_fragment, settingFragment)
		   .commit();
	}
	
	public void showDialogCompat(int id){
		// Through showDialog the activity builds each id's dialog once with onCreateDialog and
		// then reuses it, so the checked item reflects the settings at the time it was first
		// built.
		showDialog(id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		DialogInterface.OnClickListener listener;
		
		switch (id) {
		case 10110:
			builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.sdcard_option);
	        // The option is stored 1-based and the list is 0-based. A stored 2 checks the second
	        // item, and picking index 1 stores 2.
	        builder.setSingleChoiceItems( 
	                new String[] { getString(R.string.sdcard_all_scan), getString(R.string.sdcard_apk_scan) },
	                settings.getSdcardOption() -1, 
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	settings.setSdcardOption(which+1);
	                        dialog.dismiss();
	                        ((SettingFragment)getSupportFragmentManager().findFragmentById(R.id.threat_setting_fragment)).refreshScanTab();
	                    }
	                }
	            );
	        listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            } ;            
            builder.setNegativeButton(R.string.cancel_button, listener);
			return builder.create();
		case 10111:
			builder = new AlertDialog.Builder(this);
        	
	        builder.setTitle(R.string.day_prompt);
	        String[] options = 
	        	new String[] { getString(R.string.interval_1),
	        		getString(R.string.interval_2),
	        		getString(R.string.interval_3)};
	        // Stored day counts 1, 7 and 30 map to items 0, 1 and 2. Any other value leaves the
	        // first item checked.
	        int selection = 0;
        	if (settings.getUpdateInterval() == 1)
        		selection = 0;
        	else if (settings.getUpdateInterval() == 7)
        		selection = 1;
        	else if (settings.getUpdateInterval() == 30)
        		selection = 2;
	        builder.setSingleChoiceItems( 
	        	options,
	            selection, 
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	    	        	if (which == 0)
	    	        		settings.setUpdateInterval(1);
	    	        	else if (which == 1)
	    	        		settings.setUpdateInterval(7);
	    	        	else if (which == 2)
	    	        		settings.setUpdateInterval(30);

	    	        	dialog.dismiss();
	    	        	((SettingFragment)getSupportFragmentManager().findFragmentById(R.id.threat_setting_fragment)).refreshUpdateInterval();
	    	        	
                        // The schedule restarts from today, and the next update time is recomputed
                        // after the new value has been stored.
                        ScanPrefs.init(getApplicationContext());
                        ScanPrefs.setScheduleStartDate(UpdateManager.getTodayDate());
	    	        	UpdatePatternService.updateNextScheduleTime(getApplicationContext());
	                }
	            });
	        listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            } ;            
            builder.setNegativeButton(R.string.cancel_button, listener);
			return builder.create();
		case 10112:
			builder = new AlertDialog.Builder(this);
        	
	        builder.setTitle(R.string.update_option);
	        String[] timingoptions = 
	        	new String[] { getString(R.string.timing_1),
					getString(R.string.timing_2),
					getString(R.string.timing_3)};
            int timingSelection = 0;
            // Stored timing values 0 to 2 equal the item index. Any other value checks the first
            // item.
            if (settings.getUpdateTiming() == 0)
            	timingSelection = 0;
        	else if (settings.getUpdateTiming() == 1)
        		timingSelection = 1;
        	else if (settings.getUpdateTiming() == 2)
        		timingSelection = 2;

	        builder.setSingleChoiceItems( 
	        	timingoptions,
	            timingSelection, 
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	    	        	if (which == 0)
	    	        		settings.setUpdateTiming(0);
	    	        	else if (which == 1)
	    	        		settings.setUpdateTiming(1);
	    	        	else if (which == 2)
	    	        		settings.setUpdateTiming(2);

	    	        	dialog.dismiss();
	    	        	((SettingFragment)getSupportFragmentManager().findFragmentById(R.id.threat_setting_fragment)).refreshUpdateTiming();
	    	        	
                        // As with the interval, a timing change restarts the schedule from today.
                        ScanPrefs.init(getApplicationContext());
                        ScanPrefs.setScheduleStartDate(UpdateManager.getTodayDate());
	    	        	UpdatePatternService.updateNextScheduleTime(getApplicationContext());
	                }
	            });
	        listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            } ;            
            builder.setNegativeButton(R.string.cancel_button, listener);
			return builder.create();
		default:
			// Unknown ids produce no dialog.
			return null;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
        int iId = item.getItemId();
        Log.d(TAG, "onOptionsItemSelected"+iId);
        if (iId == android.R.id.home)
        {
        	Log.d(TAG, "onOptionsItemSelected home");
			// While an update is running, home only cancels it and consumes the event, so the user
			// stays on this screen.
			if (UpdateFragment.isUpdating) {
				UpdateFragment.cancelUpdate();
				Log.d(TAG, "update is ongoing, cancel it before leave");
				
				return true;
			}
			
        	// In both branches the shared menu helper gets the item first, and the superclass
        	// handles it only if the helper does not.
        	if (menuHelper.handleMenuItem(iId))
                return true;
        }
		else
		{
			if (menuHelper.handleMenuItem(iId))
                return true;
		}
	        
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back while an update is running cancels the update and returns false. Otherwise the
			// activity finishes.
			if (UpdateFragment.isUpdating) {
				UpdateFragment.cancelUpdate();
				Log.d(TAG, "update is ongoing, cancel it before leave");
				
				return false;
			}
			
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Nothing here clears the flag, so every resume while it is true selects the update tab.
		if (updateOnStart) {
			((SettingFragment)getSupportFragmentManager().findFragmentById(R.id.threat_setting_fragment)).showUpdateTab();
		}
		
		if (PermissionHelper.hasStorageAccess(getApplicationContext())) {
			Log.d(TAG, "onResume: permission granted. startDirSizeMonitor");
			// start the dir size monitor for each storage root
			for (String externalDir : ScanUtils.getExternalStorageRoots(getApplicationContext())) {
				Log.d(TAG, "externalDir: " + externalDir);
	    		// Errors are caught per root, so one failing root does not stop monitoring of the
	    		// others.
	    		try {
	    			DirSizeCalcThreadExecutor.getInstance().ensureMonitored(externalDir, false);
	    		} catch (Exception e) {
	    			Log.e(TAG, "startDirSizeMonitor failed: " + e.getMessage());
	    		}
	    	}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void requestStoragePermission() {
		// Uses request code 1. The result handler below only passes the result on to the
		// superclass.
		this.requestPermissions(PermissionHelper.getStoragePermissions(), 1);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,  permissions, grantResults);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onStatusChanged() {
		// Reaches the status fragment through the container id it was added to in onCreate.
		StatusFragment statusFragment = (StatusFragment)getSupportFragmentManager().findFragmentById(R.id.threat_status_fragment);
		statusFragment.refreshStatus();
	}
	
	/**
	 * Static accessor for the activity's AppPrefs instance.
	 */
	static AppPrefs getSettings(ThreatScannerMain theMain) {
	    return theMain.settings;
	}
}
