/*
 * When a URL check blocks a page, this action opens a block page in the user's browser. execute
 * reads the blocked URL, the check result, the browser flags and the browser package from the
 * action's values. It then records the block event, skipping a host seen within 5 seconds, and
 * resolves browser components into the static launcherComponents cache. Finally, openBlockPage
 * builds the block-page URL and starts an activity. The static flags and components are
 * overwritten on each execute, and refreshChromeComponents and openBlockPage read them, so they
 * rely on execute having set them first.
 */
package ixvelio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import action.Action;

import browser.history.BrowserHistoryChecker;
import keymap.KeyCodeTable;
import resources.ResourceIds;
import app.wtp.store.HistoryRecords;
import app.url.CategoryUtils;
import app.urlcheck.CheckResult;
import app.urlcheck.UrlChecker;
import app.util2.LocaleMap;
import app.util2.ReviewStageCalculator;
import app.version.VersionInfo;
import app.zenlenor.ResTypeNames;
import app.zenlenor.WtpPrefKeys;

import com.pelsavio.tmmssuite.background.work.SendAppUsagesWork;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.util.LastUsedMap;
import com.pelsavio.tmmssuite.util.RobinUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IxveLioAction extends Action {
    /**
     * Maps a package name to its resolved component. Null results are stored too, so the
     * containsKey check in execute stops repeated lookups for packages with no match.
     */
    private static final Map<String, ComponentName> launcherComponents = new HashMap<>();
    /**
     * Holds the millisecond time at which a block for each host was last recorded.
     * isRecentlyLogged reads and writes it.
     */
    private static final LastUsedMap<String, Long> lastLogTicks = new LastUsedMap<String, Long>(50);

    private String browserPackage = null;
    private static ComponentName blockPageComponent = null;
    private static ComponentName chromeComponent = null;
    private static ComponentName chromeBetaComponent = null;
    private static ComponentName chromeCanaryComponent = null;
    private static boolean chromeEnabled = false;
    /**
     * Values 3 and 4 select the beta and canary packages in execute and in isChromeBetaOrCanary.
     */
    private static int browserType = 1;
    private static boolean sbrowserEnabled = false;

    /**
     * Blocks for the same host within 5 seconds are dropped. Otherwise the method stores a history
     * record and sends the last URL time. For blockedType 0 it also passes the URL and score to
     * the tracker.
     */
    private void logBlockEvent(String host, String url, CheckResult blockResult, Context context) {
        if (isRecentlyLogged(host)) {
            Log.debug("Duplicated block event for " + host + ", not insert Log");
            return;
        }
        HistoryRecords.insertRecord(BaseApplication.getInstance().getApplicationContext(), blockResult.blockedType, host, blockResult.resultType, String.valueOf(blockResult.risk));
        Log.debug("Send wtp block (Browser) to Robin");
        SendAppUsagesWork.sendWtpBlockDatetime(context, RobinUtils.getLastUrlTime(context));
        if (blockResult.blockedType == 0) {
            FireBaseTracker.getInstance(context).logWtpBlock(url, blockResult.score);
        }
    }

    private static void refreshChromeComponents(Context context) {
        // Skip the lookup while Chrome is in use and a matching component is already known
        if (!chromeEnabled || !isChromeBetaOrCanary(browserType) || chromeCanaryComponent == null) {
            if (chromeEnabled && chromeBetaComponent != null) {
                return;
            }
            if (chromeEnabled && chromeComponent != null) {
                return;
            }
            // This is reached when the flag is off or none of the checked components is known. All
            // three packages are looked up again, and their cache entries are replaced, nulls
            // included.
            chromeComponent = findLauncherComponent(context, "com.android.chrome");
            chromeBetaComponent = findLauncherComponent(context, "com.chrome.beta");
            chromeCanaryComponent = findLauncherComponent(context, "com.chrome.canary");
            Map<String, ComponentName> map = launcherComponents;
            map.put("com.android.chrome", chromeComponent);
            map.put("com.chrome.beta", chromeBetaComponent);
            map.put("com.chrome.canary", chromeCanaryComponent);
        }
    }

    /**
     * The URL is built from the resource base plus LOCALE and the URL-encoded Address.
     * Type-specific parameters follow, then pfversion, edition, wtplv and OEM, and finally
     * License=TRIAL for the free-trial service.
     */
    public static String buildBlockPageUrl(String locale, String address, CheckResult blockResult, Context context) {
        String pageUrl = context.getString(ResourceIds.blockPageUrl) +
                String.format("LOCALE=%s&Address=%s", locale, Uri.encode(address));
        String typeName = ResTypeNames.describeResType(blockResult.resultType, context);
        int risk = blockResult.risk;
        // Out-of-range risk levels fall back to the first rating
        if (risk >= KeyCodeTable.secondaryKeys.length) {
            risk = 0;
        }
        int blockedType = blockResult.blockedType;
        // blockedType 0 adds Type, Rating and WRS. Type 1 adds typeName with PC. Type 2 uses
        // otherTypeName with WRS, and type 3 uses otherTypeName with PC. Any other value adds no
        // type parameters.
        if (blockedType != 0) {
            if (blockedType != 1) {
                if (blockedType == 2) {
                    pageUrl = pageUrl + String.format("&Type=%s&BlockedType=WRS&version=%s",
                            context.getString(ResourceIds.otherTypeName), VersionInfo.getVersion());
                } else if (blockedType == 3) {
                    pageUrl = pageUrl + String.format("&Type=%s&BlockedType=PC&version=%s",
                            context.getString(ResourceIds.otherTypeName), VersionInfo.getVersion());
                }
            } else {
                pageUrl = pageUrl + String.format("&Type=%s&BlockedType=PC&version=%s",
                        typeName, VersionInfo.getVersion());
            }
        } else {
            pageUrl = pageUrl + String.format("&Type=%s&Rating=%s&BlockedType=WRS&version=%s",
                    typeName, context.getString(KeyCodeTable.secondaryKeys[risk]), VersionInfo.getVersion());
            // Risk 0, or a result type that contains category 2, adds OpenBlockPage=true. It also
            // records the address in the URL cache's continue-browsing list, so building the URL
            // has this side effect.
            if (risk == 0 || CategoryUtils.containsAny(blockResult.resultType, new int[]{2})) {
                pageUrl = pageUrl + "&OpenBlockPage=true";
                UrlChecker.getInstance().getCache().addContinueBrowsing(address);
            }
        }
        // Adds the platform release string, for example "&pfversion=13".
        String withPfVersion = pageUrl + String.format("&pfversion=%s", Build.VERSION.RELEASE);
        String withEdition = withPfVersion + String.format("&edition=0");
        String withWtpLevel = withEdition +
                String.format("&wtplv=%s", Integer.valueOf(ReviewStageCalculator.computeReviewStage()));
        String withOem = withWtpLevel +
                String.format("&OEM=%s", context.getString(ResourceIds.oemName));
        if (LicenseManager.getServices(context).equals(LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL)) {
            return withOem + "&License=TRIAL";
        }
        return withOem;
    }

    /**
     * Returns the component of the first activity that the package resolves for the intent below.
     * It returns null for a null context, a null or empty package, or no matches.
     */
    public static ComponentName findLauncherComponent(Context context, String pkg) {
        String pkgName = pkg;
        if (context == null || pkgName == null || pkgName.length() == 0) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent i;
        // From API 33 the query looks for activities in the package that can VIEW the block-page
        // URL. Earlier versions look for the package's launcher activity.
        if (Build.VERSION.SDK_INT >= 33) {
            i = new Intent("android.intent.action.VIEW");
            i.addCategory("android.intent.category.BROWSABLE");
            i.addCategory("android.intent.category.DEFAULT");
            i.setData(Uri.parse(context.getString(ResourceIds.blockPageUrl)));
        } else {
            i = new Intent("android.intent.action.MAIN");
            i.addCategory("android.intent.category.LAUNCHER");
        }

        Intent launcher = i;
        launcher.setPackage(pkgName);

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(launcher, 0);
        if (resolveInfos == null) {
            Log.error(pkgName + " has no launcher");
            return null;
        }
        Log.debug(pkgName + " has launcher: " + resolveInfos.size());
        Iterator<ResolveInfo> iterator = resolveInfos.iterator();
        if (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();
            ComponentInfo componentInfo = resolveInfo.activityInfo;
            // Falls back to the service info when the match is not an activity.
            if (componentInfo == null) {
                componentInfo = resolveInfo.serviceInfo;
            }
            Log.debug(pkgName + " has launcher: " + componentInfo.name);
            return new ComponentName(pkgName, componentInfo.name);
        }
        return null;
    }

    private static boolean isChromeBetaOrCanary(int i) {
        if (i == 3 || i == 4) {
            return true;
        }
        return false;
    }

    private boolean isRecentlyLogged(String host) {
        long currentTimeMillis = System.currentTimeMillis();
        LastUsedMap<String, Long> lastUsedMap = lastLogTicks;
        Long l = lastUsedMap.get(host);
        if (l == null && !host.startsWith("www")) {
            l = lastUsedMap.get("www." + host);
        }
        if (l == null) {
            l = 0L;
        }
        if (Math.abs(currentTimeMillis - l) < 5000) {
            return true;
        }
        Log.debug("Insert this log for " + host + ",  lastTick = " + l + ", curTick = " + currentTimeMillis);
        // The new time is stored only under the host exactly as it was given.
        lastUsedMap.put(host, Long.valueOf(currentTimeMillis));
        return false;
    }

    private void openBlockPage(String host, CheckResult blockResult, Context context, boolean isFromChrome, boolean isSamsungBrowser) {
        if (host == null || blockResult == null || context == null) {
            return;
        }
        Log.debug("in showOnlineBlockPage, isFromChrome: " + isFromChrome + ", wtpEntry: " + blockResult);
        Intent intent = new Intent();
        String action = "android.intent.action.SEARCH";
        // Without either browser flag the block page is sent as a SEARCH with a query extra. With
        // a flag it is sent as a VIEW with the URL as data.
        if (isFromChrome || isSamsungBrowser) {
            action = "android.intent.action.VIEW";
        }
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The default browser component is used unless the cache holds a non-null component for
        // browserPackage.
        intent.setComponent(blockPageComponent);
        Map<String, ComponentName> map = launcherComponents;
        if (map.containsKey(browserPackage) && map.get(browserPackage) != null) {
            intent.setComponent(map.get(browserPackage));
        }
        if (intent.getComponent() != null) {
            Log.debug("Open block page by: " + intent.getComponent().getClassName());
        }
        if (!isFromChrome) {
            if (isSamsungBrowser) {
                intent.putExtra("com.android.browser.application_id", "com.sec.android.app.sbrowser");
            }
            intent.putExtra("create_new_tab", false);
        } else {
            intent.putExtra("com.android.browser.application_id", browserPackage);
        }
        String pageUrl = buildBlockPageUrl(
                LocaleMap.resolveLocale(context.getResources().getConfiguration().locale.toString()),
                host, blockResult, context);
        if (isFromChrome || isSamsungBrowser) {
            intent.setData(Uri.parse(pageUrl));
        } else {
            intent.putExtra("query", pageUrl);
        }
        // A failure to start the activity is caught and printed, so execute still returns true.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute() {
        Context applicationContext = BaseApplication.getInstance().getApplicationContext();
        String url = getValue(WtpPrefKeys.blockUrlKey);
        CheckResult result = getValue(WtpPrefKeys.urlEntryKey);
        chromeEnabled = getValue(WtpPrefKeys.isChromeKey).booleanValue();
        browserType = getValue(WtpPrefKeys.chromeTypeKey).intValue();
        sbrowserEnabled = getValue(WtpPrefKeys.isSamsungS4Key).booleanValue();
        browserPackage = getValue(WtpPrefKeys.browserPkgKey);
        if (TextUtils.isEmpty(browserPackage)) {
            int i = browserType;
            // An empty package falls back by browserType: 3 gives the beta package, 4 gives
            // canary, and any other value gives the stable package.
            browserPackage = i != 3 ? i != 4 ? "com.android.chrome" : "com.chrome.canary" : "com.chrome.beta";
        }
        // Element 3 of the parsed URL is what the logging and block-page calls receive as the
        // host.
        String[] urlParts = UrlChecker.parseUrl(url);
        logBlockEvent(urlParts[3], url, result, applicationContext);
        // blockPageComponent must be set before openBlockPage reads it.
        blockPageComponent = BrowserHistoryChecker.defaultBrowser;
        refreshChromeComponents(applicationContext);
        if (!TextUtils.isEmpty(browserPackage)) {
            Map<String, ComponentName> map = launcherComponents;
            // Each package is looked up only once, and a null result is cached as well.
            if (!map.containsKey(browserPackage)) {
                ComponentName component = findLauncherComponent(applicationContext, browserPackage);
                map.put(browserPackage, component);
            }
        }
        openBlockPage(urlParts[3], result, applicationContext, chromeEnabled, sbrowserEnabled);
        StringBuilder sb = new StringBuilder();
        // blockedType 0 and 2 are logged as WRS blocks, and every other value as a PC block.
        sb.append(result.blockedType == 2 || result.blockedType == 0 ?
                "url blocked by WRS: " : "url blocked by PC:");
        sb.append(result.blockedType);
        Log.debug(sb.toString());
        return true;
    }
}
