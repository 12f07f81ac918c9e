/*
 * Opens the SQLite file holding the marsquerycache table through a lazily created, process-wide
 * singleton built on the application context. The table maps a file's identity (name, version
 * code, size, last-modified time) to a key string. Any schema version change drops and recreates
 * the table, which loses all cached rows.
 */
package scancache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

/**
 * Database caching the signature key of scanned files.
 */
public class QueryCacheHelper extends SQLiteOpenHelper {

  private static SQLiteOpenHelper instance;

  private QueryCacheHelper(Context context) {
    super(context, "marsquerycache.dat", null, 701);
  }

  /**
   * The method is synchronized, so concurrent first calls still create a single helper.
   */
  public static synchronized SQLiteOpenHelper getInstance() {
    if(instance == null) {
      instance = new QueryCacheHelper(BaseApplication.getInstance().getApplicationContext());
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The four identity columns together form the primary key, so a second insert with the same
    // values is rejected rather than added.
    String createTable = "CREATE TABLE IF NOT EXISTS marsquerycache("
                         + "name TEXT NOT NULL,version_code"
                         + " INTEGER NOT NULL,file_size"
                         + " INTEGER NOT NULL,last_modified"
                         + " INTEGER NOT NULL,"
                         + "key TEXT, "
                         + "primary key (name,version_code,"
                         + "file_size,"
                         + "last_modified)" + ");";
    db.execSQL(createTable);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS marsquerycache");
    onCreate(db);
  }

  public static void beginSqlTransaction(SQLiteDatabase db) {
    db.execSQL("BEGIN TRANSACTION;");
  }

  public static void commitSqlTransaction(SQLiteDatabase db) {
    db.execSQL("COMMIT TRANSACTION;");
  }
}
