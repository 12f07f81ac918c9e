/*
 * Answers package questions about installed apps through PackageManager and DownloadManager.
 * Look-ups by a single package name catch NameNotFoundException and return null or false instead
 * of throwing. Browsers are found by resolving a browsable http VIEW intent. findBrowsers
 * intersects that list with the fixed SUPPORTED_APPS names that are installed, and
 * queryDownloadEntry maps a saved file path back to the URI it was downloaded from.
 */
package app.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import app.util2.Hasher;

/**
 * Package look-ups of the installed apps: the browsers (apps that open http links), the apps
 * Web protection reads URLs from, labels, icons and signatures. Methods without a Context use the
 * application's.
 */
public final class BrowserFinder {

    private static final String CHROME = "com.android.chrome";
    private static final String SBROWSER = "com.sec.android.app.sbrowser";
    private static final String LINE = "jp.naver.line.android";
    private static final String TWITTER = "com.twitter.android";

    // The apps whose pages and messages Web protection checks.
    private static final String[] SUPPORTED_APPS = {CHROME, SBROWSER, LINE, TWITTER};

    private BrowserFinder() {
    }

    /**
     * Every context-free method goes through here, so the BaseApplication instance must exist
     * before any of them runs.
     */
    private static Context appContext() {
        return BaseApplication.getInstance().getApplicationContext();
    }

    public static PackageManager getPackageManager() {
        return appContext().getPackageManager();
    }

    public static PackageInfo getPackageInfo(String packageName) {
        try {
            // Flags 0 asks for no extra data such as signatures or permissions; an uninstalled
            // name gives null.
            return getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPackageInstalled(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    public static boolean isSBrowserInstalled(Context context) {
        return isPackageInstalled(SBROWSER);
    }

    public static String getAppLabel(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(info);
            // Null is returned only when the package is missing or the label itself is null.
            return label == null ? null : label.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Drawable getAppIcon(String packageName) {
        try {
            return getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // FLAG_SYSTEM marks preinstalled apps and stays set after a system app is updated.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** SHA-1 of the first signing certificate in upper-case hex, or "" without one. */
    public static String getSignatureHash(Signature[] signatures) {
        // Only the first signature is hashed, so an app with several signers is identified by its
        // first alone.
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // A SHA-1 digest is 20 bytes, giving 40 hex characters, upper-cased after
            // Hasher.toHex.
            return Hasher.toHex(md.digest(signatures[0].toByteArray())).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is required on every Java platform, so this branch is not expected to run.
            return "";
        }
    }

    /** Installed package names; system apps only when includeSystem. */
    public static List<String> getPackageNames(Context context, boolean includeSystem) {
        List<String> names = new ArrayList<>();
        // Only the packages visible to this app are listed, which depends on its declared package
        // visibility.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (includeSystem || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                names.add(info.packageName);
            }
        }
        return names;
    }

    public static List<String> getInstalledPackages(Context context, boolean includeSystem) {
        return getPackageNames(context, includeSystem);
    }

    /** The apps that open http links; system browsers only when includeSystem. */
    public static List<String> getBrowserPackages(Context context, boolean includeSystem) {
        PackageManager pm = context.getPackageManager();
        // A generic host matches apps that accept arbitrary http links, not apps whose filters
        // name specific sites.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        List<String> names = new ArrayList<>();
        // MATCH_ALL returns every matching activity, so one package can appear several times; the
        // contains check keeps each package once, in resolution order.
        for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)) {
            if (info.activityInfo == null) {
                continue;
            }
            ApplicationInfo app = info.activityInfo.applicationInfo;
            // An entry without applicationInfo is kept even when includeSystem is false.
            if (!includeSystem && app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            if (!names.contains(info.activityInfo.packageName)) {
                names.add(info.activityInfo.packageName);
            }
        }
        return names;
    }

    public static boolean isBrowser(Context context, String packageName) {
        // System browsers are always included, so a preinstalled browser also counts.
        return getBrowserPackages(context, true).contains(packageName);
    }

    /** The apps Web protection covers; only the installed ones when installedOnly. */
    public static List<String> getSupportedApps(Context context, boolean installedOnly) {
        List<String> names = new ArrayList<>();
        for (String name : SUPPORTED_APPS) {
            // With installedOnly false, the result is the fixed four names whether or not they are
            // installed.
            if (!installedOnly || isInstalled(context, name)) {
                names.add(name);
            }
        }
        return names;
    }

    public static List<String> getTargetPackages(Context context, boolean installedOnly) {
        return getSupportedApps(context, installedOnly);
    }

    /** The installed browsers; with targetsOnly, only those Web protection covers. */
    public static List<String> findBrowsers(Context context, boolean targetsOnly) {
        List<String> browsers = getBrowserPackages(context, true);
        if (targetsOnly) {
            // retainAll keeps the browser list's order. For example, browsers [A,
            // com.android.chrome] with only Chrome supported and installed give
            // [com.android.chrome].
            browsers.retainAll(getSupportedApps(context, true));
        }
        return browsers;
    }

    /**
     * The download that saved the file at this path (its source URI), or null when the download
     * manager has no finished entry for it.
     */
    public static String queryDownloadEntry(String path) {
        DownloadManager dm = (DownloadManager) appContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null || path == null) {
            return null;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        // Only successful downloads are queried, and each row is scanned because the query cannot
        // filter by local path.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor cursor = dm.query(query);
        if (cursor == null) {
            return null;
        }
        try {
            int localCol = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            int uriCol = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            while (cursor.moveToNext()) {
                String local = localCol < 0 ? null : cursor.getString(localCol);
                // The path of the stored local URI is compared with the given path as a plain
                // string, and the first matching row wins.
                if (local != null && path.equals(Uri.parse(local).getPath())) {
                    // Falls back to the local URI when the source URI column is absent.
                    return uriCol < 0 ? local : cursor.getString(uriCol);
                }
            }
        } finally {
            // Closing in finally releases the cursor on both the found and the not-found paths.
            cursor.close();
        }
        return null;
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Same check as isPackageInstalled, but it uses the caller's context instead of the
            // application's.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
