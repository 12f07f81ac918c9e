/*
 * Keeps parental control settings in one private SharedPreferences file, behind a lazily created
 * singleton built on PreferenceManager2. getInstance opens the file, and on every call it replaces
 * the shared editor that setHint and setPassword write through with commit. Typed settings are the
 * static preference fields, read and written through the inherited get and put, while getBoolean
 * and setBoolean reach any key through findOrCreateSetting. The password is kept only as a SHA-256
 * digest salted by the caller's PasswordCallback, and checkPassword compares digests.
 */
package app.parentalcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.HashUtils;
import app.util.PasswordCallback;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

import preferences.BooleanPreference;
import preferences.IntPreference;
import preferences.PreferenceManager2;

import java.util.HashMap;
import java.util.Map;

/**
 * Parental Control Preference Wrapper
 */
public class ParentalControlPrefs extends PreferenceManager2 {

    private static ParentalControlPrefs instance;

    private ParentalControlPrefs(SharedPreferences preferences) {
        super(preferences);
    }

    private static final String SP_NAME = "wtppc_preference";

    private static final String KEY_PASSWORD = "password";

    private static final String KEY_PASSWORD_HASH = "hashpassword";

    private static SharedPreferences preferences = null;

    /**
     * Set in getInstance before that method returns an instance, so callers holding an instance
     * from getInstance find it set.
     */
    private static SharedPreferences.Editor editor;

    private static final Map<String, BooleanPreference> cache = new HashMap<>();

    public static final IntPreference pcLevel = new IntPreference(
            "pclevel", 1);

    public static final BooleanPreference wrsUnratedStatus = new BooleanPreference(
            "wrsunratedstatus", true);

    public static final BooleanPreference pcStatus = new BooleanPreference("pcstatus", false);

    public static final IntPreference wrsLevel = new IntPreference("wrslevel", 1);

    public static final BooleanPreference wrsStatus = new BooleanPreference(
            "wrsstatus", true);

    public static int maxLevel = 99;

    private static final String HINT_KEY = "hint";

    /**
     * Find or create corresponding Setting with given key. If no setting found with given key,
     * create new Setting with given defaultValue.
     */
    private static synchronized BooleanPreference findOrCreateSetting(final String key, final boolean defaultValue) {
        // Returns the entry already in cache under key; on a miss it builds a new
        // BooleanPreference with defaultValue.
        BooleanPreference preference = cache.get(key);
        if (preference == null) {
            preference = new BooleanPreference(key, defaultValue);
        }
        return preference;
    }

    public static ParentalControlPrefs getInstance() {
        if (instance == null) {
            preferences = BaseApplication.getInstance().getApplicationContext()
                    .getSharedPreferences(SP_NAME,
                            Context.MODE_PRIVATE);
            instance = new ParentalControlPrefs(preferences);
        }
        // Replaced under SP_NAME, the same lock that setHint and setPassword take while writing
        // through this editor.
        synchronized (SP_NAME) {
            editor = preferences.edit();
        }
        return instance;
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        return get(findOrCreateSetting(key, defaultValue));
    }

    public synchronized String getHint() {
        synchronized (SP_NAME) {
            return preferences.getString(HINT_KEY, "");
        }
    }

    public boolean isPcEnabled() {
        return get(pcStatus);
    }

    public boolean isWrsEnabled() {
        return get(wrsStatus);
    }

    /**
     * Checks the given password against the stored password hash.
     */
    public synchronized boolean checkPassword(final String password, final PasswordCallback callback) {
        // Rejecting null or empty input first keeps an empty password from matching the
        // empty-string fallback digest below.
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        // getSalt is called once for the fallback and again for the input, so the callback must
        // give the same salt both times for a correct password to match.
        final String oldHashPass = preferences.getString(KEY_PASSWORD_HASH, HashUtils.digestSha256("", callback.getSalt()));
        return HashUtils.digestSha256(password, callback.getSalt()).equals(oldHashPass);
    }

    public synchronized boolean hasPassword() {
        String value = preferences.getString(KEY_PASSWORD_HASH, "");
        return !value.equals("");
    }

    /**
     * If old Password format exists, force remove it and disable Parental Control.
     */
    public synchronized void disableLegacyPassword() {
        if (preferences.contains(KEY_PASSWORD)) {
            Log.debug("Old PC password exists. Remove it and force disable Parental Control.");
            // apply saves in the background, unlike the commit used by setHint and setPassword.
            preferences.edit().remove(KEY_PASSWORD).apply();
            // Calling getInstance here also swaps in a new shared editor before pcStatus is set to
            // false.
            ParentalControlPrefs.getInstance().put(pcStatus, false);
        }
    }

    public void setBoolean(final String key, final boolean value) {
        // false is only used to build the preference for a new key; the stored value is the one
        // passed in.
        put(findOrCreateSetting(key, false), value);
    }

    public synchronized boolean setHint(final String hint) {
        synchronized (SP_NAME) {
            editor.putString(HINT_KEY, hint);
            return editor.commit();
        }
    }

    public synchronized boolean setPassword(final String password, final PasswordCallback callback) {
        synchronized (SP_NAME) {
            // Only the salted digest is stored, and checkPassword and hasPassword read it back
            // from KEY_PASSWORD_HASH.
            final String hashPassword = HashUtils.digestSha256(password, callback.getSalt());
            editor.putString(KEY_PASSWORD_HASH, hashPassword);
            return editor.commit();
        }
    }
}
