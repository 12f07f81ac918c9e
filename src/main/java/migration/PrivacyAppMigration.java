/*
 * Migrates the privacy-approved list of apps and packages. Provider rows with eight columns are
 * cached as AppInfoEntity records. Cached rows are later replayed into PrivacyApprovedStore and
 * split by their Type column into apps and packages. clearSource empties the store and always
 * reports success. Each import and save method closes the cursor it receives.
 */
package migration;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.db.entity.AppInfoEntity;
import app.scanhistory.PrivacyApprovedStore;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.setting.migration.SettingContract;

public class PrivacyAppMigration extends UrlMigration {

    public PrivacyAppMigration(Context context) {
        super(SettingContract.ScanLogUris.PRIVACY_APPROVED_LIST_URI, context);
    }

    @Override
    public Cursor readCache() {
        return cacheDb.privacyApprovedListDao().queryAll();
    }

    @Override
    public boolean clearSource() {
        // The store's clear result is not checked; true is returned in every case.
        PrivacyApprovedStore.getInstance(BaseApplication.getInstance()).clear();
        return true;
    }

    @Override
    public boolean importToSettings(@NonNull Cursor cursor) {
        BaseApplication app = BaseApplication.getInstance();
        String type;
        String appName;
        String versionName;
        String packageName;
        String fileLocate;
        String marsLeak;
        int versionCode;
        int marsPrivacyRiskLevel ;
        PrivacyApprovedStore privacyApprovedStore;
        try {
            // Reads the same eight column names that saveToCache stores, so rows cached there can
            // be replayed here unchanged.
            while (cursor.moveToNext()) {
                type = cursor.getString(cursor.getColumnIndex(
                        "Type"));
                appName = cursor.getString(cursor.getColumnIndex(
                        "AppName"));
                versionName = cursor.getString(cursor.getColumnIndex(
                        "VersionName"));
                versionCode = cursor.getInt(cursor.getColumnIndex(
                        "VersionCode"));
                packageName = cursor.getString(cursor.getColumnIndex(
                        "PackageName"));
                fileLocate = cursor.getString(cursor.getColumnIndex(
                        "FileLocate"));
                marsLeak = cursor.getString(cursor.getColumnIndex(
                        "MarsLeak"));
                marsPrivacyRiskLevel = cursor.getInt(cursor.getColumnIndex(
                        "MarsPrivacyRiskLevel"));
                privacyApprovedStore = PrivacyApprovedStore.getInstance(app);
                // Only a Type equal to the name of the APP constant takes the app branch, and
                // every other value is stored as a package. A null Type throws
                // NullPointerException at equals.
                if (type.equals(PrivacyEntity.AppType.APP.name())) {
                    privacyApprovedStore.addApp(packageName, versionCode, versionName, appName, fileLocate, marsLeak, marsPrivacyRiskLevel);
                } else {
                    // The package form takes no version code or version name, so those two columns
                    // are read but dropped for such rows.
                    privacyApprovedStore.addPackage(packageName, appName, fileLocate, marsLeak, marsPrivacyRiskLevel);
                }
            }
        } finally {
            cursor.close();
        }
        return true;
    }

    @Override
    public boolean saveToCache(@NonNull Cursor cursor) {
        String type;
        String appName;
        String versionName;
        String packageName;
        String fileLocate;
        String marsLeak;
        int versionCode;
        int marsPrivacyRiskLevel ;
        try {
            while (cursor.moveToNext()) {
                type = cursor.getString(cursor.getColumnIndex(
                        "Type"));
                appName = cursor.getString(cursor.getColumnIndex(
                        "AppName"));
                versionName = cursor.getString(cursor.getColumnIndex(
                        "VersionName"));
                versionCode = cursor.getInt(cursor.getColumnIndex(
                        "VersionCode"));
                packageName = cursor.getString(cursor.getColumnIndex(
                        "PackageName"));
                fileLocate = cursor.getString(cursor.getColumnIndex(
                        "FileLocate"));
                marsLeak = cursor.getString(cursor.getColumnIndex(
                        "MarsLeak"));
                marsPrivacyRiskLevel = cursor.getInt(cursor.getColumnIndex(
                        "MarsPrivacyRiskLevel"));
                // The constructor order differs from the read order: type, package name, app name,
                // version code, version name, location, leak, risk level.
                cacheDb.privacyApprovedListDao().insert(new AppInfoEntity(
                        type, packageName, appName, versionCode, versionName, fileLocate, marsLeak, marsPrivacyRiskLevel));
            }
        } finally {
            cursor.close();
        }
        // Returns true even when the cursor held no rows.
        return true;
    }
}
