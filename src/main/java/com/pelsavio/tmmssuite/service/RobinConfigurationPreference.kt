/*
 * Supplies fake Robin server settings. The chosen server type lives in the private file
 * FAKE_ROBIN_PREF, and serverUrls maps each type key to a base URL. Per-API fake responses come
 * from the app's default shared preferences: SmartPass status, device id, app usages and acst.
 * Each has a response code, error codes and error subcodes. Every getter reads the stored value
 * afresh, so a changed setting takes effect on the next read. Callers share one instance through
 * getInstance.
 */
package com.pelsavio.tmmssuite.service

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class RobinConfigurationPreference(context: Context) {

    private var preferences: SharedPreferences
    private var defaultPreferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences("FAKE_ROBIN_PREF", 0)
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Falls back to KDDI_KEY when no type has been stored.
     */
    var fakeRobinType: String
        @Synchronized set(which) {
            preferences.edit().putString(Companion.FAKE_ROBIN_TYPE_KEY, which).apply()
        }
        @Synchronized get() {
        return preferences.getString(Companion.FAKE_ROBIN_TYPE_KEY, Companion.KDDI_KEY).toString()
    }

    /**
     * The map is rebuilt on every read, so a changed fake URL preference shows up at once. Its
     * keys are the same constants returned by getFakeKey and getFakeLocalKey and used as
     * fakeRobinType's default.
     */
    val serverUrls: Map<String, String>
        @Synchronized get() {
        // The fake server's address is a setting, so a run points the app at a server on this
        // machine rather than the fixed address.
        val SERVER_URL_FAKE = preferences.getString("test.fake.robin.url", "http://10.81.225.6/").toString()
        val SERVER_URL_KDDI = "https://prd-api.data-service.example/"
        val SERVER_URL_LOCAL = "http://local-fake-server.example"
        return mapOf(
                FAKE_KEY to SERVER_URL_FAKE,
                KDDI_KEY to SERVER_URL_KDDI,
                FAKE_LOCAL_KEY to SERVER_URL_LOCAL,
        )
    }

    val smartPassStatus: String
        @Synchronized get() {
        // Defaults to "2" when the preference has never been set.
        return defaultPreferences.getString("fake.local.robin.smartpass.status", "2").toString()
    }

    val smartPassResponseCode: Int
        @Synchronized get() {
        // The stored text is parsed with toInt, so the default "200" gives 200, while a
        // non-numeric value such as "abc" throws NumberFormatException. The other response-code
        // getters parse the same way.
        return defaultPreferences.getString("fake.local.robin.smartpass.status.response.code", "200").toString().toInt()
    }

    val smartPassErrorCodes: String
        @Synchronized get() {
        // An empty string means no error codes are configured. The other error-code and subcode
        // getters use the same default.
        return defaultPreferences.getString("fake.local.robin.smartpass.status.error.codes", "").toString()
    }

    val smartPassErrorSubcodes: String
        @Synchronized get() {
        return defaultPreferences.getString("fake.local.robin.smartpass.status.error.subcodes", "").toString()
    }

    val deviceIdResponseCode: Int
        @Synchronized get() {
        return defaultPreferences.getString("fake.local.robin.device.id.response.code", "200").toString().toInt()
    }

    val deviceIdErrorCodes: String
        @Synchronized get() {
        return defaultPreferences.getString("fake.local.robin.device.id.error.codes", "").toString()
    }

    val deviceIdErrorSubcodes: String
        @Synchronized get() {
        return defaultPreferences.getString("fake.local.robin.device.id.error.subcodes", "").toString()
    }

    val usagesResponseCode: Int
        @Synchronized get() {
        return defaultPreferences.getString("fake.local.robin.app.usages.response.code", "200").toString().toInt()
    }

    val usagesErrorCodes: String
        @Synchronized get() {
        return defaultPreferences.getString("fake.local.robin.app.usages.error.codes", "").toString()
    }

    val usagesErrorSubcodes: String
        @Synchronized get() {
        return defaultPreferences.getString("fake.local.robin.app.usages.error.subcodes", "").toString()
    }

    val localAcstResponseCode: Int
        @Synchronized get() {
        return defaultPreferences.getString("fake.local.robin.acst.response.code", "200").toString().toInt()
    }

    val localAcstErrorCodes: String
        @Synchronized get() {
        return defaultPreferences.getString("fake.local.robin.acst.error.codes", "").toString()
    }

    val localAcstErrorSubcodes: String
        @Synchronized get() {
        return defaultPreferences.getString("fake.local.robin.acst.error.subcodes", "").toString()
    }

    companion object {
        private var INSTANCE: RobinConfigurationPreference? = null
        private var appContext: Context? = null

        /**
         * The first caller's context builds the single instance, and later contexts are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): RobinConfigurationPreference {
            if (INSTANCE == null) {
                INSTANCE = RobinConfigurationPreference(context)
                appContext = context
            }
            return INSTANCE as RobinConfigurationPreference
        }

        /**
         * The preference key under which fakeRobinType is stored in FAKE_ROBIN_PREF.
         */
        private const val FAKE_ROBIN_TYPE_KEY = "test.fake.robin.type"
        /**
         * The type key values, used both as fakeRobinType values and as keys of serverUrls.
         */
        private val KDDI_KEY = "kddi"
        private val FAKE_KEY = "fake"
        private val FAKE_LOCAL_KEY = "fake local"

        /**
         * Exposes the private key constants, so callers can compare them with fakeRobinType or
         * look up serverUrls.
         */
        fun getFakeKey() : String {
            return FAKE_KEY
        }

        fun getFakeLocalKey() : String {
            return FAKE_LOCAL_KEY
        }
    }
}
