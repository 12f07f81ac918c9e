/*
 * Reads, writes and prunes rows of the evrivo_scan_history table through one process-wide object
 * that owns its own ScanLogDatabase helper. insert writes a row keyed by its text _id. getAll
 * reads every row, and getRange reads an inclusive CheckDate window through queryRange, newest
 * first. Both turn cursor rows into EvrivoScanRecord objects with readRecord. deleteExpired works
 * out a cutoff, passes it to deleteBefore and logs the count, and ScanLogDatabase's forwarding
 * methods call back into this object.
 */
package app.scanhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.NonNull;

import app.prefs2.ScanPrefs;
import app.util.AppPaths;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps the evrivo_scan_history table in scanlog.db. There is one instance per process, created
 * by the first getInstance call.
 */
public class EvrivoScanHistory {
    private static final String TAG  = "a";
    /**
     * Set by the first getInstance call; every later call returns this object and ignores its
     * Context argument.
     */
    private static EvrivoScanHistory instance;

    private SQLiteOpenHelper dbHelper;
    private Context          context;

    private EvrivoScanHistory(Context context) {
        this.context = context;
        // The helper does not open scanlog.db here; the schema is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        this.dbHelper = new ScanLogDatabase(this.context);
        ScanPrefs.init(this.context);
    }

    public static EvrivoScanHistory getInstance(Context context) {
        if (instance == null) {
            instance = new EvrivoScanHistory(context);
        }
        return instance;
    }

    @NonNull
    private EvrivoScanRecord readRecord(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        String foregroundPackageName = cursor.getString(cursor.getColumnIndex("ForegroundPackageName"));
        String appName = cursor.getString(cursor.getColumnIndex("AppName"));
        int wifiStatus = cursor.getInt(cursor.getColumnIndex("WifiStatus"));
        int appStatus = cursor.getInt(cursor.getColumnIndex("AppStatus"));
        int overlayType = cursor.getInt(cursor.getColumnIndex("OverlayType"));
        String offenderAppName = cursor.getString(cursor.getColumnIndex("OffenderAppName"));
        long checkDate = cursor.getLong(cursor.getColumnIndex("CheckDate"));

        return new EvrivoScanRecord(id, foregroundPackageName, appName, wifiStatus, appStatus, overlayType, offenderAppName, checkDate);
    }

    /**
     * Both bounds are inclusive and rows come newest first: fromTime 1000 and toTime 2000 yields
     * CheckDate 2000, 1500, 1000 in that order, and excludes 999.
     */
    private Cursor queryRange(long fromTime, long toTime) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = "CheckDate >= " + fromTime + " AND " + "CheckDate <= " + toTime;
        return db.query(
            "evrivo_scan_history",
            new String[]{"_id", "ForegroundPackageName", "AppName", "WifiStatus", "AppStatus", "OverlayType",
                "OffenderAppName", "CheckDate"},
            whereClause, null, null, null,
            "CheckDate desc");
    }

    /**
     * Removes rows whose CheckDate is strictly below expireTime and returns how many went; a row
     * exactly at the cutoff stays.
     */
    public int deleteBefore(long expireTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "CheckDate < ?";
        String[] whereArgs = {String.valueOf(expireTime)};
        return db.delete("evrivo_scan_history", whereClause, whereArgs);
    }

    /**
     * The cutoff, a year back, comes from AppPaths.getHistoryCutoffTime(). It is logged to the
     * minute in the default locale and time zone.
     */
    public synchronized int deleteExpired() {
        long expireTime = AppPaths.getHistoryCutoffTime();
        int deletedCount = deleteBefore(expireTime);

        // The date is formatted only for the log line; the delete itself compares raw millisecond
        // values.
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = new Date(expireTime);
        Log.d(TAG, "Deleted " + deletedCount + " record(s) older than " + sdf.format(date));
        return deletedCount;
    }

    /**
     * No ORDER BY, so rows come in whatever order SQLite yields; time order comes only from
     * getRange.
     */
    public List<EvrivoScanRecord> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
            "evrivo_scan_history",
            new String[]{"_id", "ForegroundPackageName", "AppName", "WifiStatus", "AppStatus", "OverlayType",
                "OffenderAppName", "CheckDate"},
            null, null, null, null, null);
        List<EvrivoScanRecord> scanRecords = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            scanRecords.add(readRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return scanRecords;
    }

    /**
     * An empty list comes back, with any cursor closed, when the query gives no cursor or no rows.
     */
    public List<EvrivoScanRecord> getRange(long fromTime, long toTime) {
        Cursor cursor = queryRange(fromTime, toTime);
        List<EvrivoScanRecord> scanRecords = new ArrayList<>();
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return scanRecords;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            scanRecords.add(readRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return scanRecords;
    }

    /**
     * Returns the new row id, or -1 if SQLite reports an error. Because _id is a TEXT primary key,
     * a second call with the same id replaces the old row instead of failing.
     */
    public synchronized long insert(String id, String foregroundPackageName, String appName, int wifiStatus, int appStatus, int overlayType, String offenderAppName, long checkDate) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("ForegroundPackageName", foregroundPackageName);
        values.put("AppName", appName);
        values.put("WifiStatus", wifiStatus);
        values.put("AppStatus", appStatus);
        values.put("OverlayType", overlayType);
        values.put("OffenderAppName", offenderAppName);
        values.put("CheckDate", checkDate);
        return db.replace("evrivo_scan_history", null, values);
    }
}
