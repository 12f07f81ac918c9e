/*
 * Room DAO contract for WrsWhiteListEntity: read every row as a raw Cursor, or insert one
 * ScanEntry.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.ScanEntry;

@Dao
public interface WrsWhiteListDao {
    @Query("SELECT * FROM WrsWhiteListEntity")
    Cursor queryAll();

    @Insert
    void insert(ScanEntry entity);
}
