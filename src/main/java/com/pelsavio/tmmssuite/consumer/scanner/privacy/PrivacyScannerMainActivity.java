/*
 * Hosts the privacy scanner screen, made of a status fragment and a setting fragment, and
 * implements the option fragment's callback for requesting storage permissions. The fragments are
 * added only on a fresh start. On each resume with storage access, it makes sure every external
 * storage root is monitored for directory size. Dialogs are built by id: one picks a source for
 * adding an approved app and launches the matching activity through a result launcher. Another
 * reports an expired license and closes the screen.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.pelsavio.tmmssuite.antimalware.facility.DirSizeCalcThreadExecutor;
import com.pelsavio.tmmssuite.consumer.appreport.activity.TrackedMenuActivity;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.List;

import app.util2.LogTag;
import app.util2.PermissionHelper;

import app.scan.ScanUtils;

import app.util2.ActivityHelper;

import app.adapter.SnackbarUtil;

public class PrivacyScannerMainActivity extends TrackedMenuActivity implements
        PrivacyOptionFragment.OnStatusChangedListener {
    private static final String LOG_TAG = LogTag.buildTag(PrivacyScannerMainActivity.class);

    /**
     * Registered during field initialisation, which puts it before the activity is started, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::handleActivityResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_main);

        getSupportActionBar().setTitle(R.string.privacyscan_enty);
        menuHelper = new ActivityHelper(this);

        // After recreation the fragment manager restores the fragments itself; adding them again
        // would put duplicates in the containers.
        if (savedInstanceState != null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // status fragment
        PrivacyStatusFragment statusFragment = new PrivacyStatusFragment();
        // PrivacyOptionFragment finds this fragment by the same container id when the realtime
        // switch changes.
        transaction.add(R.id.privacy_status_fragment, statusFragment);

        // setting fragment
        PrivacySettingFragment settingFragment = new PrivacySettingFragment();
        transaction.add(R.id.privacy_setting_fragment, settingFragment);

        transaction.commit();
    }

    private void handleActivityResult(ActivityResult result) {
        // -9999: the selected app could not be added to the approved list
        if (result.getResultCode() == -9999) {
            SnackbarUtil.show(findViewById(android.R.id.content), R.string.privacy_unable_to_add_approve, -1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs on every resume, so monitoring starts once access is granted and the user
        // comes back to the screen.
        if (PermissionHelper.hasStorageAccess(getApplicationContext())) {
            Log.d(LOG_TAG, "onResume: permission granted. startDirSizeMonitor");

            List<String> externalStorageRoots = ScanUtils.getExternalStorageRoots(getApplicationContext());
            for (String externalDir : externalStorageRoots) {
                Log.d(LOG_TAG, "externalDir: " + externalDir);

                // Each root has its own try/catch, so a failure on one root is logged and the
                // remaining roots are still processed.
                try {
                    DirSizeCalcThreadExecutor.getInstance().ensureMonitored(externalDir,
                            false);
                } catch (Exception error) {
                    Log.e(LOG_TAG, "startDirSizeMonitor failed: " + error.getMessage());
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 10: {
                String[] items = {getString(R.string.privacy_scan_history_list),
                        getString(R.string.installed_app_list)};
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.privacy_approval_add_from)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent;
                                // Item 0 opens the history-based picker with AddFrom 1, and item 1
                                // opens the installed-app picker with AddFrom 2; both go through
                                // the launcher so handleActivityResult sees their result codes.
                                switch (which) {
                                    case 0:
                                        intent = new Intent();
                                        intent.setClass(PrivacyScannerMainActivity.this,
                                                PrivacyAddHistoryApprovalActivity.class);
                                        intent.putExtra("AddFrom", 1);
                                        activityResultLauncher.launch(intent);
                                        break;
                                    case 1:
                                        intent = new Intent();
                                        intent.setClass(PrivacyScannerMainActivity.this,
                                                PrivacyAddInstalledApprovalActivity.class);
                                        intent.putExtra("AddFrom", 2);
                                        activityResultLauncher.launch(intent);
                                        break;
                                }
                            }
                        });

                return builder.create();
            }
            case 100: {
                // Not cancelable, so the dialog can be left only through OK, which disables the
                // threat scan modules and finishes the activity.
                Dialog licExpiredDialog = new AlertDialog.Builder(this).
                        setMessage(getResources().getString(R.string.license_expired)).setCancelable(false).
                        setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        LicenseManager.disableThreatScanModules(PrivacyScannerMainActivity.this.getApplicationContext());
                                        dialogInterface.dismiss();
                                        PrivacyScannerMainActivity.this.finish();
                                    }
                                }).create();

                return licExpiredDialog;
            }
            default:
                break;
        }

        return null;
    }

    /**
     * Exposes the activity's showDialog as a public method taking a dialog id.
     */
    public void showDialogById(int id) {
        showDialog(id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    @SuppressLint("NewApi")
    public void requestStoragePermission() {
        // Request code 1; the result reaches onRequestPermissionsResult, which only delegates to
        // super, and the option fragment reads access again on its next resume.
        requestPermissions(PermissionHelper.getStoragePermissions(),
                1);
    }

}
