/*
 * Keeps the anti-spam block lists in a local SQLite database that is reached through one shared
 * SqlDatabase handle. getInstance builds a single instance, opens the database by name and creates
 * any missing tables. Passing 1 to createTables instead drops all seven tables. The deny, allow
 * and record tables are handled in a fixed sequence. The SMS deny and allow tables are seeded by
 * copying rows from the phone tables the first time they are found missing. Reads go through
 * queryTable and fillList, which turn cursor rows into Label objects.
 */
package antispam;

import android.database.Cursor;
import android.util.Log;

import java.util.List;

import app.util2.LogTag;
import constraints.GlobalConstraints;
import model.Label;

public class BlockListImpl implements BlockList
{
	private static final String TAG = LogTag.buildTag(BlockListImpl.class);
	
	/**
	 * Process-wide singleton, built lazily by getInstance while holding the class lock.
	 */
	private static BlockList instance = null;
	/**
	 * Shared by every instance and checked first by every database method; it stays null until
	 * open creates a DbWrapper.
	 */
	private static SqlDatabase db = null;
	/**
	 * Static, so a non-null name passed to the constructor changes it for the whole class;
	 * getInstance passes null and keeps this default.
	 */
	private static String dbName = "anti-spam.db";
	
	private BlockListImpl(String dbName) {
		if( dbName != null )
			this.dbName = dbName;
	}
	
	public static synchronized BlockList getInstance(){
		// Without a context no database can be opened, so callers get null and must check for it.
		if( GlobalConstraints.getContext() == null )
			return null;
		
		if( instance == null ){
			instance = new BlockListImpl(null);
			// Order matters: createTables returns false at once unless open has already created
			// the handle, and type 0 creates missing tables without dropping any.
			instance.open();
			instance.createTables(0);
		}
		return instance;
	}
	
	// type 0 runs the create statement, type 1 only drops the table
	private boolean createTable(int dropOld_type, String createSql, String tableName) {
		if( db == null )
			return false;
		
		if (dropOld_type == 0)
		{
			return db.execute(createSql);
		}
		else if (dropOld_type == 1)
		{
			String dropSql = SqlQueries.buildDropTableSql(tableName);
			return db.execute(dropSql);
		}
		// Any type other than 0 or 1 ends here with false, which makes createTables stop at its
		// first table.
		return false;
	}
	
	private Cursor queryTable(String tableName){
		Log.d(TAG,"GetDenyListCursor()");
		
		if (db == null)
		{
			Log.d(TAG,"dbInterface == null.");
			return null;
		}
		
		// The column positions 0 to 2 are noted for positional reads, but readEntry looks columns
		// up by name and does not depend on this order.
		String sql = "SELECT "
				+ "t._id" + ", " //0
				+ "t.UserName" + ", " //1
				+ "t.UserNumber" + " " //2
				+ "FROM " + tableName + " t" + ";";
		return db.query(sql, null);
	}
	
	private boolean fillList(Cursor cur, List<Label> list){
		boolean result = false;

		// Returns false only when the cursor is null, which DbWrapper.query gives on failure; an
		// empty table still returns true and adds nothing. Rows are appended to the caller's list,
		// which is not cleared first.
		if (cur != null)
		{
			while (cur.moveToNext())
			{
				Label entry = readEntry(cur);
				if (entry != null)
				{
					list.add(entry);
				}
			}
			// The cursor is closed here after reading, so the caller must not use it again.
			cur.close();
			result = true;
		}
		return result;
	}
	
	/******************************************************
	 * Implements for BlockList
	 ******************************************************/
	@Override
	public boolean open()
	{
		// The handle is created only once, and later calls just report whether it is open. It is
		// kept even when its open call fails, so DbWrapper can try to connect again on the next
		// query or execute.
		if( db == null ){
			if( GlobalConstraints.getContext() != null ){
				if( dbName.length() > 0 ){
					db = new DbWrapper();
					db.open(GlobalConstraints.getContext(), dbName);
				}
			}
		}
		
		return (db != null) ? db.isOpen() : false;
	}
	
