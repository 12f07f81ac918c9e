package com.pelsavio.tmmssuite.setting.migration;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import migration.UrlMigration;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.service.AppPreferences;
import com.pelsavio.tmmssuite.setting.migration.cachedb.SettingCacheDatabase;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.util2.LogTag;

/**
 * Setting migration manager
 * This class runs the Cache Database Read task and Migration Write task on a background thread.
 * The tasks finish only when they are done or the user chooses to cancel.
 */
public class SettingMigrationManager {

    private static final String TAG = LogTag.buildTag(SettingMigrationManager.class);

    /**
     * This enum indicates the execute status of migration task
     */
    public enum MigrationResult {
        /*None status*/
        NONE,
        /* Migration finished successfully*/
        SUCCESS,
        /* Migration canceled*/
        CANCEL,
        /* Migration failed*/
        FAIL
    }

    private static SettingMigrationManager INSTANCE;

    /**
     * Static and insertion-ordered, so the read, write and rollback passes all run in registration
     * order. Putting an existing key again replaces its handler but keeps its position.
     */
    private static final LinkedHashMap<Uri, UrlMigration> HANDLERS = new LinkedHashMap<>();

    /**
     * Set by cancel() and reset by every startMigration. Tasks check it only between steps, so a
     * cancel takes effect at the next check, not in the middle of a step.
     */
    private volatile boolean cancelled = false;

    /**
     * Single thread: migrations submitted back to back run one after another, never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AppPreferences settingService;

    private SettingMigrationManager() {
        settingService = AppPreferences.getInstance(BaseApplication.getInstance());
        registerDefaultHandlers();
    }

    /**
     * Register a migration handler for specified URL
     * @param handler the uri to create and register a handler for
     */
    private static void registerHandler(Uri handler) {
        // Register only URIs that CacheHandlerFactory recognises. For any other it returns null,
        // and the first handler call in readCache would throw.
        HANDLERS.put(handler, CacheHandlerFactory.createHandler(handler));
    }

