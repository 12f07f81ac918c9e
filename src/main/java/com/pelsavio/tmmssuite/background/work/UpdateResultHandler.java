/*
 * Collects the outcome of one pattern update on its own HandlerThread and lets a worker wait for
 * it. createHandler gives UpdateManager a Handler bound to that thread's looper. handleMessage
 * routes each message to ScheduledUpdateCallback, which writes preferences, notifications and
 * update records and then quits the thread. awaitResult joins the thread and returns whether the
 * result code was 0. The instance shares the static UpdatePatternService.updateInProgress flag
 * with UpdatePatternWork.
 */
package com.pelsavio.tmmssuite.background.work;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.notification.AlertNotifier;
import app.prefs2.ScanPrefs;
import app.scanhistory.UpdateLogStore;
import app.util2.LogTag;
import scan.task.ConfigKeys;

import com.pelsavio.tmmssuite.antimalware.update.RetryOnNetworkErrorJobService;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.core.app.BaseApplication;

import java.util.Date;

import records.UpdateRecords;

import update.UpdateCallback;
import update.UpdateManager;

public class UpdateResultHandler {
    private static final String TAG = LogTag.buildTag(UpdateResultHandler.class);

    /**
     * Used only by the code 8 alert; the other paths use BaseApplication.getInstance().
     */
    private final Context context;

    private final HandlerThread resultThread;

    /**
     * Written on the result thread and read by awaitResult after join, which makes the write
     * visible. It stays false on every path that ends without onResult.
     */
    private boolean updateSucceeded = false;

    private final UpdateCallback listener;

    public UpdateResultHandler(Context ctx) {
        this.context = ctx;
        this.listener = new ScheduledUpdateCallback();
        // Started here so that getLooper in createHandler has a looper to return. A quit
        // HandlerThread cannot run again, so each instance serves a single update run.
        this.resultThread = new HandlerThread("pattern-update-result-handler-thread");
        resultThread.start();
    }

    /**
     * Every callback ends by calling quitThread, which releases awaitResult, except onResult when
     * it gets code 8.
     */
    public class ScheduledUpdateCallback implements UpdateCallback {

        @Override
        public void onError() {
            Log.e(TAG, "Unknown message");
            quitThread();
        }

        @Override
        public void onScanOngoing() {
            Log.e(TAG, "Scan is running when we want to start update, quit this schedule");
            quitThread();
        }

        @Override
        public void onUpdateOngoing() {
            Log.e(TAG, "Manual update is ongoing");
            quitThread();
        }

        @Override
        public void onResult(int resultCode) {
            // Code 8 only shows an alert and returns before any state is written or the thread
            // quits, so awaitResult keeps waiting for a later message.
            if (resultCode == 8) {
                AlertNotifier.showAlertNotification(context, 2);
                return;
            }

            BaseApplication ctx = BaseApplication.getInstance();
            UpdateManager.resetUpdating();
            ScanPrefs.init(ctx);

            boolean updateFail = false;
            Date dtNow = new Date();

            String patternVersion = BaseApplication.getInstance().getDispatcher().getValue(ConfigKeys.PATTERN_VERSION);

            // Reset first so that only code 7 leaves the flag at "true"; UpdatePatternWork reads
            // it for cause 1.
            ScanPrefs.setUpdateFailNetworkError("false");

            if (resultCode == 0) {
                Log.d(TAG, "Update successful!");
                AlertNotifier.showAlertNotification(BaseApplication.getInstance(), 0);
                ScanPrefs.setLastScheduleUpdateResult("true");
                // Save the date of last update success
                UpdateManager.saveLastUpdateDate(BaseApplication.getInstance(), dtNow);

            } else if (resultCode == 1) {
                Log.d(TAG, "NO_UPDATE_NEEDED");
                AlertNotifier.cancelNotification(BaseApplication.getInstance());
                ScanPrefs.setLastScheduleUpdateResult("true");
                // Save the date of last update success
                UpdateManager.saveLastUpdateDate(ctx, dtNow);
            } else {

                // Code 3 is not counted as a failure and sets the last result to "true", but
                // unlike codes 0 and 1 it saves no last update date.
                if (resultCode == 3) {
                    AlertNotifier.cancelNotification(ctx);
                    ScanPrefs.setLastScheduleUpdateResult("true");

                } else {
                    updateFail = true;

                    if (resultCode == 7) {
                        Log.d(TAG, "NETWORK_ERROR");
                        AlertNotifier.showAlertNotification(ctx, 3);
                        ScanPrefs.setLastScheduleUpdateResult("false");
                        ScanPrefs.setUpdateFailNetworkError("true");

                        // The retry job is scheduled only on API 26 and above; older versions just
                        // record the failure.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            RetryOnNetworkErrorJobService.scheduleRetry(ctx);
                        }
                    } else {
                        if (resultCode == 5) {
                            Log.d(TAG, "UPDATE_NOT_MEMORY");
                            AlertNotifier.showAlertNotification(ctx, 4);
                        } else {
                            AlertNotifier.showAlertNotification(ctx, 1);
                        }
                        ScanPrefs.setLastScheduleUpdateResult("false");
                    }
                }
            }

            // True for every code except 0, 1 and 3, since code 8 returned earlier.
            if (updateFail) {
                long currentDate = new Date().getTime();
                ScanPrefs.setLastAutoUpdateFailTime(currentDate);
                Log.d(TAG, "record last auto update fail time " + currentDate);
            }

            // Save the log
            UpdateLogStore.insertLog(ctx, 1, resultCode);

            // Save the update status result
            UpdateRecords.setPatternVersion(patternVersion);
            String resultStatus = UpdateManager.getStatusText(ctx, resultCode);
            UpdateRecords.setStatus(resultStatus);
            UpdateRecords.setDate(dtNow);
            UpdateRecords.setUpdateType(1);

            // Update schedule start date as well
            ScanPrefs.setScheduleStartDate(UpdateManager.getTodayDate());

            // Update the next schedule time
            UpdatePatternService.updateNextScheduleTime(ctx);

            // Cleared here and again by quitThread.
            UpdatePatternService.updateInProgress = false;

            UpdateManager.notifyUpdateSuccess();

            // Only code 0 counts as success; codes 1 and 3 make awaitResult return false.
            updateSucceeded = resultCode == 0;
            quitThread();
        }
    }

    /**
     * For what 3, the result code comes in arg1. Codes 0 and 1 report that a scan or an update is
     * already running, and any other value goes to onError. The method always returns true, so the
     * Handler treats every message as handled.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                listener.onScanOngoing();
                break;
            case 1:
                listener.onUpdateOngoing();
                break;
            case 3:
                int resultCode = msg.arg1;
                Log.d(TAG, "AU return value is " + resultCode);
                listener.onResult(resultCode);
                break;
            default:
                listener.onError();
                break;
        }
        return true;
    }

    public Handler createHandler() {
        return new Handler(resultThread.getLooper(), this::handleMessage);
    }

    /**
     * Blocks the caller until the result thread ends. If interrupted, it returns the flag as it
     * stands, which is false when no result has arrived yet.
     */
    public boolean awaitResult() {
        try {
            this.resultThread.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return this.updateSucceeded;
    }

    public void quitThread() {
        // quit discards queued messages, so anything posted after the first terminal callback is
        // not handled.
        this.resultThread.quit();
        UpdatePatternService.updateInProgress = false;
    }
}
