/*
 * Finds related installed packages, reads the version codes of two fixed package names, and picks
 * which WarningMessageActivity dialog to launch to move the user from the old package to the new
 * one. The dialog is chosen by the "dialogType" string in the intent extras. findTmmsPackage
 * stores its match in a static field that getFoundPackage and startUninstallOldVb read later, so
 * it must run before an uninstall. Each decision combines the build flavor, the license state,
 * remote-config switches and the version threshold 3510000.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pelsavio.frc.RemoteConfigMgr;
import com.pelsavio.tmmssuite.WarningMessageActivity;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI.KDDIServices;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.setting.migration.SettingContract;

import java.util.List;

@SuppressWarnings("UnusedReturnValue")
public class VbMigrationHelper {
    private static final String TAG = LogTag.buildTag(VbMigrationHelper.class);
    /**
     * Written only by findTmmsPackage and kept for the life of the process; a search that finds
     * nothing leaves any earlier value in place.
     */
    private static String foundPackage;

    public static void showInstallNewVbWarning(Context context) {
        // The four show methods and showConfirmUninstallWarning differ only in the "dialogType"
        // value they send.
        Intent mIntent = new Intent();
        mIntent.setClass(context, WarningMessageActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("dialogType", "install_new_vb");
        mIntent.putExtras(mBundle);
        context.startActivity(mIntent);
    }

    public static void showStartNewVbWarning(Context context) {
        Intent mIntent = new Intent();
        mIntent.setClass(context, WarningMessageActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("dialogType", "start_new_vb");
        mIntent.putExtras(mBundle);
        context.startActivity(mIntent);
    }

    public static void showRemoveOldVbWarning(Context context) {
        Intent mIntent = new Intent();
        mIntent.setClass(context, WarningMessageActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("dialogType", "remove_old_vb");
        mIntent.putExtras(mBundle);
        context.startActivity(mIntent);
    }

    public static void showVersionUpOldVbWarning(Context context) {
        Intent mIntent = new Intent();
        mIntent.setClass(context, WarningMessageActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("dialogType", "version_up_old_vb");
        mIntent.putExtras(mBundle);
        context.startActivity(mIntent);
    }

    /**
     * A package that is not installed gives 0, which every caller here treats as absent.
     */
    private static int getPackageVersionCode(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            Log.d(TAG, "Package " + packageName + ", version: " + packageInfo.versionCode);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "This app " + packageName + " block doesn't exist");
            return 0;
        }
    }

    public static String findTmmsPackage(Context context) {
        @SuppressLint("QueryPermissionsNeeded") List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        int size = packageInfos.size();

        for (int i = 0; i < size; i++) {
            String packageName = packageInfos.get(i).packageName;

            // The first installed package with the shared prefix wins, excluding this app and
            // automation packages. When several match, the order of getInstalledPackages decides.
            if (packageName.startsWith("com.pelsavio.tmms")
                    && !packageName.equals(context.getPackageName())
                    && !packageName.startsWith("com.pelsavio.tmmssuite.automation")) {
                foundPackage = packageName;

                return packageName;
            }
        }

        return null;
    }

    @NonNull
    public static String getFoundPackage() {
        return foundPackage == null ? "" : foundPackage;
    }

    public static String getNewVbPackageName() {
        StringBuilder sb = new StringBuilder();

        sb.append("com.pelsavio.tmmssuite.oemkddi.jp"); // new string
        // Beta is appended before debug, so a build with both flags targets the base name plus
        // ".beta.debug".
        if (DebugFlags.isBeta()) {
            sb.append(".beta");
        }
        if (DebugFlags.isDebug()) {
            sb.append(".debug");
        }

        return sb.toString();
    }

    public static int getNewVbVersion(Context context) {
        return getPackageVersionCode(context, getNewVbPackageName());
    }

    /**
     * Built the same way as getNewVbPackageName, from the longer base name.
     */
    public static String getOldVbPackageName() {
        StringBuilder sb = new StringBuilder();

        sb.append("com.pelsavio.tmmssuite.oemkddi.jp.mvno"); // old string
        if (DebugFlags.isBeta()) {
            sb.append(".beta");
        }
        if (DebugFlags.isDebug()) {
            sb.append(".debug");
        }

        return sb.toString();
    }

    public static int getOldVbVersion(Context context) {
        return getPackageVersionCode(context, getOldVbPackageName());
    }

    /**
     * Returns true if the license does not exist and not free trial.
     */
    public static boolean needsMigration(Context context) {
        // A license record or a free-trial services value rules migration out.
        return !LicenseManager.hasLicenseRecord(context)
                && !LicenseManager.getServices(context).equals(KDDIServices.FREE_TRIAL);
    }

    /**
     * Whether to show the migration UI or not. Only if it is onebinary-compliant
     *
     * @return true if needs to migrate
     */
    public static boolean mustShowMigrationUi(Context context) {
        // The version is read before the check so it can be logged; 0 for a missing package fails
        // the 3510000 threshold.
        int version = VbMigrationHelper.getOldVbVersion(context);

        // must be onebinary-compliant, have no license, !free trial, old vb version >= 3510000
        if (!(DebugFlags.getBuildFlavor().contains("onebinary") && VbMigrationHelper.needsMigration(context) && version >= 3510000)) return false;

        Log.d(TAG, "mustShowMigrationUi: old vb version=" + version);

        // use ContentResolver to query
        String providerType = context.getContentResolver().getType(SettingContract.BASE_URI);
        // getType gives null when no provider answers SettingContract.BASE_URI, so the UI is shown
        // only when that provider is present.
        Log.d(TAG, "mustShowMigrationUi: providerType: " + providerType);

        // old VBm exist
        return providerType != null;
    }

    /**
     * To drive the user to remove the old VBm.
     */
    public static boolean showGuideForOldVb(Context context) {
        if (!DebugFlags.getBuildFlavor().contains("onebinary")) return false;

        if (!needsMigration(context)) return false;

        // Version 0 and any version at or above 3510000 both return false. Only an installed
        // package below the threshold gets a guide, the range mustShowMigrationUi excludes.
        int version = VbMigrationHelper.getOldVbVersion(context);
        Log.d(TAG, "showGuideFor: old vb version=" + version);

        // old vb does not exist, or is up to date
        if (version == 0 || version >= 3510000) return false;

        // The remote switch chooses between asking the user to remove the package or to update it.
        if (RemoteConfigMgr.getInstance().isRemoveOldVbEnabled()) {
            showRemoveOldVbWarning(context);
        } else {
            showVersionUpOldVbWarning(context);
        }

        return true;
    }

    /**
     * To drive the user to use the new VBm.
     */
    public static boolean showGuideForNewVb(Context context) {
        if (!DebugFlags.getBuildFlavor().contains("virusblock")) return false;

        if (!RemoteConfigMgr.getInstance().isGuideNewVbEnabled()) return false;

        // Reached only for flavors containing "virusblock" with the remote switch on. Version
        // 3510000 or higher gets the start dialog; anything lower, including 0 for not installed,
        // gets the install dialog.
        int version = VbMigrationHelper.getNewVbVersion(context);
        Log.d(TAG, "mustGuideUseNewVbm: new vb version=" + version);

        // installed
        if (version >= 3510000) {
            showStartNewVbWarning(context);
        } else {
            // not installed or old version
            showInstallNewVbWarning(context);
        }

        return true;
    }

    public static void showConfirmUninstallWarning(Context context) {
        Intent mIntent = new Intent();
        mIntent.setClass(context, WarningMessageActivity.class);

        Bundle mBundle = new Bundle();
        mBundle.putString("dialogType", "confirm_uninstall");

        mIntent.putExtras(mBundle);
        context.startActivity(mIntent);
    }

    public static void startUninstallOldVb(Context context) {
        // Targets the package last stored by findTmmsPackage, not the name from
        // getOldVbPackageName.
        Uri packageUri = Uri.parse("package:" + foundPackage);

        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // NEW_TASK lets the uninstall screen start from a non-activity context.
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }
}