	// create tables for deny list/allow list and phone/message blocked records
	@Override
	public boolean createTables(int dropOld_type) {
		// Type 0 creates each table only if it is missing, so repeated calls keep existing rows.
		// Type 1 drops the same seven tables and creates none.
		if( db == null )
			return false;
		
		//create tables for deny list for phone and message
		String denyListTableName = "TMBlockedBlackList";
		String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS "
				+ denyListTableName
				+ " ( "
				+ "_id INTEGER PRIMARY KEY, "
				+ "UserName TEXT, "
				+ "UserNumber TEXT NOT NULL, "
				+ "CheckNumber TEXT NOT NULL, "
				+ "DateCreated DATE DEFAULT CURRENT_TIMESTAMP "
				+ ");";
		// Each step returns false on its first failure, and the tables after it are left
		// untouched.
		if (!createTable(dropOld_type, SQL_CREATE_ENTRIES, denyListTableName)) {
			return false;
		}

		//create tables for allow list for phone and message
		String whiteListTableName = "TMBlockedWhiteList";
		SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + whiteListTableName + " ( "
				+ "_id INTEGER PRIMARY KEY, " + "UserName TEXT, "
				+ "UserNumber TEXT NOT NULL, "
				+ "CheckNumber TEXT NOT NULL, "
				+ "DateCreated DATE DEFAULT CURRENT_TIMESTAMP " + ");";
		if (!createTable(dropOld_type, SQL_CREATE_ENTRIES, whiteListTableName)) {
			return false;
		}

		//upgrade SMS deny list
		if (dropOld_type == 1)
		{
			// With type 1, createTable only drops, so this statement is built but not run; the
			// drop targets the SMS deny table named on the next line.
			SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + denyListTableName + " ( "
					+ "_id INTEGER PRIMARY KEY, " + "UserName TEXT, "
					+ "UserNumber TEXT NOT NULL, "
					+ "CheckNumber TEXT NOT NULL, "
					+ "DateCreated DATE DEFAULT CURRENT_TIMESTAMP " + ");";
			denyListTableName = "TMBlockedSmsBlackList";
			if (!createTable(dropOld_type, SQL_CREATE_ENTRIES, denyListTableName)) {
				return false;
			}
		}
		else
		{
			denyListTableName = "TMBlockedSmsBlackList";
			boolean hasSmsTable = tableExists(denyListTableName);
			if (!hasSmsTable)
			{
				Log.e(TAG, "BlockedDenyList for SMS not exist, create one");
				if (dropOld_type == 0)
				{
					if (db == null){
						return false;
					}
					
					SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + denyListTableName + " ( "
							+ "_id INTEGER PRIMARY KEY, " + "UserName TEXT, "
							+ "UserNumber TEXT NOT NULL, "
							+ "CheckNumber TEXT NOT NULL, "
							+ "DateCreated DATE DEFAULT CURRENT_TIMESTAMP " + ");";
					Log.d(TAG, "sql=" + SQL_CREATE_ENTRIES);
					
					if (!db.execute(SQL_CREATE_ENTRIES))
					{
						Log.e(TAG, "BlockedDenyList for SMS create failed");
						return false;
					}

					// The SMS table is seeded from the phone deny list, which is why that table is
					// created earlier in this method. The copy keeps the _id values and runs only
					// right after the SMS table was created, so rerunning with type 0 adds no
					// duplicates.
					String tmpBlockedSmsBlackListTableName = "TMBlockedBlackList";
					String SQL_COPY_ENTRIES = "INSERT INTO " + denyListTableName + "(" + "_id, "
							+ "UserName, " + "UserNumber, " + "CheckNumber, "
							+ "DateCreated" + ") SELECT " + "_id, " + "UserName, " + "UserNumber, "
							+ "CheckNumber, " + "DateCreated" + " FROM "
							+ tmpBlockedSmsBlackListTableName + ";";
					
					if (!db.execute(SQL_COPY_ENTRIES))
					{
						Log.e(TAG, "BlockedBlackList for SMS copy failed");
						return false;
					}
				}
			}
		}

		//upgrade SMS allow list
		if (dropOld_type == 1)
		{
			// As with the deny list, type 1 only drops the SMS allow table.
			SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + whiteListTableName + " ( "
					+ "_id INTEGER PRIMARY KEY, " + "UserName TEXT, "
					+ "UserNumber TEXT NOT NULL, "
					+ "CheckNumber TEXT NOT NULL, "
					+ "DateCreated DATE DEFAULT CURRENT_TIMESTAMP " + ");";
			whiteListTableName = "TMBlockedSmsWhiteList";
			if (!createTable(dropOld_type, SQL_CREATE_ENTRIES, whiteListTableName)) {
				return false;
			}
		}
		else
		{
			whiteListTableName = "TMBlockedSmsWhiteList";
			boolean hasSmsTable = tableExists(whiteListTableName);
			if (!hasSmsTable)
			{
				Log.e(TAG, "BlockedAllowList for SMS not exist, create one");
				if (dropOld_type == 0)
				{
					if (db == null){
						return false;
					}
					
					SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + whiteListTableName + " ( "
							+ "_id INTEGER PRIMARY KEY, " + "UserName TEXT, "
							+ "UserNumber TEXT NOT NULL, "
							+ "CheckNumber TEXT NOT NULL, "
							+ "DateCreated DATE DEFAULT CURRENT_TIMESTAMP " + ");";
					Log.d(TAG, "sql=" + SQL_CREATE_ENTRIES);
					if (!db.execute(SQL_CREATE_ENTRIES))
					{
						Log.e(TAG, "BlockedAllowList for SMS create failed");
						return false;
					}

					// Same seeding as for the deny list, copying from the allow table created
					// above.
					String tmpBlockedSmsWhiteListTableName = "TMBlockedWhiteList";
					String SQL_COPY_ENTRIES = "INSERT INTO " + whiteListTableName + "(" + "_id, "
							+ "UserName, " + "UserNumber, " + "CheckNumber, "
							+ "DateCreated" + ") SELECT " + "_id, " + "UserName, " + "UserNumber, "
							+ "CheckNumber, " + "DateCreated" + " FROM "
							+ tmpBlockedSmsWhiteListTableName + ";";
					
					if (!db.execute(SQL_COPY_ENTRIES))
					{
						Log.e(TAG, "BlockedWhiteList for SMS copy failed");
						return false;
					}
				}
			}
		}

		//create records table for blocked phone records
		denyListTableName = "TMBlockedPhoneRecords";
		SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + denyListTableName + " ( "
				+ "_id INTEGER PRIMARY KEY, " + "UserName TEXT, "
				+ "UserNumber TEXT NOT NULL, "
				+ "BlockType INTEGER NOT NULL, "
				+ "BlockTime INTEGER NOT NULL, "
				+ "DateCreated DATE DEFAULT CURRENT_TIMESTAMP " + ","
				+ "IsRead INTEGER NOT NULL " + ");";
		if (!createTable(dropOld_type, SQL_CREATE_ENTRIES, denyListTableName)) {
			return false;
		}

		//create records table for blocked message records
		denyListTableName = "TMBlockedSmsRecords";
		SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + denyListTableName + " ( "
				+ "_id INTEGER PRIMARY KEY, " + "ThreadID INTEGER NOT NULL, " + "UserName TEXT, "
				+ "UserNumber TEXT NOT NULL, " + "Content TEXT, "
				+ "BlockType INTEGER NOT NULL, " + "BlockTime INTEGER NOT NULL, "
				+ "DateCreated DATE DEFAULT CURRENT_TIMESTAMP " + ","
				+ "IsRead INTEGER NOT NULL " + ");";
		if (!createTable(dropOld_type, SQL_CREATE_ENTRIES, denyListTableName)) {
			return false;
		}

		//create records table for mms records
		denyListTableName = "TMBlockedMmsRecords";
		SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + denyListTableName + " ( "
				+ "_id INTEGER PRIMARY KEY, " + "UserName TEXT, " + "UserNumber TEXT NOT NULL, "
				+ "MmsID INTEGER NOT NULL, " + "MmsSubject TEXT NOT NULL, "
				+ "MmsContent TEXT NOT NULL, " + "BlockType INTEGER NOT NULL, "
				+ "BlockTime INTEGER NOT NULL, "
				+ "DateCreated DATE DEFAULT CURRENT_TIMESTAMP " + ","
				+ "IsRead INTEGER NOT NULL " + ");";
		if (!createTable(dropOld_type, SQL_CREATE_ENTRIES, denyListTableName)) {
			return false;
		}

		return true;
	}

