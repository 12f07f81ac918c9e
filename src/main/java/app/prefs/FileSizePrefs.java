/*
 * Keeps one long value per file path in the private file_size_preference store, using the path
 * itself as the key, through a single lazily created shared instance.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import preferences.LongPreference;
import preferences.PreferenceManager2;

public class FileSizePrefs extends PreferenceManager2 {

    private static FileSizePrefs instance;

    private FileSizePrefs(SharedPreferences sp) {
        super(sp);
    }

    /**
     * Created on the first call from the application context and reused after that, so
     * BaseApplication must already have an instance by then.
     */
    public static FileSizePrefs getInstance() {
        if (instance == null) {
            Context ctx = BaseApplication.getInstance().getApplicationContext();
            SharedPreferences sp = ctx.getSharedPreferences("file_size_preference", Context.MODE_PRIVATE);
            instance = new FileSizePrefs(sp);
        }

        return instance;
    }

    public long getSize(String filePath) {
        return this.get(new LongPreference(filePath, 0l));
    }

    public void remove(String filePath) {
        remove(new LongPreference(filePath, 0l));
    }

    public void setSize(String filePath, long size) {
        // The 0 default only completes the key object; size is the value that gets stored.
        this.put(new LongPreference(filePath, 0l), size);
    }
}
