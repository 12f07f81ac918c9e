package migration;

import app.db.WrsBlackListDao;
import app.db.WrsWhiteListDao;
import app.db.WtpPcPreferenceDao;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.setting.migration.cachedb.SettingCacheDatabase;

/**
 * The cache tables of the migrations that name their rows by entry kind: the WRS deny list as
 * history entries, the WRS allow list as scan entries and the WTP PC preferences as ignore
 * entities. All live in the one SettingCacheDatabase of the application.
 */
final class SettingDatabase {

    private SettingDatabase() {}

    private static SettingCacheDatabase db() {
        return SettingCacheDatabase.getInstance(BaseApplication.getInstance());
    }

    static WrsBlackListDao historyEntries() {
        return db().wrsBlackListDao();
    }

    static WrsWhiteListDao scanEntries() {
        return db().wrsWhiteListDao();
    }

    static WtpPcPreferenceDao ignoreEntities() {
        return db().wtpPcPreferenceDao();
    }
}
