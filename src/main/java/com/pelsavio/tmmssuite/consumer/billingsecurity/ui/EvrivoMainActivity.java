/*
 * Hosts the EvriVo status switch and the tabbed config as two fragments and relays the status
 * fragment's callbacks. onCreate sets the layout and creates or reuses both fragments. It then
 * shows a progress dialog unless the stored EVRIVO_KEY entry equals requiredStatus and debug mode
 * is on. A status change refreshes the current config tab and calls
 * SendAppUsagesWork.sendBaseInfo, while a permission request opens the permission screen with
 * auto-close set.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.analytics.UserPropertyBuilder;
import app.shortcut.ProgressDialogHelper;

import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.tmmssuite.background.work.SendAppUsagesWork;
import com.pelsavio.tmmssuite.consumer.appreport.activity.TrackedMenuActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.PermissionRequestActivity;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import resources.PrefKeys;

import app.util2.LogTag;

import app.util2.ActivityHelper;

public class EvrivoMainActivity extends TrackedMenuActivity implements EvrivoStatusFragment.StatusListener {

    private static final String logTag = LogTag.buildTag(EvrivoMainActivity.class);
    /**
     * A EVRIVO_KEY entry value other than this keeps the progress dialog showing in onCreate.
     */
    public static int requiredStatus = 2;

    private EvrivoStatusFragment statusFragment;
    private EvrivoConfigFragment configFragment;

    private void setupFragments() {

        // Looking up by container id first reuses a fragment the manager already holds, such as
        // one kept across recreation, instead of adding a second copy.
        if (statusFragment == null) {
            statusFragment = (EvrivoStatusFragment) getSupportFragmentManager().findFragmentById(R.id.evrivo_status_fragment);
            if (statusFragment == null) {
                statusFragment = EvrivoStatusFragment.newInstance();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.evrivo_status_fragment, statusFragment)
                        .commit();
            }
        }

        if (configFragment == null) {
            configFragment = (EvrivoConfigFragment) getSupportFragmentManager().findFragmentById(R.id.evrivo_config_fragment);
            if (configFragment == null) {
                configFragment = EvrivoConfigFragment.newInstance();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.evrivo_config_fragment, configFragment)
                        .commit();
            }
        }
    }

    public void showProtectionSetup() {

        ProgressDialogHelper.dismissProgressDialog();

    }

    @Override
    public void requestPermission() {
        Intent intent = new Intent(this, PermissionRequestActivity.class);
        intent.putExtra("KEY_AUTO_CLOSE", true);
        intent.putExtra("KEY_FROM", "from_pay_guard_toggle");
        intent.putExtra("KEY_REQUEST_TITLE", getString(R.string.request_permissions_message_for_wifi_safety));
        startActivity(intent);
    }

    @Override
    public void onStatusChanged() {
        Log.d(logTag, "Evrivo Status Changed");
        // Depends on setupFragments having assigned configFragment during onCreate.
        configFragment.onEvrivoStatusChanged();
        Log.d(logTag, "Send base info on evrivo status change");
        SendAppUsagesWork.sendBaseInfo(this);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        Log.d(logTag, "onCreate");

        // set layout before retrieving instance
        setContentView(R.layout.evrivo_main);
        getSupportActionBar().setTitle(R.string.premium_evrivo);
        menuHelper = new ActivityHelper(this);

        setupFragments();

        // The dialog is skipped only when both conditions hold, the entry equals requiredStatus
        // and debug mode is on. If either one fails, the dialog is shown.
        if (BaseApplication.getInstance().getDispatcher().getEntry(PrefKeys.EVRIVO_KEY).intValue() != requiredStatus
                || !Utility.isDebugMode()) {

            ProgressDialogHelper.showProgressDialog(this, true);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(logTag, "onDestroy");
        UserPropertyBuilder.trackUserProperties(this);
    }
}
