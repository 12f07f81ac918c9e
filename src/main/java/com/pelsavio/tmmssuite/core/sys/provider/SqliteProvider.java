/*
 * ContentProvider over one SQLite database whose whole configuration lives in an ActionData store.
 * onCreate creates the store, lets a subclass fill it through onInitialize and putValue, then
 * builds the open helper from the stored path, cursor factory and version. Each of query, insert,
 * update and delete first maps the URI through the table matcher to a table name and runs plain
 * SQL on it; if no table matches, it looks up an Action from that operation's own matcher and
 * action array. Arguments and results reach the action through fixed keys in the same shared
 * store, and these four methods are synchronized, so only one call at a time uses those keys.
 */
package com.pelsavio.tmmssuite.core.sys.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import action.Action;
import action.ActionData;
import action.ActionKey;

import java.util.HashMap;
import java.util.MissingResourceException;

public class SqliteProvider extends ContentProvider {
    private SQLiteOpenHelper helper;
    /**
     * Shared key/value store for configuration, per-call parameters and results; it is null until
     * onCreate runs, so putValue only works from onInitialize onward.
     */
    private ActionData store;
    private Uri uri;

    /**
     * Gives DatabaseHelper the outer provider's store.
     */
    static ActionData getStore(SqliteProvider provider) {
        return provider.store;
    }

    /**
     * Overridable factory called first in onCreate; the default wraps an empty HashMap.
     */
    protected ActionData createStore() {
        HashMap<String,Object> result = new HashMap<String,Object>();
        ActionData store = new ActionData(result);
        return store;
    }

    /**
     * Configuration keys read from the store: onCreate requires dbPathKey and versionKey, and each
     * matcher's codes index into the array stored beside it.
     */
    public static ActionKey<String> dbPathKey = new ActionKey<String>("KeyDbPath");
    public static ActionKey<UriMatcher> tableMatcherKey = new ActionKey<UriMatcher>("KeyTableMatcher");
    public static ActionKey<String[]> creationSqlsKey = new ActionKey<String[]>("KeyCreationSqls");
    public static ActionKey<String[]> tableNamesKey = new ActionKey<String[]>("KeyTableNames");
    public static ActionKey<Integer> versionKey = new ActionKey<Integer>("KeyVersion");
    public static ActionKey<SQLiteDatabase.CursorFactory> cursorFactoryKey = new ActionKey<SQLiteDatabase.CursorFactory>("KeyCursorFactory");
    public static ActionKey<Uri> uriKey = new ActionKey<Uri>("KeyUri");
    public static ActionKey<UriMatcher> typeMatcherKey = new ActionKey<UriMatcher>("KeyTypeMatcher");
    public static ActionKey<String[]> typeArrayKey = new ActionKey<String[]>("KeyTypeArray");


    public <T> void putValue(ActionKey<T> key, T value) {
        store.put(key, value);
    }

    /**
     * Hook where a subclass stores its configuration with putValue; it runs after the store exists
     * and before any of it is read.
     */
    protected void onInitialize() {
    }

    /**
     * Needs tableMatcherKey to be set; a URI that matches nothing gives UriMatcher.NO_MATCH, which
     * is -1.
     */
    public int matchUri(Uri uri) {
        UriMatcher matcher = store.get(tableMatcherKey);
        return matcher.match(uri);
    }

    /**
     * Maps a match code to a table name, e.g. codes 0 and 1 with names {notes, tags} give notes
     * and tags, while -1 or 2 give null, which sends the caller down the action path.
     */
    public String getTableName(int code) {
        String result = null;
        if( code >= 0 ) {
            String [] array = store.get(tableNamesKey);
            if( code < array.length ) {
                result = array[code];
            }            
        }
        return result;
    }

