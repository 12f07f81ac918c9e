/*
 * Exposes this app's settings to other packages as read-only cursors so they can copy them. A
 * query first passes two gates, the license or earlier-activation check and the package whitelist,
 * then the URI chooses a source: the four list URIs are forwarded to WtpProvider under a temporary
 * read grant, the privacy list comes from its store, and each preference URI becomes a two-column
 * key/value cursor built from the key table in SettingContract. Insert, update and delete change
 * nothing and report zero or null.
 */
package com.pelsavio.tmmssuite.setting.migration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.service.AppPreferences;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.wtp.provider.WtpProvider;

import java.util.Map;

import app.util2.LogTag;

import app.scanhistory.PrivacyApprovedStore;

import app.whitelist.Whitelist;

public class SettingMigrationProvider extends ContentProvider {

    public final static String TAG = LogTag.buildTag(SettingMigrationProvider.class);

    /**
     * When true, both isAccessAllowed and isCallerAllowed pass without consulting the license
     * state or the whitelist.
     */
    private boolean bypassAccessCheck = false;

    public SettingMigrationProvider() {

    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Updates are ignored and report zero rows changed; callers can only read through this
        // provider.
        return 0;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        String callingPackage = getCallingPackage();
        // Recorded before the access checks, so rejected callers are tracked too.
        FireBaseTracker.getInstance(context).logSettingMigrationProviderQueried(callingPackage, uri.toString());

        // security check. Only allowed pkgs can query
        if (!isAccessAllowed() || !isCallerAllowed(callingPackage)) {
            return null;
        }

        Log.d(TAG, "Queried from " + callingPackage + " for " + uri.getPath());


        // queryOtherProvider needs a package name to grant to, so a null caller gets null even if
        // the whitelist check let it through.
        if (callingPackage == null) {
            return null;
        }

        // The URI the caller sees only selects the list; the rows come from WtpProvider's own list
        // URI of the same name.
        if (uri.equals(SettingContract.AntispamUris.PC_BLACK_LIST_URI)) {
            return queryOtherProvider(context, WtpProvider.pcBlackListUri, callingPackage);
        } else if (uri.equals(SettingContract.AntispamUris.PC_WHITE_LIST_URI)) {
            return queryOtherProvider(context, WtpProvider.pcWhiteListUri, callingPackage);
        } else if (uri.equals(SettingContract.AntispamUris.WRS_BLACK_LIST_URI)) {
            return queryOtherProvider(context, WtpProvider.wrsBlackListUri, callingPackage);
        } else if (uri.equals(SettingContract.AntispamUris.WRS_WHITE_LIST_URI)) {
            return queryOtherProvider(context, WtpProvider.wrsWhiteListUri, callingPackage);
        } else if (uri.equals(SettingContract.ScanLogUris.PRIVACY_APPROVED_LIST_URI)) {
            PrivacyApprovedStore store = PrivacyApprovedStore.getInstance(context);
            return store.getAllAppsSortedById();
        } else if (uri.equals(SettingContract.SP.SCAN_PREFERENCE_URI)) {
            SharedPreferences sp = context.getSharedPreferences("scan_preference", Context.MODE_PRIVATE);
            return buildCursor(SettingContract.SP.SCAN_PREFERENCE_TYPES, sp);
        } else if (uri.equals(SettingContract.SP.SHARE_PREFERENCE_URI)) {
            SharedPreferences sp = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
            return buildCursor(SettingContract.SP.SHARE_PREFERENCE_TYPES, sp);
        } else if (uri.equals(SettingContract.SP.WTPPC_PREFERENCE_URI)) {
            SharedPreferences sp = context.getSharedPreferences("wtppc_preference", Context.MODE_PRIVATE);
            return buildCursor(SettingContract.SP.WTPPC_PREFERENCE_TYPES, sp);
        } else if (uri.equals(SettingContract.SP.WHATS_NEW_URI)) {
            SharedPreferences sp = context.getSharedPreferences("whatsNew", Context.MODE_PRIVATE);
            return buildCursor(SettingContract.SP.WHATS_NEW_TYPES, sp);
        } else if (uri.equals(SettingContract.SP.CORE_PREF_URI)) {
            SharedPreferences sp = context.getSharedPreferences("CORE_PREF", Context.MODE_PRIVATE);
            return buildCursor(SettingContract.SP.CORE_PREF_TYPES, sp);
        } else if (uri.equals(SettingContract.SP.NETWORK_PREF_URI)) {
            SharedPreferences sp = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            return buildCursor(SettingContract.SP.NETWORK_PREF_TYPES, sp);
        }
        return null;
    }

    @NonNull
    private MatrixCursor buildCursor(@NonNull Map<String, SettingContract.SP.ValueType> keys, SharedPreferences sp) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        for (String key : keys.keySet()) {
            boolean exists = sp.contains(key);

            if (exists) {
                if (keys.get(key) == SettingContract.SP.ValueType.BOOLEAN) {
                    cursor.addRow(new Object[]{key, sp.getBoolean(key, false)});
                } else if (keys.get(key) == SettingContract.SP.ValueType.INTEGER) {
                    cursor.addRow(new Object[]{key, sp.getInt(key, 0)});
                } else {
                    cursor.addRow(new Object[]{key, sp.getString(key, "")});
                }
            }
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // When access is allowed, every URI, known or not, reports the same directory MIME type.
        if (!isAccessAllowed()) {
            return null;
        } else {
            return "vnd.android.cursor.dir/settings";
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] args) {
        return 0;
    }

    @Nullable
    private Cursor queryOtherProvider(@NonNull Context context, @NonNull Uri uri, @NonNull String callingPackage) {
        // The grant to the caller, the query through this app's resolver and the revoke happen in
        // this order; revokeUriPermission with a URI removes grants for that URI from all
        // packages, not only from this caller.
        context.grantUriPermission(callingPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Cursor c = context.getContentResolver().
                query(uri, null, null, null, null);
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return c;
    }

    /**
     * Check whether the caller is allowed to query this provider
     * Only inside white list apps are allowed.
     * @return true if caller is allowed, otherwise return false
     */
    private boolean isCallerAllowed(String pkgName) {
        if (bypassAccessCheck) {
            return true;
        }
        // Rejected callers are logged at error level, without the package name.
        boolean allowed = Whitelist.isWhitelisted(getContext(), pkgName);
        if (!allowed) {
            Log.e(TAG, "This app isn't allowed to access this provider");
        }
        return allowed;
    }



    private boolean isAccessAllowed() {
        if (bypassAccessCheck) {
            return true;
        } else {
            AppPreferences appPreferences = AppPreferences.getInstance(getContext());
            // Access is open when the license manager reports any service other than NONE, or when
            // preferences record an earlier activation; either condition alone is enough.
            return LicenseManager.getServices(getContext()) != LicenseAdapter4KDDI.KDDIServices.NONE ||
                    appPreferences.isAuspassActivatedBefore();
        }
    }
}
