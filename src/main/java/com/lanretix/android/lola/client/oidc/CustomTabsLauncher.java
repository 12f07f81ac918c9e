/*
 * Decides whether Chrome Custom Tabs can be used and opens a URL in one. There are three static
 * checks, each querying PackageManager for the Chrome package: a version gate that applies only on
 * API level 31, a lookup of the Custom Tabs service, and the package's enabled flag.
 * launchCustomTab then opens the URL pinned to Chrome. Failures in the version parse, the package
 * lookups and the launch are logged and reported as false rather than thrown.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import logging.LogUtil2;

/**
 * Android CustomTabsを使用しURLを起動する
 *
 */
public class CustomTabsLauncher {

    /**
     * ChromeのCustomTabs対応バージョンかチェックする
     *
     * @param context コンテキスト
     * @return true：対応 false：非対応
     */
    static boolean isChromeVersionBlocked(Context context) {
        LogUtil2.logEntry("");

        // On any API level other than 31, Chrome's version is not inspected and true is returned;
        // only API 31 devices go on to the version check below.
        if (Build.VERSION.SDK_INT != 31) {
            LogUtil2.logExit("true");
            return true;
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            LogUtil2.logExit("false");
            return false;
        }
        try {
            // A missing Chrome package throws NameNotFoundException, which is caught below and
            // gives false.
            String ankenChrome = pm.getPackageInfo("com.android.chrome", 0).versionName;
            LogUtil2.logInfo("Chrome var = " + ankenChrome);
            // Pattern.quote is needed because split takes a regex and a bare '.' would match every
            // character. A name with fewer than four parts throws ArrayIndexOutOfBoundsException
            // and a non-numeric part throws NumberFormatException; both end in false.
            String[] chromeArr = ankenChrome.split(Pattern.quote("."));
            int chromeMain = Integer.parseInt(chromeArr[0]);
            int chromeMinor = Integer.parseInt(chromeArr[1]);
            int chromeBuild = Integer.parseInt(chromeArr[2]);
            int chromePatch = Integer.parseInt(chromeArr[3]);
            if (91 == chromeMain) {
                LogUtil2.logExit("false");
                return false;
            }
            if (92 == chromeMain && 0 == chromeMinor) {
                if (4515 > chromeBuild) {
                    LogUtil2.logExit("false");
                    return false;
                }
                if (4515 == chromeBuild && 115 > chromePatch) {
                    LogUtil2.logExit("false");
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException | ArrayIndexOutOfBoundsException e) {
            LogUtil2.logError(e.getMessage());
            LogUtil2.logExit("false");
            return false;
        } catch (PatternSyntaxException e) {
            LogUtil2.logError(e.getMessage());
            LogUtil2.logExit("false");
            return false;
        } catch (NullPointerException | NumberFormatException e) {
            LogUtil2.logError(e.getMessage());
            LogUtil2.logExit("false");
            return false;
        }
        LogUtil2.logExit("true");
        return true;
    }

    /**
     * ChromeのCustomTabs対応をチェックする
     *
     * @param context コンテキスト
     * @return true：対応 false：非対応
     */
    static boolean isChromeServiceAvailable(Context context) {
        LogUtil2.logEntry("");

        final PackageManager pm = context.getPackageManager();

        Intent intent = new Intent();
        // Asks whether the Chrome package exports a service for the Custom Tabs action; a non-null
        // ResolveInfo means it does.
        intent.setAction("android.support.customtabs.action.CustomTabsService");
        intent.setPackage("com.android.chrome");
        ResolveInfo resolveInfo;
        // From TIRAMISU on, the flags are passed as ResolveInfoFlags; the int-flag overload is
        // used below that level.
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            resolveInfo = pm.resolveService(intent, PackageManager.ResolveInfoFlags.of(0));
        } else {
            resolveInfo = pm.resolveService(intent, 0);
        }
        if (resolveInfo != null) {
            LogUtil2.logExit("true");
            return true;
        }

        LogUtil2.logExit("false");
        return false;
    }

    /**
     * Chromeパッケージの状態を取得する
     *
     * @param context コンテキスト
     * @return true:有効 false:無効
     */
    static boolean isChromeEnabled(Context context) {
        LogUtil2.logEntry("");
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        // A missing Chrome package is caught and reported as false; otherwise
        // ApplicationInfo.enabled is returned, which is false for a disabled Chrome.
        try {
            if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                ai = pm.getApplicationInfo("com.android.chrome", PackageManager.ApplicationInfoFlags.of(0));
            } else {
                ai = pm.getApplicationInfo("com.android.chrome", 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil2.logException(e);
            LogUtil2.logError(e.getMessage());
            LogUtil2.logExit("false");
            return false;
        }
        LogUtil2.logExit(ai.enabled + "");
        return ai.enabled;
    }

    /**
     * ChromeのCustomTabsを起動する
     *
     * @param url             URL
     * @param activity        アクティビティ
     * @param customTabsIntent CustomTabsIntent
     * @return true:成功 false:失敗
     */
    static boolean launchCustomTab(String url, Activity activity, CustomTabsIntent.Builder customTabsIntent) {
        LogUtil2.logEntry(url);
        boolean rsp;
        try {
            // A null builder falls back to a default Custom Tabs configuration.
            if (customTabsIntent == null) {
                customTabsIntent = new CustomTabsIntent.Builder();
            }
            CustomTabsIntent intentBuilt = customTabsIntent.build();
            // Pinning the intent to Chrome keeps launchUrl from handing the URL to another
            // browser; if Chrome cannot handle it, ActivityNotFoundException is caught and false
            // is returned.
            intentBuilt.intent.setPackage("com.android.chrome");
            intentBuilt.launchUrl(activity, Uri.parse(url));
            rsp = true;
        } catch (ActivityNotFoundException | NullPointerException e) {
            LogUtil2.logException(e);
            rsp = false;
        }
        LogUtil2.logExit("" + rsp);
        return rsp;
    }
}