    @Override
    public synchronized boolean onCreate() {
        // onInitialize needs the store to exist for putValue, and the reads below need the values
        // onInitialize puts.
        store = createStore();
        onInitialize();

        Context context = getContext();

        String path = store.get(dbPathKey);
        if( path == null || path.length() == 0 ) {
            // throws
            throw new MissingResourceException("Found empty resource", getClass().getSimpleName(), dbPathKey.toString());
        }
        SQLiteDatabase.CursorFactory cursorFactory = store.get(cursorFactoryKey);
        // versionKey must hold a value because intValue() is called on it. The database is not
        // opened here, so the helper's onCreate or onUpgrade only runs on the first
        // getReadableDatabase or getWritableDatabase call.
        int version = store.get(versionKey).intValue();

        helper = new DatabaseHelper(context, path, cursorFactory, version);
        // Publishes the helper and the provider in the store so actions can reach them.
        store.put(tableHelperKey, helper);
        store.put(providerKey, this);

        uri = store.get(uriKey);

        return true;
    }

    @Override
    public synchronized String getType(Uri uri) {
        // Uses its own matcher and type array, separate from the table ones; e.g. code 1 with a
        // two-entry array returns the second type, while -1, a missing array or code 2 throw
        // IllegalArgumentException.
        UriMatcher matcher = store.get(typeMatcherKey);
        int matchCode = matcher.match(uri);
        if( matchCode >= 0 ) {
            String [] typeArray = store.get(typeArrayKey);
            if( typeArray != null && typeArray.length > matchCode ) {
                return typeArray[matchCode];
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public synchronized int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {

        int result = 0;
        int matchCode = matchUri(uri);
        String tableName = getTableName(matchCode);
        // The writable database is opened before the branch, so the first update creates or
        // upgrades it even when neither a table nor an action handles the URI.
        SQLiteDatabase db = helper.getWritableDatabase();
        if( tableName != null ) {
            result = db.update(tableName, values, selection, selectionArgs);
            return result;
        }

        // No table matched, so the update matcher and action array decide; with no action the
        // method returns 0.
        Action action = findAction(uri, updateUriMatcherKey, updateActionsKey);
        if( action != null ) {
            // provide parameters
            store.put(databaseKey, db);
            store.put(paramUriKey, uri);
            store.put(paramContentValuesKey, values);
            store.put(paramStringKey, selection);
            store.put(paramStringArrayKey, selectionArgs);

            // execute action
            action.setData(store);
            action.execute();
            action.clearData();

            // retrieve return value
            result = store.get(returnIntegerKey).intValue();

            // cleanup used keys
            store.remove(databaseKey);
            store.remove(paramUriKey);
            store.remove(paramContentValuesKey);
            store.remove(paramStringKey);
            store.remove(paramStringArrayKey);
            store.remove(returnIntegerKey);
        }

        return result;
    }

    @Override
    public synchronized Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        Cursor result = null;
        int matchCode = matchUri(uri);
        String tableName = getTableName(matchCode);
        SQLiteDatabase db = helper.getReadableDatabase();
        if( tableName != null ) {
            // Group-by and having are always null on the table path.
            result = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            return result;
        }
        Action action = findAction(uri, queryUriMatcherKey, queryActionsKey);
        if( action != null ) {
            // provide parameters
            store.put(databaseKey, db);
            store.put(paramUriKey, uri);
            store.put(paramStringArrayKey, projection);
            store.put(paramStringKey, selection);
            store.put(paramStringArray2Key, selectionArgs);
            store.put(paramString2Key, sortOrder);

            // execute action
            action.setData(store);
            action.execute();
            action.clearData();

            // retrieve return value
            result = store.get(returnCursorKey);

            // cleanup used keys
            store.remove(databaseKey);
            store.remove(paramUriKey);
            store.remove(paramStringArrayKey);
            store.remove(paramStringKey);
            store.remove(paramStringArray2Key);
            store.remove(paramString2Key);
            store.remove(returnCursorKey);
        }

        return result;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        int matchCode = matchUri(uri);
        String tableName = getTableName(matchCode);
        SQLiteDatabase db = helper.getWritableDatabase();
        if( tableName != null ) {
            long id = db.insert(tableName, null, values);
            // SQLiteDatabase.insert returns -1 on failure, which leaves result null; otherwise the
            // row id is appended as a last path segment, e.g. id 7 adds segment 7.
            if( id != -1 ) {
                result = Uri.withAppendedPath(uri, String.valueOf(id));
            }
            return result;
        }

        Action action = findAction(uri, insertUriMatcherKey, insertActionsKey);
        if( action != null ) {
            // provide parameters
            store.put(databaseKey, db);
            store.put(paramUriKey, uri);
            store.put(paramContentValuesKey, values);

            // execute action
            action.setData(store);
            action.execute();
            action.clearData();

            // retrieve return value
            result = store.get(returnUriKey);

            // cleanup used keys
            store.remove(databaseKey);
            store.remove(paramUriKey);
            store.remove(paramContentValuesKey);
            store.remove(returnUriKey);
        }

        // Null unless a table insert succeeded or the action put returnUriKey.
        return result;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        int matchCode = matchUri(uri);
        String tableName = getTableName(matchCode);
        SQLiteDatabase db = helper.getWritableDatabase();
        if( tableName != null ) {
            result = db.delete(tableName, selection, selectionArgs);
            return result;
        }

        // delete uses paramStringKey for the selection and paramStringArrayKey for its args, as
        // update does, and it also requires the action to put returnIntegerKey.
        Action action = findAction(uri, deleteUriMatcherKey, deleteActionsKey);
        if( action != null ) {
            // provide parameters
            store.put(databaseKey, db);
            store.put(paramUriKey, uri);
            store.put(paramStringKey, selection);
            store.put(paramStringArrayKey, selectionArgs);

            // execute action
            action.setData(store);
            action.execute();
            action.clearData();

            // retrieve return value
            result = store.get(returnIntegerKey).intValue();

            // cleanup used keys
            store.remove(databaseKey);
            store.remove(paramUriKey);
            store.remove(paramStringKey);
            store.remove(paramStringArrayKey);
            store.remove(returnIntegerKey);
        }

        return result;
    }

    /**
     * Returns null when the matcher is unset, the URI has no match, the action array is unset or
     * the code is past its end; e.g. code 2 with a two-action array gives null.
     */
    private Action findAction(Uri uri, ActionKey<UriMatcher> matcherKey, ActionKey<Action[]> actionsKey) {
        Action action = null;
        UriMatcher deleteMatcher = store.get(matcherKey);
        if( deleteMatcher != null ) {
            int matchCode = deleteMatcher.match(uri);
            if( matchCode >= 0 ) {
                Action[] actionArray = store.get(actionsKey);
                if( actionArray != null ) {
                    if( actionArray.length > matchCode ) {
                        action = actionArray[matchCode];
                    }
                }
            }
        }
        return action;
    }

    /**
     * Keys the provider writes itself: tableHelperKey and providerKey once in onCreate,
     * databaseKey and the param and return keys around each action run, and the version keys
     * around an upgrade.
     */
    public static ActionKey<SQLiteOpenHelper> tableHelperKey = new ActionKey<SQLiteOpenHelper>("KeyTableHelper");
    public static ActionKey<SQLiteDatabase> databaseKey = new ActionKey<SQLiteDatabase>("KeyDatabase");
    public static ActionKey<Integer> oldVersionKey = new ActionKey<Integer>("KeyOldVersion");
    public static ActionKey<Integer> newVersionKey = new ActionKey<Integer>("KeyNewVersion");
    /**
     * Optional; without it any version upgrade throws UnsupportedOperationException.
     */
    public static ActionKey<Action> upgradeActionKey = new ActionKey<Action>("KeyUpgradeAction");
    /**
     * Per-operation matcher and action-array pairs read by findAction; a matcher code indexes its
     * array.
     */
    public static ActionKey<UriMatcher> deleteUriMatcherKey = new ActionKey<UriMatcher>("KeyDeleteUriMacher");
    public static ActionKey<Action[]> deleteActionsKey = new ActionKey<Action[]>("KeyDeleteActions");
    public static ActionKey<UriMatcher> updateUriMatcherKey = new ActionKey<UriMatcher>("KeyUpdateUriMatcher");
    public static ActionKey<Action[]> updateActionsKey = new ActionKey<Action[]>("KeyUpdateActions");
    public static ActionKey<UriMatcher> insertUriMatcherKey = new ActionKey<UriMatcher>("KeyInsertUriMatcher");
    public static ActionKey<Action[]> insertActionsKey = new ActionKey<Action[]>("KeyInsertActions");
    public static ActionKey<UriMatcher> queryUriMatcherKey = new ActionKey<UriMatcher>("KeyQueryUriMatcher");
    public static ActionKey<Action[]> queryActionsKey = new ActionKey<Action[]>("KeyQueryActions");
    public static ActionKey<Uri> paramUriKey = new ActionKey<Uri>("KeyParamUri");
    public static ActionKey<ContentValues> paramContentValuesKey = new ActionKey<ContentValues>("KeyParamContentValues");
    /**
     * Selection for update, query and delete.
     */
    public static ActionKey<String> paramStringKey = new ActionKey<String>("KeyParamString");
    /**
     * Sort order for query.
     */
    public static ActionKey<String> paramString2Key = new ActionKey<String>("KeyParamString2");
    /**
     * Selection args for update and delete, but the projection for query.
     */
    public static ActionKey<String[]> paramStringArrayKey = new ActionKey<String[]>("KeyParamStringArray");
    /**
     * Selection args for query.
     */
    public static ActionKey<String[]> paramStringArray2Key = new ActionKey<String[]>("KeyParamStringArray2");
    public static ActionKey<Integer> returnIntegerKey = new ActionKey<Integer>("KeyReturnInteger");
    public static ActionKey<Cursor> returnCursorKey = new ActionKey<Cursor>("KeyReturnCursor");
    public static ActionKey<Uri> returnUriKey = new ActionKey<Uri>("KeyReturnUri");
    public static ActionKey<SqliteProvider> providerKey = new ActionKey<SqliteProvider>("KeyProvider");

    /**
     * Inner class so its callbacks reach the outer provider's store.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String dbPath, SQLiteDatabase.CursorFactory cursorFactory, int version) {
            super(context, dbPath, cursorFactory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            ActionData store = getStore(SqliteProvider.this);
            // creationSqlsKey must hold the statements; they run in array order when the database
            // file is new.
            String [] sqls = store.get(creationSqlsKey);
            for( String sql : sqls ) {
                database.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVerion, int newVersion) {
            // Runs when the stored version is lower than versionKey's value; e.g. stored 1 and
            // configured 2 put 1 and 2 under oldVersionKey and newVersionKey for the action.
            Action action = SqliteProvider.getStore(SqliteProvider.this).get(SqliteProvider.upgradeActionKey);
            if (action == null) {
                throw new UnsupportedOperationException(
                        "Upgrade database " + SqliteProvider.getStore(SqliteProvider.this).get(SqliteProvider.dbPathKey) + " is unsupported");
            } else {
                // provide parameters
                SqliteProvider.getStore(SqliteProvider.this).put(SqliteProvider.databaseKey, database);
                SqliteProvider.getStore(SqliteProvider.this).put(SqliteProvider.oldVersionKey, oldVerion);
                SqliteProvider.getStore(SqliteProvider.this).put(SqliteProvider.newVersionKey, newVersion);

                // execute action
                action.setData(SqliteProvider.getStore(SqliteProvider.this));
                action.execute();
                action.clearData();

                // cleanup used keys
                SqliteProvider.getStore(SqliteProvider.this).remove(SqliteProvider.databaseKey);
                SqliteProvider.getStore(SqliteProvider.this).remove(SqliteProvider.oldVersionKey);
                SqliteProvider.getStore(SqliteProvider.this).remove(SqliteProvider.newVersionKey);
            }
        }
    }
}
