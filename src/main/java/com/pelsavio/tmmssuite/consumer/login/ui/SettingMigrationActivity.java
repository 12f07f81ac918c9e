/*
 * Runs a settings migration and then walks the user through removing the old package. The migrate
 * button shows a progress dialog and starts a loader whose background thread runs the migration
 * manager's task and blocks on its Future until the task ends. The result comes back to
 * onLoadFinished, which either shows a cancel or failure dialog that closes the screen, or
 * switches the screen to the uninstall step. Progress messages reach the dialog through a Handler
 * on the main looper that holds the activity only weakly. The last result is saved in the instance
 * state so that onResume can show the finished state again. A confirmed uninstall, or an old
 * package that is already gone, cancels scheduled jobs and restarts the app.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.pelsavio.tmmssuite.consumer.JobScheduleService;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.AppPreferences;
import com.pelsavio.tmmssuite.setting.migration.SettingMigrationManager;
import com.pelsavio.tmmssuite.setting.migration.TmmsRestartActivity;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.util2.LogTag;
import app.util2.VbMigrationHelper;

public class SettingMigrationActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<SettingMigrationManager.MigrationResult> {
    private static final String TAG = LogTag.buildTag(SettingMigrationActivity.class);
    /**
     * One fixed id, so initLoader hands back the existing loader for this id instead of creating a
     * second one and starting another migration.
     */
    private static final int LOADER_ID = 1;
    /**
     * Matched in onActivityResult to recognise the reply from the system uninstall screen.
     */
    private static final int REQUEST_CODE_UNINSTALL = 0x0001;
    /**
     * Key under which migrationResult is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_KEY_TASK_RESULT = "tmms.setting.migration.task.result";
    /**
     * Message.what values understood by updateProgressMessage; the loader sends CANCELLING itself
     * when it stops a running task.
     */
    private static final int MSG_WHAT_WRITING = 1;
    private static final int MSG_WHAT_CANCELLING = 2;

    private TextView headerText;
    private TextView descText;
    private TextView header2Text;
    private TextView desc2Text;
    private Button uninstallOkButton;
    private Button migrateNowButton;

    private ProgressDialog progressDialog;
    /**
     * Starts as NONE and is replaced by each delivered loader result, so it reflects the last
     * finished migration for onResume and state saving.
     */
    private SettingMigrationManager.MigrationResult migrationResult = SettingMigrationManager.MigrationResult.NONE;

    /**
     * Created in onCreate and handed to the loader, which passes it on to the migration manager
     * for progress messages.
     */
    private Handler handler;

    /**
     * Forwards each message's what value to the activity on the main looper; the weak reference
     * lets a destroyed activity be collected, after which messages are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<SettingMigrationActivity> activityRef;

        public ActivityHandler(SettingMigrationActivity activity) {
            super(activity.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingMigrationActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.updateProgressMessage(msg.what);
        }
    }

    /**
     * AsyncTaskLoader to execute {@link SettingMigrationManager#startMigration(WeakReference)}
     */
    private static class MigrationLoader extends AsyncTaskLoader<SettingMigrationManager.MigrationResult> {
        /**
         * Written on the background thread in loadInBackground and read on the main thread in
         * onStopLoading, hence volatile; non-null only while a task is running.
         */
        private volatile Future<SettingMigrationManager.MigrationResult> future = null;
        /**
         * Cached outcome; once set, onStartLoading redelivers it instead of running the migration
         * again, until onReset clears it.
         */
        private SettingMigrationManager.MigrationResult result = null;
        /**
         * Weak so the loader, which can outlive an activity instance, does not keep that
         * instance's handler alive.
         */
        private WeakReference<Handler> handlerRef;
        /**
         * Set by the first forceLoad; if loading restarts while the task is still running,
         * onStartLoading waits for it rather than starting a second migration.
         */
        private boolean started = false;

        public MigrationLoader(Context context, Handler handler) {
            super(context);
            handlerRef = new WeakReference<>(handler);
        }

        /**
         * Called after initLoader, which may return a loader built for an earlier activity
         * instance, so that progress messages go to the current handler.
         */
        public void setHandler(Handler handler) {
            this.handlerRef = new WeakReference<>(handler);
        }

        @Override
        protected void onStartLoading() {
            Log.d(TAG, "onStartLoading()");
            /*
             * A stored result means the task already finished, so deliver it. Otherwise start the task
             * unless this loader started it before, in which case just wait for its result.
             */
            if (result != null) {
                Log.d(TAG, "Task result exists, deliver it");
                super.deliverResult(result);
            } else if (!started) {
                Log.d(TAG, "This activity not started migration task yet, load now");
                forceLoad();
            } else {
                Log.d(TAG, "This activity has started migration task before, just wait result");
            }
        }

        @Override
        protected void onForceLoad() {
            super.onForceLoad();
            Log.d(TAG, "onForceLoad()");
            started = true;
        }

        @Override
        protected void onStopLoading() {
            Log.d(TAG, "onStopLoading(), isStarted = " + started);
            super.onStopLoading();
            // A non-null future means a task is still running, so stopping counts as cancelling
            // it: the dialog text switches to cancelling and the manager is asked to stop;
            // collectResult then maps whatever the Future reports.
            if (future != null) {
                Handler handler = handlerRef.get();
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_WHAT_CANCELLING);
                }
                Log.d(TAG, "Interrupt to task to cancel");
                SettingMigrationManager.getInstance().cancel();
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Cancels any running task in the same way as a stop, then drops the cached result.
            onStopLoading();
            result = null;
        }

        @Nullable
        @Override
        public SettingMigrationManager.MigrationResult loadInBackground() {
            Log.d(TAG, "loadInBackground()");
            if (isLoadInBackgroundCanceled()) {
                Log.d(TAG, "Migration canceled, return");
                return SettingMigrationManager.MigrationResult.CANCEL;
            }

            // Stored in the field before waiting, so onStopLoading can see the running task and
            // cancel it.
            future = SettingMigrationManager.getInstance().startMigration(handlerRef);
            SettingMigrationManager.MigrationResult taskRet = collectResult();
            return taskRet;
        }

        @NonNull
        private SettingMigrationManager.MigrationResult collectResult() {
            if (future == null) {
                return SettingMigrationManager.MigrationResult.NONE;
            }

            SettingMigrationManager.MigrationResult taskRet;
            FireBaseTracker tracker = FireBaseTracker.getInstance(getContext());
            try {
                taskRet = future.get();
                if (taskRet == SettingMigrationManager.MigrationResult.CANCEL) {
                    FireBaseTracker.getInstance(getContext()).logSettingMigrationCanceled();
                }
                if (taskRet == SettingMigrationManager.MigrationResult.FAIL) {
                    FireBaseTracker.getInstance(getContext()).logSettingMigrationFailed("Failed without exception");
                }
            } catch (ExecutionException e) {
                Log.d(TAG, "Migration task failed: Reason [" + e.getMessage() + "]");
                taskRet = SettingMigrationManager.MigrationResult.FAIL;
                e.printStackTrace();
                tracker.logSettingMigrationFailed(e.getMessage());
            } catch (InterruptedException e) {
                taskRet = SettingMigrationManager.MigrationResult.CANCEL;
                e.printStackTrace();
                tracker.logSettingMigrationCanceled();
            } catch (CancellationException e) {
                taskRet = SettingMigrationManager.MigrationResult.CANCEL;
                tracker.logSettingMigrationCanceled();
            }

            // Clearing the future marks the task as finished, so a later stop sends no cancel; the
            // cached result allows redelivery when loading restarts.
            future = null;
            result = taskRet;
            Log.d(TAG, "Task finished, result = " + result);
            return taskRet;
        }
    }

    /**
     * This method is for {@link ActivityHandler} to update progress dialog message of migration operation
     * @param msg Message which describes migration step from {@link SettingMigrationManager}
     */
    private void updateProgressMessage(int msg) {
        // Messages that arrive before the dialog is shown or after it is dismissed are ignored.
        if (progressDialog == null || !progressDialog.isShowing()) {
            return;
        }


        // The dialog opens with the reading text set in onMigrateNowClick; unknown what values
        // keep the current text.
        switch (msg) {
            case MSG_WHAT_WRITING:
                progressDialog.setMessage(getString(R.string.setting_migration_writing));
                break;
            case MSG_WHAT_CANCELLING:
                progressDialog.setMessage(getString(R.string.setting_migration_cancelling));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // Created before any loader use, because onCreateLoader and onMigrateNowClick both pass
        // this field on.
        this.handler = new ActivityHandler(this);
        setContentView(R.layout.setting_migration);
        // On a fresh start migrationResult stays NONE; after recreation it is the value saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            migrationResult = (SettingMigrationManager.MigrationResult) savedInstanceState.getSerializable(BUNDLE_KEY_TASK_RESULT);
        }

        bindViews();
        setClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume(), mTaskResult=" + migrationResult.name());

        /*
         * Show the finished state if the task succeeded or the migration manager reports its cache as ready.
         */
        if ((migrationResult == SettingMigrationManager.MigrationResult.SUCCESS)
                || SettingMigrationManager.getInstance().isCacheReady()) {
            showMigrationDone();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState(), mTaskResult=" + migrationResult.name());
        super.onSaveInstanceState(outState);
        // Saving the result lets a recreated activity show the finished state in onResume without
        // running the migration again.
        outState.putSerializable(BUNDLE_KEY_TASK_RESULT, migrationResult);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void bindViews() {
        headerText = findViewById(R.id.tv_setting_migration_header);
        descText = findViewById(R.id.tv_setting_migration_desc);
        header2Text = findViewById(R.id.tv_setting_migration_header2);
        desc2Text = findViewById(R.id.tv_setting_migration_desc2);
        uninstallOkButton = findViewById(R.id.btn_migrate_uninstall_ok);
        migrateNowButton = findViewById(R.id.btn_migrate_now);
    }

    private void setClickListeners() {
        uninstallOkButton.setOnClickListener(this::onUninstallOkClick);
        migrateNowButton.setOnClickListener(this::onMigrateNowClick);
    }

    private void onUninstallOkClick(View v) {
        // A version of 0 is taken to mean the old package is gone, so the app restarts at once;
        // otherwise the system uninstall screen opens and its reply comes back in
        // onActivityResult.
        if (VbMigrationHelper.getOldVbVersion(this) == 0) {
            Log.d(TAG, "Old virusblock is no longer exist");
            restartAfterMigration();
            return;
        }

        String oldVbPkgName = VbMigrationHelper.getOldVbPackageName();
        Uri packageUri = Uri.parse("package:" + oldVbPkgName);
        Intent iDeleteLegacy = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
        // Asks the uninstaller to report the outcome as a result code, which onActivityResult uses
        // to choose between restarting and showing the rejection dialog.
        iDeleteLegacy.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        iDeleteLegacy.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Log.d(TAG, "Uninstall old virusblock: " +  oldVbPkgName);
        startActivityForResult(iDeleteLegacy, REQUEST_CODE_UNINSTALL);
    }

    private void onMigrateNowClick(View v) {
        // Each tap builds a fresh dialog with the reading text.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.wait));
        progressDialog.setMessage(getString(R.string.setting_migration_reading));
        progressDialog.show();
        LoaderManager lm = LoaderManager.getInstance(this);
        // The first call creates the loader through onCreateLoader; later calls return the
        // existing one, whose onStartLoading delivers a cached result, starts the task or waits
        // for it. The cast holds because onCreateLoader only creates MigrationLoader.
        MigrationLoader loader = (MigrationLoader)lm.initLoader(LOADER_ID, null, this);
        loader.setHandler(handler);
    }

    /**
     * Each of the three dialog OK handlers only closes the screen.
     */
    private void onCancelDialogOk(DialogInterface dialog, int which) {
        finish();
    }

    private void onFailureDialogOk(DialogInterface dialog, int which) {
        finish();
    }

    private void onRejectedDialogOk(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Cancels scheduled jobs, marks the restart and restarts the app.
     */
    private void restartAfterMigration() {
        // Jobs are cancelled and the restart flag is saved before the restart activity starts;
        // then this screen finishes.
        JobScheduleService.cancelJobs(this);
        AppPreferences.getInstance(this).setTmmsRestartProcess(true);
        Intent iRestart = TmmsRestartActivity.createRestartIntent(getApplicationContext());
        startActivity(iRestart);
        finish();
    }

    /*
     * Migration is done: hide the migration controls and show the uninstall step.
     */
    private void showMigrationDone() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        header2Text.setVisibility(View.GONE);
        desc2Text.setVisibility(View.GONE);
        // INVISIBLE keeps the header's space in the layout, unlike the GONE views around it.
        headerText.setVisibility(View.INVISIBLE);
        descText.setText(R.string.setting_migration_done);
        // The migrate button is replaced by the uninstall button, which leads to
        // onUninstallOkClick.
        migrateNowButton.setVisibility(View.GONE);
        uninstallOkButton.setVisibility(View.VISIBLE);
        descText.setText(R.string.setting_migration_uninstall);
    }

    /**
     * Shown when the user backs out of the system uninstall screen; it cannot be dismissed except
     * by OK, which closes this screen.
     */
    private void showUninstallRejected() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.setting_migration_uninstall_rejected))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, this::onRejectedDialogOk)
                .create()
                .show();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<SettingMigrationManager.MigrationResult> loader, SettingMigrationManager.MigrationResult data) {
        Log.d(TAG, "onLoadFinished()");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        migrationResult = data;
        if (data == SettingMigrationManager.MigrationResult.CANCEL) {
            Log.d(TAG, "Task is canceled");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.setting_migration_cancel))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, this::onCancelDialogOk)
                    .create()
                    .show();
        } else if (data == SettingMigrationManager.MigrationResult.FAIL) {
            Log.d(TAG, "Task is failed");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.setting_migration_failure))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, this::onFailureDialogOk)
                    .create()
                    .show();
        } else {
            Log.d(TAG, "Task is completed");
            showMigrationDone();
        }
    }

    @NonNull
    @Override
    public Loader<SettingMigrationManager.MigrationResult> onCreateLoader(int id, @Nullable Bundle args) {
        // Gets the current handler; onMigrateNowClick sets it again in case initLoader returned an
        // older loader.
        MigrationLoader loader = new MigrationLoader(this, handler);
        return loader;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<SettingMigrationManager.MigrationResult> loader) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(); requestCode = " + requestCode);
        // Only the uninstall request is handled: RESULT_OK restarts the app, RESULT_CANCELED shows
        // the rejection dialog, and any other code does nothing beyond logging.
        switch (requestCode) {
            case REQUEST_CODE_UNINSTALL:
                FireBaseTracker.getInstance(this).logSettingMigrationUninstallRequest(resultCode == Activity.RESULT_OK);
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "onActivityResult: OK");
                    restartAfterMigration();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(TAG, "onActivityResult: CANCEL");
                    showUninstallRejected();
                }
        }
    }

}
