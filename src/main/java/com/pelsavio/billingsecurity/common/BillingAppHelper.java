/*
 * Keeps two label-sorted lists of installed apps, finance and shopping, plus threat records
 * rebuilt from the scan log. refreshApps loads both lists on a background thread and moves
 * loadState from loading to loaded. Once loaded, package added and removed events from TmBus2
 * update the lists one package at a time. An app joins a list when it has a launcher activity, is
 * not the default launcher, its category code matches, and GuardSettings marks it as that type.
 * Each list change posts a PackageRecord on EventBus and reloads OverlayDetector's monitored
 * processes.
 */
package com.pelsavio.billingsecurity.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.category.CategoryLookup;
import app.issue.IssueInfo;
import app.scanhistory.ScanLogResolver;
import app.scanhistory.ScanResultRecord;
import app.util.BrowserFinder;
import app.util2.UiUtils;
import app.prilavan.PackageRecord;
import org.greenrobot.eventbus.EventBus;
import com.pelsavio.billingsecurity.util.PackageMonitor;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.bus.TmBus2;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import guard.GuardSettings;
import kotlin.Unit;
import overlay.OverlayDetector;
import events.PackageRemovedEvent;
import events.PackageStateEvent;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BillingAppHelper {
    /**
     * Static and shared by every caller; each scan clears it and refills it while holding
     * threatLock.
     */
    private static final List<IssueInfo> threatRecords = new CopyOnWriteArrayList<>();
    public static int TYPE_FINANCE = 1;
    public static int TYPE_SHOPPING = 2;
    /**
     * Values of loadState: startLoading sets loading and loadInstalledApps sets loaded; nothing in
     * this class sets it back to idle.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_LOADING = 1;
    public static int STATE_LOADED = 2;

    private static BillingAppHelper instance = null;

    private final CopyOnWriteArrayList<AppEntry> financeApps = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AppEntry> shoppingApps = new CopyOnWriteArrayList<>();
    /**
     * Despite its use with one name, this lock guards compound changes to both lists: the full
     * reload, add-then-sort, and the removal walks.
     */
    private final Object financeLock = new Object();
    private final Object threatLock = new Object();
    private final AtomicBoolean threatScanning = new AtomicBoolean(false);
    public int loadState = STATE_IDLE;
    private Comparator<AppEntry> appComparator;

    /**
     * Filled on the first isCandidateApp call and looked up again while it stays empty.
     */
    private String defaultLauncherPackage = null;

    /**
     * Runs once through getInstance, so the package monitor is registered and the TmBus2
     * subscriptions are made only once per instance.
     */
    private BillingAppHelper() {
        Context ctx = BaseApplication.getInstance().getApplicationContext();
        PackageMonitor pm = new PackageMonitor();
        pm.register(ctx, false);

        TmBus2.getDefault().subscribe(PackageStateEvent.class, packageStateEvent -> onPackageAddedEvent(packageStateEvent));
        TmBus2.getDefault().subscribe(PackageRemovedEvent.class, packageRemovedEvent -> onPackageRemovedEvent(packageRemovedEvent));
    }

    /**
     * Synchronized on this, so two sorts never interleave. From N on, List.sort reorders the
     * copy-on-write list in one step; below N, a sorted copy replaces the contents through clear
     * and addAll.
     */
    private synchronized void sortApps(CopyOnWriteArrayList<AppEntry> copyOnWriteList) {
        if (appComparator == null) {
            appComparator = (o1, o2) -> compareByLabel(o1, o2);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            copyOnWriteList.sort(appComparator);
        } else {
            List<AppEntry> tempList = new ArrayList<>(copyOnWriteList);
            Collections.sort(tempList, appComparator);
            copyOnWriteList.clear();
            copyOnWriteList.addAll(tempList);
        }
    }

    public static BillingAppHelper getInstance() {
        // The second check under the class lock keeps racing first callers from building two
        // helpers.
        if (instance == null) {
            synchronized (BillingAppHelper.class) {
                if (instance == null) {
                    instance = new BillingAppHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Reads every scan-log record from time 0 to now. fileLocate is split on '#': the part after
     * the first '#' becomes the app name, and the text before the first ':' of the part before it
     * becomes the virus type. For example, "T:N#My App" gives type "T" and app "My App". The whole
     * fileLocate is stored as the virus name, and the trimmed result is stored as both the package
     * and the file path.
     */
    private void scanThreats() {
        Context context = BaseApplication.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        synchronized (threatLock) {
            threatScanning.set(true);
            threatRecords.clear();
            List<ScanResultRecord> mScanResultList = ScanLogResolver.getRange(context, 0, new Date().getTime());
            Log.d("BillingAppHelper", "threat_found_count:" + mScanResultList.size());
            for (int i = 0; i < mScanResultList.size(); i++) {
                IssueInfo data = new IssueInfo();
                int type = mScanResultList.get(i).getType();
                String fileLoc = mScanResultList.get(i).getResult();
                String fileLocate = mScanResultList.get(i).getFileLocate();
                String virusName = mScanResultList.get(i).getFileLocate();
                String[] tokenInfo = fileLocate.split("#");
                String appName = null;
                if (tokenInfo.length > 1) {
                    appName = tokenInfo[1];
                }

                String[] tokens = tokenInfo[0].split(":");
                // The app name is set only when a non-empty part follows the first '#'.
                if (!TextUtils.isEmpty(appName)) {
                    data.setAppName(appName.trim());
                }
                data.setVirusType(tokens[0].trim());
                data.setVirusName(virusName);
                data.setPkgName(fileLoc.trim());
                data.setFilePath(fileLoc.trim());
                data.setFileType(type);

                // Every record is logged, but only records with a non-empty fileLocate are kept.
                if (!TextUtils.isEmpty(virusName)) {
                    threatRecords.add(data);
                }

                Log.i("BillingAppHelper", "virus info:virusType:" + tokens[0] + " virusName:" + virusName + " PkgName:" + fileLoc +
                        " FilePath:" + fileLoc + " Type:" + type);

            }
            threatScanning.set(false);
        }
        // Runs after threatLock is released, so readers are not held up while unsafe packages are
        // reloaded.
        OverlayDetector.loadUnsafePackages();
    }

    /**
     * The subscriber is a Kotlin function type, so it must return Unit.
     */
    private Unit onPackageAddedEvent(PackageStateEvent packageStateEvent) {
        String pkgName = packageStateEvent.getPackageName();
        handlePackageAdded(pkgName, packageStateEvent.getUserId());
        return Unit.INSTANCE;
    }

    private Unit onPackageRemovedEvent(PackageRemovedEvent packageRemovedEvent) {
        String pkgName = packageRemovedEvent.getPackageName();
        handlePackageRemoved(pkgName, packageRemovedEvent.getUserId());
        return Unit.INSTANCE;
    }

    /**
     * Runs on its own thread from handlePackageAdded and applies the loader's tests to a single
     * package. If getPackageInfo throws, for example because the package is already gone, the
     * error is logged, item stays null and nothing is added. Category "12007" leads to the finance
     * list and "12019" to the shopping list; any other category is ignored.
     */
    private void checkAndAddPackage(String pkgName, Context context) {
        PackageManager pm = BrowserFinder.getPackageManager();

        PackageInfo item = null;
        boolean listUpdating = false;
        try {
            item = pm.getPackageInfo(pkgName, PackageManager.GET_DISABLED_COMPONENTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (item != null && item.applicationInfo != null && !TextUtils.isEmpty(item.applicationInfo.packageName)) {
            if (isCandidateApp(context, item.applicationInfo)) {
                String category = CategoryLookup.getAppCategory(context, pkgName);

                if ("12007".equals(category)) {
                    // add item to finance apps if it's evrivo finance app
                    GuardSettings.load(context);
                    // GuardSettings is loaded again before both the check and the write, so each
                    // acts on current settings.
                    if (GuardSettings.isFinanceApp(item.applicationInfo.packageName)) {

                        AppEntry e = new AppEntry();
                        Drawable iosIcon = UiUtils.scaleDrawable(BaseApplication.getInstance().getApplicationContext(), item.applicationInfo.loadIcon(pm), 48);
                        e.icon = iosIcon;
                        e.label = item.applicationInfo.loadLabel(pm).toString();
                        e.name = item.applicationInfo.packageName;

                        // The add and the re-sort happen under one lock, so the removal walks
                        // never see the new entry out of order.
                        synchronized (financeLock) {
                            financeApps.add(e);
                            sortApps(financeApps);
                        }

                        GuardSettings.load(context);
                        // Marks the package as a finance app after adding it to the list.
                        GuardSettings.setFinanceApp(pkgName, true);
                        listUpdating = true;
                        EventBus.getDefault().post(new PackageRecord("launcher_finance_changed"));
                    }

                } else if ("12019".equals(category)) {
                    // add item to shopping apps if it's evrivo shopping app
                    GuardSettings.load(context);
                    if (GuardSettings.isShoppingApp(item.applicationInfo.packageName)) {

                        AppEntry e = new AppEntry();
                        Drawable iosIcon = UiUtils.scaleDrawable(BaseApplication.getInstance().getApplicationContext(), item.applicationInfo.loadIcon(pm), 48);
                        e.icon = iosIcon;
                        e.label = item.applicationInfo.loadLabel(pm).toString();
                        e.name = item.applicationInfo.packageName;

                        // The shopping list also uses financeLock, because the full reload clears
                        // both lists under that one lock.
                        synchronized (financeLock) {
                            shoppingApps.add(e);
                            sortApps(shoppingApps);

                        }

                        GuardSettings.load(context);
                        GuardSettings.setShoppingApp(pkgName, true);
                        listUpdating = true;
                        EventBus.getDefault().post(new PackageRecord("launcher_shopping_changed"));
                    }
                }
            }
        }

        // Monitored processes are reloaded only when an entry was actually added.
        if (listUpdating) {
            OverlayDetector.loadMonitoredProcesses();
        }
    }

    /**
     * Holds financeLock for the whole pass, so incremental adds and removals wait until it
     * finishes. Both lists are cleared and rebuilt from BrowserFinder's installed packages.
     * Matches are appended unsorted, with one change event per match, and each list is sorted once
     * at the end.
     */
    private void loadInstalledApps(Context context) {

        synchronized (financeLock) {
            financeApps.clear();
            shoppingApps.clear();
            PackageManager pm = BrowserFinder.getPackageManager();
            List<String> apps = BrowserFinder.getInstalledPackages(context, true);
            for (String pkgName : apps) {
                PackageInfo item = null;
                try {
                    item = pm.getPackageInfo(pkgName, PackageManager.GET_DISABLED_COMPONENTS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (item != null && item.applicationInfo != null && !TextUtils.isEmpty(item.applicationInfo.packageName)) {
                    if (isCandidateApp(context, item.applicationInfo)) {
                        String category = CategoryLookup.getAppCategory(context, pkgName);
                        if ("12007".equals(category)) {
                            // add item to finance apps if it's evrivo finance app
                            GuardSettings.load(context);
                            if (GuardSettings.isFinanceApp(item.applicationInfo.packageName)) {
                                AppEntry e = new AppEntry();
                                Drawable iosIcon = UiUtils.scaleDrawable(context, item.applicationInfo.loadIcon(pm), 48);
                                e.icon = iosIcon;
                                e.label = item.applicationInfo.loadLabel(pm).toString();
                                e.name = item.applicationInfo.packageName;
                                financeApps.add(e);

                                EventBus.getDefault().post(new PackageRecord("launcher_finance_changed"));
                            }

                        } else if ("12019".equals(category)) {
                            // add item to shopping apps if it's evrivo shopping app
                            GuardSettings.load(context);
                            if (GuardSettings.isShoppingApp(item.applicationInfo.packageName)) {
                                AppEntry e = new AppEntry();
                                Drawable iosIcon = UiUtils.scaleDrawable(BaseApplication.getInstance().getApplicationContext(), item.applicationInfo.loadIcon(pm), 48);
                                e.icon = iosIcon;
                                e.label = item.applicationInfo.loadLabel(pm).toString();
                                e.name = item.applicationInfo.packageName;
                                shoppingApps.add(e);

                                EventBus.getDefault().post(new PackageRecord("launcher_shopping_changed"));
                            }
                        }
                    }
                }
            }

            sortApps(financeApps);
            sortApps(shoppingApps);
            // Set only after both sorts, so package events act on the complete, ordered lists.
            loadState = STATE_LOADED;

            OverlayDetector.loadMonitoredProcesses();
            // After the processes reload, the loaded notice is posted and GuardSettings is
            // committed.
            EventBus.getDefault().post(new PackageRecord("launcher_app_loaded", 0));
            GuardSettings.load(context);
            GuardSettings.commit();
        }
    }

    /**
     * Compares labels with the default locale's Collator, so accented letters sort next to their
     * base letter rather than after 'z' as String.compareTo would place them.
     */
    private static int compareByLabel(AppEntry a, AppEntry b) {
        final Collator snc = Collator.getInstance();
        String str1 = a.label;
        String str2 = b.label;
        int first = snc.compare(str1, str2);
        return first;
    }

    private void startThreatScan() {
        Thread thread = new Thread(() -> scanThreats());
        thread.start();
    }

    /**
     * Returns early when LicenseManager reports the license as active, when the EULA is not
     * accepted, or before the first full load. Packages already in either list are skipped;
     * otherwise the check runs on a new thread.
     */
    private void handlePackageAdded(String pkgName, int userId) {
        Log.d("BillingAppHelper", "onPackageAdded: " + pkgName);
        Context context = BaseApplication.getInstance().getApplicationContext();
        if (LicenseManager.isLicenseActive(context) || !LicensePreferences.getInstance(context).isEulaAccepted()) {
            return;
        }
        // we only want to refresh when app is loaded
        if (loadState != STATE_LOADED) {
            return;
        }

        if (getAllAppPackageNames().contains(pkgName)) {
            // we have this app, no need to refresh.
            return;
        }

        Thread thread = new Thread(() -> checkAndAddPackage(pkgName, context));
        thread.start();
    }

    private void handlePackageRemoved(String pkgName, int userId) {
        Context context = BaseApplication.getInstance().getApplicationContext();
        if (LicenseManager.isLicenseActive(context) || !LicensePreferences.getInstance(context).isEulaAccepted()) {
            return;
        }
        // we only want to refresh when app is loaded
        if (loadState != STATE_LOADED) {
            return;
        }

        // Walking each list from its end keeps the indices still to be visited valid after a
        // removal. Every entry whose name matches is removed, with one change event for each.
        boolean appListChanged = false;

        synchronized (financeLock) {
            for (int i = financeApps.size() - 1; i >= 0; i--) {
                AppEntry e = financeApps.get(i);
                if (!TextUtils.isEmpty(e.name) && e.name.equals(pkgName)) {
                    appListChanged = true;
                    financeApps.remove(e);
                    EventBus.getDefault().post(new PackageRecord("launcher_finance_changed"));
                }
            }

            for (int i = shoppingApps.size() - 1; i >= 0; i--) {
                AppEntry e = shoppingApps.get(i);
                if (!TextUtils.isEmpty(e.name) && e.name.equals(pkgName)) {
                    appListChanged = true;
                    shoppingApps.remove(e);
                    EventBus.getDefault().post(new PackageRecord("launcher_shopping_changed"));
                }
            }
        }

        if (appListChanged) {
            OverlayDetector.loadMonitoredProcesses();
        }
    }

    /**
     * Rejects a null or nameless package, a missing context, the default launcher, and any package
     * with no launcher activity.
     */
    private boolean isCandidateApp(Context context, ApplicationInfo app) {
        // remove invalid package
        if (app == null || TextUtils.isEmpty(app.packageName)) {
            return false;
        }

        if (context == null) {
            return false;
        }

        // remove launcher package
        if (TextUtils.isEmpty(defaultLauncherPackage)) {
            defaultLauncherPackage = Utility.getDefaultLauncherPackage(context);
        }

        if (!TextUtils.isEmpty(defaultLauncherPackage) && app.packageName.equals(defaultLauncherPackage)) {
            return false;
        }

        // remove non-launch (Service like) package
        List<?> packageInfos = UiUtils.queryLauncherActivities(context, app.packageName);
        if (packageInfos.size() == 0) {
            return false;
        }

        return true;
    }

    private void startLoading() {
        Log.d("BillingAppHelper", "Loading billing FinanceShop data");
        Context context = BaseApplication.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        loadState = STATE_LOADING;
        Thread thread = new Thread(() -> loadInstalledApps(context));
        thread.start();
    }

    /**
     * The copy through LinkedHashSet keeps the sorted order. AppEntry does not override equals, so
     * only the same object appearing twice collapses. Callers get a new list they can change
     * freely.
     */
    public ArrayList<AppEntry> getFinanceApps() {
        LinkedHashSet<AppEntry> set = new LinkedHashSet<>(financeApps);
        ArrayList<AppEntry> list = new ArrayList<>(set);
        return list;
    }

    /**
     * Builds a new set on every call from the current contents of both lists; handlePackageAdded
     * uses it to skip apps already listed.
     */
    public Set<String> getAllAppPackageNames() {
        Set<String> pset = Collections.synchronizedSet(new HashSet<>());
        for (int i = 0; i < financeApps.size(); i++)
            pset.add(financeApps.get(i).name);
        for (int i = 0; i < shoppingApps.size(); i++)
            pset.add(shoppingApps.get(i).name);

        return pset;
    }

    public ArrayList<AppEntry> getShoppingApps() {
        LinkedHashSet<AppEntry> set = new LinkedHashSet<>(shoppingApps);
        ArrayList<AppEntry> list = new ArrayList<>(set);
        return list;
    }

    /**
     * Waits on threatLock while a scan is rebuilding the records. Returns the first record with a
     * matching package name, or null when the name is empty or nothing matches.
     */
    public IssueInfo findThreatByPackage(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            synchronized (threatLock) {
                for (IssueInfo info : threatRecords) {
                    if (packageName.equals(info.getPkgName())) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs a full synchronous scan first, so the caller is blocked for a whole scan-log read.
     */
    public Set<String> getThreatPackageNames() {
        scanThreatsSync();
        Set<String> threats = new HashSet<>();
        synchronized (threatLock) {
            for (IssueInfo threat : threatRecords) {
                threats.add(threat.getPkgName());
            }
        }
        return threats;
    }

    public void refreshApps() {
        Context context = BaseApplication.getInstance().getApplicationContext();
        if (context == null || !UiUtils.isEulaAccepted(context)) {
            Log.w("BillingAppHelper", "Eula is not accepted.");
            return;
        }

        // A request made while loading is dropped, but one made after loading completes starts a
        // full reload.
        if (loadState == STATE_LOADING) {
            Log.d("BillingAppHelper", "pay guard app is loading, waiting");
            return;
        }
        startLoading();
    }

    public void startThreatScanAsync() {
        startThreatScan();
    }

    /**
     * The same record rebuild as scanThreats, but on the caller's thread and without reloading
     * OverlayDetector's unsafe packages.
     */
    public void scanThreatsSync() {
        Context context = BaseApplication.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        synchronized (threatLock) {
            threatScanning.set(true);
            threatRecords.clear();
            List<ScanResultRecord> mScanResultList = ScanLogResolver.getRange(context, 0, new Date().getTime());
            Log.d("BillingAppHelper", "threat_found_count:" + mScanResultList.size());
            for (int i = 0; i < mScanResultList.size(); i++) {
                IssueInfo data = new IssueInfo();
                int type = mScanResultList.get(i).getType();
                String fileLoc = mScanResultList.get(i).getResult();
                String fileLocate = mScanResultList.get(i).getFileLocate();
                String virusName = mScanResultList.get(i).getFileLocate();
                String[] tokenInfo = fileLocate.split("#");
                String appName = null;
                if (tokenInfo.length > 1) {
                    appName = tokenInfo[1];
                }

                String[] tokens = tokenInfo[0].split(":");
                if (!TextUtils.isEmpty(appName)) {
                    data.setAppName(appName.trim());
                }
                data.setVirusType(tokens[0].trim());
                data.setVirusName(virusName);
                data.setPkgName(fileLoc.trim());
                data.setFilePath(fileLoc.trim());
                data.setFileType(type);

                if (!TextUtils.isEmpty(virusName)) {
                    threatRecords.add(data);
                }

                Log.i("BillingAppHelper", "virus info:virusType:" + tokens[0] + " virusName:" + virusName + " PkgName:" + fileLoc +
                        " FilePath:" + fileLoc + " Type:" + type);

            }
            threatScanning.set(false);
        }
    }
}
