/*
 * Configures PrefsMigration for the private wtppc_preference shared preferences, with
 * WTPPC_PREFERENCE_URI and its type table. It uses the ignoreEntities table of SettingDatabase as
 * the cache for key/value rows.
 */
package migration;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.db.entity.IgnoreEntity;

import com.pelsavio.tmmssuite.setting.migration.SettingContract;

public class PreferenceMigration extends PrefsMigration {

    public PreferenceMigration(Context context) {
        super(SettingContract.SP.WTPPC_PREFERENCE_URI,
                context.getSharedPreferences("wtppc_preference", Context.MODE_PRIVATE),
                SettingContract.SP.WTPPC_PREFERENCE_TYPES,
                context);
    }

    @Override
    public Cursor readCache() {
        return SettingDatabase.ignoreEntities().queryAll();
    }

    @Override
    public boolean saveToCache(@NonNull Cursor cursor) {
        try {
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("key"));
                String value = cursor.getString(cursor.getColumnIndex("value"));
                SettingDatabase.ignoreEntities().insert(new IgnoreEntity(key, value));
            }
        } finally {
            cursor.close();
        }
        return true;
    }
}
