package app.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.db.entity.IgnoreEntity;

import java.util.Collections;
import java.util.List;

public final class WtpPcPreferenceDaoImpl implements WtpPcPreferenceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<IgnoreEntity> __insertionAdapterOfWtpPcPreferenceEntity;

  public WtpPcPreferenceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWtpPcPreferenceEntity = new EntityInsertionAdapter<IgnoreEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a row that breaks a table constraint makes insert throw, and that row is
        // not stored.
        return "INSERT OR ABORT INTO `WtpPcPreferenceEntity` (`key`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IgnoreEntity value) {
        // bindString cannot take null, so null key or value is bound as SQL NULL.
        if (value.key == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.key);
        }
        if (value.value == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.value);
        }
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Cursor queryAll() {
    final String _sql = "SELECT * FROM WtpPcPreferenceEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _result = __db.query(_statement);
    return _result;
  }

  @Override
  public void insert(IgnoreEntity entity) {
    // Each insert runs in its own transaction. It commits only if setTransactionSuccessful is
    // reached, and endTransaction in finally rolls back otherwise.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWtpPcPreferenceEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
