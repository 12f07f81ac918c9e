/*
 * Process-wide store of detections in a SQLite table named detected, with one row per finding
 * holding its info text, package name or file path, result type and detail. Every public method is
 * synchronized on the single instance, which opens a writable database once at construction and
 * keeps it open. Writers add or delete rows, and removeStaleEntries drops rows whose package is no
 * longer installed or whose file is gone. Readers either get a private cursor or share the one
 * cursor held in this object, which getCursor and refresh requery.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import scanresult.ScanResultEntry;
import app.log.LogTags;

import java.io.File;

public class ScanResultDb {
    private static final String TAG = LogTags.getTag(ScanResultDb.class);
    private static ScanResultDb instance = null;
    private ScanResultDbHelper dbHelper = null;
    private SQLiteDatabase database = null;
    private Cursor cursor = null;

    private class ScanResultDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "scanresult.db";
        /**
         * Raising this runs onUpgrade, which drops the table along with all stored detections.
         */
        private static final int DATABASE_VERSION = 2;

        public ScanResultDbHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        private void createTable(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE detected("
                + "_id INTEGER PRIMARY KEY, malwareInfo TEXT, malwarePackageName TEXT, scanResultType INTEGER, scanResultDetail TEXT "
                + "); ");
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
            db.execSQL("DROP TABLE IF EXISTS detected");
            createTable(db);
        }
    }

    private ScanResultDb(final Context context) {
        dbHelper = new ScanResultDbHelper(context);
        // The database is opened once here and reused by all later calls.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * The singleton is created lazily, and the helper keeps the context passed on the first call;
     * contexts passed later are ignored.
     */
    public synchronized static ScanResultDb getInstance(final Context context) {
        if (instance == null) {
            instance = new ScanResultDb(context);
        }
        return instance;
    }

    public synchronized long addDetection(final String malwareInfo, final String malwarePackageName, final int scanResultType,
                                          final String scanResultDetail) {
        ContentValues values = new ContentValues();
        values.put("malwareInfo", malwareInfo);
        values.put("malwarePackageName", malwarePackageName);
        values.put("scanResultType", scanResultType);
        values.put("scanResultDetail", scanResultDetail);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return database.insert("detected", null, values);
    }

    public synchronized void removeStaleEntries(Context context) {
        Cursor c = null;

        try {
            c = database.rawQuery("SELECT _id, malwareInfo, malwarePackageName, scanResultType, scanResultDetail FROM detected", new String[]{});
            while (c.moveToNext()) {
                int id = c.getInt(0);
                // Column 2 holds a package name for type 1 rows and a file path for every other
                // type.
                String pkgOrPath = c.getString(2);
                int type = c.getInt(3);
                boolean exists = true;
                // Example: a type 1 row for an uninstalled package makes getApplicationInfo throw
                // NameNotFoundException, so exists becomes false and the row is deleted.
                if (type == 1) {
                    // check package
                    PackageManager pm = context.getPackageManager();
                    try {
                        pm.getApplicationInfo(pkgOrPath, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        exists = false;
                    }
                } else {
                    // check file
                    File f = new File(pkgOrPath);
                    exists = f.exists();
                }
                if (!exists) {
                    deleteDetection(id);
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "get job from database " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public synchronized void clearAll() {
        database.execSQL("DELETE FROM detected", new Object[0]);
    }

    public synchronized void deleteDetection(int id) {
        database.execSQL("DELETE FROM detected WHERE _id = ?", new Integer[]{id});
    }

    public synchronized int getCount() {
        int ret = 0;
        // This uses the shared cursor with refresh, so any earlier shared cursor is closed. The
        // new one is closed here too, which makes the next getCursor call requery.
        Cursor c = getCursor(true);
        ret = c.getCount();
        c.close();
        return ret;
    }

    public synchronized Cursor queryCounts() {
        // The caller owns the returned cursor and must close it.
        return database.rawQuery("SELECT _id, count(*) FROM detected", null);
    }

    public synchronized ScanResultEntry getDetection(int id) {
        Cursor c = null;

        try {
            c = database.rawQuery("SELECT malwareInfo, malwarePackageName, scanResultType, scanResultDetail FROM detected WHERE _id = ?", new String[]{String.valueOf(id)});
            // Only the first row is read; with no matching id the method returns null.
            if (c.moveToFirst()) {
                ScanResultEntry info = new ScanResultEntry();
                // Index 1 is malwarePackageName and index 2 is scanResultType in this query's
                // column list; malwareInfo and scanResultDetail are not copied.
                info.setLocation(c.getString(1));
                info.setLocationType(c.getInt(2));
                return info;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "get job from database " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Requeries the shared cursor after a detection was stored, so getCursor(false) readers see
     * it. As with getCursor(true), the previous shared cursor is closed. Does nothing while no
     * shared cursor is open.
     */
    public synchronized void refresh() {
        if (cursor != null && !cursor.isClosed()) {
            getCursor(true);
        }
    }

    public synchronized Cursor getCursor(final boolean refresh) {
        // Requeries when no open shared cursor exists or refresh is true, and a caller still
        // holding the old cursor then finds it closed.
        if (cursor == null || cursor.isClosed() || refresh) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = database.rawQuery("SELECT _id, malwareInfo, malwarePackageName, scanResultType, scanResultDetail FROM detected", null);
        }
        return cursor;
    }

}
