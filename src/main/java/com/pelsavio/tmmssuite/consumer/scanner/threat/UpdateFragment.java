/*
 * Shows the pattern version and last update time, runs a manual pattern update, and lets the user
 * switch the automatic update and auto-scan settings kept in AppPrefs. The update button goes
 * through UpdateManager.startUpdate with updateHandler, whose UpdateCallback records the outcome,
 * raises or clears a notification and returns the views to idle; a return code of 8 instead hands
 * the work to UpdatePatternService. Progress from elsewhere arrives as EventBus events between
 * onStart and onStop, and PatternUpdater's state is checked on start and resume to pick which
 * progress view to show. scanSetting must be loaded before initViews, and every progress or reset
 * method needs the views that initViews looks up.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import actions.ActionRunner;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import scan.task.ConfigKeys;
import constraints.DateFormatUtils;
import action2.ActionWrapper;
import action2.StabilityMarker;
import app.notification.AlertNotifier;
import app.update.pattern.PatternUpdater;
import resources.PrefKeys;
import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.scanhistory.UpdateLogStore;
import update.UpdateHandler;
import update.UpdateManager;
import records.UpdateRecords;
import app.util2.CheckBoxToggler;
import app.util2.LogTag;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateFragment extends Fragment
{
    /**
     * Log tag built once from the class and shared by every log call in this fragment.
     */
    private static final String TAG = LogTag.buildTag(UpdateFragment.class);

    private final int updateMode = 1;

    private Button doUpdateButton = null;
    
    private CheckBox autoUpdateBox = null;
    private RelativeLayout autoUpdateLayout = null;
    private TextView updateDescView = null;

    private CheckBox autoScanBox = null;
    private RelativeLayout autoScanLayout = null;
    private TextView autoScanDescView = null;
    
    private RelativeLayout scheduleUpdateLayout = null;
    private RelativeLayout updateOptionLayout = null; // 设置更新选项
    private TextView scheduleIntervalView = null;
    private TextView updateOptionLabel = null;
    
    private TextView patternVersionView = null;
    private TextView latestUpdateDateView = null;
    private View scheduleDividerView = null;

    private ProgressBar updatingProgressBar = null;

    private Button cancelUpdateButton = null;

    /**
     * Last interval read from scanSetting; only 1, 7 and 30 have labels, so any other value leaves
     * the interval text as it was.
     */
    private int intervalSetting = 0;
    /**
     * Last timing read from scanSetting; only 0, 1 and 2 have labels, so any other value leaves
     * the option label unchanged.
     */
    private int timingSetting   = 0;
    /**
     * Static, so its value is shared by every instance and survives a new fragment being created;
     * it is set by showUpdatingProgress, cleared by resetUpdateViews and onDestroy, and read by
     * onStart.
     */
    public static boolean isUpdating = false;

    /**
     * Assigned in onActivityCreated before initViews runs; the two public refresh methods check it
     * for null because they can be called before that.
     */
    private AppPrefs scanSetting = null;

    /**
     * Taken from the application singleton when the fragment is constructed, so it is usable
     * before the fragment is attached and outlives the hosting activity.
     */
    private final Context appContext = TmmsSuiteConsumerApplication.getInstance();

    /**
     * Reused for both starting and stopping UpdatePatternService; the stop path builds a fresh
     * intent on the application context.
     */
    private Intent serviceIntent;

    /**
     * Only replaced when the engine returns a non-null version, so a failed read keeps the
     * previous value, which can still be null when passed on to UpdateRecords.
     */
    private String patternVersion = null;
    private Date lastUpdateDate = null;

    /**
     * Passed to UpdateManager.startUpdate by the update button, so every manual update result
     * comes back through the UpdateCallback below.
     */
    final private UpdateHandler updateHandler = new UpdateHandler(new UpdateCallback());

    /**
     * True only while showInitProgress is on screen; onStart and onScanEngineStarted use it to
     * know the init progress view has to be taken down.
     */
    private boolean waitingForEngine = false;

    /**
     * Receives the outcome of a manual update started through updateHandler and turns it into view
     * changes, notifications, stored records and log entries.
     */
    class UpdateCallback implements update.UpdateCallback {
        @Override
        public void onScanOngoing()
        {
            // A scan already holds the engine, so the views go back to idle and a conflict dialog
            // is shown instead of progress.
            Log.w(TAG, "Scan is running when we want to start update, quit this schedule");
            resetUpdateViews();
            showScanConflictDialog();
        }
        @Override
        public void onUpdateOngoing()
        {
            // Another update already runs; the views return to idle and the user sees the update
            // conflict dialog.
            resetUpdateViews();
            showUpdateConflictDialog();
        }
        
        @Override
        public void onResult(int retCode)
        {
           // Code 8 hands the update to UpdatePatternService and returns at once, leaving the
           // progress views up and skipping the record keeping below.
           if(retCode == 8){
               Log.d(TAG, "Start UpdateGuardService");
                serviceIntent = new Intent(getActivity(), UpdatePatternService.class);
                serviceIntent.putExtra("is_manual_update", true);
                // From Android O on, a service started from the app must be started with
                // startForegroundService, so older releases use plain startService.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    getActivity().startService(serviceIntent);
                } else {
                    getActivity().startForegroundService(serviceIntent);
                }
               return;
           }

            // Every code other than 8 ends the update here: the manager's updating flag is cleared
            // and the views go back to idle before the result is handled.
            UpdateManager.resetUpdating();
            resetUpdateViews();

            // The same time stamp is stored below in UpdateRecords for every code, but saved as
            // the last update date only for codes 0 and 1.
            lastUpdateDate = new Date();
            
            Log.d(TAG, "retCode = " + retCode);
            
            if (retCode == 0) {
                Log.d(TAG, "Update successful!");
                
                // Reads the new version from the engine after success; a null answer keeps the
                // version that was known before the update.
                String pv = TmmsSuiteConsumerApplication.getInstance().getActionRunner().getData(ConfigKeys.PATTERN_VERSION);
                if (pv != null) {
                    patternVersion = pv;
                    Log.d(TAG, "patternVersion = " + patternVersion);
                }
                // Notify update successful
                AlertNotifier.showAlertNotification(appContext, 0);
                // Success and the no-update-needed case both count as a completed check, so both
                // persist the date that refreshPatternInfo later shows.
                UpdateManager.saveLastUpdateDate(appContext, lastUpdateDate);
            } else if (retCode == 1) {
                Log.d(TAG, "NO_UPDATE_NEEDED");
                AlertNotifier.cancelNotification(appContext);

                UpdateManager.saveLastUpdateDate(appContext, lastUpdateDate);
            } else if (retCode == 3) {
                // Code 3 only removes any pending alert and raises no new one.
                AlertNotifier.cancelNotification(appContext);
            } else if (retCode == 7) {
                Log.d(TAG, "NETWORK_ERROR");
                AlertNotifier.showAlertNotification(appContext, 3); //Network Problem
            } else if (retCode == 5) {
                Log.d(TAG, "UPDATE_NOT_MEMORY");
                AlertNotifier.showAlertNotification(appContext, 4); //No_Storage_Space
            } else {
                // Any code not handled above, for example 2, 4 or 6, falls into this generic
                // alert.
                AlertNotifier.showAlertNotification(appContext, 1);
            }
            // These steps run for every code except 8: the result is logged with type 2, the
            // record fields are filled, and the manager is notified whatever the code was.
            UpdateLogStore.insertLog(appContext, 2, retCode);
            UpdateRecords.setPatternVersion(patternVersion);
            UpdateRecords.setDate(lastUpdateDate);
            UpdateRecords.setUpdateType(2);
            UpdateRecords.setStatus(UpdateManager.getStatusText(appContext, retCode));
            UpdateManager.notifyUpdateSuccess();
            // Stop the update service once the update has finished
            if (retCode != 8) {
                // Built on the application context so stopping still works if the fragment has
                // lost its activity by now.
                serviceIntent = new Intent(appContext, UpdatePatternService.class);
                appContext.stopService(serviceIntent);
            }
            if (retCode == 0) {
                // Only a successful update, code 0, starts the follow-up automatic scan.
                UpdatePatternService.startAutoScanAfterUpdate();
            }
        }

        @Override
        public void onError()
        {
            Log.e(TAG, "unKnow message");
        }
    }
    
    /** Reset all views belong to update stuff as idle state **/
    private void resetUpdateViews()
    {
        // Clears both progress flags and undoes the tint that showInitProgress and the cancel
        // click put on the button backgrounds, so the button state and the flags always change
        // together.
        isUpdating = false;
        waitingForEngine = false;
        
        cancelUpdateButton.setVisibility(View.GONE);
        cancelUpdateButton.setClickable(false);
        cancelUpdateButton.getBackground().setColorFilter(null);
        
        doUpdateButton.setVisibility(View.VISIBLE);
        doUpdateButton.setClickable(true);
        doUpdateButton.getBackground().setColorFilter(null);
        updatingProgressBar.setVisibility(View.GONE);
        latestUpdateDateView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Looks up every view from the activity, so it must run after the activity's layout holds this
     * fragment's views, and it reads scanSetting, which must already be loaded. It fills the
     * labels from stored settings, wires every listener, then enables or disables the controls.
     */
    private void initViews() {
        
        doUpdateButton = (Button) getActivity().findViewById(R.id.btn_do_update);
        
        cancelUpdateButton = (Button) getActivity().findViewById(R.id.btn_do_update_cancel);
        cancelUpdateButton.setVisibility(View.GONE);
        
        patternVersionView = (TextView) getActivity().findViewById(R.id.patternversion);
        
        latestUpdateDateView = (TextView) getActivity().findViewById(R.id.tv_latest_update_date);
        
        autoUpdateBox = (CheckBox) getActivity()
                .findViewById(R.id.cb_autoupdate);
        autoUpdateLayout = (RelativeLayout) getActivity().findViewById(R.id.ly_autoupdate);
        updateDescView = (TextView) getActivity()
                .findViewById(R.id.tv_update_desc);
        
        updateOptionLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_update_option);
        scheduleUpdateLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_schedule_update);
        updateOptionLabel = (TextView) getActivity().findViewById(R.id.tv_update_option_label);
        scheduleIntervalView = (TextView) getActivity().findViewById(R.id.tv_schedule_update_interval);
        scheduleDividerView = getActivity().findViewById(R.id.schedule_update_divider);
        
        updatingProgressBar = (ProgressBar)getActivity().findViewById(R.id.pb_updating);
        updatingProgressBar.setVisibility(View.GONE);
        
        autoScanBox = (CheckBox) getActivity()
                .findViewById(R.id.cb_autoscan);
        autoScanLayout = (RelativeLayout) getActivity().findViewById(R.id.ly_autoscan);
        autoScanDescView = (TextView) getActivity()
                .findViewById(R.id.tv_autoscan_text_des);
         // update UpdateView Pattern info
        refreshPatternInfo();
        
        // The checked state is set before the change listener is attached, so restoring it does
        // not write the setting back.
        autoUpdateBox.setChecked(scanSetting.isRtUpdate());
        
        // Lets a tap on the whole row toggle the checkbox, which in turn fires the listener
        // attached next.
        new CheckBoxToggler(autoUpdateLayout, autoUpdateBox).bindToggleClick();
        
        autoUpdateBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // The new value is stored first, then the schedule rows, divider and
                        // description follow it: shown with the update description when checked,
                        // hidden with the disabled text when not.
                        scanSetting.setRtUpdate(isChecked);
                        if (isChecked) {
                            scheduleUpdateLayout.setVisibility(View.VISIBLE);
                            scheduleDividerView.setVisibility(View.VISIBLE);
                            updateOptionLayout.setVisibility(View.VISIBLE);
                            updateDescView
                                    .setText(R.string.update_desc_text);
                        } else {
                            scheduleUpdateLayout.setVisibility(View.GONE);
                            scheduleDividerView.setVisibility(View.GONE);
                            updateOptionLayout.setVisibility(View.GONE);
                            updateDescView
                                    .setText(R.string.disabled);
                        }
                    }
                });
        
        // Brings the rows into line with the stored value once, since the listener only reacts to
        // later changes.
        if (scanSetting.isRtUpdate()) {
            updateDescView
                    .setText(R.string.update_desc_text);
            updateOptionLayout.setVisibility(View.VISIBLE);
            scheduleUpdateLayout.setVisibility(View.VISIBLE);
            scheduleDividerView.setVisibility(View.VISIBLE);
        } else {
            updateDescView
                    .setText(R.string.disabled);
            updateOptionLayout.setVisibility(View.GONE);
            scheduleUpdateLayout.setVisibility(View.GONE);
            scheduleDividerView.setVisibility(View.GONE);
        }
        
        // Set listener to update option item.
        updateOptionLayout.setOnClickListener(new View.OnClickListener()
        {

            // Asks the host to show dialog 10112; the host activity must be ThreatScannerMain or
            // the cast throws ClassCastException.
            @Override
            public void onClick(View arg0)
            {
                ((ThreatScannerMain) getActivity())
                .showDialogCompat(10112);
            }
        });
        
        // The same mapping from timing value to label is repeated in refreshTimingSetting, which
        // runs after the option dialog changes it.
        timingSetting = scanSetting.getUpdateTiming();
        switch(timingSetting) {
            case 0:
                updateOptionLabel.setText(R.string.timing_1);
                break;
            case 1:
                updateOptionLabel.setText(R.string.timing_2);
                break;
            case 2:
                updateOptionLabel.setText(R.string.timing_3);
                break;
        }
        
        // Set listener to update interval item.
        scheduleUpdateLayout.setOnClickListener(new View.OnClickListener()
        {
            // Asks the host to show dialog 10111; the cast has the same requirement on the host
            // activity as the option row.
            @Override
            public void onClick(View arg0)
            {
                ((ThreatScannerMain) getActivity())
                        .showDialogCompat(10111);
            }
        });
        
        // The same mapping from interval value to label is repeated in refreshIntervalSetting.
        intervalSetting = scanSetting.getUpdateInterval();
        switch(intervalSetting) {
            case 1:
                scheduleIntervalView.setText(getString(R.string.interval_1));
                break;
            case 7:
                scheduleIntervalView.setText(getString(R.string.interval_2));
                break;
            case 30:
                scheduleIntervalView.setText(getString(R.string.interval_3));
                break;
        }
        
        // Same order as for automatic update: the stored state is applied before the listener
        // exists so it is not written back.
        autoScanBox.setChecked(scanSetting.isAutoScan());
        
        new CheckBoxToggler(autoScanLayout, autoScanBox).bindToggleClick();
        
        autoScanBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {

                        // Stores the auto-scan choice and swaps the description between the
                        // auto-scan text and the disabled text.
                        scanSetting.setAutoScan(isChecked);
                        if (isChecked) {
                            autoScanDescView
                                    .setText(R.string.autoscan_text);
                        } else {
                            autoScanDescView
                                    .setText(R.string.disabled);
                        }
                    }
                });

        if (scanSetting.isAutoScan()) {
            autoScanDescView
                    .setText(R.string.autoscan_text);
        } else {
            autoScanDescView
                    .setText(R.string.disabled);
        }

        // Set listener to Cancel update button
        cancelUpdateButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The button is made unclickable and tinted at once so a second tap cannot cancel
                // twice; resetUpdateViews later clears both.
                Log.d (TAG, "Update click cancel");
                cancelUpdateButton.setClickable(false);
                cancelUpdateButton.getBackground().setColorFilter(0xFFCCCCCC, PorterDuff.Mode.MULTIPLY);
                cancelUpdate();

            }
        });
        
        // Set listener to update button
        doUpdateButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Log.d(TAG, "click update button");

                // A running scan always blocks a manual update and shows the scan conflict dialog
                // without touching the progress views.
                if (ScanPrefs.isScanning()) {
                    Log.e(TAG, "scanning is ongoing, don't update");
                    showScanConflictDialog();
                    return;
                }

                // When UpdatePatternService already runs an update, no new one is started; the
                // fragment only shows progress for the running one.
                if (UpdatePatternService.updateInProgress == true) {
                    Log.d(TAG, "Shown schedule update activity!");
                } else {
                    Log.d(TAG, "Shown manually update activity!");
                    String pv = TmmsSuiteConsumerApplication.getInstance().getActionRunner().getData(ConfigKeys.PATTERN_VERSION);
                    if (pv != null) {
                        patternVersion = pv;
                    }
                    // A false return means an update is already under way, so the conflict dialog
                    // is shown and the progress views stay as they are.
                    if (!UpdateManager.startUpdate(appContext, updateHandler)) {
                        Log.w(TAG, "Update is running when we want to start update");
                        showUpdateConflictDialog();
                        return;
                    }
                }
                
                // Reached both when an update was started here and when one was already running in
                // the service.
                showUpdatingProgress();
            }
        });
        
        // When hasLicense reports true every control gets a disable mask and stops taking clicks;
        // otherwise they are all made clickable with no mask.
        if(NetworkJobManager.getInstance(appContext).hasLicense()) {
            disableControls();
        } else {
            enableControls();
        }
    }

    /**
     * Opens the shared conflict activity by class name with type 1, used when a scan blocks the
     * update.
     */
    private void showScanConflictDialog() {
        Intent intent = new Intent();
        intent.setClassName(appContext.getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        intent.putExtra("Au_Scan_Conflict_Type", 1);
        startActivity(intent);
    }

    /**
     * Same conflict activity with type 4, used when another update is already running.
     */
    private void showUpdateConflictDialog() {
        Intent intent = new Intent();
        intent.setClassName(appContext.getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        intent.putExtra("Au_Scan_Conflict_Type", 4);
        startActivity(intent);
    }

    /**
     * Shown while the engine is still starting: the update button stays visible but is tinted and
     * ignores clicks, and no cancel button appears, because no update exists to cancel yet.
     */
    private void showInitProgress() {
        waitingForEngine = true;
        updatingProgressBar.setVisibility(View.VISIBLE);
        updatingProgressBar.setIndeterminate(true);
        latestUpdateDateView.setVisibility(View.GONE);
        doUpdateButton.setClickable(false);
        doUpdateButton.getBackground().setColorFilter(0xFFCCCCCC, PorterDuff.Mode.MULTIPLY);
    }

    // Show the update progress
    private void showUpdatingProgress() {
        // Unlike showInitProgress, this swaps the update button for the cancel button and clears
        // waitingForEngine, so a later onStart treats the screen as an update in progress.
        isUpdating = true;
        waitingForEngine = false;
        updatingProgressBar.setVisibility(View.VISIBLE);
        updatingProgressBar.setIndeterminate(true);
        latestUpdateDateView.setVisibility(View.GONE);
        cancelUpdateButton.setVisibility(View.VISIBLE);
        cancelUpdateButton.setClickable(true);
        
        doUpdateButton.setVisibility(View.GONE);
        doUpdateButton.setClickable(false);
    }
    
    // Show update result dialog
    private void showUpdateResultDialog() {
        // Passes the stored last result to UpdateResultDialog, so UpdateRecords must already hold
        // the finished update when this runs.
        Intent intent = new Intent();
        intent.putExtra("logresult", UpdateRecords.lastResult);
        intent.setClass(appContext, UpdateResultDialog.class);
        startActivity(intent);
    }

    // Update pattern information: pattern version number and latest update
    // date.
    private void refreshPatternInfo() {
        // A non-null engine version is both kept in memory and saved, so the label below always
        // reads the saved last version.
        String pv = TmmsSuiteConsumerApplication.getInstance().getActionRunner().getData(ConfigKeys.PATTERN_VERSION);
        if (pv != null) {
            patternVersion = pv;
            scanSetting.setLastPatternVersion(pv);
        }
        // Skipped until initViews has found both views, while the saved version is still
        // refreshed.
        if((patternVersionView!=null) && (latestUpdateDateView!=null)) {
            
            // Length of the version text, used to split the label into a bold part and a normal
            // part.
            int version_length = scanSetting.getLastPatternVersion().length();
            SpannableString ss = new SpannableString(getResources().getString(R.string.latestversion)
                    + " " + scanSetting.getLastPatternVersion());
            // The bold span covers the label and the space; for a 14-character label and an
            // 8-character version the text is 23 long, so characters 0 to 14 are bold.
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length() - version_length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.NORMAL), ss.length() - version_length,
                    ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
            patternVersionView.setText(ss);
            
            // The saved value is either "0", meaning never updated, or a number of milliseconds
            // since the epoch; any other text would make Long.parseLong throw
            // NumberFormatException.
            String value = scanSetting.getLastUpdateTime();
            String updateDateString = "";
    		if (value.equalsIgnoreCase("0")) {
    			updateDateString = getActivity().getString(R.string.notupdate);
    		} else {
    			updateDateString = DateFormatUtils.formatAbbreviatedDateTime(appContext, new Date(Long.parseLong(value)));
    		}
    		
    		updateDateString = getActivity().getString(R.string.latest_update) + " " + updateDateString;
    		latestUpdateDateView.setText(updateDateString);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Only inflates the layout; the views are looked up later through the activity in
        // initViews.
        View view = inflater.inflate(R.layout.threat_update, container, false);
        return view;
    }

    @Override
    @SuppressLint("ParserError")
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        // Must come before initViews, which reads scanSetting while filling the labels.
        scanSetting = AppPrefs.getInstance(appContext);

        initViews();

        // When the host asks for an update on start, the update button's click handler is run
        // directly, with its scan and conflict checks.
        if (ThreatScannerMain.updateOnStart)
            doUpdateButton.performClick();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as patternVersion and
        // waitingForEngine survive while the views are looked up again.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Clears the shared flag so a later instance does not start out thinking an update is
        // running.
        isUpdating = false;
    }

    @Override
    public void onResume()
    {

        super.onResume();
        Log.d(TAG, "onResume");
        
        // Runs on every resume so the version, date and update progress reflect changes made while
        // the fragment was hidden.
        refreshUpdateStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so update and engine events reach the fragment only when
        // it is visible; onStop undoes it.
        EventBus.getDefault().register(this);
        // The checks run only when PatternUpdater is idle; a running update is left to
        // refreshUpdateStatus in onResume.
        if (PatternUpdater.getInstance().isUpdating() == false) {
            ActionRunner actionRunner = TmmsSuiteConsumerApplication.getInstance().getActionRunner();
            String description = actionRunner.getData(ConfigKeys.PATTERN_VERSION);
            boolean scanEngineStarted = actionRunner.getData(PrefKeys.SCAN_ENGINE_STARTED);
            // A version of "0" with the engine not yet started and no update in progress means the
            // engine is still starting up.
            if ((isUpdating == false) && "0".equals(description) && (scanEngineStarted == false)) {
                Log.d(TAG, "Engine still initializing, show init progress bar");
                showInitProgress();
            } else if (isUpdating == true || waitingForEngine == true) {
                Log.d(TAG, isUpdating ? "No longer updating, hide progress bar" :"Engine initialization finished, hide progress bar");
                resetUpdateViews();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPatternUpdateEvent(ActionWrapper action) {
        Log.d(TAG, "onPatternUpdateEvent: " + action.getAction());
        // On success the labels are refreshed, the result dialog is shown only when the setting
        // fragment's current tab is 1, and the views go idle; any exception is printed and the
        // steps after it are skipped.
        if (action.getAction().equals("com.pelsavio.tmmssuite.update_suc")) {
            SettingFragment settingFrag = (SettingFragment)getFragmentManager()
                    .findFragmentById(R.id.threat_setting_fragment);
            try {
                refreshPatternInfo();
                if(settingFrag.getCurrentTab() == 1) {
                    showUpdateResultDialog();
                }
                resetUpdateViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.getAction().equals("com.pelsavio.tmmssuite.update_start")) {
            // An update started elsewhere also switches this screen to the updating state.
            refreshPatternInfo();
            showUpdatingProgress();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanEngineStarted(StabilityMarker action) {
        Log.d(TAG, "onScanEngineStarted");
        // Acts only when the init progress view is up and no pattern update is running, so a
        // running update keeps its progress view.
        if ((waitingForEngine == true) && (PatternUpdater.getInstance().isUpdating() == false)) {
            try {
                refreshPatternInfo();
                resetUpdateViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Refresh timing label if update timing changed from option dialog
    public void refreshTimingSetting() {
        // Returns without change when called before onActivityCreated has loaded the settings.
        if (scanSetting == null) {
            Log.e(TAG, "refreshOptionSettings, mScanSetting is null");
            return;
        }
        
        timingSetting = scanSetting.getUpdateTiming();
        
        // Hands the new timing to the application before refreshing the label, so the trigger
        // follows the stored choice.
        TmmsSuiteConsumerApplication.getInstance().applyUpdateTrigger(timingSetting);
        
        switch(timingSetting) {
            case 0x00:
                updateOptionLabel.setText(R.string.timing_1);
                break;
            case 0x01:
                updateOptionLabel.setText(R.string.timing_2);
                break;
            case 0x02:
                updateOptionLabel.setText(R.string.timing_3);
                break;
        }
    }
    
    // Refresh interval label if update interval changed from setting dialog.
    public void refreshIntervalSetting() {

        // Same guard as refreshTimingSetting; unlike that method, this one only refreshes the
        // label.
        if (scanSetting == null) {
            Log.e(TAG, "refreshUpdateSettings, mScanSetting is null");
            return;
        }
        
        intervalSetting = scanSetting.getUpdateInterval();
        switch(intervalSetting) {
            case 1:
                scheduleIntervalView.setText(getString(R.string.interval_1));
                break;
            case 7:
                scheduleIntervalView.setText(getString(R.string.interval_2));
                break;
            case 30:
                scheduleIntervalView.setText(getString(R.string.interval_3));
                break;
        }
    }

    /**
     * Static, so it can be called without a fragment instance; it only forwards the request to the
     * PatternUpdater singleton.
     */
    public static void cancelUpdate() {
        PatternUpdater.getInstance().cancelUpdate();
    }
    
    // Disable setting and update controls.
    private void disableControls() {
        // Each setting row is made unclickable and gets a mask drawable on its FrameLayout;
        // enableControls undoes both by clearing the foreground.
        doUpdateButton.setClickable(false);
        autoUpdateBox.setClickable(false);
        autoUpdateLayout.setClickable(false);
        ((FrameLayout)getActivity().findViewById(R.id.fl_autoupdate))
            .setForeground(getResources().getDrawable(R.drawable.img_disable_mask));
        autoScanBox.setClickable(false);
        autoScanLayout.setClickable(false);
        ((FrameLayout)getActivity().findViewById(R.id.fl_autoscan))
            .setForeground(getResources().getDrawable(R.drawable.img_disable_mask));
        updateOptionLayout.setClickable(false);
        ((FrameLayout)getActivity().findViewById(R.id.fl_update_option))
            .setForeground(getResources().getDrawable(R.drawable.img_disable_mask));
        scheduleUpdateLayout.setClickable(false);
        ((FrameLayout)getActivity().findViewById(R.id.fl_schedule_update))
            .setForeground(getResources().getDrawable(R.drawable.img_disable_mask));
    }
    
    // Enable settings and update 
    private void enableControls() {
        // Makes the same views clickable again and removes the masks that disableControls sets.
        doUpdateButton.setClickable(true);
        autoUpdateBox.setClickable(true);
        autoUpdateLayout.setClickable(true);
        ((FrameLayout)getActivity().findViewById(R.id.fl_autoupdate))
            .setForeground(null);
                autoScanBox.setClickable(true);
                autoScanLayout.setClickable(true);
                ((FrameLayout)getActivity().findViewById(R.id.fl_autoscan))
                    .setForeground(null);
                updateOptionLayout.setClickable(true);
                ((FrameLayout)getActivity().findViewById(R.id.fl_update_option))
                    .setForeground(null);
                scheduleUpdateLayout.setClickable(true);
                ((FrameLayout)getActivity().findViewById(R.id.fl_schedule_update))
                    .setForeground(null);
    }

    public void refreshUpdateStatus()
    {
         // Labels are always refreshed, but the progress views are only ever shown here, never
         // hidden; hiding is left to onStart and the result callbacks.
         refreshPatternInfo();

         if (PatternUpdater.getInstance().isUpdating()) {
             Log.d(TAG, "update update is ongoing, show progressbar!");
             showUpdatingProgress();
         }
    }
}
