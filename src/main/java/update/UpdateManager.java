/*
 * Coordinates manual pattern updates through static state that all callers share. That state is an
 * updating flag, guarded by the class lock, and the Handler from the latest startUpdate call.
 * startUpdate refuses while a scan or an update is running and reports the reason through that
 * handler. Otherwise it sets the flag, posts a start event and passes the handler to
 * PatternUpdater. Only resetUpdating clears the flag, so it must run after each update, or every
 * later start is refused.
 */
package update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.background.work.UpdatePatternWork;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.featurecontrol.FeatureController;

import action2.ActionWrapper;
import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.update.pattern.PatternUpdater;
import app.util2.LogTag;
import constraints.GlobalConstraints;
import org.greenrobot.eventbus.EventBus;
import resources.ResourceIds;
import scan.task.ConfigKeys;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateManager implements Runnable {
	
	private static  final String tag=LogTag.buildTag(UpdateManager.class);
	/**
	 * Accessed only through synchronized static methods.
	 */
	private static boolean updating = false;
	/**
	 * Replaced by each startUpdate call that gets past its first check. canStartUpdate sends its
	 * messages here.
	 */
	private static Handler handler = null;
	
	private static boolean isScanRunning(){
		Context ctx = BaseApplication.getInstance().getApplicationContext();
		SharedPreferences scanPrefs = ctx.getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
		// A missing key reads as "N/A", so a status counts as running only when it was stored as
		// exactly "Running".
		String manualScanStatus = scanPrefs.getString("KEY_MANUAL_SCAN_STATUS","N/A");
		String realTimeScanStatus = scanPrefs.getString("KEY_REALTIME_SCAN_STATUS","N/A");
		
		if(manualScanStatus.equals("Running") || realTimeScanStatus.equals("Running")){
			return true;
		}else{
			return false;
		}
		
	}
	
	private static AppPrefs prefs=null;
	
	@Override
	public void run() {

	}
	
	public static synchronized boolean isUpdating() {
		return UpdateManager.updating;
	}
	
	public static synchronized void resetUpdating() {
		UpdateManager.updating = false;
	}

	public static String getTodayDate() {
	    Date date = new java.util.Date();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    return sdf.format(date);
	}
	
	public static String getStatusText(Context context, int status){
		int resId;
		switch(status){
		case 0:
			resId = ResourceIds.resStatus0;
			break;
		case 1:
			resId = ResourceIds.resStatus1;
			break;
		case 2:
			// Status 2 shares the default text with every unlisted code, such as 4 or 6.
			resId = ResourceIds.resStatusDefault;
			break;
		case 3:
			resId = ResourceIds.resStatus3;
			break;
		case 5:
			resId = ResourceIds.resStatus5;
			break;
		case 7:
			resId = ResourceIds.resStatus7;
			break;
		default:
			resId = ResourceIds.resStatusDefault;
			break;
		}
		
		return context.getText(resId).toString();
	}
	
	/**
	 * The check and the set happen under one class lock, so two concurrent callers cannot both
	 * pass. The scan check comes first, so a running scan is reported with message 0 even if an
	 * update is also running.
	 */
	private static synchronized boolean canStartUpdate(){
		if (isScanRunning() || ScanPrefs.isScanning()) {
			Log.e(tag, "scan already ongoing, don't update");
			handler.sendEmptyMessage(0);
			return false;
		}
		if (isUpdating()) {
			// if we are updating, send this handler
			handler.sendEmptyMessage(1);
			return false;
		}
		setUpdatingStatus();
		
		ScanPrefs.init(GlobalConstraints.getContext());
		// Clearing this flag once an update is allowed to start stops startUpdateIfNeverUpdated
		// from starting another.
		ScanPrefs.clearPatternNeverUpdated();
		return true;
	}

	public static void saveLastUpdateDate(Context context, Date date) {
		// Stored as epoch milliseconds in text; for example, a Date at 1500 ms becomes "1500".
		String dateString = String.valueOf(date.getTime());
		AppPrefs.getInstance(context.getApplicationContext()).setLastUpdateTime(dateString);
		AppPrefs.getInstance(context.getApplicationContext()).setLastPatternVersion(BaseApplication.getInstance().getDispatcher().getConfigValue(ConfigKeys.PATTERN_VERSION));
	}
	
	public static void notifyUpdateSuccess() {
		EventBus.getDefault().post(new ActionWrapper("com.pelsavio.tmmssuite.update_suc"));
	}
	public static void notifyUpdateStart() {
		EventBus.getDefault().post(new ActionWrapper("com.pelsavio.tmmssuite.update_start"));
	}
	
	private static synchronized void setUpdatingStatus(){
		Log.d(tag, "setUpdatingStatus to true");
		UpdateManager.updating = true;
	}
	
	public static boolean startUpdate(Context context, Handler handler){
		if(isUpdating()) {
			Log.e(tag, "update already ongoing, don't start a new one");
			return false;
		}
		// Must be stored before canStartUpdate runs, because that method reports a busy scan or
		// update through this handler.
		UpdateManager.handler = handler;
		if(canStartUpdate()){
			Log.d(tag, "Start update task thread");
			notifyUpdateStart();
			PatternUpdater.getInstance().startUpdate(handler);
			ScanPrefs.init(context);
			ScanPrefs.setHasTapLicenseExpiredAction(false);
		}
		// Returns true whenever no update was running at the first check, even if canStartUpdate
		// then refused because of a scan. In that case the refusal reaches the caller only as a
		// handler message.
		return true;
		
	}

	public static void startUpdateIfNeverUpdated( Context context){
		boolean patternNeverUpdated = ScanPrefs.isPatternNeverUpdated();
		Log.d(tag, "PatternsNeverUpdated: " + patternNeverUpdated);
		if(patternNeverUpdated &&
				FeatureController.isFeatureEnabled(context,
						FeatureController.Feature.THREAT_SCAN)){
			// immediately update pattern if it has never been updated before
			Log.d(tag, "patterns have never been updated before, do update immediately");
			Intent i = new Intent(context, UpdatePatternService.class);
			// Android 12 and later schedule UpdatePatternWork. Android 8 to 11 start the service
			// with startForegroundService, and older versions use startService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				UpdatePatternWork.scheduleUpdate(context);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(i);
			} else {
				context.startService(i);
			}
		}
	}
	
}
