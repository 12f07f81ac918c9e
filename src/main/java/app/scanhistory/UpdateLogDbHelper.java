/*
 * Opens the updatelog.db database at schema version 1. When the database is first created, it adds
 * the TMUpdateLog table with an integer key, a required Type, a text Result and an integer
 * DateCreated.
 */
package app.scanhistory;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UpdateLogDbHelper extends SQLiteOpenHelper {

  private static final int DATABASE_VERSION = 1;
  private static final String DATABASE_NAME = "updatelog.db";

  public UpdateLogDbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Returns false for a null database or when the statement throws SQLException, and true
   * otherwise. Because of IF NOT EXISTS, a second call on an existing table succeeds without
   * changing it.
   */
  public boolean createTable(SQLiteDatabase db) {
    if (db == null) {
      return false;
    }
    boolean ret = false;
    try {
      db.execSQL("CREATE TABLE IF NOT EXISTS TMUpdateLog ("
          + "_id INTEGER PRIMARY KEY, "
          + "Type INTEGER NOT NULL, "
          + "Result TEXT, "
          + "DateCreated INTEGER );");
      ret = true;
    } catch (SQLException e) {
      ret = false;
    }
    return ret;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    if (db == null) {
      return;
    }
    // The boolean result is ignored, so a failed creation goes unreported here.
    createTable(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
