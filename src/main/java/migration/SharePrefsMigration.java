/*
 * Binds PrefsMigration to the share_preference file, its provider URI and its key-type map.
 * Provider rows are cached as BlacklistEntity key/value records in the share preference table.
 */
package migration;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.db.entity.BlacklistEntity;
import com.pelsavio.tmmssuite.setting.migration.SettingContract;

public class SharePrefsMigration extends PrefsMigration {

    public SharePrefsMigration(Context context) {
        super(SettingContract.SP.SHARE_PREFERENCE_URI,
                context.getSharedPreferences("share_preference", Context.MODE_PRIVATE),
                SettingContract.SP.SHARE_PREFERENCE_TYPES, context);
    }

    @Override
    public Cursor readCache() {
        return cacheDb.sharePreferenceDao().queryAll();
    }

    @Override
    public boolean saveToCache(@NonNull Cursor cursor) {
        String key;
        String value;
        try {
            while (cursor.moveToNext()) {
                key = cursor.getString(cursor.getColumnIndex("key"));
                value = cursor.getString(cursor.getColumnIndex("value"));
                // Values stay strings here; PrefsMigration converts them by key type on import.
                // The finally block closes the cursor even if an insert throws.
                cacheDb.sharePreferenceDao().insert(new BlacklistEntity(key, value));
            }
        } finally {
            cursor.close();
        }
        return true;
    }
}
