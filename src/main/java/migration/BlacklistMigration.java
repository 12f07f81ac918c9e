/*
 * Migrates the list behind PC_WHITE_LIST_URI. Rows with name and url columns are copied from a
 * cursor into the cache database, and cached rows are added to PcAllowList. clearSource empties
 * PcAllowList. Every cursor passed in is closed here, so callers cannot reuse it.
 */
package migration;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.db.entity.EventEntry;
import app.wtp.store.PcAllowList;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.setting.migration.SettingContract;

public class BlacklistMigration extends UrlMigration {

    public BlacklistMigration(Context context) {
        super(SettingContract.AntispamUris.PC_WHITE_LIST_URI, context);
    }

    @Override
    public Cursor readCache() {
        return cacheDb.pcWhiteListDao().queryAll();
    }

    @Override
    public boolean clearSource() {
        BaseApplication app = BaseApplication.getInstance();
        return new PcAllowList(app).clear();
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
                // A new PcAllowList is built for every row, and each call adds one url together
                // with its name.
                new PcAllowList(app).addUrl(url, name);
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
                cacheDb.pcWhiteListDao().insert(new EventEntry(name, url));
            }
        } finally {
            cursor.close();
        }
        return true;
    }
}
