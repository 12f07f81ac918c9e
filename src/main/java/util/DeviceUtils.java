package util;

import android.content.Context;

import com.pelsavio.tmmssuite.consumer.service.TmmsBootReceiver;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import app.parentalcontrol.ParentalControlPrefs;
import app.prefs2.AppPrefs;
import guard.GuardSettings;

/**
 * The protection switches that the security report reads and turns back on: real-time virus scan,
 * real-time privacy check, web protection (safe surfing) and Pay Guard.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isRealtimeScanEnabled(Context context) {
        return AppPrefs.getInstance(context).isRtScan();
    }

    /** Turns real-time scan on and restarts the services that follow it, as its own switch does. */
    public static void enableRealtimeScan(Context context) {
        AppPrefs.getInstance(context).setRtScan(true);
        TmmsBootReceiver.initService(context, NetworkJobManager.getInstance(context));
    }

    public static boolean isPrivacyCheckEnabled(Context context) {
        return AppPrefs.getInstance(context).isPrivacyRtScan();
    }

    /** Turns the real-time privacy check of installed apps on. */
    public static void enablePrivacyCheck(Context context) {
        AppPrefs.getInstance(context).setPrivacyRtScan(true);
    }

    /** Whether web protection is part of this product and licence. */
    public static boolean isWebThreatSupported() {
        return FeatureController.isFeatureEnabled(BaseApplication.getInstance(),
                FeatureController.Feature.SURF_SECURITY);
    }

    /** The safe-surfing switch of web protection. */
    public static boolean isBrowsingEnabled() {
        return ParentalControlPrefs.getInstance().get(ParentalControlPrefs.wrsStatus);
    }

    public static void enableBrowsing() {
        ParentalControlPrefs.getInstance().put(ParentalControlPrefs.wrsStatus, true);
    }

    public static void enableEvriVo(Context context) {
        GuardSettings.getInstance(context).setValue(GuardSettings.KEY_EVRIVO_ENABLED, Boolean.TRUE);
    }
}
