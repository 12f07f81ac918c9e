/*
 * Stores test settings for the fake LOLa flow in the private preferences file FAKE_LOLA_PREF.
 * These are error strings stored under caller-chosen keys, a fake id token, a refresh-token flag
 * and the useVelroVo flag. Callers share one instance through getInstance. Writes go through
 * apply, so they are committed to disk asynchronously, but later reads see them at once.
 */
package com.pelsavio.tmmssuite.service

import android.content.Context
import android.content.SharedPreferences

class LolaErrorSettingPreference {
    private var preferences: SharedPreferences

    constructor(context: Context) {
        preferences = context.getSharedPreferences("FAKE_LOLA_PREF", 0)
    }

    @Synchronized
    fun setPreferenceString(errorCodeStr: String, which: String) {
        preferences.edit().putString(which, errorCodeStr).apply()
    }

    @Synchronized
    fun getPreferenceString(which: String): String? {
        // Returns "DEFAULT" when no value has been stored under that key.
        return preferences.getString(which, "DEFAULT")
    }

    var fakeIdToken: String?
        @Synchronized get() {
            // Returns an empty string when no token has been set or after clearTestValues.
            return preferences.getString("test.fake.id.token", "")
        }
        @Synchronized set(idToken) {
            preferences.edit().putString("test.fake.id.token", idToken).apply()
        }

    var hasRefreshToken: Boolean
        @Synchronized get() {
            return preferences.getBoolean("test.has.refresh.token", false)
        }
        @Synchronized set(hasRefreshToken) {
            preferences.edit().putBoolean("test.has.refresh.token", hasRefreshToken).apply()
        }

    var useVelroVo: Boolean
        @Synchronized get() {
            return preferences.getBoolean("test.use.fake.lola", false)
        }
        @Synchronized set(useVelroVo) {
            preferences.edit().putBoolean("test.use.fake.lola", useVelroVo).apply()
        }

    /**
     * Resets only the fake id token and the refresh flag. The useVelroVo flag and the error
     * strings are kept.
     */
    fun clearTestValues() {
        preferences.edit().remove("test.fake.id.token").remove("test.has.refresh.token").apply()
    }

    companion object {
        private var INSTANCE: LolaErrorSettingPreference? = null
        private var appContext: Context? = null

        @Synchronized
        fun getInstance(context: Context): LolaErrorSettingPreference {

            // Only the first call's context is used; contexts passed later are ignored.
            if (INSTANCE == null) {
                INSTANCE = LolaErrorSettingPreference(context)
                appContext = context
            }
            return INSTANCE as LolaErrorSettingPreference
        }
    }

}
