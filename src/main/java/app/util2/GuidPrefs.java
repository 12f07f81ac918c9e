/*
 * Wraps the private CORE_PREF shared preferences, holding one encoded GUID string and a
 * legacy-encryption flag. The literal "DEFAULT" doubles as the "nothing stored" marker, so storing
 * it makes hasStoredGuid report false.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

class GuidPrefs {

	private SharedPreferences prefs;
	private final String STORE_NAME = "CORE_PREF";
	private final String keyName = "KEY_GUID";

	GuidPrefs(Context context) {
		prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
	}

	String getStoredGuid() {
		return prefs.getString(keyName, "DEFAULT");
	}

	boolean hasStoredGuid() {
		// A stored value equal to "DEFAULT" is indistinguishable from an absent key.
		return !getStoredGuid().equals("DEFAULT");
	}

	public boolean isLegacyEncryption() {
		// This defaults to true, so a store where the flag was never written is treated as legacy.
		return prefs.getBoolean("is_using_legacy_encryption", true);
	}

	void storeGuid(String guid) {
		// apply writes to disk asynchronously, but later reads through prefs see the new value at
		// once.
		prefs.edit().putString(keyName, guid).apply();
	}

	public void setLegacyEncryption(boolean isUsingLegacyEncryption) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_using_legacy_encryption", isUsingLegacyEncryption);
		editor.apply();
	}
}
