/*
 * Room DAO contract for PrivacyApprovedListEntity: read every row as a raw Cursor, or insert one
 * AppInfoEntity.
 */
package app.db;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.db.entity.AppInfoEntity;

@Dao
public interface PrivacyApprovedListDao {
    @Query("SELECT * FROM PrivacyApprovedListEntity")
    Cursor queryAll();

    @Insert
    void insert(AppInfoEntity entity);
}
