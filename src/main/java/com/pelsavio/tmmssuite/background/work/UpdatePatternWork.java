/*
 * Runs a pattern update as a WorkManager job and chains an automatic scan after it.
 * scheduleUpdateWithCause queues this worker under a unique name and puts AutoScanWork after it.
 * doWork checks a series of gates, sets the static UpdatePatternService.updateInProgress flag and
 * starts UpdateManager with a Handler from an UpdateResultHandler. It then blocks until that
 * handler's thread quits and maps the outcome to success or failure.
 */
package com.pelsavio.tmmssuite.background.work;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.util2.LogTag;

import update.UpdateManager;

public class UpdatePatternWork extends TmmsBaseWork {

    private static final String TAG = LogTag.buildTag(UpdatePatternWork.class);

    public UpdatePatternWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Passes cause -1, which is also the default doWork reads when no cause is present, so this
     * call requests no special cause handling.
     */
    public static void scheduleUpdate(Context ctx) {
        scheduleUpdateWithCause(ctx, -1);
    }

    public static void scheduleUpdateWithCause(Context ctx, int cause) {
        Data data = new Data.Builder()
                .putInt("update_cause", cause)
                .build();

        // Schedule a pattern update
        OneTimeWorkRequest scheduleUpdate = new OneTimeWorkRequest.Builder(UpdatePatternWork.class)
                .addTag(TmmsWorkTags.UPDATE_PTN_AND_SCAN.getTag())
                .setInputData(data)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();

        // Schedule a scan task after updating pattern
        OneTimeWorkRequest manualScanAfterManualUpdate = new OneTimeWorkRequest
                .Builder(AutoScanWork.class)
                .addTag(TmmsWorkTags.AUTO_SCAN_AFTER_MANUAL_UPDATE.getTag())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();

        // With KEEP, a call made while a chain under this name is pending or running is dropped.
        // Because the scan is chained with then, WorkManager runs it only after the update returns
        // success; a failed update marks the scan failed as well.
        WorkManager.getInstance(ctx).beginUniqueWork(
                TmmsWorkTags.UPDATE_PTN_AND_SCAN.getTag(),
                ExistingWorkPolicy.KEEP,
                scheduleUpdate)
            .then(manualScanAfterManualUpdate)
            .enqueue();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Schedule update work triggered, id: " + getId());

        UpdateResultHandler resultHandler = new UpdateResultHandler(getApplicationContext());
        // The default -1 matches what scheduleUpdate passes.
        int cause = getInputData().getInt("update_cause", -1);

        // The flag is shared with the result handler's callbacks, so a second worker that starts
        // while another is still waiting ends here.
        if (UpdatePatternService.updateInProgress) {
            Log.e(TAG, "schedule update is already ongoing");
            return Result.failure();
        }

        ScanPrefs.init(getApplicationContext());
        // When the setting is off, the update is skipped unless the pattern was never updated, so
        // a first update still gets past this check.
        if (!AppPrefs.getInstance(getApplicationContext()).isRtUpdate()) {
            if (!ScanPrefs.isPatternNeverUpdated()) {
                Log.d(TAG, "isRtUpdate = false, return");
                return Result.failure();
            }
        }

        if (ScanPrefs.isPatternNeverUpdated()) {
            Log.d(TAG, "Force to perform initial update");
        }

        if (!FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.THREAT_SCAN)) {
            Log.d(TAG, "Threat scan is disabled");
            return Result.failure();
        }
        Context appCtx = getApplicationContext();
        if (LicensePreferences.getInstance(appCtx).isEosKey()) {
            Log.d(TAG, "schedule check EOS = true, do not do schedule update!");
            return Result.failure();
        }

        // Cause 1 goes ahead only after a network failure: the last result must not be "true" and
        // the network-error flag must be "true". For example, "false" with "true" continues, while
        // "false" with "false" stops here.
        if (cause == 1)
        {
            Log.d(TAG, "Started for NETWORK_AVAILABLE");

            if (ScanPrefs.getLastScheduleUpdateResult().equals("true") ||
                ScanPrefs.getUpdateFailNetworkError().equals("false")) {
                return Result.failure();
            }
        }

        // In both branches the worker still waits below until the handler thread quits.
        // Set before the start: a quick result clears it on the handler thread.
        UpdatePatternService.updateInProgress = true;
        if (UpdateManager.startUpdate(getApplicationContext(), resultHandler.createHandler())) {
            Log.d(TAG, "Start update task thread");
        } else {
            // No update run was started by this call, so the flag is cleared here rather than by a
            // result callback.
            UpdatePatternService.updateInProgress = false;
            Log.w(TAG, "Manual update is ongoing");
        }

        Log.d(TAG, "Waiting update task finish...");
        // awaitResult is true only for result code 0. A no-update-needed result (code 1) therefore
        // also returns failure, and the chained scan does not run.
        if (resultHandler.awaitResult()) {
            Log.d(TAG, "Update task completed");
            return Result.success();
        } else {
            Log.d(TAG, "Update task failed");
            return Result.failure();
        }
    }
}
