package com.pelsavio.tmmssuite.setting.migration;

import android.net.Uri;
import android.util.Log;

import migration.CorePrefsMigration;
import migration.NetworkPrefsMigration;
import migration.PcBlackListMigration;
import migration.PcWhiteListMigration;
import migration.PreferenceMigration;
import migration.PrivacyAppMigration;
import migration.ScanPrefsMigration;
import migration.SharePrefsMigration;
import migration.UrlMigration;
import migration.WhatsNewMigration;
import migration.WrsBlackListMigration;
import migration.WrsWhiteListMigration;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import app.util2.LogTag;

public class CacheHandlerFactory {

    private final static String TAG = LogTag.buildTag(CacheHandlerFactory.class);

    /**
     * Must cover every URI that SettingMigrationManager registers. Any other URI is logged and
     * null is returned. Every handler gets the same application instance as its context.
     */
    public static UrlMigration createHandler(Uri uri) {
        BaseApplication context = BaseApplication.getInstance();

        if (uri.equals(SettingContract.AntispamUris.WRS_BLACK_LIST_URI)) {
            return new WrsBlackListMigration(context);
        } else if (uri.equals(SettingContract.AntispamUris.WRS_WHITE_LIST_URI)) {
            return new WrsWhiteListMigration(context);
        } else if (uri.equals(SettingContract.AntispamUris.PC_BLACK_LIST_URI)) {
            return new PcBlackListMigration(context);
        } else if (uri.equals(SettingContract.AntispamUris.PC_WHITE_LIST_URI)) {
            return new PcWhiteListMigration(context);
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
            // The WTPPC URI maps to PreferenceMigration. This is the only class here whose name
            // does not follow its URI.
            return new PreferenceMigration(context);
        }  else {
            Log.d(TAG, "This Uri " + uri + " is not supported!");
        }

        return null;
    }
}
