/*
 * Static helpers for scan bookkeeping. They keep a per-mode status string in the SCAN_AU_SHARED
 * preferences, which tryStartScan sets to Running and resetScanStatus turns to Quit, and they find
 * the external storage roots. Realtime and manual scans each use their own key, so one mode's
 * status does not affect the other.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

import app.update.pattern.PatternUpdater;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanUtils {
    public static void resetScanStatus(boolean realtime) {
        final Context app = BaseApplication.getInstance().getApplicationContext();
        final SharedPreferences preferences = app.getSharedPreferences("SCAN_AU_SHARED", 0);
        // A missing key reads as N/A, which is left unchanged; only Running is rewritten.
        String key = realtime ? "KEY_REALTIME_SCAN_STATUS" : "KEY_MANUAL_SCAN_STATUS";
        String status = preferences.getString(key, "N/A");
        Log.debug((realtime ? "Realtime " : "Manual ") + "Scan_status is " + status);
        if (status.equals("Running")) {
            Log.debug("It's running status, reset it now");
            SharedPreferences.Editor editor = preferences.edit();
            key = realtime ? "KEY_REALTIME_SCAN_STATUS" : "KEY_MANUAL_SCAN_STATUS";
            editor.putString(key, "Quit");
            editor.commit();
        }
    }

    public static List<String> getExternalStorageRoots(Context ctx){
        List<String> list = new ArrayList<String>();
        // Entries can be null for unavailable storage. A null entry falls back to the second entry
        // when there is one.
        File[] caches = ctx.getExternalCacheDirs();
        for (File cache : caches) {
            String dir = null;
            if (cache != null && cache.getPath() != null) {
                // Keeps the part before /Android/data, so /storage/X/Android/data/app/cache
                // becomes /storage/X; duplicates are dropped below.
                dir = cache.getPath().split("/Android/data")[0];
            } else if (caches.length > 1) {
                cache = caches[1];
                if (cache != null) {
                    dir = cache.getPath().split("/Android/data")[0];
                }
            }
            if (dir != null && !list.contains(dir)) {
                list.add(dir);
            }
        }
        return list;
    }

    public static boolean tryStartScan(boolean realtime) {
        Context app = BaseApplication.getInstance().getApplicationContext();

        // check with Pattern Update
        if (PatternUpdater.getInstance().isUpdating()) {
            Log.warn("AU is running when we want to start scan, quit scan");
            return true;
        }
        SharedPreferences preferences = app.getSharedPreferences("SCAN_AU_SHARED", 0);
        SharedPreferences.Editor editor = preferences.edit();
        String key = realtime ? "KEY_REALTIME_SCAN_STATUS" : "KEY_MANUAL_SCAN_STATUS";
        editor.putString(key, "Running");
        editor.commit();
        return false;
    }
}
