/*
 * Binds PrefsMigration to the scan_preference file, its provider URI and its key-type map.
 * Provider rows are cached as WhitelistEntity key/value records in the scan preference table.
 */
package migration;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.db.entity.WhitelistEntity;
import com.pelsavio.tmmssuite.setting.migration.SettingContract;

public class ScanPrefsMigration extends PrefsMigration {

    public ScanPrefsMigration(Context context) {
        super(SettingContract.SP.SCAN_PREFERENCE_URI,
                context.getSharedPreferences("scan_preference", Context.MODE_PRIVATE),
                SettingContract.SP.SCAN_PREFERENCE_TYPES, context);
    }

    @Override
    public Cursor readCache() {
        return cacheDb.scanPreferenceDao().queryAll();
    }

    @Override
    public boolean saveToCache(@NonNull Cursor cursor) {
        String key;
        String value;
        try {
            while (cursor.moveToNext()) {
                key = cursor.getString(cursor.getColumnIndex("key"));
                value = cursor.getString(cursor.getColumnIndex("value"));
                // Each row becomes one insert with its value kept as a string. The finally block
                // closes the cursor even if an insert throws.
                cacheDb.scanPreferenceDao().insert(new WhitelistEntity(key, value));
            }
        } finally {
            cursor.close();
        }
        return true;
    }
}
