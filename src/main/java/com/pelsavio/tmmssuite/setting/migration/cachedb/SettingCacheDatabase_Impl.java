/*
 * Defines the Room-backed SQLite database for this migration cache. It has eleven tables: four
 * id/name/url list tables, one table of approved-app records, and six string key/value tables. The
 * open-helper callback creates, drops and checks those tables, publishes the opened database and
 * notifies any registered callbacks. The other overrides give Room the table names for change
 * tracking, a way to empty every table, and the converter list for each DAO. One lazily built DAO
 * instance per DAO type is shared across threads.
 */
package com.pelsavio.tmmssuite.setting.migration.cachedb;

import app.db.CorePrefDao;
import app.db.CorePrefDaoImpl;
import app.db.NetworkPrefDao;
import app.db.NetworkPrefDaoImpl;
import app.db.PcBlackListDao;
import app.db.PcBlackListDaoImpl;
import app.db.PcWhiteListDao;
import app.db.PcWhiteListDaoImpl;
import app.db.PrivacyApprovedListDao;
import app.db.PrivacyApprovedListDaoImpl;
import app.db.ScanPrefDao;
import app.db.ScanPrefDaoImpl;
import app.db.SharePrefDao;
import app.db.SharePrefDaoImpl;
import app.db.WhatsNewDao;
import app.db.WhatsNewDaoImpl;
import app.db.WrsBlackListDao;
import app.db.WrsBlackListDaoImpl;
import app.db.WrsWhiteListDao;
import app.db.WrsWhiteListDaoImpl;
import app.db.WtpPcPreferenceDao;
import app.db.WtpPcPreferenceDaoImpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database class whose DAO accessors hand out one shared implementation per DAO type,
 * each bound to this database instance. The schema is defined twice: as DDL in createAllTables and
 * as expected TableInfo in onValidateSchema. The two must stay in step, or a freshly created file
 * fails validation.
 */
public final class SettingCacheDatabase_Impl extends SettingCacheDatabase {
  /**
   * Each DAO field stays null until its accessor first runs. It is volatile so the unlocked first
   * read in the accessor sees a fully built object that another thread published inside the
   * synchronized block.
   */
  private volatile PcBlackListDao pcBlackListDao;

  private volatile PcWhiteListDao pcWhiteListDao;

  private volatile WrsBlackListDao wrsBlackListDao;

  private volatile WrsWhiteListDao wrsWhiteListDao;

  private volatile PrivacyApprovedListDao privacyApprovedListDao;

  private volatile WtpPcPreferenceDao wtpPcPreferenceDao;

  /**
   * The field names here differ from their types (scanPreferenceDao holds a ScanPrefDao,
   * sharePreferenceDao a SharePrefDao); the accessors of the same names return them.
   */
  private volatile ScanPrefDao scanPreferenceDao;

  private volatile SharePrefDao sharePreferenceDao;

  private volatile WhatsNewDao whatsNewDao;

  private volatile CorePrefDao corePrefDao;

  private volatile NetworkPrefDao networkPrefDao;

