/*
 * Room DAO contract for the sharepreferenceentity table: read every row as a raw Cursor, or insert
 * one BlacklistEntity.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.BlacklistEntity;

@Dao
public interface SharePrefDao {
    @Query("SELECT * FROM sharepreferenceentity")
    Cursor queryAll();

    @Insert
    void insert(BlacklistEntity entity);
}
