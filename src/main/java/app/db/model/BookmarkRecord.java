/*
 * Copies the _id, url and name columns of a cursor's current row into fields, so the cursor must
 * already sit on a row and contain those columns.
 */
package app.db.model;

import android.database.Cursor;

public class BookmarkRecord {
    public int recordId;
    public String url;
    public String name;

    public BookmarkRecord(Cursor cursor) {
        this.recordId = cursor.getInt(cursor.getColumnIndex("_id"));
        this.url = cursor.getString(cursor.getColumnIndex("url"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));

    }
}
