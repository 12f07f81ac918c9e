/*
 * Defines the content URIs that name each block of settings offered for migration, and the
 * key-to-type tables that say which shared-preference entries are exported.
 * SettingMigrationProvider matches incoming URIs against these constants and reads the listed keys
 * with the getter their type selects, and CacheHandlerFactory uses the same constants to pick a
 * handler. All URIs hang off BASE_URI in three groups: antispam lists, the scan log list and
 * shared-preference files.
 */
package com.pelsavio.tmmssuite.setting.migration;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SettingContract {

    /**
     * Every other URI here is built by appending path segments to this one, so changing it changes
     * every URI matched by the provider and the factory.
     */
    public static final Uri BASE_URI = Uri.parse("content://com.pelsavio.tmmssuite.setting.migration.provider/");

    public static final class AntispamUris {

        /**
         * Shared parent of the four list URIs; each list is BASE_URI plus antispam_db plus its own
         * segment, so PC_BLACK_LIST_URI ends in antispam_db/pcBlackList.
         */
        public static final Uri ANTISPAM_DB_URI = BASE_URI.buildUpon().
                appendPath("antispam_db").
                build();

        public final static Uri PC_BLACK_LIST_URI = ANTISPAM_DB_URI.buildUpon().
                appendPath("pcBlackList").
                build();

        public final static Uri WRS_BLACK_LIST_URI = ANTISPAM_DB_URI.buildUpon().
                appendPath("wrsBlackList").
                build();

        public final static Uri PC_WHITE_LIST_URI = ANTISPAM_DB_URI.buildUpon().
                appendPath("pcWhiteList").
                build();

        public final static Uri WRS_WHITE_LIST_URI = ANTISPAM_DB_URI.buildUpon().
                appendPath("wrsWhiteList").
                build();

    }

    public final static class ScanLogUris {

        /**
         * Kept private, so code outside this class can refer only to the child URI below; the
         * provider returns null for this parent path.
         */
        private static final Uri SCAN_LOG_DB_URI = BASE_URI.buildUpon().
                appendPath("scanlog_db").
                build();

        public final static Uri PRIVACY_APPROVED_LIST_URI = SCAN_LOG_DB_URI.buildUpon().
                appendPath("privacyApprovedList").
                build();
    }

    /**
     * Each URI's last segment equals the SharedPreferences file name the provider opens for it, so
     * SCAN_PREFERENCE_URI ends in scan_preference and the provider reads the file scan_preference.
     */
    public final static class SP {

        /**
         * Parent of the preference URIs and not itself matched by the provider; it differs by one
         * letter from SHARE_PREFERENCE_URI below, which names the share_preference file.
         */
        public final static Uri SHARED_PREFERENCE_URI = BASE_URI.buildUpon().
                appendPath("shared_preference").
                build();

        public final static Uri SCAN_PREFERENCE_URI = SHARED_PREFERENCE_URI.buildUpon().
                appendPath("scan_preference").
                build();

        public final static Uri SHARE_PREFERENCE_URI = SHARED_PREFERENCE_URI.buildUpon().
                appendPath("share_preference").
                build();

        public final static Uri WTPPC_PREFERENCE_URI = SHARED_PREFERENCE_URI.buildUpon().
                appendPath("wtppc_preference").
                build();

        public final static Uri WHATS_NEW_URI = SHARED_PREFERENCE_URI.buildUpon().
                appendPath("whatsNew").
                build();

        public final static Uri CORE_PREF_URI = SHARED_PREFERENCE_URI.buildUpon().
                appendPath("CORE_PREF").
                build();

        public final static Uri NETWORK_PREF_URI = SHARED_PREFERENCE_URI.buildUpon().
                appendPath("NETWORK_PREF").
                build();

        /**
         * Selects which SharedPreferences getter the provider uses: BOOLEAN reads getBoolean,
         * INTEGER reads getInt, and any other value, here STRING, reads getString.
         */
        public enum ValueType {
            BOOLEAN,
            INTEGER,
            STRING
        }

        /**
         * key -> value type
         */
        public final static Map<String, ValueType> SCAN_PREFERENCE_TYPES = Collections.unmodifiableMap(new HashMap<String, ValueType>() {
            {
                // Only keys listed in these tables are exported; each double-brace HashMap is
                // wrapped unmodifiable, and its iteration order, which sets the provider's row
                // order, does not follow insertion order.
                put("rtScan",ValueType.BOOLEAN);
                put("sdcardOption", ValueType.INTEGER);
                put("autoScan", ValueType.BOOLEAN);
                put("sdcardSwitch", ValueType.BOOLEAN);
                put("rtUpdate", ValueType.BOOLEAN);
                put("privacyRTScan", ValueType.BOOLEAN);
                put("privacySDCardScan", ValueType.BOOLEAN);
                // A key whose stored type differs from the one listed here makes the provider's
                // typed getter throw ClassCastException, so a type change in the stored preference
                // must be mirrored here.
                put("updateTiming", ValueType.INTEGER);
                put("updateInterval", ValueType.INTEGER);
                put("wifi_safety_check_option", ValueType.BOOLEAN);
            }
        });

        /**
         * key -> value type
         */
        public final static Map<String, ValueType> SHARE_PREFERENCE_TYPES = Collections.unmodifiableMap(new HashMap<String, ValueType>() {
            {
                put("show_tball", ValueType.BOOLEAN);
                put("help_improve_tmms", ValueType.BOOLEAN);
            }
        });

        /**
         * key -> value type
         */
        public final static Map<String, ValueType> WTPPC_PREFERENCE_TYPES = Collections.unmodifiableMap(new HashMap<String, ValueType>() {
            {
                put("wrsstatus",ValueType.BOOLEAN);
                put("wrslevel", ValueType.INTEGER);
                put("wrsunratedstatus", ValueType.BOOLEAN);
                put("pcstatus", ValueType.BOOLEAN);
                put("pclevel", ValueType.INTEGER);
                put("hashpassword", ValueType.STRING);
                put("hint", ValueType.STRING);
            }
        });

        /**
         * key -> value type
         */
        public final static Map<String, ValueType> WHATS_NEW_TYPES = Collections.unmodifiableMap(new HashMap<String, ValueType>() {
            {
                // A file that lacks this one key yields an empty cursor, not null.
                put("keyShowWhatsNew", ValueType.BOOLEAN);
            }
        });

        /**
         * key -> value type
         */
        public final static Map<String, ValueType> CORE_PREF_TYPES = Collections.unmodifiableMap(new HashMap<String, ValueType>() {
            {
                // Lookups use sp.contains with these exact strings, and preference keys are
                // case-sensitive, so KEY_GUID will not match a key stored as key_guid.
                put("KEY_GUID",ValueType.STRING);
                put("SALT_KEY", ValueType.STRING);
            }
        });

        /**
         * key -> value type
         */
        public final static Map<String, ValueType> NETWORK_PREF_TYPES = Collections.unmodifiableMap(new HashMap<String, ValueType>() {
            {
                // Mixes STRING entries with BOOLEAN flags; the date entries are declared STRING,
                // so they are exported through getString as text, not converted to numbers.
                put("DEVICE_UNIQUE_ID", ValueType.STRING);
                put("FT_ACTIVATION_DATE", ValueType.STRING);
                put("FT_EXPIRY_DATE", ValueType.STRING);
                put("AUTHORIZED_KDDI_SERVICE", ValueType.STRING);
                put("FT_NOT_SHOW_REPORT_DIALOG", ValueType.BOOLEAN);
                put("DAY_0_AFTER_ACTIVATE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_7_AFTER_ACTIVATE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_14_AFTER_ACTIVATE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_21_AFTER_ACTIVATE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_7_BEFORE_EXPIRE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_6_BEFORE_EXPIRE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_5_BEFORE_EXPIRE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_4_BEFORE_EXPIRE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_3_BEFORE_EXPIRE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_2_BEFORE_EXPIRE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_1_BEFORE_EXPIRE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_7_AFTER_EXPIRE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_14_AFTER_EXPIRE_SHOWN_DIALOG_ALREADY", ValueType.BOOLEAN);
                put("DAY_0_AFTER_ACTIVATE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_7_AFTER_ACTIVATE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_14_AFTER_ACTIVATE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_21_AFTER_ACTIVATE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_7_BEFORE_EXPIRE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_6_BEFORE_EXPIRE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_5_BEFORE_EXPIRE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_4_BEFORE_EXPIRE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_3_BEFORE_EXPIRE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_2_BEFORE_EXPIRE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_1_BEFORE_EXPIRE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_7_AFTER_EXPIRE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
                put("DAY_14_AFTER_EXPIRE_NOTIFIED_ALREADY", ValueType.BOOLEAN);
            }
        });

    }

}
