/*
 * Room DAO contract for WtpPcPreferenceEntity: read every row as a raw Cursor, or insert one
 * IgnoreEntity.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.IgnoreEntity;

@Dao
public interface WtpPcPreferenceDao {
    @Query("SELECT * FROM WtpPcPreferenceEntity")
    Cursor queryAll();

    @Insert
    void insert(IgnoreEntity entity);
}
