/*
 * Keeps scan-history records in an in-memory list that mirrors a ScanLogDatabase, along with a set
 * of trusted package names and a per-package wifi-risk-skip flag. All database and list work runs
 * as tasks on one single-thread executor, so tasks run one at a time in the order they are
 * submitted, and the history list and its flags are guarded by preloadLock. preloadHistory loads
 * the stored records once. registerHistoryCallback purges old entries and then delivers the list
 * right away if loading is finished; otherwise the loader delivers it when it completes. addRecord
 * puts a record at the front of the list, notifies the callback, writes the record to the database
 * and then reports the last scan time.
 */
package com.pelsavio.billingsecurity.common;

import android.content.Context;
import android.util.Log;

import app.prilavan.PackageRecord;
import app.scanhistory.EvrivoScanRecord;
import app.scanhistory.ScanLogDatabase;
import com.pelsavio.tmmssuite.background.work.SendAppUsagesWork;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.util.RobinUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EvriVoDataLayer {
    /**
     * Volatile is required for the double-checked locking in getInstance, so that another thread
     * never sees a partly constructed instance.
     */
    private static volatile EvriVoDataLayer instance = null;

    private static final String TAG = "EvriVoDataLayer";
    /**
     * Thirty days in milliseconds: 86,400,000 per day times 30 is 2,592,000,000. The 1000L makes
     * the product a long, because that value does not fit in an int.
     */
    private static final long MONTH = 24 * 3600 * 1000L * 30;

    /**
     * The callback receives the trustedApps field itself, not a copy.
     */
    public interface TrustAppCallback {
        void onTrustedAppsChanged(HashSet<String> trustApps);
    }

    /**
     * preloadLock guards historyRecords, preloadStarted and preloading. trustLock is held while
     * trustedApps is handed to its callback.
     */
    private final Object preloadLock = new Object();
    private final Object trustLock = new Object();
    private final boolean enabled = false;
    /**
     * A single worker thread keeps purge, add, load and delivery tasks in submission order.
     */
    private final ExecutorService executor;

    private HistoryCallback historyCallback;
    private TrustAppCallback trustAppCallback;
    private boolean preloadStarted = false;
    /**
     * This is true from the preloadHistory call until the loader task finishes, and
     * registerHistoryCallback reads it to decide whether to deliver now.
     */
    private volatile boolean preloading = false;
    /**
     * Callbacks receive this list by reference.
     */
    private final ArrayList<PackageRecord> historyRecords = new ArrayList<>();
    private final HashSet<String> trustedApps = new HashSet<>();
    /**
     * Only setWifiRiskSkipped writes to this map; a package that is absent reads as not skipped.
     */
    private static HashMap<String, Boolean> wifiRiskSkipMap;

    public interface HistoryCallback {
        void onRecordsChanged(ArrayList<PackageRecord> records);
    }

    private EvriVoDataLayer() {
        wifiRiskSkipMap = new HashMap<>();
        executor = Executors.newSingleThreadExecutor();
    }

    // 清除30天前的临时数据
    private void purgeOldRecords() {
        // Because this task is queued before registerHistoryCallback's delivery task, the
        // delivered list already excludes expired records.
        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (preloadLock) {
                    // For example, with now at 3,000,000,000 the cutoff is 408,000,000. Records
                    // older than that are dropped, and a record with exactly that timestamp is
                    // kept.
                    long old = System.currentTimeMillis() - MONTH;
                    BaseApplication application = BaseApplication.getInstance();
                    Context context = application.getApplicationContext();
                    ScanLogDatabase scanLogDatabase = new ScanLogDatabase(context);
                    scanLogDatabase.deleteBefore(old);

                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that removing inside a for-each loop would throw.
                    Iterator<PackageRecord> it = historyRecords.iterator();
                    while (it.hasNext()) {
                        PackageRecord record = it.next();
                        if (record.getTimestamp() < old) {
                            it.remove();
                        }
                    }
                }
            }
        });
    }

    private void submitTask(Runnable task) {
        // A null task, or an executor that is missing or shut down, causes the task to be dropped
        // silently.
        if (null == task ||
                (null == executor || executor.isShutdown()))
            return;

        executor.submit(task);
    }

    /**
     * The scan record's fields map onto differently named PackageRecord fields, such as overlay
     * type to count and offender app name to url. setPackageName is not called here.
     */
    private PackageRecord buildRecord(EvrivoScanRecord scanRecord) {
        PackageRecord record = new PackageRecord();
        record.setLabel(scanRecord.getAppName());
        record.setCount(scanRecord.getOverlayType());
        record.setCategory(scanRecord.getAppStatus());
        record.setStatus(scanRecord.getWifiStatus());
        record.setUrl(scanRecord.getOffenderAppName());
        record.setTimestamp(scanRecord.getCheckDate());

        return record;
    }

    public static EvriVoDataLayer getInstance() {
        // The first check skips locking once the instance exists. The second check stops two
        // threads that both saw null from creating two instances.
        if (null == instance) {
            synchronized (EvriVoDataLayer.class) {
                if (null == instance) {
                    instance = new EvriVoDataLayer();
                }
            }
        }

        return instance;
    }

    public void addRecord(final PackageRecord record) {
        if (null == record)
            return;

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (preloadLock) {
                    // Billing-activity records are kept out of the in-memory list but are still
                    // stored in the database and still trigger the callback.
                    if (!record.isBillingActivityPackage()) {
                        // Inserting at index 0 puts the newest addition first.
                        historyRecords.add(0, record);
                    }

                    if (null != historyCallback)
                        historyCallback.onRecordsChanged(historyRecords);

                    BaseApplication application = BaseApplication.getInstance();
                    Context context = application.getApplicationContext();
                    ScanLogDatabase scanLogDatabase = new ScanLogDatabase(context);
                    // A random UUID gives each inserted row its own id.
                    scanLogDatabase.insert(UUID.randomUUID().toString(),
                            record.getPackageName(),
                            record.getLabel(),
                            record.getStatus(),
                            record.getCategory(),
                            record.getCount(),
                            record.getUrl(),
                            record.getTimestamp());

                    // Send last evrivo overlay scan date time
                    String lastEvrivoScanDatetime = RobinUtils.getLastEvrivoTime(context);
                    // An empty string means no scan time is recorded, so nothing is sent.
                    if (lastEvrivoScanDatetime.isEmpty()) {
                        Log.d(TAG, "No evrivo overlay scan record");
                    } else {
                        Log.d(TAG, "Send last evrivo scan date time");
                        SendAppUsagesWork.sendEvrivoScanDatetime(context, lastEvrivoScanDatetime);
                    }
                }
            } // end - run
        }); // end - submitTask
    }

    public void clearHistoryCallback() {
        historyCallback = null;
    }

    public void clearTrustAppCallback() {
        trustAppCallback = null;
    }

    public void registerHistoryCallback(HistoryCallback callback) {
        historyCallback = callback;
        // The purge is queued before the delivery task below, so it runs first.
        purgeOldRecords();

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (preloadLock) {
                    // If loading is still running, the loader notifies this callback when it ends.
                    // If preloadHistory was never called, preloading is false and the current
                    // list, which may be empty, is delivered now.
                    if (!preloading) {
                        Log.d(TAG, "history preload already complete");

                        historyCallback.onRecordsChanged(historyRecords);

                    } else {
                        Log.d(TAG, "waiting for the history preload complete");
                    }
                }
            }
        });
    }

    public boolean isWifiRiskSkipped(String packageName) {
        if (!wifiRiskSkipMap.containsKey(packageName))
            return false;

        // The containsKey check above avoids unboxing a null returned by get.
        return wifiRiskSkipMap.get(packageName);
    }

    public void registerTrustAppCallback(TrustAppCallback callback) {
        trustAppCallback = callback;

        // Delivery is queued, so it runs after every task already on the executor.
        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (trustLock) {
                    Log.d(TAG, "trust app preload already complete");

                    trustAppCallback.onTrustedAppsChanged(trustedApps);
                }
            }
        });
    }

    public void preloadHistory() {
        synchronized (preloadLock) {
            // Loading happens at most once per instance, because preloadStarted is never reset.
            if (preloadStarted)
                return;

            // Both flags are set under the lock before the task is queued, so a delivery task that
            // runs in the meantime sees that loading is pending.
            preloading = true;
            preloadStarted = true;

            Log.d(TAG, "preloadHistory start");
        }

        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (preloadLock) {
                    BaseApplication application = BaseApplication.getInstance();
                    ScanLogDatabase scanLogDatabase = new ScanLogDatabase(application);
                    List<EvrivoScanRecord> scanRecords = scanLogDatabase.getNonBillingRecords();
                    // A null result is treated as no stored records.
                    if(null != scanRecords) {
                        for (EvrivoScanRecord scanRecord : scanRecords) {
                            PackageRecord record = buildRecord(scanRecord);
                            // Loaded records are appended after anything addRecord has already put
                            // in the list.
                            historyRecords.add(record);
                        }
                    }

                    preloading = false;

                    // This notifies only a callback that was registered while loading was in
                    // progress.
                    if (null != historyCallback) {
                        Log.d(TAG, "waiting ends now, notify the observer by callback");
                        historyCallback.onRecordsChanged(historyRecords);
                    }

                    Log.d(TAG, "preloadHistory end");
                }
            }
        });
    }

    public void setWifiRiskSkipped(String packageName, boolean isSkipped) {
        Log.d(TAG, "setWifiRiskSkipped: " + packageName + "/" + isSkipped);

        // Setting a package again overwrites its earlier flag.
        wifiRiskSkipMap.put(packageName, isSkipped);
    }
}
