/*
 * Reads and writes two caches keyed by a scanned item's identity, which is taken from a
 * ScanContext. One is the signature-key table opened by QueryCacheHelper, and the other is the
 * verdict table opened by ScanCacheHelper. An item whose origin is "Storage" is identified by the
 * file's absolute path; any other origin, including none, uses the package name and version code
 * from PACKAGE_INFO_KEY. File size and last-modified time are part of every key, so an edited file
 * misses both caches. A verdict is reused only while its pattern version matches the current one.
 */
package scancache;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

import app.scan.context.ScanContext;
import app.util.AppPaths;
import scan.task.ConfigKeys;

import java.io.File;

public class ScanCacheUtils {
  /**
   * Removes two database files under the app data path: one without an extension and one ending in
   * ".dat". Only a thrown exception yields false. A File.delete() that returns false is ignored,
   * so true can come back even when a file remains.
   */
  public static boolean deleteLegacyCache(Context context) {
    try {

      String file = AppPaths.getDataPath(context) + "databases/marsquerycache";
      File oldPcm = new File(file);

      if (oldPcm.exists()) {
        oldPcm.delete();
      }

      file = AppPaths.getDataPath(context) + "databases/marsquerycache.dat";

      oldPcm = new File(file);
      if (oldPcm.exists()) {
        oldPcm.delete();
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public static String querySignatureCache(ScanContext context) {
    PackageInfo pkgInfo = context.get(ScanContext.PACKAGE_INFO_KEY);
    File scannedFile = context.get(ScanContext.FILE_KEY);
    if (scannedFile == null) {
      return null;
    }

    String origin;
    origin = context.get(ScanContext.ORIGIN_KEY);

    // The bound arguments must follow the order of the placeholders: name, size, last-modified
    // time, then version code when that filter is appended.
    String selection = "name = ? AND file_size = ? AND last_modified = ? ";

    String name;
    int versionCode;
    String[] args;
    // Any origin other than "Storage", including none, is looked up by package name and version
    // code; without PACKAGE_INFO_KEY it is a cache miss. Storage files are looked up by absolute path with no
    // version filter. Size and last-modified time are part of every lookup, so a changed file
    // misses the cache.
    if (origin == null || !origin.equals("Storage")) {
      if (pkgInfo == null) {
        return null;
      }
      name = pkgInfo.packageName;
      versionCode = pkgInfo.versionCode;
      selection += " AND version_code = ? ";
      args = new String[] {name, String.valueOf(scannedFile.length()),
                           String.valueOf(scannedFile.lastModified()), String.valueOf(versionCode)};
    } else {
      name = scannedFile.getAbsolutePath();
      versionCode = 0;
      args = new String[] {name, String.valueOf(scannedFile.length()),
                           String.valueOf(scannedFile.lastModified())};
    }

    // Returns the key from the first matching row. It returns null on a cache miss, when no file
    // is set, or when the query returns no cursor.
    SQLiteDatabase db = QueryCacheHelper.getInstance().getReadableDatabase();

    Cursor cursor = db.query("marsquerycache",
                             null,
                             selection, args,
                             null, null, null);

    String ret = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        ret = cursor.getString(cursor.getColumnIndex("key"));
      }
      cursor.close();
    } else {
      Log.error("error happened when query signature cache.");
    }

    return ret;
  }

  public static boolean isCachedScanValid(ScanContext context) {
    File scannedFile = context.get(ScanContext.FILE_KEY);
    int versionCode;
    int isMalware = 0;
    String name = null;
    String malwareName = null;
    String origin = context.get(ScanContext.ORIGIN_KEY);

    // A non-Storage item without package info leaves name null and ends as a miss. A Storage item
    // is looked up with version code 0, the default value that buildScanRecord leaves for such
    // items.
    if (origin == null || !origin.equals("Storage")) {
      PackageInfo pkgInfo = context.get(ScanContext.PACKAGE_INFO_KEY);
      if (pkgInfo != null) {
        name = pkgInfo.packageName;
        versionCode = pkgInfo.versionCode;
      } else {
        versionCode = 0;
      }
    } else {
      name = scannedFile.getAbsolutePath();
      versionCode = 0;
    }
    if (name == null) {
      return false;
    }
    SQLiteDatabase db = ScanCacheHelper.getInstance().getReadableDatabase();
    Cursor cursor = db.query("scannedapplist",
                             new String[] {"malware_name",
                                           "is_malware",
                                           "scanned_by_pattern_version"},
                             "package_name=? AND versionCode = ? AND file_size = ? AND lastModified = ? ",
                             new String[] {name, String.valueOf(versionCode),
                                           String.valueOf(scannedFile.length()),
                                           String.valueOf(scannedFile.lastModified())},
                             null, null, null);
    boolean success = false;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        // A row counts as a hit only if it was scanned by the current pattern version. For a
        // malware row, the name and a SCAN_RESULT of 400 are copied into the context. A clean hit
        // leaves the context untouched but still returns true.
        if (cursor.getString(cursor.getColumnIndex("scanned_by_pattern_version"))
          .equals(BaseApplication.getInstance().getDispatcher()
                  .get(ConfigKeys.PATTERN_VERSION))) {
          isMalware = cursor.getInt(cursor.getColumnIndex("is_malware"));
          if (isMalware != 0) {
            malwareName = cursor.getString(cursor.getColumnIndex("malware_name"));
            context.put(ConfigKeys.MALWARE_NAME, malwareName);
            context.put(ConfigKeys.SCAN_RESULT, 400);
          }
          Log.debug("local cache found: " + scannedFile.getAbsolutePath() + ", virus: " + (malwareName == null
                                                                                           ? "none" : malwareName));
          success = true;
        }
      }

      cursor.close();
    } else {
      Log.error("db query fails");
    }
    return success;
  }

  /**
   * Expects FILE_KEY to be set, and for non-Storage origins also PACKAGE_INFO_KEY, since both are
   * dereferenced. Storage files are stored with version code -1. querySignatureCache never filters
   * Storage lookups by version, so that value never needs to match.
   */
  public static ContentValues buildCacheValues(ScanContext context, String hashSignature) {
    String origin = context.get(ScanContext.ORIGIN_KEY);
    PackageInfo pkgInfo = context.get(ScanContext.PACKAGE_INFO_KEY);
    File scannedFile = context.get(ScanContext.FILE_KEY);

    String name;
    int versionCode;
    if (origin == null || !origin.equals("Storage")) {
      name = pkgInfo.packageName;
      versionCode = pkgInfo.versionCode;
    } else {
      name = scannedFile.getAbsolutePath();
      versionCode = -1;
    }

    ContentValues values = new ContentValues();
    values.put("name", name);
    values.put("version_code", Integer.valueOf(versionCode));
    values.put("file_size", Long.valueOf(scannedFile.length()));
    values.put("last_modified", Long.valueOf(scannedFile.lastModified()));
    values.put("key", hashSignature);

    return values;
  }

  /**
   * With no package info on a non-Storage origin, packageName stays null. A Storage item keeps
   * versionCode 0, the value isCachedScanValid uses for lookups. The pattern version recorded is
   * the current one, not the one from any earlier scan.
   */
  public static ScanRecord buildScanRecord(ScanContext context) {
    ScanRecord record = new ScanRecord();

    String origin = context.get(ScanContext.ORIGIN_KEY);
    File scannedFile = context.get(ScanContext.FILE_KEY);

    if (origin == null || !origin.equals("Storage")) {
      PackageInfo pkgInfo = context.get(ScanContext.PACKAGE_INFO_KEY);
      if (pkgInfo != null) {
        record.packageName = pkgInfo.packageName;
        record.versionCode = pkgInfo.versionCode;
      }
    } else {
      record.packageName = scannedFile.getAbsolutePath();
    }
    record.lastModified = scannedFile.lastModified();
    record.fileSize = scannedFile.length();
    record.malwareName = context.get(ConfigKeys.MALWARE_NAME);
    record.patternVersion = BaseApplication.getInstance().getDispatcher()
        .get(ConfigKeys.PATTERN_VERSION);
    return record;
  }

  public static void insertCacheEntry(ContentValues values) {
    SQLiteDatabase db = QueryCacheHelper.getInstance().getWritableDatabase();
    // SQLiteDatabase.insert returns -1 instead of throwing when the four-column key already
    // exists. The result is discarded here, so a duplicate leaves the existing key in place.
    db.insert("marsquerycache", null, values);
  }

  public static boolean saveScanResult(ScanContext context) {
    ScanRecord record = buildScanRecord(context);
    SQLiteDatabase db = ScanCacheHelper.getInstance().getWritableDatabase();

    return upsertScanRecord(db, record);
  }

  /**
   * Looks up the row by its four-part key. If the row exists with a different pattern version, its
   * verdict and scan time are updated. If it exists with the current version, nothing is written
   * and false is returned. If it is absent, a full row is inserted. The method returns true only
   * when a row was actually written.
   */
  public static boolean upsertScanRecord(SQLiteDatabase db, ScanRecord record) {
    // A null or empty malware name counts as clean and is stored as 0; any other name is stored as
    // 1.
    boolean isMalware = !TextUtils.isEmpty(record.malwareName);
    int isMalwareInt = isMalware ? 1 : 0;
    Cursor cursor = db.query("scannedapplist",
                             new String[] {"scanned_by_pattern_version"},
                             "package_name=? AND versionCode = ? AND file_size = ? AND lastModified = ? ",
                             new String[] {record.packageName, String.valueOf(record.versionCode),
                                           String.valueOf(record.fileSize),
                                           String.valueOf(record.lastModified)},
                             null, null, null);
    boolean success = false;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        if (!cursor.getString(cursor.getColumnIndex("scanned_by_pattern_version"))
          .equals(BaseApplication.getInstance().getDispatcher()
                  .get(ConfigKeys.PATTERN_VERSION))) {
          ContentValues values = new ContentValues();
          values.put("is_malware", Integer.valueOf(isMalwareInt));
          values.put("malware_name", record.malwareName);
          // The scan time is wall-clock milliseconds at the moment of writing, not the time the
          // scan ran.
          values.put("scanned_time", Long.valueOf(System.currentTimeMillis()));
          values.put("scanned_by_pattern_version", record.patternVersion);
          int res = db.update("scannedapplist",
                              values,
                              "package_name=? AND versionCode = ? AND file_size = ? AND lastModified = ? ",
                              new String[] {record.packageName,
                                            String.valueOf(record.versionCode),
                                            String.valueOf(record.fileSize), String.valueOf(record.lastModified)});
          if (res > 0) {
            success = true;
          }
        }
      } else { //not in db
        ContentValues values = new ContentValues();
        values.put("package_name", record.packageName);
        values.put("versionCode", Integer.valueOf(record.versionCode));
        values.put("file_size", Long.valueOf(record.fileSize));
        values.put("lastModified", Long.valueOf(record.lastModified));
        values.put("is_malware", Integer.valueOf(isMalwareInt));
        values.put("malware_name", record.malwareName);
        values.put("scanned_time", Long.valueOf(System.currentTimeMillis()));
        values.put("scanned_by_pattern_version", record.patternVersion);
        long id = db.insert("scannedapplist", null, values);
        if (id != -1) {
          success = true;
        }
      }
      cursor.close();
    } else {
      Log.error("db query fails");
    }
    return success;
  }
}
