/*
 * Binds the shared PrefsMigration logic to the CORE_PREF preferences file, its provider URI and
 * its key-type map. Provider rows are cached as key/value SettingEntity records in the core pref
 * table.
 */
package migration;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.db.entity.SettingEntity;
import com.pelsavio.tmmssuite.setting.migration.SettingContract;

public class CorePrefsMigration extends PrefsMigration {

    public CorePrefsMigration(Context context) {
        super(SettingContract.SP.CORE_PREF_URI,
                context.getSharedPreferences("CORE_PREF", Context.MODE_PRIVATE),
                SettingContract.SP.CORE_PREF_TYPES,
                context);
    }

    @Override
    public Cursor readCache() {
        return cacheDb.corePrefDao().queryAll();
    }

    @Override
    public boolean saveToCache(@NonNull Cursor cursor) {
        String key;
        String value;
        try {
            while (cursor.moveToNext()) {
                key = cursor.getString(cursor.getColumnIndex("key"));
                value = cursor.getString(cursor.getColumnIndex("value"));
                // Values are cached as strings; PrefsMigration converts each one back using the
                // key-type map during import.
                cacheDb.corePrefDao().insert(new SettingEntity(key, value));
            }
        } finally {
            cursor.close();
        }
        return true;
    }
}
