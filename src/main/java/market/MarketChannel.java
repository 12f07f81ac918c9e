/*
 * Works out where the app was installed from for callers of getType. It checks the system flag
 * first, then the installer package name that the package manager reports.
 */
package market;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

/**
 * Where the app was installed from: 0 unknown (sideloaded), 1 au Market, 2 Google Play,
 * 3 pre-installed on the device.
 */
public final class MarketChannel {

    public static final int UNKNOWN = 0;
    public static final int AU_MARKET = 1;
    public static final int GOOGLE_PLAY = 2;
    public static final int PRELOAD = 3;

    private static final String AU_MARKET_PACKAGE = "com.kddi.market";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private MarketChannel() {
    }

    @SuppressWarnings("deprecation")
    public static int getType() {
        Context context = BaseApplication.getInstance().getApplicationContext();
        // The system flag is checked before the installer name, so a system app always reports
        // PRELOAD, whatever installed it.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return PRELOAD;
        }
        // The installer name may be null for a sideloaded install; neither equals check then
        // matches, and the result falls through to UNKNOWN.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (AU_MARKET_PACKAGE.equals(installer)) {
            return AU_MARKET;
        }
        if (PLAY_STORE_PACKAGE.equals(installer)) {
            return GOOGLE_PLAY;
        }
        return UNKNOWN;
    }
}
