package scanrecord;

import android.database.Cursor;

/**
 * One row of the scan log (TMScanLog) as ScanLog shows it. Columns missing from the cursor keep
 * their defaults.
 */
public class ScanLogRecord {
    public int id;
    public int type;
    public String result = "";
    public int installType;
    public long time;

    public ScanLogRecord(Cursor cursor) {
        int i = cursor.getColumnIndex("_id");
        if (i >= 0) id = cursor.getInt(i);
        i = cursor.getColumnIndex("Type");
        if (i >= 0) type = cursor.getInt(i);
        i = cursor.getColumnIndex("Result");
        if (i >= 0 && !cursor.isNull(i)) result = cursor.getString(i);
        i = cursor.getColumnIndex("InstallType");
        if (i >= 0) installType = cursor.getInt(i);
        i = cursor.getColumnIndex("DateCreated");
        if (i >= 0) time = cursor.getLong(i);
    }
}
