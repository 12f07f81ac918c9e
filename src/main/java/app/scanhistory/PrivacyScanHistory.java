/*
 * Stores and reads privacy scan results in the privacy_scan_history2 table of scanlog.db through
 * one process-wide object with its own ScanLogDatabase helper. insert writes rows. They are read
 * newest first by scanTime, either as a cursor over all rows (queryAll, which count also uses), as
 * ScanEntry objects for a time window, or by _id. Rows are deleted by list position, by age or all
 * at once. Each instance method is synchronized on this object.
 */
package app.scanhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.util.AppPaths;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrivacyScanHistory {
    private static final String TAG = "e";
    private static PrivacyScanHistory instance;

    private SQLiteOpenHelper dbHelper;

    private PrivacyScanHistory(Context context) {
        this.dbHelper = new ScanLogDatabase(context);
    }

    public static PrivacyScanHistory getInstance(Context context) {
        if (instance == null) {
            instance = new PrivacyScanHistory(context);
        }
        return instance;
    }

    public synchronized void clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from privacy_scan_history2");
    }

    // ids are row positions in the list sorted by scan time, newest first
    public synchronized void deleteByIds(Integer[] ids) {
        // A null or empty array returns before the database is opened.
        if (ids == null || ids.length <= 0) {
            return;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Uses the same scanTime desc order as queryAll, so positions taken from that list land on
        // the same rows.
        Cursor cursor = db.query("privacy_scan_history2",
            new String[]{"_id"},
            null, null, null, null,
            "scanTime desc");

        if (cursor == null) {
            return;
        }
        try {
        // Every position is mapped to its _id before any delete runs, so removing one row cannot
        // shift what a later position points to: ids {0, 2} over rows with _id 7, 5, 9 deletes 7
        // and 9.
        int[] pos = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            cursor.moveToPosition(ids[i]);
            pos[i] = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        for (int v : pos) {
            db.execSQL("delete from privacy_scan_history2 where _id=?",
                new Integer[]{v});
        }
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes rows whose scanTime is strictly below the cutoff, a year back, from
     * AppPaths.getHistoryCutoffTime().
     * Returns and logs the count.
     */
    public synchronized int deleteExpired() {
        long expireTime = AppPaths.getHistoryCutoffTime();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "scanTime < ?";
        String[] whereArgs = {String.valueOf(expireTime)};
        // Returns the number of rows removed; a row exactly at the cutoff is kept.
        int deletedCount = db.delete("privacy_scan_history2", whereClause, whereArgs);

        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = new Date(expireTime);
        Log.d(TAG, "Deleted " + deletedCount + " record(s) older than " + sdf.format(date));
        return deletedCount;
    }

    /**
     * Returns the row count from queryAll, or 0 if that query throws or gives no cursor.
     */
    public synchronized int count() {
        Cursor cursor = null;
        try {
            cursor = queryAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    public synchronized List<ScanEntry> getRange(long fromTime, long toTime) {
        List<ScanEntry> scanEntries = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        // Both ends are inclusive; the bounds are written into the SQL text rather than bound as
        // arguments.
        String whereClause = " scanTime >= " + fromTime
            + " AND "
            + "scanTime <= " + toTime;

        Cursor cursor = sqLiteDatabase.query("privacy_scan_history2",
            new String[]{"_id", "PackageName", "AppName", "fileLocate", "scanTime", "MarsLeak",
                "MarsPrivacyRiskLevel", "Type", "ScanType"},
            whereClause, null, null, null,
            "scanTime desc");
        // On an empty result moveToFirst fails, isAfterLast is already true and an empty list is
        // returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            scanEntries.add(new ScanEntry(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("PackageName")),
                cursor.getString(cursor.getColumnIndex("AppName")),
                cursor.getString(cursor.getColumnIndex("fileLocate")),
                cursor.getLong(cursor.getColumnIndex("scanTime")),
                cursor.getString(cursor.getColumnIndex("MarsLeak")),
                cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel")),
                cursor.getString(cursor.getColumnIndex("Type")),
                cursor.getString(cursor.getColumnIndex("ScanType"))

            ));
            cursor.moveToNext();
        }
        cursor.close();
        return scanEntries;
    }

    /**
     * With no _id supplied, replace adds a new row and returns its row id, or -1 on error.
     */
    public synchronized long insert(String packageName, String appName, String fileLocate, long scanTime,
                                    String MarsLeak, int MarsPrivacyRiskLevel, String type, String scanType) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PackageName", packageName);
        values.put("AppName", appName);
        values.put("fileLocate", fileLocate);
        values.put("scanTime", scanTime);
        values.put("MarsLeak", MarsLeak);
        values.put("MarsPrivacyRiskLevel", MarsPrivacyRiskLevel);
        values.put("Type", type);
        values.put("ScanType", scanType);
        return db.replace("privacy_scan_history2", null, values);
    }

    /**
     * The caller must close the cursor; its row order is what deleteByIds positions refer to.
     */
    public synchronized Cursor queryAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query("privacy_scan_history2",
            new String[]{"_id", "PackageName", "AppName", "fileLocate", "scanTime", "MarsLeak",
                "MarsPrivacyRiskLevel", "Type", "ScanType"},
            null, null, null, null,
            "scanTime desc");
    }

    /**
     * Matches at most one row, since _id is the primary key; the caller must close the cursor.
     */
    public synchronized Cursor queryById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(id)};
        return db.query("privacy_scan_history2",
            new String[]{"_id", "PackageName", "AppName", "fileLocate", "scanTime", "MarsLeak",
                "MarsPrivacyRiskLevel", "Type", "ScanType"},
            whereClause, whereArgs, null, null,
            "scanTime desc");
    }

}
