package history;

import android.database.Cursor;

/**
 * One row of the pattern update log (TMUpdateLog) as UpdateLog shows it. Columns missing from the
 * cursor keep their defaults.
 */
public class ThreatLogRecord {
    public int index;
    public int type;
    public String result = "";
    public long time;

    public ThreatLogRecord(Cursor cursor) {
        int i = cursor.getColumnIndex("_id");
        if (i >= 0) index = cursor.getInt(i);
        i = cursor.getColumnIndex("Type");
        if (i >= 0) type = cursor.getInt(i);
        i = cursor.getColumnIndex("Result");
        if (i >= 0 && !cursor.isNull(i)) result = cursor.getString(i);
        i = cursor.getColumnIndex("DateCreated");
        if (i >= 0) time = cursor.getLong(i);
    }
}
