/*
 * Room DAO contract for WrsBlackListEntity: read every row as a raw Cursor, or insert one
 * HistoryEntry.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.HistoryEntry;

@Dao
public interface WrsBlackListDao {
    @Query("SELECT * FROM WrsBlackListEntity")
    Cursor queryAll();

    @Insert
    void insert(HistoryEntry entity);
}
