/*
 * Room DAO contract for PcWhiteListEntity: read every row as a raw Cursor, or insert one
 * EventEntry.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.EventEntry;

@Dao
public interface PcWhiteListDao {
    @Query("SELECT * FROM PcWhiteListEntity")
    Cursor queryAll();

    @Insert
    void insert(EventEntry entity);
}
