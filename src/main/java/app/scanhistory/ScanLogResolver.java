/*
 * Static helpers that read and write scan log rows through the ContentResolver at
 * ScanDbProvider.scanLogUri instead of opening the database. The column names they use match the
 * TMScanLog table in ScanLogDatabase. Every method but insert returns 0, null or an empty list
 * when the Context is null. getRange splits each row's pipe-separated Result into a
 * ScanResultRecord.
 */
package app.scanhistory;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.db.ScanDbProvider;

import app.util.AppPaths;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScanLogResolver {
    private static final String TAG = "f";

    public static int clearAll(Context context) {
        if (context == null) {
            return 0;
        }
        ContentResolver resolver = context.getContentResolver();
        int rowsAffected = 0;
        if (resolver != null) {
            // A null selection asks the provider to delete every row behind the URI; the count it
            // reports is returned.
            rowsAffected = resolver.delete(ScanDbProvider.scanLogUri, null, null);
        }
        return rowsAffected;
    }

    public static int deleteById(Context context, int id) {
        if (context == null) {
            return 0;
        }
        ContentResolver resolver = context.getContentResolver();
        int rowsAffected = 0;
        if (resolver != null) {
            Uri uri = ScanDbProvider.scanLogUri;
            // The id goes into the selection text, so id 12 gives "_id=12".
            String orgSel = "_id=" + String.valueOf(id);
            rowsAffected = resolver.delete(uri, orgSel, null);
        } else {
            rowsAffected = 0;
        }
        return rowsAffected;
    }

    public static int deleteExpired(Context context) {
        if (context == null) {
            return 0;
        }
        // Uses the log cutoff, not the history cutoff used by the history tables.
        long expireTime = AppPaths.getLogCutoffTime();
        ContentResolver resolver = context.getContentResolver();
        int rowsAffected = 0;
        if (resolver != null) {
            Uri uri = ScanDbProvider.scanLogUri;
            String whereClause = "DateCreated < ?";
            String[] whereArgs = {String.valueOf(expireTime)};
            // Rows strictly older than the cutoff are removed; when there is no resolver the log
            // still runs and reports 0.
            rowsAffected = resolver.delete(uri, whereClause, whereArgs);
        }

        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = new Date(expireTime);
        Log.d(TAG, "Deleted " + rowsAffected + " record(s) older than " + sdf.format(date));
        return rowsAffected;
    }

    /**
     * The caller must close the cursor; null when the Context or resolver is null.
     */
    public static Cursor queryAll(Context context) {
        if (context == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        if (resolver != null) {
            Uri uri = ScanDbProvider.scanLogUri;
            String[] projection = {"_id", "Type", "Result", "InstallType", "DateCreated"};
            cursor = resolver.query(uri, projection, null, null, "DateCreated desc");
        }
        return cursor;
    }

    public static List<ScanResultRecord> getRange(Context context, long startTime, long endTime) {
        List<ScanResultRecord> fileScanResults = new ArrayList<>();
        if (context == null) {
            return fileScanResults;
        }
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            Uri uri = ScanDbProvider.scanLogUri;
            String selection = " DateCreated >= " + startTime
                + " AND "
                + "DateCreated <= " + endTime;


            Cursor cursor = resolver.query(uri,
                new String[]{"_id", "Type", "Result", "DateCreated",
                    "InstallType"}, selection, null, "DateCreated desc");

            try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String result = cursor.getString(cursor.getColumnIndex("Result"));
                // Result is stored as "fileLocate|packageName|...|result"
                String resultArr[] = result.split("\\|");
                fileScanResults.add(new ScanResultRecord(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    resultArr[1],
                    cursor.getInt(cursor.getColumnIndex("InstallType")),
                    cursor.getLong(cursor.getColumnIndex("DateCreated")),
                    cursor.getInt(cursor.getColumnIndex("Type")),
                    resultArr[0],
                    resultArr[resultArr.length - 1]
                ));
                cursor.moveToNext();
            }
            } finally {
                // The finally closes the cursor even when reading or parsing a row throws.
                cursor.close();
            }
        }
        return fileScanResults;
    }

    /**
     * Stamps DateCreated with the current time in milliseconds. Returns true whenever a resolver
     * was found, without looking at what resolver.insert returned.
     */
    public static boolean insert(Context context, int type, String result, int installType) {
        ContentResolver resolver = context.getContentResolver();
        boolean isInsert = false;
        if (resolver != null) {
            isInsert = true;
            Uri uri = ScanDbProvider.scanLogUri;
            ContentValues values = new ContentValues();
            values.put("Type", Integer.valueOf(type));
            values.put("Result", result);
            values.put("DateCreated", Long.valueOf(new Date().getTime()));
            values.put("InstallType", installType);
            resolver.insert(uri, values);
        }
        return isInsert;
    }
}
