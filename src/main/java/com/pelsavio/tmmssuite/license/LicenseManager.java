package com.pelsavio.tmmssuite.license;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import app.notification.AlertNotifier;
import app.notification.BigTextNotifier;
import app.notification.ScanNotifier;
import app.util2.Hasher;
import app.util2.LogTag;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI.KDDIServices;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;
import constraints.GlobalConstraints;

import java.util.Date;
import java.util.Map;

/**
 * Static access to the license adapter and to the license values stored locally.
 */
public class LicenseManager {
	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String TAG = LogTag.buildTag(LicenseManager.class);

	/**
	 * Created on first use by getAdapter and then kept for the life of the process. Every static
	 * method here goes through this one instance.
	 */
	private static LicenseAdapter adapter = null;

	/**
	 * Acts only when THREAT_SCAN is disabled. It clears the scan, alert and big-text notifications
	 * and switches the ongoing notification to state 0.
	 */
	public static void disableThreatScanModules(Context context) {

		if (!FeatureController.isFeatureEnabled(context, FeatureController.Feature.THREAT_SCAN)) {
			ScanNotifier.clearNotifications(context);
			AlertNotifier.cancelNotification(context);
			BigTextNotifier.clearNotification(context);
			ServiceNotification4Ongoing.showOngoingNotification(context, 0);
		}
	}

	/**
	 * Every branch clears the auth key and hashed account id. SMART_PASS, SECURITY_PACK, and
	 * FREE_TRIAL with disableThreatScan set drop the services to NONE. FREE_TRIAL without the flag
	 * keeps FREE_TRIAL. Any other value leaves the services unchanged.
	 */
	public static void refreshLicenseState(Context context, boolean disableThreatScan) {
		KDDIServices services = getServices(context);
		if (services == KDDIServices.SMART_PASS) {
			getAdapter(context).execute(new LicenseSnapshot(KDDIServices.NONE, null, null));
			LicensePreferences preferences = LicensePreferences.getInstance(context);
			preferences.setAuthKey("");

			preferences.setHashedAccountId("");
			return;
		} else if (services == KDDIServices.SECURITY_PACK) {
			getAdapter(context).execute(new LicenseSnapshot(KDDIServices.NONE, null, null));
			LicensePreferences preferences = LicensePreferences.getInstance(context);
			preferences.setAuthKey("");

			preferences.setHashedAccountId("");
			return;
		} else if (services == KDDIServices.FREE_TRIAL) {
			if (disableThreatScan) {
				getAdapter(context).execute(new LicenseSnapshot(KDDIServices.NONE, null, null));
				LicensePreferences preferences = LicensePreferences.getInstance(context);
				preferences.setAuthKey("");

				preferences.setHashedAccountId("");
				return;
			} else {
				getAdapter(context).execute(new LicenseSnapshot(KDDIServices.FREE_TRIAL, null, null));
				LicensePreferences preferences = LicensePreferences.getInstance(context);
				preferences.setAuthKey("");
				preferences.setHashedAccountId("");
			}
		} else {
			LicensePreferences preferences = LicensePreferences.getInstance(context);
			preferences.setAuthKey("");
			preferences.setHashedAccountId("");
		}
	}

	/**
	 * The adapter is built from the context of the first caller. Contexts passed in later calls
	 * are ignored.
	 */
	private static LicenseAdapter getAdapter(Context context) {
		if (adapter == null) {
			Log.d(TAG, "new license adapter");
			adapter = new LicenseAdapter4KDDI(context);
		}
		return adapter;
	}

	public static LicenseAdapter4KDDI.KDDIServices getServices(Context context) {
		// The state is cast to LicenseSnapshot, so the adapter's getState must return that type.
		return ((LicenseSnapshot) getAdapter(context).getState()).getServices();
	}

	/**
	 * Get days between the date stored as activation key and the current date: for a free trial,
	 * the days since activation.
	 * @return -1 if the stored value is not numeric
	 */
	public static long getPrimaryRemainingTime(Context context) {
		final long exceptionValue = -1;
		LicenseSnapshot snapshot = (LicenseSnapshot) getAdapter(context).getState();
		if (!LicenseUtil.isNumeric(snapshot.getActivationKey())) {
			return exceptionValue;
		}
		// The activation key is read as a date in epoch milliseconds.
		long endDate = Long.valueOf(snapshot.getActivationKey());
		Date today = new Date();
		return (long) LicenseUtil.daysBetween(endDate, today.getTime());
	}

	/**
	 * Get days between the date stored as serial number and the current date.
	 * @return -1 if the stored value is not numeric
	 */
	public static long getSecondaryRemainingTime(Context context) {
		final long exceptionValue = -1;
		LicenseSnapshot snapshot = (LicenseSnapshot) getAdapter(context).getState();
		if (!LicenseUtil.isNumeric(snapshot.getSerialNumber())) {
			return exceptionValue;
		}
		// The serial number holds a date in epoch milliseconds, not a serial: for a free trial,
		// the expiry date, so this is the days since expiry.
		long nextCheckDate = Long.valueOf(snapshot.getSerialNumber());
		Date today = new Date();
		return LicenseUtil.daysBetween(nextCheckDate, today.getTime());
	}

