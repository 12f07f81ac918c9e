/*
 * Provides one process-wide Room database that holds the listed setting, list and log entity
 * tables and hands out the DAOs that read and write them. Callers get the database only through
 * getInstance, which builds it on the first call and returns that same object afterwards, then
 * reach the tables through the abstract DAO accessors.
 */
package com.pelsavio.tmmssuite.setting.migration.cachedb;

import app.db.CorePrefDao;
import app.db.NetworkPrefDao;
import app.db.PcBlackListDao;
import app.db.PcWhiteListDao;
import app.db.PrivacyApprovedListDao;
import app.db.ScanPrefDao;
import app.db.SharePrefDao;
import app.db.WhatsNewDao;
import app.db.WrsBlackListDao;
import app.db.WrsWhiteListDao;
import app.db.WtpPcPreferenceDao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.db.entity.SettingEntity;
import app.db.entity.ConfigEntity;
import app.db.entity.LogEntry;
import app.db.entity.EventEntry;
import app.db.entity.AppInfoEntity;
import app.db.entity.WhitelistEntity;
import app.db.entity.BlacklistEntity;
import app.db.entity.TrustEntity;
import app.db.entity.HistoryEntry;
import app.db.entity.ScanEntry;
import app.db.entity.IgnoreEntity;

/**
 * The entity list defines the tables; exportSchema false means Room writes no schema file at build
 * time.
 */
@Database(entities = {
        LogEntry.class,
        EventEntry.class,
        HistoryEntry.class,
        ScanEntry.class,
        AppInfoEntity.class,
        WhitelistEntity.class,
        BlacklistEntity.class,
        TrustEntity.class,
        IgnoreEntity.class,
        SettingEntity.class,
        ConfigEntity.class},
        version = 1, exportSchema = false)
public abstract class SettingCacheDatabase extends RoomDatabase {
    // Shared across all callers; stays null until the first getInstance call builds it.
    private static SettingCacheDatabase instance;

    protected SettingCacheDatabase() {}

    // Room generates the implementations; each returns a DAO bound to this database.
    public abstract CorePrefDao corePrefDao();
    public abstract NetworkPrefDao networkPrefDao();
    public abstract PcBlackListDao pcBlackListDao();
    public abstract PcWhiteListDao pcWhiteListDao();
    public abstract PrivacyApprovedListDao privacyApprovedListDao();
    public abstract ScanPrefDao scanPreferenceDao();
    public abstract SharePrefDao sharePreferenceDao();
    public abstract WhatsNewDao whatsNewDao();
    public abstract WrsBlackListDao wrsBlackListDao();
    public abstract WrsWhiteListDao wrsWhiteListDao();
    public abstract WtpPcPreferenceDao wtpPcPreferenceDao();

    // Synchronized so concurrent first calls cannot build two databases; only the first caller's
    // context is used, and later contexts are ignored.
    public static synchronized SettingCacheDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context, SettingCacheDatabase.class, "setting_cache_database")
                    .build();
        }
        return instance;
    }
}