  /**
   * Builds the SupportSQLiteOpenHelper that Room opens the file through. The delegate below
   * supplies every schema action, and the configuration supplies the context, the file name and
   * the helper factory.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built with schema version 1. RoomOpenHelper compares this with the file's
    // stored version to choose between create, migrate and plain open, so raising the version
    // requires a migration path or a destructive fallback.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The four list tables share one shape: an AUTOINCREMENT integer id plus nullable name and
        // url. AUTOINCREMENT means SQLite never reuses an id, even after the highest row is
        // deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PcBlackListEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `url` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PcWhiteListEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `url` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WrsBlackListEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `url` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WrsWhiteListEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `url` TEXT)");
        // VersionCode and MarsPrivacyRiskLevel are the only NOT NULL data columns here. They must
        // keep that flag, because onValidateSchema expects notNull=true for both.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PrivacyApprovedListEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Type` TEXT, `PackageName` TEXT, `AppName` TEXT, `VersionCode` INTEGER NOT NULL, `VersionName` TEXT, `FileLocate` TEXT, `MarsLeak` TEXT, `MarsPrivacyRiskLevel` INTEGER NOT NULL)");
        // The key/value tables are keyed by a non-null TEXT key, so each table holds at most one
        // row per key. A plain insert of a repeated key fails on the primary-key constraint.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ScanPreferenceEntity` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SharePreferenceEntity` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WhatsNewEntity` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WtpPcPreferenceEntity` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CorePrefEntity` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `NetworkPrefEntity` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        // The master table records the schema identity. The hash written on the next line is the
        // same literal passed as the first hash to RoomOpenHelper below, and a mismatch on open
        // means the file does not hold this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b083366c1ed0fcba0ec6e28170b342c2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `PcBlackListEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `PcWhiteListEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `WrsBlackListEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `WrsWhiteListEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `PrivacyApprovedListEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ScanPreferenceEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `SharePreferenceEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `WhatsNewEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `WtpPcPreferenceEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `CorePrefEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `NetworkPrefEntity`");
        // mCallbacks is null when no callbacks were registered, so each loop is guarded. Indexed
        // iteration reads the size once and walks the list in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database must be stored before the invalidation tracker is set up and before
        // callbacks run, because both may query through this instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before any migration step and removes any full-text-search sync triggers. This
      // declares no FTS tables (the shadow-table map below is empty), so no such triggers belong
      // to this schema.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsPcBlackListEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsPcBlackListEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPcBlackListEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPcBlackListEntity.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPcBlackListEntity = new HashSet<TableInfo.ForeignKey>(0);
        // No table declares foreign keys or indices. The expected sets are empty, so an index
        // added to the file by other means makes the comparison fail.
        final HashSet<TableInfo.Index> _indicesPcBlackListEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPcBlackListEntity = new TableInfo("PcBlackListEntity", _columnsPcBlackListEntity, _foreignKeysPcBlackListEntity, _indicesPcBlackListEntity);
        final TableInfo _existingPcBlackListEntity = TableInfo.read(_db, "PcBlackListEntity");
        // TableInfo.read gathers the live table's columns, foreign keys and indices, and equals
        // compares all of them. On a mismatch the result carries an Expected/Found text that Room
        // reports when the open fails.
        if (! _infoPcBlackListEntity.equals(_existingPcBlackListEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "PcBlackListEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.PcBlackListEntity).\n"
                  + " Expected:\n" + _infoPcBlackListEntity + "\n"
                  + " Found:\n" + _existingPcBlackListEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsPcWhiteListEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsPcWhiteListEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPcWhiteListEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPcWhiteListEntity.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPcWhiteListEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPcWhiteListEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPcWhiteListEntity = new TableInfo("PcWhiteListEntity", _columnsPcWhiteListEntity, _foreignKeysPcWhiteListEntity, _indicesPcWhiteListEntity);
        final TableInfo _existingPcWhiteListEntity = TableInfo.read(_db, "PcWhiteListEntity");
        if (! _infoPcWhiteListEntity.equals(_existingPcWhiteListEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "PcWhiteListEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.PcWhiteListEntity).\n"
                  + " Expected:\n" + _infoPcWhiteListEntity + "\n"
                  + " Found:\n" + _existingPcWhiteListEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsWrsBlackListEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsWrsBlackListEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWrsBlackListEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWrsBlackListEntity.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWrsBlackListEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWrsBlackListEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWrsBlackListEntity = new TableInfo("WrsBlackListEntity", _columnsWrsBlackListEntity, _foreignKeysWrsBlackListEntity, _indicesWrsBlackListEntity);
        final TableInfo _existingWrsBlackListEntity = TableInfo.read(_db, "WrsBlackListEntity");
        if (! _infoWrsBlackListEntity.equals(_existingWrsBlackListEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "WrsBlackListEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.WrsBlackListEntity).\n"
                  + " Expected:\n" + _infoWrsBlackListEntity + "\n"
                  + " Found:\n" + _existingWrsBlackListEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsWrsWhiteListEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsWrsWhiteListEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWrsWhiteListEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWrsWhiteListEntity.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWrsWhiteListEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWrsWhiteListEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWrsWhiteListEntity = new TableInfo("WrsWhiteListEntity", _columnsWrsWhiteListEntity, _foreignKeysWrsWhiteListEntity, _indicesWrsWhiteListEntity);
        final TableInfo _existingWrsWhiteListEntity = TableInfo.read(_db, "WrsWhiteListEntity");
        if (! _infoWrsWhiteListEntity.equals(_existingWrsWhiteListEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "WrsWhiteListEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.WrsWhiteListEntity).\n"
                  + " Expected:\n" + _infoWrsWhiteListEntity + "\n"
                  + " Found:\n" + _existingWrsWhiteListEntity);
        }
        // Sized for the nine columns put below. The id column is the only primary-key column.
        final HashMap<String, TableInfo.Column> _columnsPrivacyApprovedListEntity = new HashMap<String, TableInfo.Column>(9);
        _columnsPrivacyApprovedListEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedListEntity.put("Type", new TableInfo.Column("Type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedListEntity.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedListEntity.put("AppName", new TableInfo.Column("AppName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull=true here matches VersionCode INTEGER NOT NULL in createAllTables. Changing one
        // side without the other makes every open of a freshly created file fail this check.
        _columnsPrivacyApprovedListEntity.put("VersionCode", new TableInfo.Column("VersionCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedListEntity.put("VersionName", new TableInfo.Column("VersionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedListEntity.put("FileLocate", new TableInfo.Column("FileLocate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedListEntity.put("MarsLeak", new TableInfo.Column("MarsLeak", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Same rule for MarsPrivacyRiskLevel: the not-null flag must agree with the DDL.
        _columnsPrivacyApprovedListEntity.put("MarsPrivacyRiskLevel", new TableInfo.Column("MarsPrivacyRiskLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrivacyApprovedListEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrivacyApprovedListEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrivacyApprovedListEntity = new TableInfo("PrivacyApprovedListEntity", _columnsPrivacyApprovedListEntity, _foreignKeysPrivacyApprovedListEntity, _indicesPrivacyApprovedListEntity);
        final TableInfo _existingPrivacyApprovedListEntity = TableInfo.read(_db, "PrivacyApprovedListEntity");
        if (! _infoPrivacyApprovedListEntity.equals(_existingPrivacyApprovedListEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "PrivacyApprovedListEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.PrivacyApprovedListEntity).\n"
                  + " Expected:\n" + _infoPrivacyApprovedListEntity + "\n"
                  + " Found:\n" + _existingPrivacyApprovedListEntity);
        }
        // For the key/value tables, key is the single primary-key column (position 1) and must be
        // non-null. value is nullable with no default, so a row can store a key with a null value.
        final HashMap<String, TableInfo.Column> _columnsScanPreferenceEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsScanPreferenceEntity.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanPreferenceEntity.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScanPreferenceEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScanPreferenceEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScanPreferenceEntity = new TableInfo("ScanPreferenceEntity", _columnsScanPreferenceEntity, _foreignKeysScanPreferenceEntity, _indicesScanPreferenceEntity);
        final TableInfo _existingScanPreferenceEntity = TableInfo.read(_db, "ScanPreferenceEntity");
        if (! _infoScanPreferenceEntity.equals(_existingScanPreferenceEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "ScanPreferenceEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.ScanPreferenceEntity).\n"
                  + " Expected:\n" + _infoScanPreferenceEntity + "\n"
                  + " Found:\n" + _existingScanPreferenceEntity);
        }
        // Same two-column key/value check as the table above, applied to SharePreferenceEntity.
        final HashMap<String, TableInfo.Column> _columnsSharePreferenceEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsSharePreferenceEntity.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharePreferenceEntity.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSharePreferenceEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSharePreferenceEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSharePreferenceEntity = new TableInfo("SharePreferenceEntity", _columnsSharePreferenceEntity, _foreignKeysSharePreferenceEntity, _indicesSharePreferenceEntity);
        final TableInfo _existingSharePreferenceEntity = TableInfo.read(_db, "SharePreferenceEntity");
        if (! _infoSharePreferenceEntity.equals(_existingSharePreferenceEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "SharePreferenceEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.SharePreferenceEntity).\n"
                  + " Expected:\n" + _infoSharePreferenceEntity + "\n"
                  + " Found:\n" + _existingSharePreferenceEntity);
        }
        // Same key/value check for WhatsNewEntity.
        final HashMap<String, TableInfo.Column> _columnsWhatsNewEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsWhatsNewEntity.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWhatsNewEntity.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWhatsNewEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWhatsNewEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWhatsNewEntity = new TableInfo("WhatsNewEntity", _columnsWhatsNewEntity, _foreignKeysWhatsNewEntity, _indicesWhatsNewEntity);
        final TableInfo _existingWhatsNewEntity = TableInfo.read(_db, "WhatsNewEntity");
        if (! _infoWhatsNewEntity.equals(_existingWhatsNewEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "WhatsNewEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.WhatsNewEntity).\n"
                  + " Expected:\n" + _infoWhatsNewEntity + "\n"
                  + " Found:\n" + _existingWhatsNewEntity);
        }
        // Same key/value check for WtpPcPreferenceEntity. It comes after WhatsNewEntity here,
        // although the DAO field order above differs, so the order in this method controls which
        // mismatch is reported first.
        final HashMap<String, TableInfo.Column> _columnsWtpPcPreferenceEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsWtpPcPreferenceEntity.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpPcPreferenceEntity.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWtpPcPreferenceEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWtpPcPreferenceEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWtpPcPreferenceEntity = new TableInfo("WtpPcPreferenceEntity", _columnsWtpPcPreferenceEntity, _foreignKeysWtpPcPreferenceEntity, _indicesWtpPcPreferenceEntity);
        final TableInfo _existingWtpPcPreferenceEntity = TableInfo.read(_db, "WtpPcPreferenceEntity");
        if (! _infoWtpPcPreferenceEntity.equals(_existingWtpPcPreferenceEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "WtpPcPreferenceEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.WtpPcPreferenceEntity).\n"
                  + " Expected:\n" + _infoWtpPcPreferenceEntity + "\n"
                  + " Found:\n" + _existingWtpPcPreferenceEntity);
        }
        // Same key/value check for CorePrefEntity.
        final HashMap<String, TableInfo.Column> _columnsCorePrefEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsCorePrefEntity.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorePrefEntity.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCorePrefEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCorePrefEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCorePrefEntity = new TableInfo("CorePrefEntity", _columnsCorePrefEntity, _foreignKeysCorePrefEntity, _indicesCorePrefEntity);
        final TableInfo _existingCorePrefEntity = TableInfo.read(_db, "CorePrefEntity");
        if (! _infoCorePrefEntity.equals(_existingCorePrefEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "CorePrefEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.CorePrefEntity).\n"
                  + " Expected:\n" + _infoCorePrefEntity + "\n"
                  + " Found:\n" + _existingCorePrefEntity);
        }
        // Last table checked. Reaching the return below means all eleven tables matched.
        final HashMap<String, TableInfo.Column> _columnsNetworkPrefEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsNetworkPrefEntity.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkPrefEntity.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNetworkPrefEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNetworkPrefEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNetworkPrefEntity = new TableInfo("NetworkPrefEntity", _columnsNetworkPrefEntity, _foreignKeysNetworkPrefEntity, _indicesNetworkPrefEntity);
        final TableInfo _existingNetworkPrefEntity = TableInfo.read(_db, "NetworkPrefEntity");
        if (! _infoNetworkPrefEntity.equals(_existingNetworkPrefEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "NetworkPrefEntity(com.pelsavio.tmmssuite.setting.migration.cachedb.entity.NetworkPrefEntity).\n"
                  + " Expected:\n" + _infoNetworkPrefEntity + "\n"
                  + " Found:\n" + _existingNetworkPrefEntity);
        }
        // A valid result with no message lets the open proceed to onOpen.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b083366c1ed0fcba0ec6e28170b342c2", "388e259c65ad0aa6ad408a523f798885");
    // The platform helper gets the context and file name from Room's configuration and the
    // callback built above. Nothing else from the configuration is passed at this step.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory supplied in the configuration, so the storage backend is
    // chosen outside this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PcBlackListEntity","PcWhiteListEntity","WrsBlackListEntity","WrsWhiteListEntity","PrivacyApprovedListEntity","ScanPreferenceEntity","SharePreferenceEntity","WhatsNewEntity","WtpPcPreferenceEntity","CorePrefEntity","NetworkPrefEntity");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // With the deletes in a single transaction, either all eleven tables are emptied or, if a
      // statement throws, none of the deletes are committed.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PcBlackListEntity`");
      _db.execSQL("DELETE FROM `PcWhiteListEntity`");
      _db.execSQL("DELETE FROM `WrsBlackListEntity`");
      _db.execSQL("DELETE FROM `WrsWhiteListEntity`");
      _db.execSQL("DELETE FROM `PrivacyApprovedListEntity`");
      _db.execSQL("DELETE FROM `ScanPreferenceEntity`");
      _db.execSQL("DELETE FROM `SharePreferenceEntity`");
      _db.execSQL("DELETE FROM `WhatsNewEntity`");
      _db.execSQL("DELETE FROM `WtpPcPreferenceEntity`");
      _db.execSQL("DELETE FROM `CorePrefEntity`");
      _db.execSQL("DELETE FROM `NetworkPrefEntity`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally, so the transaction is closed and committed only if
      // setTransactionSuccessful was reached. The compaction steps after it run even when a delete
      // threw.
      super.endTransaction();
      // A full write-ahead-log checkpoint moves logged pages into the main file before VACUUM
      // rebuilds it. The returned cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside an open transaction. If the caller had already begun an outer
      // transaction, the nested endTransaction leaves it open and the VACUUM is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PcBlackListDao.class, PcBlackListDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PcWhiteListDao.class, PcWhiteListDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(WrsBlackListDao.class, WrsBlackListDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(WrsWhiteListDao.class, WrsWhiteListDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PrivacyApprovedListDao.class, PrivacyApprovedListDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(WtpPcPreferenceDao.class, WtpPcPreferenceDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ScanPrefDao.class, ScanPrefDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SharePrefDao.class, SharePrefDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(WhatsNewDao.class, WhatsNewDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(CorePrefDao.class, CorePrefDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(NetworkPrefDao.class, NetworkPrefDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public CorePrefDao corePrefDao() {
    if (corePrefDao != null) {
      return corePrefDao;
    } else {
      synchronized(this) {
        if(corePrefDao == null) {
          corePrefDao = new CorePrefDaoImpl(this);
        }
        return corePrefDao;
      }
    }
  }

  @Override
  public PcBlackListDao pcBlackListDao() {
    if (pcBlackListDao != null) {
      return pcBlackListDao;
    } else {
      // Locking on this database instance serializes creation across all eleven accessors. The
      // second null check inside the lock is what keeps a racing thread from building a second
      // instance.
      synchronized(this) {
        if(pcBlackListDao == null) {
          pcBlackListDao = new PcBlackListDaoImpl(this);
        }
        return pcBlackListDao;
      }
    }
  }

  @Override
  public PcWhiteListDao pcWhiteListDao() {
    if (pcWhiteListDao != null) {
      return pcWhiteListDao;
    } else {
      // Same lazy single-instance rule as the accessors above, for the PcWhiteList DAO.
      synchronized(this) {
        if(pcWhiteListDao == null) {
          pcWhiteListDao = new PcWhiteListDaoImpl(this);
        }
        return pcWhiteListDao;
      }
    }
  }

  @Override
  public PrivacyApprovedListDao privacyApprovedListDao() {
    if (privacyApprovedListDao != null) {
      return privacyApprovedListDao;
    } else {
      // Same locked second check, for the PrivacyApprovedList DAO.
      synchronized(this) {
        if(privacyApprovedListDao == null) {
          privacyApprovedListDao = new PrivacyApprovedListDaoImpl(this);
        }
        return privacyApprovedListDao;
      }
    }
  }

  @Override
  public NetworkPrefDao networkPrefDao() {
    if (networkPrefDao != null) {
      return networkPrefDao;
    } else {
      // Same lazy creation, for the NetworkPref DAO.
      synchronized(this) {
        if(networkPrefDao == null) {
          networkPrefDao = new NetworkPrefDaoImpl(this);
        }
        return networkPrefDao;
      }
    }
  }

  @Override
  public WrsBlackListDao wrsBlackListDao() {
    if (wrsBlackListDao != null) {
      return wrsBlackListDao;
    } else {
      // Same pattern, for the WrsBlackList DAO.
      synchronized(this) {
        if(wrsBlackListDao == null) {
          wrsBlackListDao = new WrsBlackListDaoImpl(this);
        }
        return wrsBlackListDao;
      }
    }
  }

  @Override
  public WrsWhiteListDao wrsWhiteListDao() {
    if (wrsWhiteListDao != null) {
      return wrsWhiteListDao;
    } else {
      // Same pattern, for the WrsWhiteList DAO.
      synchronized(this) {
        if(wrsWhiteListDao == null) {
          wrsWhiteListDao = new WrsWhiteListDaoImpl(this);
        }
        return wrsWhiteListDao;
      }
    }
  }

  @Override
  public ScanPrefDao scanPreferenceDao() {
    if (scanPreferenceDao != null) {
      return scanPreferenceDao;
    } else {
      // The ScanPrefDao instance is stored in the field named scanPreferenceDao, which the
      // unlocked fast path reads above.
      synchronized(this) {
        if(scanPreferenceDao == null) {
          scanPreferenceDao = new ScanPrefDaoImpl(this);
        }
        return scanPreferenceDao;
      }
    }
  }

  @Override
  public SharePrefDao sharePreferenceDao() {
    if (sharePreferenceDao != null) {
      return sharePreferenceDao;
    } else {
      // The SharePrefDao instance is stored in sharePreferenceDao, following the same locked
      // creation.
      synchronized(this) {
        if(sharePreferenceDao == null) {
          sharePreferenceDao = new SharePrefDaoImpl(this);
        }
        return sharePreferenceDao;
      }
    }
  }

  @Override
  public WhatsNewDao whatsNewDao() {
    if (whatsNewDao != null) {
      return whatsNewDao;
    } else {
      // Same lazy creation, for the WhatsNew DAO.
      synchronized(this) {
        if(whatsNewDao == null) {
          whatsNewDao = new WhatsNewDaoImpl(this);
        }
        return whatsNewDao;
      }
    }
  }

  @Override
  public WtpPcPreferenceDao wtpPcPreferenceDao() {
    if (wtpPcPreferenceDao != null) {
      return wtpPcPreferenceDao;
    } else {
      // Last accessor. Like the others, it builds its implementation with this database, so the
      // DAO runs its queries through this instance's open helper.
      synchronized(this) {
        if(wtpPcPreferenceDao == null) {
          wtpPcPreferenceDao = new WtpPcPreferenceDaoImpl(this);
        }
        return wtpPcPreferenceDao;
      }
    }
  }
}
