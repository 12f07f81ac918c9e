/*
 * Starts a full threat scan when the app is licensed. On Android S and later it schedules
 * ThreatScanWork; earlier it starts the shared ScanThread after clearing stored results.
 */
package app.realtime;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.background.work.ThreatScanWork;
import com.pelsavio.tmmssuite.background.work.TmmsBaseWork;
import com.pelsavio.tmmssuite.license.LicenseManager;

import app.scan.ScanResultDb;
import app.util2.LogTag;

public class FullScanLauncher {
    private static final String TAG = LogTag.buildTag(FullScanLauncher.class);

    public static void runFullScan(Context context) {
        if (LicenseManager.isUnlicensed(context)) {
            Log.i(TAG, "No license, return");
            return;
        }
        Log.i(TAG, "Do full scan now");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            TmmsBaseWork.initialize(context);
            ThreatScanWork.scheduleThreatScan(context);
        } else {
            Thread thread = ScanThread.getOrCreate(context, 3);
            // Only a thread that is not yet alive is started; clearing results and setting the
            // scanning flag come first, so a scan in progress is left alone.
            if (thread != null && !thread.isAlive()) {
                ScanResultDb.getInstance(context).clearAll();
                ScanThread.setScanning(true);
                try {
                    // Thread.start throws IllegalThreadStateException for a thread already started
                    // once; that is caught and printed here.
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
