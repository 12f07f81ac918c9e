/*
 * Binds PrefsMigration to the whatsNew file, its provider URI and its key-type map. Provider rows
 * are cached as TrustEntity key/value records in the whats-new table.
 */
package migration;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.db.entity.TrustEntity;
import com.pelsavio.tmmssuite.setting.migration.SettingContract;

public class WhatsNewMigration extends PrefsMigration {

    public WhatsNewMigration(Context context) {
        super(SettingContract.SP.WHATS_NEW_URI,
                context.getSharedPreferences("whatsNew", Context.MODE_PRIVATE),
                SettingContract.SP.WHATS_NEW_TYPES, context);
    }

    @Override
    public Cursor readCache() {
        return cacheDb.whatsNewDao().queryAll();
    }

    @Override
    public boolean saveToCache(@NonNull Cursor cursor) {
        String key;
        String value;
        try {
            while (cursor.moveToNext()) {
                key = cursor.getString(cursor.getColumnIndex("key"));
                value = cursor.getString(cursor.getColumnIndex("value"));
                // Values stay strings until PrefsMigration converts them by key type on import;
                // the finally block closes the cursor.
                cacheDb.whatsNewDao().insert(new TrustEntity(key, value));
            }
        } finally {
            cursor.close();
        }
        return true;
    }
}