	public static long getTimeSinceLastCheck(Context context) {
		// getCheckTime returns -1 when the serial is not numeric, and that -1 is passed straight
		// through. The days are counted from the check time to today.
		if (getCheckTime(context) == -1) {
			return -1;
		}
		final Date today = new Date();
		return LicenseUtil.daysBetween(today.getTime(), getCheckTime(context));
	}

	public static String getDeviceId(Context context) {
		LicensePreferences preferences = LicensePreferences.getInstance(context);
		String id = preferences.getDeviceUniqueId();
		// An id of null, "N/A" or blank is derived again, so an "N/A" id is retried on every call.
		if (null == id || id.equals("N/A") || id.trim().length() == 0) {

			String androidId = (String) Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// An empty ANDROID_ID and this one listed value are stored as "N/A". Any other id is
			// stored as its MD5 digest.
			if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equalsIgnoreCase(androidId)) {
				Log.e(TAG, "Illegal id: " + androidId);
				id = "N/A";
			} else {
				id = Hasher.digest(androidId, "MD5");
			}
			preferences.setDeviceUniqueId(id);
		}
		return id;
	}

	public static long getCheckTime(Context context) {
		LicenseSnapshot snapshot = (LicenseSnapshot) getAdapter(context).getState();
		if (!LicenseUtil.isNumeric(snapshot.getSerialNumber())) {
			return -1;
		}
		return LicenseUtil.parseDayStartMillis(snapshot.getSerialNumber());
	}

	public static FeatureController.FeatureStatus getFeatureStatus(FeatureController.Feature feature, Context context) {
		final Map<FeatureController.Feature, FeatureController.FeatureStatus> map = getAdapter(context).getFeatureStatuses();
		// Features missing from the adapter's map count as DISABLE.
		if (map.containsKey(feature)) {
			return map.get(feature);
		} else {
			return FeatureController.FeatureStatus.DISABLE;
		}
	}

	public static LicenseUtil.Timing getTiming(Context context) {
		// All three values are whole days, so the int casts keep the -1 markers.
		return LicenseUtil.selectTiming((int) getTimeSinceLastCheck(context),
				(int) getPrimaryRemainingTime(context),
				(int) getSecondaryRemainingTime(context));
	}

	public static void resetAdapter(Context context) {
		getAdapter(context).reset();
	}

	/**
	 * Check if this account has gone through the process of auspass before.
	 *
	 * @return true If this account has ever been activated from app. Otherwise false.
	 */
	public static boolean hasLicenseRecord(Context context) {
		return LicensePreferences.getInstance(context).isAuspassActivatedBefore();
	}

	public static String getLicenseKey(Context context) {
		return ((LicenseSnapshot) getAdapter(context).getState()).getActivationKey();
	}

	public static String getLicenseSerial(Context context) {
		return ((LicenseSnapshot) getAdapter(context).getState()).getSerialNumber();
	}

	public static String getMaskedSerial(Context context) {
		return LicenseUtil.previousDay(((LicenseSnapshot) getAdapter(context).getState()).getSerialNumber());
	}

	public static boolean isLicenseActive(Context context) {
		// The license counts as active only when getLowLevel() is 1. At any other level this
		// returns false whatever the adapter says.
		if (GlobalConstraints.getLowLevel() == 1) {
			return getAdapter(context).isActive();
		} else {
			return false;
		}
	}

	@Deprecated
	public static boolean isBackgroundRestricted(NetworkJobManager backgroundFetchingJobManager) {
		final Context applicationContext = BaseApplication.getInstance().getApplicationContext();
		final boolean customerLicenseExist = isLicenseActive(applicationContext);

		return !customerLicenseExist;
	}

	/**
	 * Checks if the license is already expired
	 */
	public static boolean isLicenseExpired(Context context) {
		LicenseSnapshot snapshot = (LicenseSnapshot) getAdapter(context).getState();

		return LicenseUtil.isExpired(snapshot.getSerialNumber());
	}

	public static void setServices(Context context, KDDIServices services) {
		getAdapter(context).execute(new LicenseSnapshot(services, null, null));
	}

	public static KDDIServices getService(Context context) {
		return getServices(context);
	}

	public static void setService(Context context, KDDIServices services) {
		setServices(context, services);
	}

	/**
	 * No license in force: no service or an expired free trial. It is the check isLicenseActive
	 * makes, whose callers read true as expired.
	 */
	public static boolean isExpired(Context context) {
		return isLicenseActive(context);
	}

	public static boolean isFreeTrialExpired(Context context) {
		return getServices(context) == KDDIServices.FREE_TRIAL && isLicenseExpired(context);
	}

	/**
	 * No service grants a license on this device, or its free trial has expired.
	 */
	public static boolean isUnlicensed(Context context) {
		return getServices(context) == KDDIServices.NONE || isLicenseActive(context);
	}

	public static String getDeviceUniqueId(Context context) {
		return getDeviceId(context);
	}

	/**
	 * Dispatch an action to license adapter
	 * @param args the context, followed by the arguments passed to the adapter.
	 * @return the adapter's result.
	 */
	public static Object dispatch(Object... args) {
		// args[0] must be a Context, so an empty array fails here. Only the remaining arguments
		// reach the adapter.
		Context context = (Context) args[0];
		Object[] args2 = new Object[args.length - 1];
		System.arraycopy(args, 1, args2, 0, args2.length);
		return getAdapter(context).execute(args2);
	}
}
