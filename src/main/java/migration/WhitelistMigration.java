/*
 * Migrates the list behind PC_BLACK_LIST_URI. Provider rows with name and url columns are cached
 * as LogEntry records and later added from the cache to PcDenyList. clearSource empties
 * PcDenyList. Every cursor passed in is closed here, so callers cannot reuse it.
 */
package migration;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.db.entity.LogEntry;
import app.wtp.store.PcDenyList;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.setting.migration.SettingContract;

public class WhitelistMigration extends UrlMigration {

    public WhitelistMigration(Context context) {
        super(SettingContract.AntispamUris.PC_BLACK_LIST_URI, context);
    }

    @Override
    public Cursor readCache() {
        return cacheDb.pcBlackListDao().queryAll();
    }

    @Override
    public boolean clearSource() {
        BaseApplication app = BaseApplication.getInstance();
        return new PcDenyList(app).clear();
    }

    @Override
    public boolean importToSettings(@NonNull Cursor cursor) {
        BaseApplication app = BaseApplication.getInstance();
        String name;
        String url;
        try {
            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                url = cursor.getString(cursor.getColumnIndex("url"));
                // A new PcDenyList is built for each row. Note the argument order: url first, then
                // name.
                new PcDenyList(app).addUrl(url, name);
            }
        } finally {
            cursor.close();
        }
        // Returns true after the loop however many rows were read, including none.
        return true;
    }

    @Override
    public boolean saveToCache(@NonNull Cursor cursor) {
        String name;
        String url;
        try {
            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                url = cursor.getString(cursor.getColumnIndex("url"));
                cacheDb.pcBlackListDao().insert(new LogEntry(name, url));
            }
        } finally {
            cursor.close();
        }
        return true;
    }
}
