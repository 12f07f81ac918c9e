/*
 * Implements WrsBlackListDao over a RoomDatabase. The constructor builds one insertion adapter
 * that maps a HistoryEntry's rowId, title and body onto the id, name and url columns. insert runs
 * that adapter inside a transaction, and queryAll runs a plain SELECT over the whole table.
 * getRequiredConverters reports that no type converters are needed.
 */
package app.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.db.entity.HistoryEntry;

import java.util.Collections;
import java.util.List;

public final class WrsBlackListDaoImpl implements WrsBlackListDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HistoryEntry> __insertionAdapterOfWrsBlackListEntity;

  public WrsBlackListDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWrsBlackListEntity = new EntityInsertionAdapter<HistoryEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL when rowId is 0, so SQLite assigns the next id of an integer
        // primary key; a rowId of 12 is stored as 12.
        return "INSERT OR ABORT INTO `WrsBlackListEntity` (`id`,`name`,`url`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryEntry value) {
        stmt.bindLong(1, value.rowId);
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.body == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.body);
        }
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Cursor queryAll() {
    final String _sql = "SELECT * FROM WrsBlackListEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _result = __db.query(_statement);
    // The Cursor is handed back unread and is never closed here, so the caller owns it.
    return _result;
  }

  @Override
  public void insert(HistoryEntry entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWrsBlackListEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
