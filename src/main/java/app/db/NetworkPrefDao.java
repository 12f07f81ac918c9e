/*
 * Room DAO contract for the networkprefentity table: read every row as a raw Cursor, or insert one
 * ConfigEntity.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.ConfigEntity;

@Dao
public interface NetworkPrefDao {
    @Query("SELECT * FROM networkprefentity")
    Cursor queryAll();

    @Insert
    void insert(ConfigEntity entity);
}
