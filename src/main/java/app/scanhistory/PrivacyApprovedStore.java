/*
 * Keeps the privacy_approved_list table in scanlog.db through one process-wide object with its own
 * ScanLogDatabase helper. Rows are either APP entries, told apart by package name and version
 * code, or PACKAGE entries, told apart by file location. addApp and addPackage run the exists
 * queries before writing, so duplicates are skipped and a newer APP version replaces the older
 * row. Each instance method is synchronized, so a check and the write that follows it are not
 * interleaved with other calls on the object.
 */
package app.scanhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;

public class PrivacyApprovedStore {
    /**
     * Created by the first getInstance call; later Context arguments are ignored.
     */
    private static PrivacyApprovedStore instance;

    private SQLiteOpenHelper dbHelper;

    private PrivacyApprovedStore(Context context) {
        dbHelper = new ScanLogDatabase(context);
    }

    public static PrivacyApprovedStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrivacyApprovedStore(context);
        }
        return instance;

    }

    public synchronized void clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from privacy_approved_list");
    }

    /**
     * Matches on FileLocate alone, so APP and PACKAGE rows with that location are both removed.
     */
    public synchronized void deleteByFileLocate(String fileLocate) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "FileLocate=?";
        String[] whereArgs = {fileLocate};
        db.delete("privacy_approved_list", whereClause, whereArgs);
    }

    /**
     * Only APP rows go; a PACKAGE row with the same package name stays. An exception from the
     * delete is printed and swallowed, so addApp still goes on to its insert.
     */
    public synchronized void deleteByPackageName(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "PackageName=? and Type=?";
        String[] whereArgs = {packageName, PrivacyEntity.AppType.APP.name()};
        try {
            db.delete("privacy_approved_list", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the VersionName of the first APP row for the package, or null when there is none.
     */
    public synchronized String getVersionName(String packageName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = "PackageName=? and Type=?";
        String[] whereArgs = {packageName, PrivacyEntity.AppType.APP.name()};
        Cursor cursor = db.query(
            "privacy_approved_list",
            new String[]{"VersionName"},
            whereClause, whereArgs, null, null,
            "Type desc");

        // On an empty cursor moveToFirst just returns false, and the count check yields null
        // before any column is read.
        cursor.moveToFirst();
        String version = (cursor.getCount() == 0) ? null :
            cursor.getString(cursor.getColumnIndex("VersionName"));
        cursor.close();
        return version;

    }

    /**
     * Returns 0 without writing when an APP row with this package and version code already exists.
     * Otherwise it first deletes the package's other APP rows, so one APP row remains: with
     * version 3 stored, addApp for version 4 removes it and inserts version 4, and repeating that
     * call returns 0.
     */
    public synchronized long addApp(String packageName, int versionCode, String versionName, String appName, String fileLocate,
                                    String marsLeak, int marsPrivacyRiskLevel) {
        if (existsApp(packageName, versionCode)) {
            return 0;
        }
        if (existsByPackageName(packageName)) {
            deleteByPackageName(packageName);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PackageName", packageName);
        values.put("AppName", appName);
        values.put("VersionCode", versionCode);
        values.put("VersionName", versionName);
        values.put("FileLocate", fileLocate);
        values.put("MarsLeak", marsLeak);
        values.put("MarsPrivacyRiskLevel", marsPrivacyRiskLevel);
        values.put("Type", PrivacyEntity.AppType.APP.name());
        // No _id is supplied, so SQLite assigns the INTEGER PRIMARY KEY and replace adds a new
        // row; the result is its row id, or -1 on error.
        return db.replace("privacy_approved_list", null, values);
    }

    /**
     * Returns 0 when any row of either type already has this FileLocate; PACKAGE rows leave
     * VersionCode and VersionName null.
     */
    public synchronized long addPackage(String packageName, String appName, String fileLocate,
                                        String marsLeak, int marsPrivacyRiskLevel) {
        if (existsByFileLocate(fileLocate)) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PackageName", packageName);
        values.put("AppName", appName);
        values.put("FileLocate", fileLocate);
        values.put("MarsLeak", marsLeak);
        values.put("MarsPrivacyRiskLevel", marsPrivacyRiskLevel);
        values.put("Type", PrivacyEntity.AppType.PACKAGE.name());
        return db.replace("privacy_approved_list", null, values);
    }

    public synchronized boolean existsByFileLocate(String fileLocate) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = "FileLocate=?";
        String[] whereArgs = {fileLocate};
        Cursor cursor = db.query(
            "privacy_approved_list",
            new String[]{"_id"},
            whereClause, whereArgs, null, null,
            "Type desc");
        boolean exists = (cursor.getCount() != 0);
        cursor.close();
        return exists;
    }

    public synchronized boolean existsApp(String packageName, int versionCode) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = "PackageName=? and VersionCode=? and Type=?";
        // versionCode is bound as text, but VersionCode's INTEGER affinity makes SQLite compare
        // numerically, so "4" matches a stored 4.
        String[] whereArgs = {packageName, Integer.toString(versionCode), PrivacyEntity.AppType.APP.name()};
        Cursor cursor = db.query(
            "privacy_approved_list",
            new String[]{"_id"},
            whereClause, whereArgs, null, null,
            "Type desc");
        boolean exists = (cursor.getCount() != 0);
        cursor.close();
        return exists;
    }

    /**
     * Counts only APP rows, which is how addApp decides whether an older version must be cleared.
     */
    public synchronized boolean existsByPackageName(String packageName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = "PackageName=? and Type=?";
        String[] whereArgs = {packageName, PrivacyEntity.AppType.APP.name()};
        Cursor cursor = db.query(
            "privacy_approved_list",
            new String[]{"_id"},
            whereClause, whereArgs, null, null,
            "Type desc");
        boolean exists = (cursor.getCount() != 0);
        cursor.close();
        return exists;
    }

    /**
     * The caller must close the cursor. Type holds enum names, so descending order puts PACKAGE
     * rows ahead of APP rows.
     */
    public synchronized Cursor getAllApps() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(
            "privacy_approved_list",
            new String[]{"_id", "PackageName", "AppName", "VersionCode", "VersionName", "FileLocate", "MarsLeak",
                "MarsPrivacyRiskLevel", "Type"},
            null, null, null, null,
            "Type desc");
    }

    public synchronized Cursor getAllAppsSortedById() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(
            "privacy_approved_list",
            new String[]{"_id", "PackageName", "AppName", "VersionCode", "VersionName", "FileLocate", "MarsLeak",
                "MarsPrivacyRiskLevel", "Type"},
            null, null, null, null,
            "_id asc");
    }

    /**
     * Sets MarsLeak and MarsPrivacyRiskLevel on every row whose chosen column equals value, with
     * no Type filter: byFileLocate false and value "com.x" changes every row whose PackageName is
     * "com.x".
     */
    public synchronized void updateLeakInfo(boolean byFileLocate, String value, String leaks, int maxPrivacyRiskLevel) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("MarsLeak", leaks);
        contentValues.put("MarsPrivacyRiskLevel", maxPrivacyRiskLevel);

        String whereClause = (byFileLocate ? "FileLocate" : "PackageName") + "=?";
        sqLiteDatabase.update("privacy_approved_list", contentValues, whereClause, new String[]{value});
    }
}
