/*
 * Static helpers that read, add and delete update log rows through the content resolver at
 * UpdateDbProvider.updateLogUri, using the Type, Result and DateCreated columns. With a null
 * context or a null resolver they return null, 0 or false and leave the data alone. Each insert
 * stores a status text derived from the error code, plus the current time in milliseconds, and
 * also reports the update to the tracker.
 */
package app.scanhistory;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.db.UpdateDbProvider;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import update.UpdateManager;

public class UpdateLogStore {

  private static final String TAG = "k";
  
  public static Cursor queryAllLogs(Context context) {
    if (context == null) {
      return null;
    }
    Cursor cursor = null;
    ContentResolver cr = context.getContentResolver();
    if (cr != null) {
      // Rows come back newest first; the caller owns the returned cursor and must close it.
      cursor = cr.query(UpdateDbProvider.updateLogUri, new String[] {
          "_id", "Type", "Result",
          "DateCreated" }, null, null, "DateCreated" + " desc");
    }
    return cursor;
  }
  
  public static int deleteLogById(Context context, int id) {
    if (context == null) {
      return 0;
    }
    int ret = 0;
    ContentResolver cr = context.getContentResolver();
    if (cr != null) {
      // The id is written straight into the selection, so at most the row with that _id is
      // removed; the deleted count is returned.
      ret = cr.delete(UpdateDbProvider.updateLogUri, "_id" + "=" + id, null);
    }
    return ret;
  }
  
  public static int deleteLogsOlderThanYear(Context context) {
    if (context == null) {
      return 0;
    } 
    // Calendar arithmetic moves the cutoff back one calendar year to the same date and time, not
    // by a fixed number of days.
    Calendar deltaTime = Calendar.getInstance();
    deltaTime.add(Calendar.YEAR, -1);
    long deltaTimeMs = deltaTime.getTimeInMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    int delNum = 0;
    ContentResolver cr = context.getContentResolver();
    if (cr != null) {
      // Rows strictly older than the cutoff are deleted; the cutoff is passed in milliseconds as a
      // bound argument.
      delNum = cr.delete(UpdateDbProvider.updateLogUri, "DateCreated" + " < ?", 
          new String[]{String.valueOf(deltaTimeMs)});
    }
    Log.d(TAG, "Deleted " + delNum + " record(s) older than " + sdf.format(deltaTime.getTime()));
    return delNum;
  }
  
  public static int deleteAllLogs(Context context) {
    if (context == null) {
      return 0;
    }
    int ret = 0;
    ContentResolver cr = context.getContentResolver();
    if (cr != null) {
      // A null selection deletes every row the provider exposes at this URI.
      ret = cr.delete(UpdateDbProvider.updateLogUri, null, null);
    }
    return ret;
  }
  
  public static boolean insertLog(Context context, int type, int errorCode) {
    if (context == null) {
      return false;
    }
    String updateResult = UpdateManager.getStatusText(context, errorCode);
    boolean ret = false;
    ContentResolver cr = context.getContentResolver();
    if (cr != null) {
      ContentValues values = new ContentValues();
      values.put("Type", type);
      values.put("Result", updateResult);
      values.put("DateCreated", new Date().getTime());
      cr.insert(UpdateDbProvider.updateLogUri,values);
      // true means the insert was issued, not that a row was stored; the insert's result is not
      // checked.
      ret = true;
    }
    // The tracker is notified even when no resolver was available.
    FireBaseTracker.getInstance(context).logPatternUpdated(type, errorCode);
    return ret;
  }
}
