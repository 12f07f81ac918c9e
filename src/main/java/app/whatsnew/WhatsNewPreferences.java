/*
 * Wraps the private "whatsNew" SharedPreferences file with typed accessors for three keys. Missing
 * versions read as empty strings and a missing show switch reads as true, so a fresh install
 * counts as unseen with What's New on. Writes use apply, which changes the in-memory values at
 * once and saves them to disk asynchronously.
 */
package app.whatsnew;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.pelsavio.billingsecurity.common.NetworkUtils;
import com.pelsavio.tmmssuite.core.app.BaseApplication;

public class WhatsNewPreferences {
    private SharedPreferences preferences;

    public WhatsNewPreferences(@NonNull Context context) {
        // Each instance fetches its own handle. The synchronized methods lock only that instance,
        // not other instances that use the same file.
        preferences = context.getSharedPreferences("whatsNew", Context.MODE_PRIVATE);
    }

    public synchronized String getCheckedInformationVersion() {
        return preferences.getString("keyCheckedInformationVersion", "");
    }

    public synchronized String getCheckedNewVersion() {
        return preferences.getString("keyCheckedNewVersion", "");
    }

    public synchronized boolean isShowWhatsNew() {
        return preferences.getBoolean("keyShowWhatsNew", true);
    }

    public synchronized void setCheckedInformationVersion(String version) {
        preferences.edit().putString("keyCheckedInformationVersion", version).apply();
    }

    /**
     * The version is stored only while the network is connected; otherwise the call returns and
     * the stored value stays unchanged.
     */
    public synchronized void updateInformationVersion(String version) {
        if (NetworkUtils.isNetworkConnected(BaseApplication.getInstance())) {
            setCheckedInformationVersion(version);
        }
    }

    public synchronized void setCheckedNewVersion(String version) {
        preferences.edit().putString("keyCheckedNewVersion", version).apply();
    }

    public synchronized void setShowWhatsNew(boolean showWhatsNew) {
        preferences.edit().putBoolean("keyShowWhatsNew", showWhatsNew).apply();
    }
}
