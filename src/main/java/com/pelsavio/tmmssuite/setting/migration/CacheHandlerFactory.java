/*
 * Builds the migration handler for one settings URI: each URI constant from SettingContract maps
 * to a fresh handler object built with the application instance, and any other URI is logged and
 * answered with null. SettingMigrationManager calls this once per URI while registering its
 * defaults and keeps the result in its handler map.
 */
package com.pelsavio.tmmssuite.setting.migration;

import android.net.Uri;
import android.util.Log;

import migration.BlacklistMigration;
import migration.CorePrefsMigration;
import migration.LoginMigration;
import migration.NetworkPrefsMigration;
import migration.PreferenceMigration;
import migration.PrivacyAppMigration;
import migration.ScanPrefsMigration;
import migration.SharePrefsMigration;
import migration.UrlMigration;
import migration.WebsiteMigration;
import migration.WhatsNewMigration;
import migration.WhitelistMigration;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import app.util2.LogTag;

public class CacheHandlerFactory {

    private final static String TAG = LogTag.buildTag(CacheHandlerFactory.class);

    /**
     * Returns a new handler on every call, so two calls with the same URI give two separate
     * objects.
     */
    public static UrlMigration createHandler(Uri uri) {
        BaseApplication context = BaseApplication.getInstance();

        // Uri.equals compares the full string forms, so the argument must carry exactly the
        // scheme, authority and path built in SettingContract; a trailing slash or an added query
        // makes it fall through to null.
        if (uri.equals(SettingContract.AntispamUris.WRS_BLACK_LIST_URI)) {
            return new LoginMigration(context);
        } else if (uri.equals(SettingContract.AntispamUris.WRS_WHITE_LIST_URI)) {
            return new WebsiteMigration(context);
        } else if (uri.equals(SettingContract.AntispamUris.PC_BLACK_LIST_URI)) {
            return new WhitelistMigration(context);
        } else if (uri.equals(SettingContract.AntispamUris.PC_WHITE_LIST_URI)) {
            return new BlacklistMigration(context);
        } else if (uri.equals(SettingContract.ScanLogUris.PRIVACY_APPROVED_LIST_URI)) {
            return new PrivacyAppMigration(context);
        } else if (uri.equals(SettingContract.SP.CORE_PREF_URI)) {
            return new CorePrefsMigration(context);
        } else if (uri.equals(SettingContract.SP.NETWORK_PREF_URI)) {
            return new NetworkPrefsMigration(context);
        } else if (uri.equals(SettingContract.SP.SHARE_PREFERENCE_URI)) {
            return new SharePrefsMigration(context);
        } else if (uri.equals(SettingContract.SP.SCAN_PREFERENCE_URI)) {
            return new ScanPrefsMigration(context);
        } else if (uri.equals(SettingContract.SP.WHATS_NEW_URI)) {
            return new WhatsNewMigration(context);
        } else if (uri.equals(SettingContract.SP.WTPPC_PREFERENCE_URI)) {
            // The WTPPC URI maps to PreferenceMigration. The four list handlers above have names
            // that don't follow their URIs either: each class's own URI is the one it is made for.
            return new PreferenceMigration(context);
        }  else {
            Log.d(TAG, "This Uri " + uri + " is not supported!");
        }

        // Reached only from the unsupported-URI branch; every matched branch returns earlier.
        return null;
    }
}
