/*
 * Room DAO contract for WhatsNewEntity: read every row as a raw Cursor, or insert one TrustEntity.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.TrustEntity;

@Dao
public interface WhatsNewDao {
    @Query("SELECT * FROM WhatsNewEntity")
    Cursor queryAll();

    @Insert
    void insert(TrustEntity entity);
}
