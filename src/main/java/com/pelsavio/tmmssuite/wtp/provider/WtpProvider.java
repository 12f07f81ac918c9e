/*
 * Sets up a SQLite content provider for URL lists, a URL cache and a log, by storing settings in
 * the SqliteProvider base under its keys. onInitialize sets the database file and base URI, then
 * registers a matcher that maps each table path to its index, the schema, the MIME types, and the
 * shared id matcher used for delete, update and query. tablePaths, tableNames and createTableSql
 * line up by index, with path i, match code i and table i referring to the same table, so their
 * order must stay in step.
 */
package com.pelsavio.tmmssuite.wtp.provider;

import android.content.UriMatcher;
import android.net.Uri;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.core.sys.provider.SqliteProvider;

import action.Action;
import app.match.ConfigKeys;
import provider.ops.DeleteProvider;
import provider.ops.UpdateProvider;

public class WtpProvider extends SqliteProvider {
	/**
	 * Read once, when the class loads, from the application's dispatcher config, so the
	 * application instance must exist before this class is first used.
	 */
	public static final Uri baseUri = Uri.parse("content://" +
            BaseApplication.getInstance().getDispatcher().getData(ConfigKeys.WTP_AUTHORITY));
	public static final Uri pcBlackListUri = baseUri.buildUpon().appendPath("pcBlackList").build();
	public static final Uri wrsBlackListUri = baseUri.buildUpon().appendPath("wrsBlackList").build();
	public static final Uri pcWhiteListUri = baseUri.buildUpon().appendPath("pcWhiteList").build();
	public static final Uri wrsWhiteListUri = baseUri.buildUpon().appendPath("wrsWhiteList").build();
	public static final Uri cacheUrlUri = baseUri.buildUpon().appendPath("cacheUrl").build();
	public static final Uri wtpLogUri = baseUri.buildUpon().appendPath("wtpLog").build();
	
	public static String[] tablePaths = new String[]{"pcBlackList", "wrsBlackList", "pcWhiteList",
		"wrsWhiteList","cacheUrl","wtpLog"};
		
	public static String[] createTableSql = new String[]{
        "CREATE TABLE IF NOT EXISTS TMpcBlackList ( _id INTEGER PRIMARY KEY, url TEXT NOT NULL, name TEXT )",

        "CREATE TABLE IF NOT EXISTS TMwrsBlackList ( _id INTEGER PRIMARY KEY, url TEXT NOT NULL, name TEXT )",

		"CREATE TABLE IF NOT EXISTS TMpcWhiteList ( _id INTEGER PRIMARY KEY, url TEXT NOT NULL, name TEXT )",

        "CREATE TABLE IF NOT EXISTS TMwrsWhiteList ( _id INTEGER PRIMARY KEY, url TEXT NOT NULL, name TEXT )",

		"CREATE TABLE IF NOT EXISTS TMCacheUrl (_id INTEGER PRIMARY KEY,name TEXT NOT NULL,type INTEGER,score INTEGER,risk INTEGER,blockedFlag BOOLEAN,blockedType INTEGER,pcException BOOLEAN,wtpException BOOLEAN,created INTEGER,modified INTEGER)",

		"CREATE TABLE IF NOT EXISTS TMwtpLog (_id INTEGER PRIMARY KEY, Type INTEGER NOT NULL, URL TEXT, Category_str TEXT, Category INTEGER, Level TEXT, DateCreated DATE DEFAULT CURRENT_TIMESTAMP )" };
		
	public static String[] tableNames = new String[]{"TMpcBlackList", "TMwrsBlackList", "TMpcWhiteList",
		"TMwrsWhiteList","TMCacheUrl","TMwtpLog"};
		
		
    private void registerTables(){
	    // Schema version 1, passed together with the CREATE statements and the table names below.
	    putValue(versionKey, 1); 
        putValue(creationSqlsKey,createTableSql);
        putValue(tableNamesKey,tableNames);
		}
	private void initCacheMatchers(String authority){
        UriMatcher um = new UriMatcher(UriMatcher.NO_MATCH);
        um.addURI(authority,"*/#", 0);
        
        putValue(deleteUriMatcherKey, um);
        Action[] dactions = new Action[]{new DeleteProvider()};
		putValue(deleteActionsKey, dactions);
	
		putValue(updateUriMatcherKey, um);
        Action[] uactions = new Action[]{new UpdateProvider()};
        putValue(updateActionsKey, uactions);
	
		// Query gets the id matcher but no action list here.
		putValue(queryUriMatcherKey, um);
		}
	private void initMimeTypes(String authority){
	    UriMatcher um = new UriMatcher(UriMatcher.NO_MATCH);
		// Code 0, the collection type, is for a bare table path. Code 1, the item type, is for
		// "table/id" and "table/check/id". Each code indexes typeArray.
		um.addURI(authority,"*",0);
		um.addURI(authority,"*/#",1);
		um.addURI(authority,"*/check/#",1);
        
        String[] typeArray = new String[2];
        typeArray[0] = "vnd.android.cursor.dir/vnd.com.pelsavio.wtp.provider";
	    typeArray[1] = "vnd.android.cursor.item/vnd.com.pelsavio.wtp.provider";

		putValue(typeMatcherKey, um);
        putValue(typeArrayKey, typeArray);	    
	}
	@Override
	protected void onInitialize() {
		Log.info("Setup begin");
		
		putValue(dbPathKey,"wtp.db");
            
        putValue(uriKey,baseUri);
	
		UriMatcher um = new UriMatcher(UriMatcher.NO_MATCH);
		String authority = baseUri.getAuthority();
		// The match code is the array index, for example "cacheUrl" gives 4 and "wtpLog" gives 5.
		for(int i=0;i<tablePaths.length;i++){
		    um.addURI(authority, tablePaths[i], i);
		}
        putValue(tableMatcherKey, um);
		
		//init table info
		registerTables();
		
	    initMimeTypes(authority);
	
		initCacheMatchers(authority);
		Log.info("Setup done");
	}
}
