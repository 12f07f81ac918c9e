/*
 * Supplies the UrlMigration steps for one URL list, built on WRS_WHITE_LIST_URI. It copies
 * name/url rows into the scanEntries table of SettingDatabase and reads them back with queryAll.
 * It adds each row to WtpAllowList and can clear that list.
 */
package migration;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.db.entity.ScanEntry;
import app.wtp.store.WtpAllowList;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.setting.migration.SettingContract;

public class WebsiteMigration extends UrlMigration {

    public WebsiteMigration(Context context) {
        super(SettingContract.AntispamUris.WRS_WHITE_LIST_URI, context);
    }

    @Override
    public Cursor readCache() {
        return SettingDatabase.scanEntries().queryAll();
    }

    @Override
    public boolean clearSource() {
        BaseApplication app = BaseApplication.getInstance();
        return new WtpAllowList(app).clear();
    }

    @Override
    public boolean importToSettings(@NonNull Cursor cursor) {
        BaseApplication app = BaseApplication.getInstance();
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                new WtpAllowList(app).addUrl(url, name);
            }
        } finally {
            cursor.close();
        }
        return true;
    }

    @Override
    public boolean saveToCache(@NonNull Cursor cursor) {
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                SettingDatabase.scanEntries().insert(new ScanEntry(name, url));
            }
        } finally {
            cursor.close();
        }
        return true;
    }
}
