package network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import app.util2.LogTag;

/**
 * Reports Data Saver state for the active network. Both checks always return false below API 24
 * (N), where getRestrictBackgroundStatus is not available.
 */
public class DataSaverChecker {

    private static DataSaverChecker instance;
    private static final String tag = LogTag.buildTag( DataSaverChecker.class );
    private int apiLevel;

    public DataSaverChecker(int apiLevel) {
        this.apiLevel = apiLevel;
    }

    /**
     * Only the apiLevel of the first call is kept; later calls get the same instance whatever
     * level they pass.
     */
    public static synchronized DataSaverChecker getInstance( int apiLevel ) {
        if ( instance == null ) {
            instance = new DataSaverChecker( apiLevel );
        }
        return instance;
    }

    /**
     * To check if data saver is turned on or not and also the network is metered or not.
     * @return true if network is metered and data save restricted background network.
     */
    @TargetApi(24)
    public boolean isDataSaverOnMetered(@NonNull Context context) {
        if ( apiLevel < Build.VERSION_CODES.N ) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMetered = connectivityManager.isActiveNetworkMetered();
        Log.d( tag, "Network is metered: " + isMetered );
        int status = connectivityManager.getRestrictBackgroundStatus();
        // Any status other than DISABLED counts, so WHITELISTED (this app exempted) still reads as
        // Data Saver on.
        boolean isDataSaver = status != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED;
        Log.d( tag, "DataSaver: " + isDataSaver + ", status: " + status );

        return isDataSaver && isMetered;
    }

    /**
     * To check if data saver is turned on or not, network is metered or not,
     * and the background network is restricted or not.
     * @return true if network is metered and background (data) network is restricted by user.
     */
    @TargetApi(24)
    public boolean isBackgroundRestrictedOnMetered(@NonNull Context context) {
        if ( apiLevel < Build.VERSION_CODES.N ) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMetered = connectivityManager.isActiveNetworkMetered();
        Log.d( tag, "Network is metered: " + isMetered );
        int status = connectivityManager.getRestrictBackgroundStatus();
        // Only ENABLED counts; WHITELISTED gives false here, unlike in isDataSaverOnMetered.
        boolean isBgRestricted = status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        Log.d( tag, "Background network is restricted: " + isBgRestricted + ", status: " + status );

        return isMetered && isBgRestricted;
    }
}
