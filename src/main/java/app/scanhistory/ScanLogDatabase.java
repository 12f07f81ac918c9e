/*
 * Defines scanlog.db at schema version 14 and the tables that the stores here use. It also
 * forwards evrivo_scan_history calls to the EvrivoScanHistory singleton. On the first open,
 * SQLiteOpenHelper runs onCreate for a new file, onUpgrade when the stored version is below 14 and
 * onDowngrade when it is above. The EvrivoScanHistory, PrivacyApprovedStore and PrivacyScanHistory
 * singletons each build their own instance of this helper over the same file.
 */
package app.scanhistory;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogTag;

public class ScanLogDatabase extends SQLiteOpenHelper {
    private static final String TAG = LogTag.buildTag(ScanLogDatabase.class);
    /**
     * Used only by the forwarding methods, to reach the EvrivoScanHistory singleton.
     */
    private Context context;

    public ScanLogDatabase(Context context) {
        // Raising or lowering 14 makes existing installs run onUpgrade or onDowngrade on their
        // next open.
        super(context, "scanlog.db", null, 14);
        this.context = context;
    }

    /**
     * Returns true once the statement runs, and false if db is null or SQLite throws. IF NOT
     * EXISTS makes repeat calls from the upgrade and downgrade paths no-ops.
     */
    public boolean createScanTable(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS TMScanLog (_id INTEGER PRIMARY KEY, Type INTEGER NOT NULL, InstallType INTEGER NOT NULL, Result TEXT, DateCreated INTEGER );");
                return true;
            } catch (SQLException e) {
            }
        }
        return false;
    }

    /**
     * Goes through the EvrivoScanHistory singleton, which uses its own helper rather than this
     * one.
     */
    public void deleteBefore(long expireTime) {
        EvrivoScanHistory.getInstance(this.context).deleteBefore(expireTime);
    }

    /**
     * Keeps the rows from getAll whose foreground package is not the billing alert package, in
     * getAll's order.
     */
    public List<EvrivoScanRecord> getNonBillingRecords() {
        List<EvrivoScanRecord> records = new ArrayList<>();
        for (EvrivoScanRecord record: EvrivoScanHistory.getInstance(this.context).getAll()) {
            if (!record.isBillingAlertPackage()) {
                records.add(record);
            }
        }
        return records;
    }

    public List<EvrivoScanRecord> getRange(long fromTime, long toTime) {
        return EvrivoScanHistory.getInstance(this.context).getRange(fromTime, toTime);
    }

    public void insert(String id, String foregroundPackageName, String appName, int wifiStatus,
                       int appStatus, int overlayType, String offenderAppName, long checkDate) {
        EvrivoScanHistory.getInstance(this.context).insert(id, foregroundPackageName, appName,
            wifiStatus, appStatus, overlayType, offenderAppName, checkDate);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Create database");
        if (db != null) {
            Log.d(TAG, "Create database privacy");
            db.execSQL("CREATE TABLE IF NOT EXISTS privacy_scan_history2(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, fileLocate TEXT, scanTime TEXT, MarsLeak TEXT, MarsPrivacyRiskLevel INTEGER, Type TEXT, ScanType TEXT )");

            db.execSQL("CREATE TABLE IF NOT EXISTS privacy_approved_list(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, VersionCode INTEGER, VersionName STRING, FileLocate TEXT, MarsLeak TEXT, MarsPrivacyRiskLevel INTEGER, Type TEXT )");

            db.execSQL("CREATE TABLE IF NOT EXISTS scan_summary_history(_id INTEGER PRIMARY KEY, RiskType INTEGER, ScanType INTEGER, ScannedFileNum INTEGER, RiskFileNum INTEGER, ScanTime TEXT )");

            db.execSQL("CREATE TABLE IF NOT EXISTS evrivo_scan_history(_id TEXT PRIMARY KEY, ForegroundPackageName TEXT, AppName TEXT, WifiStatus INTEGER NOT NULL, AppStatus INTEGER NOT NULL, OverlayType INTEGER NOT NULL, OffenderAppName TEXT, CheckDate INTEGER NOT NULL)");

            // TMScanLog goes through createScanTable so that create, upgrade and downgrade share
            // one definition.
            createScanTable(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Downgrade database, oldVer:" + oldVersion + "  newVer:" + newVersion);
        if (db == null) {
            return;
        }

        // The drop and re-create run in one transaction, which rolls back unless
        // setTransactionSuccessful is reached, so a failure leaves the old table in place.
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS privacy_scan_history2");
            db.execSQL("CREATE TABLE IF NOT EXISTS privacy_scan_history2(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, fileLocate TEXT, scanTime TEXT, MarsLeak TEXT, MarsPrivacyRiskLevel INTEGER, Type TEXT, ScanType TEXT )");


            db.execSQL("CREATE TABLE IF NOT EXISTS privacy_approved_list(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, VersionCode INTEGER, VersionName STRING, FileLocate TEXT, MarsLeak TEXT, MarsPrivacyRiskLevel INTEGER, Type TEXT )");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Runs after the transaction has ended; createScanTable catches its own SQLException, and
        // its result is not checked here.
        createScanTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrade database, oldVer:" + oldVersion + "  newVer:" + newVersion);
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // Files at version 13 or below gain evrivo_scan_history and lose the older
            // privacy_scan_history table; at 14 or above the transaction changes nothing.
            if (oldVersion <= 13) {
                db.execSQL("CREATE TABLE IF NOT EXISTS evrivo_scan_history(_id TEXT PRIMARY KEY, ForegroundPackageName TEXT, AppName TEXT, WifiStatus INTEGER NOT NULL, AppStatus INTEGER NOT NULL, OverlayType INTEGER NOT NULL, OffenderAppName TEXT, CheckDate INTEGER NOT NULL)");

                db.execSQL("DROP TABLE IF EXISTS privacy_scan_history");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        createScanTable(db);
    }
}