	/**
	 * A missing table makes DbWrapper.query catch the error and return null, so a non-null cursor
	 * counts as existence. Its count is never read, and the cursor is closed at once.
	 */
	public boolean tableExists(String tableName) {
		if( db == null ){
			return false;
		}
		
		String sql = SqlQueries.buildCountSql(tableName);
		Cursor cursor = db.query(sql, null);
		if (cursor == null)
			return false;
		cursor.close();
		return true;
	}
	
	/**
	 * The cursor must include UserNumber and UserName; Label receives the number first and the
	 * name second.
	 */
	public Label readEntry(Cursor cursor){
		return new Label(cursor.getString( cursor.getColumnIndex("UserNumber") ), cursor.getString( cursor.getColumnIndex("UserName") ));
	}
	
	/**
	 * Reads the phone deny list only; the SMS and allow tables are not queried here.
	 */
	public Cursor queryBlackList()
	{
		return queryTable("TMBlockedBlackList");
	}

	@Override
	public int getTableCount(String tableName)
	{
		// Returns 0 for an empty table and also when the handle is missing or the query fails, so
		// 0 alone does not prove the table exists.
		if( db == null ){
			return 0;
		}
		
		int result = 0;
		String sql = SqlQueries.buildTableCountSql(tableName);
		Cursor cursor = db.query( sql, null );
		if( cursor != null ){
			if( cursor.moveToNext() ){
				// tbl_count is the alias set in SqlQueries.buildTableCountSql.
				int index = cursor.getColumnIndex("tbl_count");
				result = cursor.getInt(index);
			}
			cursor.close();
		}
		
		return result;
	}
	
	@Override
	public boolean loadBlockedNumbers( List<Label> list_out ){
		// Appends the phone deny-list entries to list_out and returns false only when the query
		// gave no cursor.
		Cursor cursor = queryBlackList();
		return fillList(cursor, list_out);
	}
}
