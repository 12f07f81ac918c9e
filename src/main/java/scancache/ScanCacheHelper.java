/*
 * Opens the scannedapplist SQLite table through a lazily created singleton on the application
 * context. The table records each scanned package or file with its malware verdict, pattern
 * version and scan time. A version change drops and recreates the table, and resetDatabase uses
 * the same path to empty it on demand. The transaction helpers issue raw BEGIN and COMMIT
 * statements on a database the caller supplies.
 */
package scancache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

public class ScanCacheHelper extends SQLiteOpenHelper {
  private static SQLiteOpenHelper instance;

  private ScanCacheHelper(Context context) {
    super(context, "scannedapp.dat", null, 701);
  }

  public static synchronized SQLiteOpenHelper getInstance() {
    if(instance == null) {
      instance = new ScanCacheHelper(BaseApplication.getInstance().getApplicationContext());
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.info("creating VSAPI scan cache DB.");
    // The primary key covers name, version code, size and last-modified time. A new version or a
    // changed file therefore gets its own row instead of overwriting the old one.
    String createTable = "CREATE TABLE IF NOT EXISTS scannedapplist("
                         + "package_name TEXT NOT NULL,versionCode"
                         + " INTEGER NOT NULL,file_size"
                         + " INTEGER,lastModified"
                         + " INTEGER,is_malware"
                         + " INTEGER NOT NULL,"
                         + "malware_name text,scanned_by_pattern_version"
                         + " text,scanned_time INTEGER NOT NULL, "
                         + "primary key (package_name,versionCode,"
                         + "file_size,"
                         + "lastModified)" + ");";
    db.execSQL(createTable);
    Log.info("VSAPI scan cache DB created.");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.info("Database need upgrade");
    db.execSQL("DROP TABLE IF EXISTS scannedapplist");
    onCreate(db);
  }

  public static void beginSqlTransaction(SQLiteDatabase db) {
    db.execSQL("BEGIN TRANSACTION;");
  }

  public static void commitSqlTransaction(SQLiteDatabase db) {
    db.execSQL("COMMIT TRANSACTION;");
  }

  public static void resetDatabase() {
    // onUpgrade ignores its version arguments, so passing 0 simply drops the table and recreates
    // it empty.
    getInstance().onUpgrade(getInstance().getWritableDatabase(), 0, 0);
  }
}
