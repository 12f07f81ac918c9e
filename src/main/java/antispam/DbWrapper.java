/*
 * Wraps one SQLiteDatabase opened in private mode through a Context and reconnects on demand. open
 * records the context and name, then connects. query and execute are synchronized and check the
 * connection first. On any exception they log it and try a fresh reopen, returning null or false
 * for that call. Because reopen needs the stored context and name, open must be called before the
 * other methods can connect.
 */
package antispam;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbWrapper implements SqlDatabase
{
	private Context context = null;
	private SQLiteDatabase database = null;
	private String dbName = null;
	
	private boolean ensureConnection(){
		if( !isOpen() )
			 return reopen();
		return true;
	}
	
	/**
	 * Any live handle is closed first, so the wrapper never holds two connections.
	 */
	private boolean reopen(){
		if( database != null ){
			if( database.isOpen() )
				database.close();
		}
		
		if( context == null )
			return false;
		
		database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		if( database == null )
			return false;
		
		return isOpen();
	}
	
	/**********************************************************
	 * Implements for SqlDatabase -- start
	 **********************************************************/
	@Override
	public boolean isOpen() {
		return (database != null) ? database.isOpen() : false;
	}

	@Override
	public boolean open(Context context, String name) {
		// These are stored before the arguments are checked, so a call with bad arguments still
		// replaces the earlier context and name.
		this.context = context;
		this.dbName = name;
		
		if (null == context || dbName == null || dbName.length() <= 0 )
			return false;

		try {
			return reopen();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}


	@Override
	public synchronized Cursor query(String sql, String[] args) {
		Cursor result = null;
		try {
			// A closed connection is reopened before querying; if that fails, result stays null.
			if( ensureConnection() ){
				result = database.rawQuery(sql, args);
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			Log.d("DBWrapImpl",msg);
			// Try to reopen the database again! 
			if( reopen() )
				Log.d("DBWrapImpl","Succeed to open one new DB connection.");
		}
		return result;
	}


	@Override
	public synchronized boolean execute(String sql) {
		try{
			if( !ensureConnection() )
				return false;
			
			database.execSQL(sql);
			return true;
		}catch( Exception ex){
			String msg = ex.getMessage();
			Log.d("DBWrapImpl",msg);
			if (null != context && dbName != null && dbName.length() > 0) {
				if( reopen() ){
					Log.d("DBWrapImpl","Succeed to open one new DB connection.");
				}
			}
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**********************************************************
	 * Implements for SqlDatabase -- end
	 **********************************************************/

}
