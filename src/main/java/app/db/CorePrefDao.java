/*
 * Room DAO contract for the coreprefentity table: read every row as a raw Cursor, or insert one
 * SettingEntity.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.SettingEntity;

@Dao
public interface CorePrefDao {
    @Query("SELECT * FROM coreprefentity")
    Cursor queryAll();

    @Insert
    void insert(SettingEntity entity);
}
