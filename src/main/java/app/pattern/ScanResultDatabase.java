/*
 * Keeps scan results, billing-app flags and per-level risk counts in one SQLite file, reached
 * through a single lazily created instance whose data methods are mostly synchronized on it. The
 * constructor opens one writable handle through the helper, which creates or migrates the schema,
 * and every later read and write uses that handle. insertRecord flattens a ScanTarget and its
 * ApprovalDetails into mars_record, and the two lookup methods rebuild them the same way.
 * deleteStaleRecords prunes rows against installed packages and existing files.
 * queryRiskLevelCounts rebuilds the scratch risk_level table from mars_record on each call.
 */
package app.pattern;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.log.LogTags;
import app.scan.NamedCount;
import app.scan.ScanTarget;

import java.io.File;

/**
 * SQLite database to store, remove and query scan results
 */
public class ScanResultDatabase {

	private static final String TAG = LogTags.getTag(ScanResultDatabase.class);

	/**
	 * Opened once in the constructor and shared by every method.
	 */
	private SQLiteDatabase database = null;

	/**
	 * Set on the first getInstance call and reused afterwards.
	 */
	private static ScanResultDatabase instance = null;

	private DatabaseHelper openHelper = null;

	/**
	 * Creates the tables that store Mars scan results, the legacy results and the billing applications
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Raising the version number makes the next open run onUpgrade, which discards all
			// record and billing rows.
			super(context, "marsresult.db", null, 3);
		}

		/**
		 * IF NOT EXISTS makes each create method a no-op on an existing table, which
		 * recreateTables depends on.
		 */
		public void createBillingTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS mars_billing_app"
					+ "(_id INTEGER PRIMARY KEY, PackageName TEXT, isBilling INTEGER ); ");
		}

		/**
		 * MarsLeak is TEXT here but INTEGER in the legacy table below.
		 */
		public void createRecordTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS mars_record"
					// information
					+ "(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, FilePath TEXT, "
					// result
					+ "IsInstalled INTEGER, MarsResultCode INTEGER, MarsScanModule INTEGER, MarsLeak TEXT, "
					+ "MarsPrivacyRiskLevel INTEGER, VirusName TEXT ); ");
		}

		public void createLegacyTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
					// table name
					" mars(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, "
					+ "FilePath TEXT, IsInstalled INTEGER, MarsResultCode INTEGER, MarsScanModule INTEGER,"
					+ " MarsLeak INTEGER, MarsLeakBy INTEGER, MarsPrivacyRiskLevel INTEGER, " + "VirusName TEXT "
					// end
					+ "); ");
		}

		@Override
        public void onCreate(SQLiteDatabase db) {
			// risk_level is not created here; queryRiskLevelCounts creates it on demand.
			createRecordTable(db);
			createLegacyTable(db);
			createBillingTable(db);
        }

		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
			// Upgrade empties mars_record and mars_billing_app and leaves the legacy mars table
			// and its rows untouched.
			db.execSQL("DROP TABLE IF EXISTS " + "mars_record");
			createRecordTable(db);
			db.execSQL("DROP TABLE IF EXISTS " + "mars_billing_app");
			createBillingTable(db);
        }

		@Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Downgrade database, oldVer:" + oldVersion + "  newVer:" + newVersion);
			if (db == null) {
				return;
			}
			db.execSQL("DROP TABLE IF EXISTS " + "mars_record");
			createRecordTable(db);
			db.execSQL("DROP TABLE IF EXISTS " + "mars_billing_app");
			createBillingTable(db);
		};
	}

	/**
	 * Database construction. Create tables and its helper.
	 */
	private ScanResultDatabase(Context context) {
		// getWritableDatabase is where onCreate, onUpgrade or onDowngrade actually run, so
		// construction does the schema work.
		openHelper = new DatabaseHelper(context);
		database = openHelper.getWritableDatabase();
	}

	/**
	 * Get instance if the instance is existing. Otherwise, create one.
	 */
	public static synchronized ScanResultDatabase getInstance(Context context) {
		// The static lock stops two threads from building two instances; the context is used only
		// on the first call and ignored afterwards.
		if (instance == null) {
			instance = new ScanResultDatabase(context);
		}
		return instance;
	}

	/**
	 * Insert a billing application record.
	 * 
	 * @param namedCount
	 *            - package name and billing flag
	 */
	public synchronized long insertBillingApp(NamedCount namedCount) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("PackageName", namedCount.name);
		initialValues.put("isBilling", namedCount.count);
		// Returns the new row id, or -1 if the insert fails. With no unique constraint, a repeated
		// package name adds another row.
		return database.insert("mars_billing_app", null, initialValues);
	}

	/**
	 * Insert mars result into database. Privacy and malicious information as the file with malicious feature or sensitive data would be recorded by this table.
	 * 
	 * @param scanJob
	 *            - scanned target with its result
	 */
	public synchronized long insertRecord(ScanTarget scanJob) {
		// A null scanResult throws NullPointerException at the first field read below.
		ApprovalDetails scanResult = scanJob.scanResult;

		ContentValues initialValues = new ContentValues();
		initialValues.put("PackageName", scanJob.packageName);
		// AppName holds scanJob.path and FilePath holds scanJob.location; the query methods read
		// them back into the same fields.
		initialValues.put("AppName", scanJob.path);
		initialValues.put("FilePath", scanJob.location);
		boolean isInstalled = scanJob.installed;
		// The boolean is stored as 1 or 0, and readers treat any nonzero value as true.
		initialValues.put("IsInstalled", isInstalled ? 1 : 0);
		initialValues.put("MarsResultCode", scanResult.resultCode);
		initialValues.put("MarsScanModule", scanResult.scanModule);
		initialValues.put("MarsLeak", scanResult.leak);
		initialValues.put("MarsPrivacyRiskLevel", scanResult.privacyRiskLevel);
		initialValues.put("VirusName", scanJob.virusName);
		return database.insert("mars_record", null, initialValues);
	}

	/**
	 * Delete stale records: records flagged as installed whose package is not installed, and records not flagged
	 * as installed whose file no longer exists.
	 */
	public synchronized void deleteStaleRecords(Context packageMgr) {
		Cursor cur = null;
		try {
			String queryStr = "SELECT _id, PackageName, FilePath, IsInstalled FROM mars_record";
			cur = database.rawQuery(queryStr, null);
			while (cur.moveToNext()) {
				String packageName = cur.getString(1);
				boolean isInstalled = cur.getInt(3) != 0 ? true : false;
				boolean toRemove = false;
				PackageManager manager = packageMgr.getPackageManager();

				if (isInstalled) {
					try
					{
						// Used only as an existence check: a missing package throws
						// NameNotFoundException, which marks the row for removal.
						manager.getApplicationInfo(packageName, 0);
					}catch (PackageManager.NameNotFoundException e) {
						toRemove = true;
					}
				} else {
					String pathName = cur.getString(2);
					if(!new File(pathName).exists())
					{
						toRemove = true;
					}
				}
				
				if(toRemove)
				{
					int index = cur.getInt(0);
					// deleteRecord locks the same instance, which is allowed because Java monitors
					// are reentrant.
					deleteRecord(index);
				}
			}
		} catch (IllegalStateException ex) {
			// Rows already deleted before the exception stay deleted; the scan just stops early.
			Log.e(TAG, "get job from database " + ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Clean all records
	 */
	public synchronized void clearRecords() {
		// Removes rows only; the table and its schema remain.
		database.execSQL("DELETE FROM mars_record", new Object[0]);
	}

	/**
	 * Delete specific records by index.
	 */
	public synchronized void deleteRecord(int index) {
		// An id that matches no row leaves the table unchanged.
		database.execSQL("DELETE FROM mars_record WHERE _id = ?", new Integer[] { index });
	}

	/**
	 * Delete specific package name from the billing table.
	 * 
	 * @param namedCount
	 *            - entry whose package name is removed
	 */
	public synchronized void deleteBillingApp(NamedCount namedCount) {
		// Removes every row with that package name, including duplicates.
		database.execSQL("DELETE FROM mars_billing_app WHERE PackageName = ?", new String[] { namedCount.name });
	}

	/**
	 * Query all recorded billing applications.
	 */
	public synchronized Cursor queryBillingApps() {
		// The caller owns the returned cursor and must close it.
		return database.rawQuery("SELECT * FROM mars_billing_app", null);
	}

	/**
	 * Get record by index.
	 */
	public synchronized ScanTarget queryRecordById(String index) {
		// Returns null when no row has this id or when the cursor throws IllegalStateException.
		Cursor cursor = null;
		ScanTarget scanJob = null;
		try {
			// Columns are looked up by name with getColumnIndex, so the order of the SELECT list
			// does not matter.
			cursor = database.rawQuery(
					"SELECT _id, PackageName, AppName, FilePath, MarsResultCode, MarsScanModule, MarsLeak,"
							+ " MarsPrivacyRiskLevel, IsInstalled, VirusName FROM mars_record WHERE _id = ?",
					new String[] { index });
			if (cursor.moveToFirst()) {
				scanJob = new ScanTarget();
				ApprovalDetails scanResult = new ApprovalDetails();
				scanJob.packageName = cursor.getString(cursor.getColumnIndex("PackageName"));
				scanJob.path = cursor.getString(cursor.getColumnIndex("AppName"));
				scanJob.location = cursor.getString(cursor.getColumnIndex("FilePath"));
				scanResult.resultCode = cursor.getInt(cursor.getColumnIndex("MarsResultCode"));
				scanResult.scanModule = cursor.getInt(cursor.getColumnIndex("MarsScanModule"));
				scanResult.leak = cursor.getString(cursor.getColumnIndex("MarsLeak"));
				scanResult.privacyRiskLevel = cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel"));
				scanJob.scanResult = scanResult;
				scanJob.installed = cursor.getInt(cursor.getColumnIndex("IsInstalled")) == 0 ? false : true;
				scanJob.virusName = cursor.getString(cursor.getColumnIndex("VirusName"));
			}
		} catch (IllegalStateException ex) {
			Log.e(TAG, "Get job from database " + ex);
			scanJob = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return scanJob;
	}

	/**
	 * Query count of records by risk level
	 */
	public synchronized Cursor queryRiskLevelCounts() {
		// The table is emptied on every call, so the returned counts reflect only the current
		// mars_record contents.
		database.execSQL("CREATE TABLE IF NOT EXISTS risk_level"
				+ "(_id INTEGER PRIMARY KEY, MarsPrivacyRiskLevel INTEGER, PrivacyRiskLevelCount INTEGER ); ");
		database.execSQL("DELETE FROM " + "risk_level", new Object[0]);
		// Only levels 3, 2 and 1 are counted. For example, two rows at level 3 and none at 2 or 1
		// give a single risk_level row (3, 2). Level 2 is then absent rather than zero, and level
		// 0 never appears.
		for (int level = 3; level > 0; level--) {
			Cursor cur = database.rawQuery("SELECT * FROM mars_record WHERE MarsPrivacyRiskLevel=?",
					new String[] { Integer.toString(level) });
			// getCount runs the query and counts its rows, so it is evaluated twice when nonzero.
			if (cur.getCount() > 0) {
				insertRiskLevel(level, cur.getCount());
			}
			cur.close();
		}
		// The caller must close this cursor; it sees the rows inserted just above.
		return database.rawQuery("SELECT _id, MarsPrivacyRiskLevel, PrivacyRiskLevelCount FROM risk_level", null);
	}

	/**
	 * Query records with the given privacy risk level
	 */
	public synchronized Cursor queryRecordsByRiskLevel(int riskLevel) {
		// The caller owns and closes the returned cursor.
		return database
				.rawQuery(
						"SELECT _id, PackageName, AppName, FilePath, IsInstalled, MarsResultCode, MarsScanModule, "
								+ "MarsLeak, MarsPrivacyRiskLevel, VirusName FROM mars_record WHERE MarsPrivacyRiskLevel=?",
						new String[] { Integer.toString(riskLevel) });
	}

	/**
	 * Count records whose privacy risk level is not 0
	 */
	public synchronized int countRiskRecords() {
		// Rows whose level is NULL are not counted, because NULL != 0 is not true in SQL.
		Cursor cursor = database.rawQuery("SELECT _id FROM mars_record WHERE MarsPrivacyRiskLevel != ?",
				new String[] { Integer.toString(0) });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Insert record into table -- Risk Table
	 * 
	 * @param riskLevel
	 * @param count
	 */
	private synchronized long insertRiskLevel(int riskLevel, int count) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("MarsPrivacyRiskLevel", riskLevel);
		initialValues.put("PrivacyRiskLevelCount", count);
		return database.insert("risk_level", null, initialValues);
	}

	/**
	 * Update a row record into table -- Record Table
	 * 
	 * @param path
	 *            - string key
	 * @param riskLevel
	 */
	public synchronized void updateRiskLevel(String path, int riskLevel) {
		ContentValues values = new ContentValues();
		values.put("MarsPrivacyRiskLevel", riskLevel);
		// Every row with this FilePath is updated; a path with no match changes nothing.
		database.update("mars_record", values, "FilePath=?", new String[] { path });
	}

	/**
	 * Recreate the billing and legacy tables, and create the record table if missing
	 */
	public void recreateTables() {
		// deletes billing table
		database.execSQL("DROP TABLE IF EXISTS " + "mars_billing_app");
		// mars_record already exists at this point, so its rows survive; only the billing and
		// legacy tables are emptied.
		openHelper.createRecordTable(database);
		openHelper.createBillingTable(database);

		// deletes legacy table
		database.execSQL("DROP TABLE IF EXISTS " + "mars");
		openHelper.createLegacyTable(database);
	}

	/**
	 * Get the installed record by package name
	 */
	public synchronized ScanTarget queryRecordByPackage(String packageName) {
		// Matches only rows flagged as installed. If several rows share the package name, the
		// first row returned is used, and null means no match or a cursor error.
		Cursor cursor = null;
		ScanTarget scanJob = null;
		try {
			cursor = database
					.rawQuery(
							"SELECT _id, PackageName, AppName, FilePath, MarsResultCode, MarsScanModule, MarsLeak,"
									+ " MarsPrivacyRiskLevel, IsInstalled, VirusName FROM mars_record WHERE PackageName = ? AND IsInstalled =?",
							new String[] { packageName, "1" });
			if (cursor.moveToFirst()) {
				scanJob = new ScanTarget();
				ApprovalDetails scanResult = new ApprovalDetails();
				scanJob.packageName = cursor.getString(cursor.getColumnIndex("PackageName"));
				scanJob.path = cursor.getString(cursor.getColumnIndex("AppName"));
				scanJob.location = cursor.getString(cursor.getColumnIndex("FilePath"));
				scanResult.resultCode = cursor.getInt(cursor.getColumnIndex("MarsResultCode"));
				scanResult.scanModule = cursor.getInt(cursor.getColumnIndex("MarsScanModule"));
				scanResult.leak = cursor.getString(cursor.getColumnIndex("MarsLeak"));
				scanResult.privacyRiskLevel = cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel"));
				scanJob.scanResult = scanResult;
				scanJob.installed = cursor.getInt(cursor.getColumnIndex("IsInstalled")) == 0 ? false : true;
				scanJob.virusName = cursor.getString(cursor.getColumnIndex("VirusName"));
			}
		} catch (IllegalStateException ex) {
			Log.e(TAG, "Get job from database " + ex);
			scanJob = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return scanJob;
	}
}
