/*
 * Room DAO contract for the scanpreferenceentity table: read every row as a raw Cursor, or insert
 * one WhitelistEntity.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.WhitelistEntity;

@Dao
public interface ScanPrefDao {
    @Query("SELECT * FROM scanpreferenceentity")
    Cursor queryAll();

    @Insert
    void insert(WhitelistEntity entity);
}
