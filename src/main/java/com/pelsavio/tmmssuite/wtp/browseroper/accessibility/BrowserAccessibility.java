package com.pelsavio.tmmssuite.wtp.browseroper.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import accessibility.AccessibilityEventHandler;
import accessibility.AccessibilityNodeUtils;
import action.ActionData;
import app.parentalcontrol.ParentalControlPrefs;
import app.url.CategoryUtils;
import app.urlcheck.CheckResult;
import app.urlcheck.UrlChecker;
import app.util.UrlEncoder;
import app.zenlenor.WtpPrefKeys;
import ixvelio.IxveLioAction;


/**
 * The browser child handler of WTPService: reads the address shown in the URL bar of a supported
 * browser, checks it against the lists, the cache and the rating service, and when it is blocked
 * opens the block page in that browser and records the block (IxveLioAction).
 */
public class BrowserAccessibility extends AccessibilityNodeUtils implements AccessibilityEventHandler {
    private static final String TAG = "BrowserAccessibility";

    public static final String chromePackage = "com.android.chrome";
    public static final String chromeBetaPackage = "com.chrome.beta";
    public static final String chromeCanaryPackage = "com.chrome.canary";
    public static final String sbrowserPackage = "com.sec.android.app.sbrowser";
    public static final String stockBrowserPackage = "com.android.browser";

    private static final List<String> browserPackages = Arrays.asList(
            chromePackage, chromeBetaPackage, chromeCanaryPackage, sbrowserPackage, stockBrowserPackage);

    /**
     * URL bar ids, after the browser's package name.
     */
    private static final String[] urlBarIds = {
            ":id/url_bar", ":id/location_bar_edit_text", ":id/url_bar_text", ":id/url"
    };

    private static final int browserEventMask = baseEventType | browserEventType;

    /**
     * The same address is not checked again within this time per browser.
     */
    private static final long RECHECK_INTERVAL = 2000L;

    private static volatile boolean serviceActive = false;

    private final ConcurrentHashMap<String, String> lastUrls = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> lastCheckTimes = new ConcurrentHashMap<>();

    public BrowserAccessibility(AccessibilityService service, AccessibilityServiceInfo serviceInfo) {
        super(service);
        configureServiceInfo(serviceInfo);
        this.service.setServiceInfo(serviceInfo);
        serviceActive = true;
    }

    /**
     * True while the handler runs inside the connected service (or as set by setServiceActive).
     */
    public static boolean isServiceActive() {
        return serviceActive;
    }

    /**
     * Overrides the state, as the beta settings do to test the screens without the service.
     */
    public static void setServiceActive(boolean active) {
        serviceActive = active;
    }

    public static boolean isBrowserPackage(String pkgName) {
        return pkgName != null && browserPackages.contains(pkgName);
    }

    public void configureServiceInfo(AccessibilityServiceInfo info) {
        info.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        addPackageFilter(browserPackages, browserEventMask, info);
    }

    @Override
    public boolean shouldHandleEvent(AccessibilityEvent event, Bundle serviceData) {
        if (!isSupportedEvent(event)) {
            return false;
        }
        if ((event.getEventType() & browserEventMask) == 0) {
            return false;
        }
        String pkgName = event.getPackageName().toString();
        if (!isBrowserPackage(pkgName)) {
            return false;
        }
        ParentalControlPrefs prefs = ParentalControlPrefs.getInstance();
        if (!prefs.get(ParentalControlPrefs.wrsStatus) && !prefs.get(ParentalControlPrefs.pcStatus)) {
            return false;
        }
        // each browser can be left out in the safe-surf settings
        return prefs.getBoolean(pkgName, true);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event, long flags, Bundle serviceData) {
        String pkgName = "" + event.getPackageName();
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root == null) {
            root = event.getSource();
        }
        if (root == null) {
            return;
        }
        beginEvent();
        try {
            String url = findUrl(root, pkgName);
            if (url != null) {
                checkUrl(pkgName, url);
            }
        } catch (Exception e) {
            Log.e(TAG, "onAccessibilityEvent", e);
        } finally {
            root.recycle();
            endEvent();
        }
    }

    /**
     * The text of the first URL bar found that the user is not editing; null when there is none.
     * The tree is walked (to a depth of 30) and ids compared by name, so that it also works where
     * the window gives no view-id lookup.
     */
    private String findUrl(AccessibilityNodeInfo root, String pkgName) {
        String[] found = new String[urlBarIds.length];
        collectUrlBars(root, pkgName, found, 0);
        for (String url : found) {
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    private void collectUrlBars(AccessibilityNodeInfo node, String pkgName, String[] found, int depth) {
        if (node == null || depth > 30) {
            return;
        }
        String viewId = node.getViewIdResourceName();
        if (viewId != null && !node.isFocused() && !TextUtils.isEmpty(node.getText())) {
            for (int i = 0; i < urlBarIds.length; i++) {
                if (found[i] == null && viewId.equals(pkgName + urlBarIds[i])) {
                    found[i] = node.getText().toString().trim();
                }
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            collectUrlBars(child, pkgName, found, depth + 1);
            if (child != null) {
                child.recycle();
            }
        }
    }

    /**
     * Checks one address; returns true when it was blocked and the block page was opened.
     */
    public boolean checkUrl(String pkgName, String shownUrl) {
        if (CategoryUtils.isExcluded(shownUrl) || CategoryUtils.isBlockPageUrl(shownUrl)) {
            return false;
        }
        String url = CategoryUtils.getBaseUrl(UrlEncoder.encode(shownUrl));
        long now = System.currentTimeMillis();
        Long last = lastCheckTimes.get(pkgName);
        if (url.equals(lastUrls.get(pkgName)) && last != null && now - last < RECHECK_INTERVAL) {
            return false;
        }
        lastUrls.put(pkgName, url);
        lastCheckTimes.put(pkgName, now);

        String converted = CategoryUtils.convertUrl(url);
        String checkedUrl = TextUtils.isEmpty(converted) ? url : converted;
        String[] urlData = UrlChecker.parseUrl(checkedUrl);
        CheckResult entry = new CheckResult();
        entry.message = pkgName;
        entry.sourceName = CategoryUtils.getSourceName(checkedUrl);
        entry.featureName = "Browser";
        boolean blocked = UrlChecker.getInstance()
                .checkUrl(urlData[0], urlData[1], urlData[2], entry, urlData[3], null, true, true);
        Log.d(TAG, "checked " + checkedUrl + " in " + pkgName + ": " + (blocked ? "blocked " + entry : "allowed"));
        if (blocked) {
            openBlockPage(pkgName, checkedUrl, entry);
        }
        return blocked;
    }

    private void openBlockPage(String pkgName, String url, CheckResult entry) {
        ActionData data = new ActionData();
        data.put(WtpPrefKeys.blockUrlKey, url);
        data.put(WtpPrefKeys.browserPkgKey, pkgName);
        data.put(WtpPrefKeys.urlEntryKey, entry);
        data.put(WtpPrefKeys.isChromeKey, pkgName.startsWith("com.android.chrome") || pkgName.startsWith("com.chrome."));
        data.put(WtpPrefKeys.chromeTypeKey, chromeBetaPackage.equals(pkgName) ? 3 : chromeCanaryPackage.equals(pkgName) ? 4 : 1);
        data.put(WtpPrefKeys.isSamsungS4Key, sbrowserPackage.equals(pkgName));
        IxveLioAction action = new IxveLioAction();
        action.setData(data);
        try {
            action.execute();
        } finally {
            action.clearData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceActive = false;
        lastUrls.clear();
        lastCheckTimes.clear();
    }
}
