package loghistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * The log-history store: one row per support token received for an uploaded log, with the time it
 * arrived (logTime, in milliseconds). Kept in logCollector.db; one instance per process.
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "logCollector.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "log_history";

    private static HistoryDatabase instance;

    protected HistoryDatabase(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, Token TEXT, logTime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds one token row; returns its row id, or -1 on failure. */
    public long addTokenRow(String token, long logTime) {
        ContentValues values = new ContentValues();
        values.put("Token", token);
        values.put("logTime", logTime);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** All rows, newest first, with the _id column a list adapter needs. */
    public Cursor queryAll() {
        return getReadableDatabase().query(TABLE, new String[]{"_id", "Token", "logTime"},
                null, null, null, null, "logTime DESC");
    }

    /** Deletes the rows older than one year; returns how many went. */
    public int deleteOldHistory() {
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.YEAR, -1);
        return getWritableDatabase().delete(TABLE, "logTime < ?",
                new String[]{String.valueOf(cutoff.getTimeInMillis())});
    }
}
