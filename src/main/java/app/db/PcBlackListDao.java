/*
 * Room DAO contract for PcBlackListEntity: read every row as a raw Cursor, or insert one LogEntry.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.LogEntry;

@Dao
public interface PcBlackListDao {
    @Query("SELECT * FROM PcBlackListEntity")
    Cursor queryAll();

    @Insert
    void insert(LogEntry entity);
}
