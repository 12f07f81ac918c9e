package com.pelsavio.tmmssuite.consumer.appreport.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelsavio.tmmssuite.wtp.provider.WtpProvider;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;

import app.report.ReportDataManager;
import app.scanhistory.EvrivoScanHistory;
import app.scanhistory.ScanHistoryStore;
import app.scanhistory.ScanLogDatabase;
import app.wtp.store.HistoryRecords;

/**
 * Scan, block and launch records of the tests' own, written on chosen days through the app's own
 * stores: today's through their insert calls (which stamp the current time), earlier days' as
 * the same rows with the time of that day.
 */
public final class ReportRecords {
    public static final long DAY = 86400000L;

    private ReportRecords() {
    }

    /** Midnight starting today, local time. */
    public static long todayStart() {
        return noonDaysAgo(0) - DAY / 2;
    }

    /** Noon of the day that lies daysAgo days before today, local time. */
    public static long noonDaysAgo(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() - daysAgo * DAY;
    }

    /** The stores are process singletons: each test starts them over on its own application. */
    public static void resetStores() throws Exception {
        for (Class<?> c : new Class<?>[] {ScanHistoryStore.class, EvrivoScanHistory.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field f = ReportDataManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** riskType 1 threat scan, 2 privacy scan; scanType 1 real-time, 2 cloud/manual, 3 manual. */
    public static void scan(Context context, int daysAgo, int riskType, int scanType, int scanned, int risks) {
        if (daysAgo == 0) {
            ScanHistoryStore.getInstance(context).insertRecord(riskType, scanType, scanned, risks);
            return;
        }
        scanAt(context, noonDaysAgo(daysAgo), riskType, scanType, scanned, risks);
    }

    public static void scanAt(Context context, long time, int riskType, int scanType, int scanned, int risks) {
        ScanHistoryStore.getInstance(context);
        SQLiteDatabase db = new ScanLogDatabase(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("RiskType", riskType);
        values.put("ScanType", scanType);
        values.put("ScannedFileNum", scanned);
        values.put("RiskFileNum", risks);
        values.put("ScanTime", time);
        db.insert("scan_summary_history", null, values);
    }

    /** A web-protection block; type 0 rating, 2 safe-surf blocked list. */
    public static void block(Context context, int daysAgo, int type, String url) {
        if (daysAgo == 0) {
            HistoryRecords.insertRecord(context, type, url, 1, "3");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("Type", type);
        values.put("URL", url);
        values.put("Category", 1);
        values.put("Level", "3");
        values.put("DateCreated", noonDaysAgo(daysAgo));
        context.getContentResolver().insert(WtpProvider.wtpLogUri, values);
    }

    /** A Pay Guard check of a launched app; appStatus, overlay and wifi non-zero are threats. */
    public static void launch(Context context, int daysAgo, String id, String pkg, int appStatus, int wifiStatus) {
        launch(context, daysAgo, id, pkg, appStatus, 0, wifiStatus);
    }

    public static void launch(Context context, int daysAgo, String id, String pkg, int appStatus, int overlay, int wifiStatus) {
        new ScanLogDatabase(context).insert(id, pkg, "App " + pkg, wifiStatus, appStatus, overlay, "",
                daysAgo == 0 ? System.currentTimeMillis() - 1000 : noonDaysAgo(daysAgo));
    }

    /** Lets the report's background generate finish, then runs what it posted. */
    public static void awaitGenerate(Context context) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 200 && ReportDataManager.getInstance(context).isGenerating(); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }
}
