/*
 * Keeps a history of scan summaries in the scan_summary_history table, reached through one lazily
 * created instance. Each insert stamps its row with the current time in milliseconds. Reads filter
 * on RiskType and, optionally, a ScanTime window, and sort newest first. Their rows become
 * ScanRecord lists or summed counts. getRecords and the two sum methods close the cursor on both
 * the empty and the filled path. The public methods that touch the database are synchronized on
 * the shared instance.
 */
package app.scanhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.prefs2.ScanPrefs;
import app.util.AppPaths;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScanHistoryStore {

  private static final String TAG = "i";
  private static ScanHistoryStore instance;
  private SQLiteOpenHelper dbHelper;
  /**
   * Read once from ScanPrefs at construction. Nothing in this class updates it afterwards, so
   * getLastUpdateTime always returns that start time.
   */
  private long lastUpdateTime = 0L;
  private Context context;
  
  private ScanHistoryStore(Context context) {
    this.context = context;
    dbHelper = new ScanLogDatabase(this.context);
    // ScanPrefs is initialised with the context before its start time is read on the next line.
    ScanPrefs.init(this.context);
    lastUpdateTime = ScanPrefs.getScanRecordStartTime();
  }
  
  /**
   * Creates the instance on the first call only. The context passed then is kept for the life of
   * the instance, and contexts passed later are ignored.
   */
  public static ScanHistoryStore getInstance(Context context) {
    if (instance == null) {
      instance = new ScanHistoryStore(context);
    }
    return instance;
  }

  /**
   * Returns an open cursor over every record of the given RiskType with no time limit; the caller
   * must close it.
   */
  public synchronized Cursor queryByType(int scanType) {
    return queryRecordsByType(scanType, false);
  }
  
  /**
   * Both time bounds are inclusive. The scanType argument is matched against the RiskType column,
   * not ScanType.
   */
  private Cursor queryRiskRecords(int scanType, long startTimeMillis, long endTimeMillis) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    final String whereTimeString = " AND ScanTime >= " + startTimeMillis
          + " AND ScanTime <= " + endTimeMillis;
    final String whereClause = "RiskType = " + scanType + whereTimeString;
    return db.query("scan_summary_history", new String[] {
        "_id",
        "RiskType", "ScanType",
        "ScannedFileNum", "RiskFileNum",
        "ScanTime" }, whereClause, null, null, null,
        "ScanTime desc");
  }
  
  // When reset1yearData is set, only records from the last 365 days are returned.
  private Cursor queryRecordsByType(int riskType, boolean reset1yearData) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    long nowMs = new Date().getTime();
    // 31536000000 ms is 365 × 24 × 3600 × 1000, so the window runs from 365 days before now up to
    // now, with both ends included.
    final String timeClause = (reset1yearData ? " AND "
        + "ScanTime" + " >= "
        + String.valueOf(nowMs - 31536000000L) + " AND "
        + "ScanTime" + " <= "
        + String.valueOf(nowMs) : "");
    return db
        .query(
            "scan_summary_history",
            new String[] { "_id",
                "RiskType",
                "ScanType",
                "ScannedFileNum",
                "RiskFileNum",
                "ScanTime" },
            "RiskType" + " = " + String.valueOf(riskType)
                + timeClause, null, null, null,
            "ScanTime" + " desc");
  }
  
  public synchronized long insertRecord(int riskType, int scanType, int scannedFileNum,
      int riskFileNum) {
    ContentValues values = new ContentValues();
    values.put("RiskType", riskType);
    values.put("ScanType", scanType);
    values.put("ScannedFileNum", scannedFileNum);
    values.put("RiskFileNum", riskFileNum);
    long nowTimeMs = new Date().getTime();
    values.put("ScanTime", nowTimeMs);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // replace inserts the row, or replaces an existing one on a constraint conflict, and returns
    // the new row id or -1 on error.
    return db.replace("scan_summary_history", null, values);
  }

  public long getLastUpdateTime() {
    return lastUpdateTime;
  }

  public synchronized List<ScanRecord> getRecords(int riskType, long startTimeMillis,
      long endTimeMillis) {
    // The riskType argument is copied into every ScanRecord rather than read from the row; the
    // query filters on that same value. An empty or null result gives an empty list, not null.
    Cursor cursor = queryRiskRecords(riskType, startTimeMillis, endTimeMillis);
    List<ScanRecord> records = new ArrayList<>();
    if (cursor == null || cursor.getCount() == 0) {
      if (cursor != null) {
        cursor.close();
      }
      return records;
    }
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      ScanRecord record = new ScanRecord(
          cursor.getInt(cursor.getColumnIndex("_id")),
          cursor.getInt(cursor.getColumnIndex("ScannedFileNum")),
          cursor.getInt(cursor.getColumnIndex("RiskFileNum")),
          riskType,
          cursor.getLong(cursor.getColumnIndex("ScanTime")),
          cursor.getInt(cursor.getColumnIndex("ScanType")));
      records.add(record);
    }
    cursor.close();
    return records;
  }
  
  public synchronized int sumScannedFiles(int riskType, boolean reset1yearData) {
    Cursor cursor = queryRecordsByType(riskType, reset1yearData);
    int scannedNumSum = 0;
    // A null or empty cursor gives 0, and the cursor is closed first if it exists.
    if (cursor == null || cursor.getCount() == 0) {
      if (cursor != null) {
        cursor.close();
      }
      return 0;
    }
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      scannedNumSum += cursor.getInt(cursor
          .getColumnIndex("ScannedFileNum"));
    }
    cursor.close();
    return scannedNumSum;
  }

  /**
   * Same walk as sumScannedFiles, but adds up the RiskFileNum column. When reset1yearData is set,
   * only the last 365 days count.
   */
  public synchronized int sumRiskFiles(int riskType, boolean reset1yearData) {
    Cursor cursor = queryRecordsByType(riskType, reset1yearData);
    int riskNumSum = 0;
    if (cursor == null || cursor.getCount() == 0) {
      if (cursor != null) {
        cursor.close();
      }
      return 0;
    }
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      riskNumSum += cursor.getInt(cursor.getColumnIndex("RiskFileNum"));
    }
    cursor.close();
    return riskNumSum;
  }
  
  public synchronized int deleteOldRecords() {
    long deltaTimeMs = AppPaths.getHistoryCutoffTime();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Removes rows whose ScanTime is strictly earlier than the cutoff from AppPaths, so a row
    // stamped exactly at the cutoff stays. The count is then logged with the cutoff shown as local
    // date and time.
    int delNum = db.delete("scan_summary_history", "ScanTime" + " < ?",
        new String[]{String.valueOf(deltaTimeMs)});
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    Log.d(TAG, "Deleted " + delNum + " record(s) older than " + sdf.format(new Date(deltaTimeMs)));
    return delNum;
  }
}