    public synchronized static SettingMigrationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SettingMigrationManager();
        }
        return INSTANCE;
    }

    private static void registerDefaultHandlers() {
        registerHandler(SettingContract.AntispamUris.WRS_BLACK_LIST_URI);
        registerHandler(SettingContract.AntispamUris.WRS_WHITE_LIST_URI);
        registerHandler(SettingContract.AntispamUris.PC_BLACK_LIST_URI);
        registerHandler(SettingContract.AntispamUris.PC_WHITE_LIST_URI);
        registerHandler(SettingContract.ScanLogUris.PRIVACY_APPROVED_LIST_URI);
        registerHandler(SettingContract.SP.SHARE_PREFERENCE_URI);
        registerHandler(SettingContract.SP.SCAN_PREFERENCE_URI);
        registerHandler(SettingContract.SP.CORE_PREF_URI);
        registerHandler(SettingContract.SP.NETWORK_PREF_URI);
        registerHandler(SettingContract.SP.WTPPC_PREFERENCE_URI);
        registerHandler(SettingContract.SP.WHATS_NEW_URI);
    }

    /**
     * Start the migration on a background thread.
     * The thread keeps running in background until it's finished or the manager is canceled.
     * If this method is called again while a migration is running, the new migration
     * is queued behind the running one.
     * @param handler handler that receives message 1 when the write step starts
     * @return A Future instance. You may use it to check the task status or obtain the migration result
     */
    public Future<MigrationResult> startMigration(WeakReference<Handler> handler) {
        // The flag is shared, so resetting it here also clears a cancel aimed at a task that is
        // still queued or running.
        cancelled = false;
        return executor.submit(new MigrationTask(this, handler));
    }

    /**
     * Check is migration task cancled
     * @return true if migration task was cancled. otherwise return false
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Reports the write-complete flag set by markWriteComplete, not the read flag.
     */
    public boolean isCacheReady() {
        return settingService.isVirusblockMigrationCompleted();
    }

    /**
     * Check whether the read step has completed.
     * @return true if the settings have been read into the cache database
     */
    public boolean isReadComplete() {
        return settingService.isMigrationReadCompleted();
    }

    public void cancel() {
        cancelled = true;
    }

    public void markWriteComplete() {
        settingService.markVirusblockMigrationCompleted();
    }

    public void markReadComplete() {
        settingService.markMigrationReadCompleted();
    }

    public void setMigrated(boolean migrated) {
        settingService.setMigrationShowCompletionToast(migrated);
    }

    public boolean isMigrated() {
        return settingService.isMigrationShowCompletionToast();
    }

    static LinkedHashMap<Uri, UrlMigration> getCacheHandlers() {
        return HANDLERS;
    }

    public static class MigrationTask implements Callable<MigrationResult> {

        private WeakReference<Handler> handlerRef;
        private SettingMigrationManager manager;

        public MigrationTask(SettingMigrationManager manager, WeakReference<Handler> handler) {
            this.handlerRef = handler;
            this.manager = manager;
        }

        /**
         * Task to read the settings from original Uri and write them to the cache database.
         * Once this task begin to run, it won't stop until finished or operation user canceled
         * @return FAIL or CANCEL if failed or user canceled. Otherwise SUCCESS
         */
        private MigrationResult readCache() {

            // For each handler, query the source provider, then copy the rows into the cache
            // database. It stops at the first failure or cancel. The read flag is then left unset,
            // so the next run clears the tables and reads everything again.
            for (Uri uri : SettingMigrationManager.getCacheHandlers().keySet()) {
                UrlMigration handler = SettingMigrationManager.getCacheHandlers().get(uri);
                Log.d(SettingMigrationManager.getTag(), "Read task for uri " + uri.getLastPathSegment() + " started.");
                Cursor cursor = handler.queryProvider();
                // A null cursor for any one URI fails the whole read phase.
                if (cursor == null) {
                    Log.d(SettingMigrationManager.getTag(), "Failed to query Content Provider for uri " + uri.getLastPathSegment());
                    return MigrationResult.FAIL;
                }

                // check cancel
                if (manager.isCancelled()) {
                    Log.d(SettingMigrationManager.getTag(), "Read task canceled after read for uri " + uri.getLastPathSegment());
                    cursor.close();
                    return MigrationResult.CANCEL;
                }
                if (!handler.saveToCache(cursor)) {
                    Log.d(SettingMigrationManager.getTag(), "Failed to write cache for uri " + uri.getLastPathSegment());
                    return MigrationResult.FAIL;
                }

                // check cancel
                if (manager.isCancelled()) {
                    Log.d(SettingMigrationManager.getTag(), "Read task canceled after write cache for uri " + uri.getLastPathSegment());
                    return MigrationResult.CANCEL;
                }

                Log.d(SettingMigrationManager.getTag(), "Read task for uri " + uri.getLastPathSegment() + " finished");
            }
            return MigrationResult.SUCCESS;
        }

        /**
         * Task to restore setting from cache databases.
         * On cancel or failure the already written settings are rolled back.
         * @return SUCCESS if all the data in the cache databases are written to settings and db, CANCEL or FAIL otherwise
         */
        private MigrationResult writeSettings() {
            boolean cancelled = false;
            boolean failed = false;
            Exception exception = null;

            // Rollback targets. A URI is added before importToSettings runs, so one that fails
            // partway through its import is still rolled back.
            ArrayList<Uri> finished = new ArrayList<>();
            try {
                for (Uri uri : SettingMigrationManager.getCacheHandlers().keySet()) {
                    Log.d(SettingMigrationManager.getTag(), "Write task for uri " + uri.getLastPathSegment() + " started.");

                    UrlMigration handler = SettingMigrationManager.getCacheHandlers().get(uri);
                    Cursor cacheCursor = handler.readCache();

                    if (cacheCursor == null) {
                        Log.d(SettingMigrationManager.getTag(), "Failed to read cache for uri " + uri.getLastPathSegment());
                        failed = true;
                        break;
                    }

                    if (manager.isCancelled()) {
                        Log.d(SettingMigrationManager.getTag(), "Write task canceled after cache read for uri " + uri.getLastPathSegment());
                        cacheCursor.close();
                        cancelled = true;
                        break;
                    }
                    // track successfully read migrations
                    finished.add(uri);

                    if (!handler.importToSettings(cacheCursor)) {
                        Log.d(SettingMigrationManager.getTag(), "Failed to write setting for " + uri.getLastPathSegment());
                        failed = true;
                        break;
                    }

                    if (manager.isCancelled()) {
                        Log.d(SettingMigrationManager.getTag(), "Write task canceled after write for " + uri.getLastPathSegment());
                        cancelled = true;
                        break;
                    }
                }
            } catch (Exception e) {
                exception = e;
                failed = true;
            }

            // Rollback runs on cancel as well as on failure. A cancel after the last URI still
            // undoes every URI that was imported.
            if (cancelled || failed) {
                rollback(finished);
            }
            if (exception != null) {
                throw rethrow(exception);
            }
            if (cancelled) {
                return MigrationResult.CANCEL;
            } else if (failed) {
                return MigrationResult.FAIL;
            }
            return MigrationResult.SUCCESS;
        }

        @Override
        public MigrationResult call() {

            BaseApplication context = BaseApplication.getInstance();

            FireBaseTracker.getInstance(context).logSettingMigrationStarted();

            // ==========================  (1) check if cache read ready to execute ===================
            // execute the cache database read job if the read step has not completed yet.
            if (!manager.isReadComplete()) {
                Log.d(SettingMigrationManager.getTag(), "Read task started");
                // clean up the cache database
                SettingCacheDatabase.getInstance(context).clearAllTables();
                Log.d(SettingMigrationManager.getTag(), "Clean up cache database done");
                // On CANCEL or FAIL the read flag stays unset, so a later run starts again from
                // empty tables.
                MigrationResult result = readCache();
                if (result == MigrationResult.CANCEL || result == MigrationResult.FAIL) {
                    return result;
                }
                Log.d(SettingMigrationManager.getTag(), "Read task finished");
                // Once set, later runs skip the read phase and write from the existing cache,
                // including after a failed or cancelled write.
                manager.markReadComplete();
            }


            // Also catches a cancel requested while the read phase was skipped.
            if (manager.isCancelled()) {
                Log.d(SettingMigrationManager.getTag(), "Migration canceled after read complete, return");
                return MigrationResult.CANCEL;
            }

            // =========================== (2) Cache is ready ===================================
            // Now we know setting cache databases is ready, start restore settings from cache databases.
            Handler handler = handlerRef.get();
            if (handler != null) {
                // Message 1 marks the start of the write phase. The handler is held weakly, so if
                // it has been collected no message is sent and the task carries on.
                handler.sendEmptyMessage(1);
            }
            Log.d(SettingMigrationManager.getTag(), "Write task started");
            MigrationResult writeResult = writeSettings();
            if(writeResult == MigrationResult.CANCEL || writeResult == MigrationResult.FAIL) {
                return  writeResult;
            }

            // Set to completed
            manager.markWriteComplete();
            // The completion flags are set before the cache tables are cleared, and only after
            // every URI has been written.
            manager.setMigrated(true);

            // clean up the temporary database
            SettingCacheDatabase.getInstance(context).clearAllTables();
            FireBaseTracker.getInstance(context).logSettingMigrationCompleted();
            return MigrationResult.SUCCESS;
        }

        /**
         * Roll back the migration results
         * @param result List of Uris whose migration has been started
         */
        private void rollback(ArrayList<Uri> result) {

            Log.d(SettingMigrationManager.getTag(), "Rollback settings");

            // Each URI is rolled back independently. A false result or an exception is logged and
            // the remaining URIs are still processed.
            for (Uri uri : result) {
                try {
                    if (SettingMigrationManager.getCacheHandlers().get(uri).clearSource()) {
                        Log.d(SettingMigrationManager.getTag(), "Rollback succeeded for " + uri.getLastPathSegment());
                    } else {
                        Log.d(SettingMigrationManager.getTag(), "Rollback failed for " + uri.getLastPathSegment());
                    }
                } catch (Exception exp) {
                    Log.d(SettingMigrationManager.getTag(), "Rollback failed for " + uri.getLastPathSegment()
                            + " by reason: [" + exp.getMessage() + "]");
                }
            }
        }

        // rethrows the exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast lets a checked exception leave call() without being wrapped. The
            // return type only lets callers write "throw rethrow(e)" so the compiler treats the
            // branch as ending there.
            throw (T) thrown;
        }
    }

    static String getTag() {
        return TAG;
    }

}
