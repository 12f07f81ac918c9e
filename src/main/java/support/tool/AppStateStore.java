/*
 * Writes a running flag into the app's default shared preferences.
 */
package support.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppStateStore {

    private SharedPreferences prefs = null;

    public AppStateStore(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Uses commit, so the write finishes on the calling thread before returning.
     */
    private void putFlag(String key, boolean value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setRunning(boolean value){
        putFlag("running", value);
    }
}
