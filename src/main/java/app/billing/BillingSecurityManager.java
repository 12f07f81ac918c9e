/*
 * Watches which app comes to the foreground, scans that app and the current network, caches a
 * verdict per package, and opens BillingAlertActivity with the combined outcome. The
 * ForegroundAppMonitor listener filters each event with canScanPkg and isAppChanged, then posts
 * messages to a Handler on a dedicated HandlerThread. That handler handles app switches, network
 * switches and show-alert requests, and also unpacks the app and network results that arrive as
 * messages 100 and 101. AppScanTask and NetScanTask run on the executor and are given this
 * handler. State shared across those paths sits mostly in static fields: the day's verdict cache,
 * the billing list mirrored from the database, and the pending and network results the next alert
 * shows. The listener is attached only by start; stop detaches it and nulls the monitor and
 * executor, so no further scans are queued.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.billingsecurity.base.NetScanService;
import com.pelsavio.billingsecurity.common.ForegroundAppMonitor;
import com.pelsavio.billingsecurity.common.NetworkUtils;
import app.prilavan.PackageRecord;
import com.pelsavio.billingsecurity.common.EvriVoDataLayer;
import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.billingsecurity.ui.BillingAlertActivity;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.service.ECScheduler;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import app.util.BrowserFinder;

import app.prilavan.NetworkMonitor;
import app.prilavan.PackageCheckResult;
import app.prilavan.WifiResult;

import app.category.CategoryCodes;
import app.category.CategoryLookup;

import app.pattern.ScanResultDatabase;

import app.scan.NamedCount;
import app.scan.ScanTarget;

import app.util2.DebugFlags;
import app.util2.LogTag;
import app.util2.PermissionHelper;
import app.util2.UiUtils;

import com.pelsavio.tmmssuite.consumer.ActionRegistry;

import resources.DimenIds;
import resources.PrefKeys;
import resources.DrawableIds;
import resources.ResourceIds;

import guard.GuardSettings;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@SuppressWarnings("deprecation")
public class BillingSecurityManager {
	/**
	 * The scan handler is built in onLooperPrepared on this thread, so handler stays null until
	 * the looper exists; tasks created before that point receive a null handler.
	 */
	private class ScanThread extends HandlerThread {
		public ScanThread(String threadName) {
			super(threadName);
		}

		@Override
		protected void onLooperPrepared() {
			initHandler(BillingSecurityManager.this);
		}
	}

	private static final String TAG = LogTag.buildTag(BillingSecurityManager.class);
	/**
	 * Package names with their billing flag in count (1 billing, 0 not billing), loaded from the
	 * database by init and kept in step with it by updateBillingApp; static, and replaced whenever
	 * an instance is constructed.
	 */
	public static List<NamedCount> billingApps;
	/**
	 * Last non-null package passed to canScanPkg, recorded before any of its exclusions apply.
	 */
	public static String lastPkgName = null;
	private static BillingSecurityManager instance = null;

	private ForegroundAppMonitor.ForegroundAppListener monitorListener;
	private ScheduledExecutorService executor;
	/**
	 * Verdict per package for the current day; onForegroundApp clears it on a day change, and it
	 * is read and written only through methods synchronized on this instance.
	 */
	private static Map<String, PackageCheckResult> billingResults;
	/**
	 * Reference time for the day-change test in onForegroundApp; set in init and again whenever a
	 * new day is detected.
	 */
	private long lastScanTime = 0;
	private long lastToastTime = 0;
	/**
	 * Package reported by Utility.getDefaultLauncherPackage; canScanPkg rejects it.
	 */
	private String ownPkgName;
	private String packageName = "";
	private final Context context;
	private ForegroundAppMonitor monitor;
	/**
	 * Built in the constructor with the executor from getExecutor; setEnabled(true) hands this
	 * pair to start.
	 */
	private ForegroundAppMonitor fallbackMonitor;
	/**
	 * Previous foreground package seen by the listener, updated after every event whether or not
	 * it was scanned.
	 */
	private String lastApp = "";
	/**
	 * Last package that reached onForegroundApp, set before the enable checks, so it changes even
	 * while the feature is off.
	 */
	private String lastScanApp = "";

	private Handler handler = null;
	private ScanThread scanThread;
	private NetworkMonitor netMonitor;
	/**
	 * Result the next alert describes; showAlertDelayed reads it when its runnable fires, not when
	 * it is posted.
	 */
	private static PackageCheckResult pendingResult = null;
	private static WifiResult netResult = null;
	/**
	 * Guards the swap of monitor and executor in start and stop against the dispatches in
	 * startNetScan and startAppScan.
	 */
	private Object lock;

	/**
	 * init runs before the scan thread starts, so billingApps and billingResults already exist
	 * when the first handler message arrives.
	 */
	BillingSecurityManager(Context context) {
		this.context = context;
		lock = new Object();
		init();

		scanThread = new ScanThread("billing-security-thread");
		scanThread.start();
		if (fallbackMonitor == null)
			fallbackMonitor = new ForegroundAppMonitor(context, getExecutor());
	}

	/**
	 * A null context returns null without creating anything; otherwise the first caller's context
	 * is kept for the singleton's lifetime and later contexts are ignored.
	 */
	public static synchronized BillingSecurityManager getInstance(Context context) {
		if (context == null) {
			return null;
		}

		if (instance == null) {
			instance = new BillingSecurityManager(context);
		}
		return instance;
	}

	private synchronized PackageCheckResult getResult(String packageName) {
		return billingResults.get(packageName);
	}

	/**
	 * Returns 200 unless debug flags are enabled and the beta throttle preference is set, in which
	 * case it returns 10; shouldPerformNetScan passes the value to
	 * NetworkUtils.countForegroundNetScans.
	 */
	public static int getScanInterval() {
		int interval = 200;
		boolean debugMode = LicensePreferences.getInstance(BaseApplication.getInstance()).isBetaWifiThrottleForegroundScan();
		if (DebugFlags.isEnabled() && debugMode) {
			interval = 10;
		}

		return interval;
	}

	/**
	 * Each construction replaces the static list and map, so results held by an earlier instance
	 * are dropped.
	 */
	private void init() {
		billingResults = new HashMap<String, PackageCheckResult>();
		billingApps = new ArrayList<NamedCount>();
		lastScanTime = System.currentTimeMillis();
		ownPkgName = Utility.getDefaultLauncherPackage(context);
		packageName = context.getPackageName();

		// Must follow the allocation of billingApps, which loadBillingApps appends to.
		loadBillingApps();
	}

	/**
	 * handleMessage runs on the scan thread, so every case below runs one at a time, in the order
	 * the messages were posted.
	 */
	private void createHandler() {
		handler = new Handler(scanThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg == null) {
					return;
				}

				switch (msg.what) {
					// App switch posted by the listener; an empty package name is ignored.
					case 0:
						Log.d(TAG, "MSG_APP_SWITCH, msg.getData:" + msg.getData());
						if (msg.getData() != null) {
							String appName = msg.getData().getString("key_pkg_name");
							if (TextUtils.isEmpty(appName)) {
								break;
							}

							onForegroundApp(appName);
						}
						break;

					case 1:
						if (msg.getData() != null) {
							int switch_event = msg.getData().getInt("key_net_event");
							String network_id = msg.getData().getString("key_net_id");
							Log.d(TAG, "MSG_NET_SWITCH: " + switch_event + ", " + network_id);

							// Event 1 adds the network id; any other value clears it. In both
							// cases a network scan follows.
							if (switch_event == 1) {
								NetworkUtils.addNetwork(network_id);
							} else {
								NetworkUtils.clearNetwork(network_id);
							}

							startNetScan();
						}
						break;

					// Posted by the listener when the user comes back to an app whose alert is
					// still pending, so the alert is shown again without waiting.
					case 2:
						showAlertDelayed(0);
						break;

					// App scan result. Category 1 marks a billing app (count 1). Other categories
					// record count 0. Either way the billing list and the day's cache are updated.
					case 100:
						Log.d(TAG, "AppScan.MSG_BILLING_SCAN_APP_COMPLETED");
						Bundle data = msg.getData();
						if (data != null) {

							String pkgName = data.getString("key_pkg_name");
							boolean isSuccess = data.getBoolean("key_success");

							if (isSuccess) {
								PackageCheckResult result = new PackageCheckResult();
								result.packageName = pkgName;
								result.category = data.getInt("key_category");

								NamedCount appItem = new NamedCount();
								appItem.name = pkgName;
								if (result.category == 1) {
									result.origin = data.getInt("key_isOri");
									result.oriUrl = data.getString("key_oriurl");
									result.oriLabel = data.getString("key_orilabel");

									appItem.count = 1;
									// The alert is refreshed only if the scanned package is still
									// the last one that reached onForegroundApp; a result for an
									// app the user has already left is cached silently.
									if (lastScanAppOf(BillingSecurityManager.this).equals(pkgName)) {
										dismissAlertOf(BillingSecurityManager.this);
										pendingResult = result;
										showResultOf(BillingSecurityManager.this, result);
									}
								} else {
									appItem.count = 0;

								}

								updateBillingApp(appItem);
								putResult(result);

							} else {
								// On failure, an alert is attempted only for a package already
								// known as billing that is still the last scanned one.
								// showResult(null) then alerts with the network result alone.
								if (lastScanAppOf(BillingSecurityManager.this).equals(pkgName) && isBillingApp(lastScanAppOf(BillingSecurityManager.this)))
									showResultOf(BillingSecurityManager.this, null);
							}
						}
						break;

					case 101:
						Log.d(TAG, "NetScan.MSG_BILLING_SCAN_NET_COMPLETED");
						Bundle netData = msg.getData();
						if (netData != null) {
							WifiResult result = new WifiResult();
							result.connected = netData.getBoolean("key_isConnected");
							result.wifi = netData.getBoolean("key_isWiFi");
							result.wifiResult = netData.getInt("key_wifiResult");
							result.wifiName = netData.getString("key_WirelessName");

							Log.d(TAG, "result.wirelessName:" + result.wifiName);
							Log.d(TAG, "result.isNetworkCapable:" + result.connected);
							Log.d(TAG, "result.isWiFi:" + result.wifi);
							Log.d(TAG, "result.wifiResult:" + result.wifiResult);
							Log.d(TAG,  "LastScanApp = " + lastScanAppOf(BillingSecurityManager.this) );
							Log.d(TAG, "LastApp = " +  lastAppOf(BillingSecurityManager.this) );

							// Stored before the checks below, so any alert they trigger includes
							// this network result.
							netResult = result;

							// Acts only if the user is still on the app last scanned. With no
							// pending result that app is scanned now; otherwise the pending result
							// is shown if its package matches Utility.getOverrideValue().
							if (lastScanAppOf(BillingSecurityManager.this) != null && lastScanAppOf(BillingSecurityManager.this).equals(lastAppOf(BillingSecurityManager.this))) {
								if (getPendingResult() == null) {
									Log.d(TAG, "Start App Scan");
									handleForegroundAppOf(BillingSecurityManager.this, lastScanAppOf(BillingSecurityManager.this));
								} else if (matchesLastScanApp(BillingSecurityManager.this, getPendingResult().packageName)) {
									Log.d(TAG, "Show result for " + getPendingResult().packageName);
									showResultOf(BillingSecurityManager.this, getPendingResult());
								}
							}

							// Posted after every network result, whether or not an alert followed.
							EventBus.getDefault().post(new PackageRecord("action_evrivo_wifi_check_finish"));
						}
						break;
				}
			}
		};
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	/**
	 * True when a network result exists, net.isWifiAvailable() returns false or no connection is
	 * reported, and the verdict's origin is not -1. For example, origin 0 while disconnected gives
	 * true, and showResult then shows no alert.
	 */
	private boolean isWifiCheckNeeded(PackageCheckResult result) {
		WifiResult net = netResult;
		boolean isWifiCheck = net != null && (!net.isWifiAvailable() || !NetworkUtils.isNetworkConnected(context));
		boolean needed = (result.origin != -1) && isWifiCheck;
		return needed;
	}

	private synchronized boolean hasResult(String pkgName) {
		return billingResults.containsKey(pkgName);
	}

	/**
	 * True only when the previous foreground app was this app's own package and
	 * UiUtils.getLastDataTime() is at most 1000 ms ago. For example, now 10,000 and last 9,200
	 * give a difference of 800, so the result is true.
	 */
	private boolean isRecentAlert() {
		long lastTime = UiUtils.getLastDataTime();
		long newTime = System.currentTimeMillis();
		Log.d(TAG, "Last Alert time diff:" + (newTime - lastTime));
		return lastApp.equals(packageName) && newTime - lastTime <= (1 * 1000);
	}

	/**
	 * Compares against Utility.getOverrideValue(), not the lastScanApp field.
	 */
	private boolean isLastScanApp(String lastScanAppName) {
		Log.d(TAG, "lastScanAppName:" + lastScanAppName);
		Log.d(TAG, "Utility.getLastPkgName():" + Utility.getOverrideValue());
		return Utility.getOverrideValue().equals(lastScanAppName);
	}

	/**
	 * Appends one entry per row. A failing query logs and keeps the rows read so far, and the
	 * cursor is closed in every case.
	 */
	private void loadBillingApps() {
		if (context == null)
			return;

		ScanResultDatabase db = ScanResultDatabase.getInstance(context);
		if (db == null)
			return;

		Cursor cursor = db.queryBillingApps();
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String packageName = cursor.getString(cursor.getColumnIndex("PackageName"));
					int isBilling = cursor.getInt(cursor.getColumnIndex("isBilling"));

					NamedCount app = new NamedCount();
					app.name = packageName;
					app.count = isBilling;
					billingApps.add(app);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "query billing DB failed");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Order matters. Null and the launcher package are rejected first. An app in either special
	 * category is accepted even when it is a browser or this app's own package. Otherwise browsers
	 * and this app's own package are rejected and everything else is accepted.
	 */
	private boolean canScanPkg(String pkgName) {
		if (pkgName == null) {
			return false;
		}

		lastPkgName = pkgName;

		if (pkgName.equals(ownPkgName) == true) {
			return false;
		}

		String category = CategoryLookup.getAppCategory(context, pkgName);
		if (CategoryCodes.firstCode.equals(category) || CategoryCodes.secondCode.equals(category))
			return true;

		if (BrowserFinder.isBrowser(context, pkgName))
			return false;

		if (pkgName.equals(packageName))
			return false;

		return true;
	}

	/**
	 * Uses the application context from BaseApplication, not the manager's stored context.
	 */
	private synchronized void removeFromDb(NamedCount app) {
		Context appContext = BaseApplication.getInstance().getApplicationContext();
		if (appContext == null)
			return;
		ScanResultDatabase db = ScanResultDatabase.getInstance(appContext);
		if (db != null)
			db.deleteBillingApp(app);
	}

	/**
	 * Must run while monitor is still set, which is why stop calls it before nulling monitor.
	 */
	private void unregisterListener() {
		if (monitorListener != null) {
			monitor.removeListener(monitorListener);
			monitorListener = null;
		}
	}

	/**
	 * Unlike dismissAlert, this also drops pendingResult, so a later showAlertDelayed has nothing
	 * from the old app to show.
	 */
	private void clearAlert() {
		pendingResult = null;
		BillingAlertActivity.resetStatus();
	}

	/**
	 * Synchronized on the class so that two callers cannot both pass the same window. A scan is
	 * allowed when no threshold time is stored (zero or less) or at least 3,600,000 ms have passed
	 * since it. The value countForegroundNetScans returns then becomes the new threshold, and a
	 * Firebase event is logged if it is positive. For example, a threshold stored 1,800,000 ms ago
	 * gives false.
	 */
	public static boolean shouldPerformNetScan() {
		synchronized (BillingSecurityManager.class) {
			long oneHour = 3600000L;
			long diffTime = System.currentTimeMillis() - GuardSettings.getInstance(BaseApplication.getInstance()).getThresholdTime();

			if ((GuardSettings.getInstance(BaseApplication.getInstance()).getThresholdTime() <= 0) ||
					(diffTime >= oneHour)) {
				long limit = NetworkUtils.countForegroundNetScans(oneHour, getScanInterval());
				GuardSettings.getInstance(BaseApplication.getInstance()).setThresholdTime(limit);
				Log.d(TAG, "shouldPerformNetScan: thresholdTime=" + ECScheduler.formatTime(limit));

				if (limit > 0) {
					Log.d(TAG, "send Foreground Scan Exceed Threshold Firebase Event");
					FireBaseTracker.getInstance(BaseApplication.getInstance()).logForegroundScanThresholdExceeded();
				}

				return true;
			}

			return false;
		}
	}

	/**
	 * Returns false only when isRecentAlert holds and either no result is pending or the pending
	 * result is for this same package; this keeps the app from being rescanned in that case.
	 */
	private boolean isAppChanged(String pkgName) {
		Log.d(TAG, "pkgName:" + pkgName + ", mLastApp:" + lastApp);

		if (isRecentAlert()) {
			if (pendingResult != null) {
				Log.d(TAG, "s_AppResult.pkgName:" + pendingResult.packageName);
				if (pendingResult.packageName.equals(pkgName)) {
					return false;
				}
			} else {
				return false;
			}

			Log.d(TAG, "Last app result is not" + pkgName);
		} else {
			Log.d(TAG, "Last app is not billing scan dialog:" + pkgName);
		}

		return true;
	}

	/**
	 * A null verdict alerts immediately, and only when the network result is connected or has
	 * wifiResult 0. A non-null verdict alerts after 500 ms unless the package's wifi-risk skip
	 * flag was set or isWifiCheckNeeded holds.
	 */
	private void showResult(PackageCheckResult result) {
		if (result == null) {
			if (netResult != null && (netResult.connected || netResult.wifiResult == 0)) {
				BillingAlertActivity.resetStatus();
				showAlertDelayed(0);
			}
			return;
		}

		boolean wifiSkipped = EvriVoDataLayer.getInstance().isWifiRiskSkipped(result.packageName);
		Log.d(TAG, "[" + result.packageName + "] last wifi skipped: " + wifiSkipped);

		// Cleared before the check below, so a skip suppresses only one alert for that package.
		EvriVoDataLayer.getInstance().setWifiRiskSkipped(result.packageName, false);

		if (!wifiSkipped && !isWifiCheckNeeded(result)) {
			BillingAlertActivity.resetStatus();
			showAlertDelayed(500);
		}

	}

	/**
	 * Adds an icon and padding to the default toast's message TextView; notifyUser uses it only
	 * below Android R.
	 */
	private void showIconToast(Context ctx) {
		Toast toast = Toast.makeText(ctx, resources.ResourceIds.SAFE_ICON_TOAST_MESSAGE, Toast.LENGTH_LONG);
		TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
		textView.setCompoundDrawablesWithIntrinsicBounds(resources.DrawableIds.ICON, 0, 0, 0);
		textView.setCompoundDrawablePadding(ctx.getResources().getDimensionPixelSize(DimenIds.ICON_PADDING));
		toast.show();
	}

	private void showTextToast(Context ctx) {
		Toast toast = Toast.makeText(ctx, ctx.getString(ResourceIds.SAFE_TOAST_MESSAGE), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * These static accessors let the anonymous handler, listener and runnable reach instance state
	 * through an explicit instance.
	 */
	static Context contextOf(BillingSecurityManager arg) {
		return arg.context;
	}

	private void dismissAlert() {
		BillingAlertActivity.resetStatus();
	}

	static Handler handlerOf(BillingSecurityManager arg) {
		return arg.handler;
	}

	static String lastAppOf(BillingSecurityManager arg) {
		return arg.lastApp;
	}

	/**
	 * Gates are the EvriVo state, the guard switch and the scan permission, then the known
	 * non-billing check. After those, a new day clears the cache and alert and rescans. On the
	 * same day, an uncached app is scanned and a cached billing verdict is re-shown.
	 */
	private void onForegroundApp(String pkgName) {
		lastScanApp = pkgName;

		if (!isEnabled(context)) {
			return;
		}

		if (GuardSettings.getInstance(context).isGuardEnabled() == false) {
			return;
		}

		if (!GuardSettings.getInstance(context).isScanAllowed()) {
			return;
		}

		long curTime = System.currentTimeMillis();

		// A package listed with count 0 is known to be non-billing and is never rescanned or
		// alerted; an unlisted package continues.
		if (containsBillingApp(pkgName) && !isBillingApp(pkgName)) {
			return;
		}

		// clear all scan results/cache if it is a new day
		if (!Utility.isSameDay(curTime, lastScanTime)) {
			lastScanTime = curTime;
			clearResults();
			clearAlert();
		} else {
			if (!hasResult(pkgName)) {
				startAppScan(pkgName);
			} else {
				if (isBillingApp(pkgName)) dismissAlert();

				PackageCheckResult result = getResult(pkgName);

				// Only category 1 results raise an alert; a cached result of any other category
				// does nothing.
				if (result != null && result.category == 1) {
					pendingResult = result;
					showResult(result);
				}
			}

			return;
		}

		// Reached only after a day change, so the first app of a new day is always rescanned.
		startAppScan(pkgName);
	}

	static String lastScanAppOf(BillingSecurityManager arg) {
		return arg.lastScanApp;
	}

	/**
	 * new Handler() binds to the calling thread's looper, so this must be called from a thread
	 * that has one, such as the scan thread that handleMessage runs on.
	 */
	private void showAlertDelayed(int delay) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Nothing is shown unless at least one of the network result and the pending
				// result exists.
				if (getNetResult() == null && getPendingResult() == null) {
					return;
				}

				Intent intent = new Intent(contextOf(BillingSecurityManager.this), BillingAlertActivity.class);
				intent.setAction("com.pelsavio.tmmssuite.action.BillingSecurity_scan_completed");
				Bundle bundle = new Bundle();
				if (getNetResult() != null) {
					bundle.putBoolean("key_net_capable", getNetResult().connected);
					bundle.putInt("key_wifi_result", getNetResult().wifiResult);
					bundle.putBoolean("key_is_wifi", getNetResult().wifi);
					bundle.putString("key_connection_name", getNetResult().wifiName);
					// With no wireless name and the preference set, the default connection name
					// resource takes its place.
					if (getNetResult().wifiName == null && LicensePreferences.getInstance(contextOf(BillingSecurityManager.this)).useDefaultConnectionName()) {
						bundle.putString("key_connection_name", contextOf(BillingSecurityManager.this).getString(ResourceIds.DEFAULT_CONNECTION_NAME));
					}
				}

				if (getPendingResult() != null) {
					bundle.putString("key_pkg_name", getPendingResult().packageName);
					// Flags the app as fake when its origin is -1, unless it is a browser.
					bundle.putBoolean("key_is_fake_app", getPendingResult().origin == -1 && !BrowserFinder.isBrowser(contextOf(BillingSecurityManager.this), getPendingResult().packageName));
					bundle.putString("key_ori_url", getPendingResult().oriUrl);
					bundle.putString("key_ori_label", getPendingResult().oriLabel);
				}

				intent.putExtra("key_result_content", bundle);
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-activity context such
				// as the stored one.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				contextOf(BillingSecurityManager.this).startActivity(intent);
			}
		}, delay);
	}

	/**
	 * The callback only filters and posts messages; scanning and alerting run later on the scan
	 * thread.
	 */
	private void registerMonitorListener() {
		if (monitorListener == null) {
			monitorListener = new ForegroundAppMonitor.ForegroundAppListener() {
				@Override
				public void onForegroundAppChanged(String pkgName, String className) {
					Log.d(TAG, "Received pkgName: " + pkgName);

					if (canScanPkg(pkgName)) {
						if (isAppChanged(pkgName)) {
							Log.d(TAG, "onTaskChanged() --> mLastApp:" + lastAppOf(BillingSecurityManager.this));

							Message msg = new Message();
							msg.what = 0;
							Bundle data = new Bundle();
							data.putString("key_pkg_name", pkgName);
							msg.setData(data);
							handlerOf(BillingSecurityManager.this).sendMessage(msg);
						}
						else if (BillingAlertActivity.getStatus() != BillingAlertActivity.Status.EMPTY
								&& ((pendingResult != null && pendingResult.packageName.equals(pkgName))
								    || ((BillingAlertActivity.getStatus() == BillingAlertActivity.Status.AlertNet)
									&& (pendingResult == null)
									&& (lastScanAppOf(BillingSecurityManager.this).equals(pkgName))))) {
							handlerOf(BillingSecurityManager.this).sendEmptyMessage(2);
						}
					}

					// Updated after filtering, so isAppChanged and isRecentAlert compare against
					// the app seen before this event.
					setLastApp(BillingSecurityManager.this, pkgName);
				}
			};

			monitor.addListener(monitorListener);
		}
	}

	static void initHandler(BillingSecurityManager arg) {
		arg.createHandler();
	}

	static void setLastApp(BillingSecurityManager arg, String lastApp) {
		arg.lastApp = lastApp;
	}

	/**
	 * Needs location permission. On Android Q and later, when the service path applies,
	 * shouldPerformNetScan enforces the cool-down and NetScanService does the scan. Otherwise a
	 * NetScanTask runs on the executor and reports to the handler.
	 */
	private void startNetScan() {
		if (!PermissionHelper.hasLocationPermission(context)) {
			Log.d(TAG, "Don't perform net scan due to lack of permission");
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Utility.isNetScanServiceBlocked() && NetworkUtils.shouldUseNetScanService(context)) {
			if (!shouldPerformNetScan()) {
				Log.d(TAG, "startNetScan: skip scan due to cool-down period");
				WifiResult net = netResult;
				if (net != null) {
					// During cool-down the existing network result gets wifiResult 0, which
					// showResult(null) counts as a reason to alert.
					net.wifiResult = 0;
				}
			} else {
				Intent intent = new Intent();
				intent.setClass(context, NetScanService.class);
				context.startForegroundService(intent);
			}
		} else {
			NetScanTask task = new NetScanTask();
			task.init(context, handler, null);

			// After stop the executor is null, so nothing is queued.
			synchronized (lock) {
				if (executor != null) {
					executor.execute(task);
				}
			}
		}
	}

	static boolean matchesLastScanApp(BillingSecurityManager arg, String pkgName) {
		return arg.isLastScanApp(pkgName);
	}

	static boolean canScanPkgOf(BillingSecurityManager arg, String pkgName) {
		return arg.canScanPkg(pkgName);
	}

	static boolean checkAppChanged(BillingSecurityManager arg, String pkgName) {
		return arg.isAppChanged(pkgName);
	}

	private synchronized void clearResults() {
		billingResults.clear();
	}

	static void showResultOf(BillingSecurityManager arg, PackageCheckResult result) {
		arg.showResult(result);
	}

	static void dismissAlertOf(BillingSecurityManager arg) {
		arg.dismissAlert();
	}

	/**
	 * Runs only while connected; with no connection no result is cached, so the app is scanned
	 * again the next time it comes to the foreground.
	 */
	private void startAppScan(String pkgName) {
		boolean isConnected = NetworkUtils.isNetworkConnected(context);
		if (isConnected) {
			// Clears a showing alert before a known billing app is rescanned, so an old alert is
			// not left up.
			if (isBillingApp(pkgName)) dismissAlert();

			Runnable r = new AppScanTask();
			((AppScanTask) r).init(context, handler, pkgName);

			synchronized (lock) {
				if (executor != null) {
					executor.execute(r);
				}
			}
		}
	}

	static void handleForegroundAppOf(BillingSecurityManager arg, String pkgName) {
		arg.onForegroundApp(pkgName);
	}

	/**
	 * Lazily creates a five-thread pool; after stop nulls the field, the next call builds a new
	 * pool.
	 */
	private ScheduledExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(5);
		}

		return executor;
	}

	static void showAlertDelayedOf(BillingSecurityManager arg, int delay) {
		arg.showAlertDelayed(delay);
	}

	/**
	 * True only when the first entry for the package has count 1; unlisted packages give false.
	 * Together with containsBillingApp, this separates known non-billing apps from unknown ones.
	 */
	public synchronized boolean isBillingApp(String pkgName) {
		if (billingApps != null && !billingApps.isEmpty()) {
			for (NamedCount app : billingApps) {
				if (app.name.equals(pkgName)) {
					return (app.count == 1);
				}
			}

		}

		return false;
	}

	public synchronized boolean containsBillingApp(String pkgName) {
		if (billingApps != null && !billingApps.isEmpty()) {
			for (NamedCount app : billingApps) {
				if (app.name.equals(pkgName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only when LicenseManager reports no active license and Utility.isEvriVoActive returns
	 * true.
	 */
	public boolean isEnabled(Context context) {
		boolean licenseActive = LicenseManager.isLicenseActive(context);
		return (!licenseActive) && Utility.isEvriVoActive(context);
	}

	/**
	 * True between start and stop, since only start sets monitor and stop clears it.
	 */
	public boolean isStarted() {
		return monitor != null;
	}

	public synchronized void removeResult(String pkgName) {
		if (billingResults != null) {
			billingResults.remove(pkgName);
		}
	}

	/**
	 * Acts on the singleton, using this object's fallbackMonitor and a fresh or existing executor.
	 */
	public void setEnabled(boolean enabled) {
		if (instance == null) {
			return;
		}

		if (enabled) {
			Log.d(TAG, "enable Billing Security");
			instance.start(fallbackMonitor, getExecutor());
		}
		else {
			Log.d(TAG, "stop Billing Security");
			instance.stop();
		}
	}

	public void start(ForegroundAppMonitor foregroundMonitor, ScheduledExecutorService executor) {
		synchronized (lock) {
			// A second start while running returns at once, so listeners and callbacks are
			// registered only once.
			if (monitor != null) {
				return;
			}

			monitor = foregroundMonitor;
			BillingSecurityManager.this.executor = executor;
			// NetScanService reports its Wi-Fi result to the manager it finds under this key.
			ActionRegistry.put(PrefKeys.NET_SCAN_KEY, this);

			if (netMonitor == null && context != null) {
				netMonitor = new NetworkMonitor(context);
				netMonitor.registerCallback();
			}

			registerMonitorListener();
		}

		// Runs an initial network scan once monitoring is set up.
		startNetScan();
	}

	/**
	 * Cached results, the billing list and the scan thread are left in place; only listening and
	 * dispatching stop.
	 */
	public void stop() {
		synchronized (lock) {
			unregisterListener();
			if (context != null && netMonitor != null) {
				netMonitor.unregisterCallback();
				netMonitor = null;
			}

			monitor = null;
			executor = null;
		}
	}

	public void notifyUser(Context context, String pkgName, String category) {
		// Throttles to one toast per 2000 ms. For example, a call 1500 ms after the last toast is
		// skipped.
		if (System.currentTimeMillis() - lastToastTime < 2000L) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			showTextToast(context);
		} else {
			showIconToast(context);
		}

		FireBaseTracker.getInstance(context).logEvriVoSafeToast(pkgName, category);

		lastToastTime = System.currentTimeMillis();
	}

	/**
	 * An unchanged flag does nothing. A changed flag replaces both the list entry and the database
	 * row, delete then insert. An unknown package is appended and inserted. The loop returns right
	 * after removing, so the iterator never advances past the change.
	 */
	public synchronized void updateBillingApp(NamedCount appItem) {
		if (billingApps != null) {
			for (NamedCount ap : billingApps) {
				if (ap.name.equals(appItem.name)) {
					if (ap.count != appItem.count) {
						billingApps.remove(ap);
						billingApps.add(appItem);

						removeFromDb(ap);
						saveToDb(appItem);
					}

					return;
				}
			}

			billingApps.add(appItem);
			saveToDb(appItem);
		}
	}

	/**
	 * Ignored unless started. Billing flag "1" marks the app as billing and caches a category 1
	 * verdict; otherwise only status codes 404 and 200 mark it as non-billing, and other codes
	 * change nothing. Nothing is shown here, and onForegroundApp picks up the cached verdict
	 * later.
	 */
	public void onScanResult(ScanTarget scanTarget) {
		if (!isStarted()) {
			return;
		}

		try {
			NamedCount appItem = new NamedCount();
			appItem.name = scanTarget.packageName;
			String billingFlag = scanTarget.scanResult.billingFlag;

			if (billingFlag != null && billingFlag.equals("1")) {
				appItem.count = 1;
				updateBillingApp(appItem);

				PackageCheckResult checkResult = new PackageCheckResult();
				checkResult.packageName = scanTarget.packageName;
				checkResult.category = 1;
				checkResult.origin = scanTarget.scanResult.origin;
				checkResult.oriLabel = scanTarget.scanResult.oriLabel;
				checkResult.oriUrl = scanTarget.scanResult.oriUrl;
				checkResult.oriUrlWeb = scanTarget.scanResult.oriUrlWeb;

				putResult(checkResult);

			} else {
				int statusCode = scanTarget.scanResult.statusCode;
				if (statusCode == 404 || statusCode == 200) {
					appItem.count = 0;
					updateBillingApp(appItem);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces any earlier verdict for the same package.
	 */
	public synchronized void putResult(PackageCheckResult result) {
		billingResults.put(result.packageName, result);
	}

	public Handler getHandler() {
		return handler;
	}

	static PackageCheckResult getPendingResult() {
		return pendingResult;
	}

	static WifiResult getNetResult() {
		return netResult;
	}

	static void setPendingResult(PackageCheckResult arg1) {
		pendingResult = arg1;
	}

	static void setNetResult(WifiResult netResult) {
		BillingSecurityManager.netResult = netResult;
	}

	/**
	 * Uses the application context from BaseApplication, like removeFromDb.
	 */
	private synchronized void saveToDb(NamedCount appItem) {
		Context appContext = BaseApplication.getInstance().getApplicationContext();
		if (appContext == null)
			return;

		ScanResultDatabase db = ScanResultDatabase.getInstance(appContext);
		if (db != null)
			db.insertBillingApp(appItem);
	}

	static String getTag() {
		return TAG;
	}

	static void startNetScanOf(BillingSecurityManager arg) {
		arg.startNetScan();
	}
}
