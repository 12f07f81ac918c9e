/*
 * Implements PrivacyApprovedListDao over a RoomDatabase. The constructor builds one insertion
 * adapter that holds a nine-column INSERT and the rules that bind an AppInfoEntity to it. insert
 * runs that adapter inside a transaction, and queryAll runs a plain SELECT over the whole table.
 * Each entity field maps to one column, so adding a column means changing the column list, the
 * placeholders and bind together.
 */
package app.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.db.entity.AppInfoEntity;

import java.util.Collections;
import java.util.List;

public final class PrivacyApprovedListDaoImpl implements PrivacyApprovedListDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AppInfoEntity> __insertionAdapterOfPrivacyApprovedListEntity;

  public PrivacyApprovedListDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrivacyApprovedListEntity = new EntityInsertionAdapter<AppInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholders follow the column list, so bind indexes 1 to 9 must keep this order;
        // nullif(?, 0) turns a rowId of 0 into NULL so that SQLite assigns the id.
        return "INSERT OR ABORT INTO `PrivacyApprovedListEntity` (`id`,`Type`,`PackageName`,`AppName`,`VersionCode`,`VersionName`,`FileLocate`,`MarsLeak`,`MarsPrivacyRiskLevel`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppInfoEntity value) {
        stmt.bindLong(1, value.rowId);
        if (value.type == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.type);
        }
        if (value.packageName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.packageName);
        }
        if (value.appName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.appName);
        }
        // versionCode here and marsPrivacyRiskLevel at index 9 are bound as numbers, with no null
        // branch.
        stmt.bindLong(5, value.versionCode);
        if (value.versionName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.versionName);
        }
        // The fileLocation field feeds the FileLocate column.
        if (value.fileLocation == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.fileLocation);
        }
        if (value.marsLeak == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.marsLeak);
        }
        stmt.bindLong(9, value.marsPrivacyRiskLevel);
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Cursor queryAll() {
    final String _sql = "SELECT * FROM PrivacyApprovedListEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _result = __db.query(_statement);
    return _result;
  }

  @Override
  public void insert(AppInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrivacyApprovedListEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      // Ends the transaction even when insert throws, and in that case rolls the insert back.
      __db.endTransaction();
    }
  }
}
