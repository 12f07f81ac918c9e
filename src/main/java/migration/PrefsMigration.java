/*
 * Shared base for migrations whose target is a SharedPreferences file. Each subclass supplies the
 * file and a map from key to value type. This class clears that file and fills it from cursor rows
 * that have key and value columns.
 */
package migration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelsavio.tmmssuite.setting.migration.SettingContract;

import java.util.Map;

public abstract class PrefsMigration extends UrlMigration {

    protected final SharedPreferences prefs;
    /**
     * This map decides both which keys clearSource removes and how importToSettings converts each
     * cached string.
     */
    protected Map<String, SettingContract.SP.ValueType> valueTypes;

    public PrefsMigration(@NonNull Uri uri, SharedPreferences prefs,
                          Map<String, SettingContract.SP.ValueType> valueTypes, Context context) {
        super(uri, context);
        this.prefs = prefs;
        this.valueTypes = valueTypes;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public boolean clearSource() {
        SharedPreferences.Editor editor = prefs.edit();
        // Only keys listed in the type map are removed; any other keys in the same file are kept.
        for (String key : valueTypes.keySet()) {
            if (prefs.contains(key)) {
                editor.remove(key);
            }
        }
        return editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public boolean importToSettings(@NonNull Cursor cursor) {
        SharedPreferences.Editor editor = prefs.edit();
        String key;
        try {
            while (cursor.moveToNext()) {
                key = cursor.getString(cursor.getColumnIndex("key"));
                // A key missing from the map has a null type, so it falls through to putInt.
                if (valueTypes.get(key) == SettingContract.SP.ValueType.STRING) {
                    editor.putString(key, cursor.getString(cursor.getColumnIndex("value")));
                } else if (valueTypes.get(key) == SettingContract.SP.ValueType.BOOLEAN) {
                    // Only "true" in any letter case becomes true. For example, "TRUE" gives true,
                    // while "yes" or "1" gives false.
                    editor.putBoolean(key, cursor.getString(cursor.getColumnIndex("value")).equalsIgnoreCase("true"));
                } else {
                    editor.putInt(key, cursor.getInt(cursor.getColumnIndex("value")));
                }
            }
        } finally {
            cursor.close();
        }
        // All puts are written in one synchronous commit, and its success flag is returned.
        return editor.commit();
    }
}
