/*
 * Splash screen that waits one second after each resume and then either shows the license
 * agreement or moves on. prepareEulaCheck picks the delayed task from the "need_show_eula" extra.
 * When it is set, EulaFlow.getMode() chooses between an in-place agreement dialog (mode 0) and
 * WelcomeActivity (mode 1). When it is cleared, the task opens the login screen or the tracked
 * launcher, depending on the stored auth token. Accepting the dialog records acceptance and opens
 * the main entry. Stopping cancels any pending task and finishes the activity.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelsavio.fcm.PushIntents;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import java.util.Date;

import eula.EulaFlow;
import app.prefs2.ScanPrefs;
import app.util2.LinkTouchMethod;
import app.util2.LogTag;

public class LandingPage extends Activity {

    public static final String TAG = LogTag.buildTag(LandingPage.class);
    /**
     * Created in onCreate on the UI thread, so posted tasks run there.
     */
    private Handler handler;

    private LicensePreferences settings;

    /**
     * TextUtils.isEmpty treats both null and "" as no token, which sends the user to login;
     * otherwise the tracked launcher starts with trigger value 1.
     */
    private void launchNextScreen() {
        Intent intent;
        if (TextUtils.isEmpty(LolaManager.getAuthToken())) {
            // No auth ID
            Log.d(TAG, "No ID Token, open au ID login page");
            intent = new Intent(this, LolaLoginActivity.class);
        } else {
            intent = new Intent(this, TrackedLauncher.class);
            intent.putExtra(TrackedLauncher.triggerKey, 1);
        }

        // Push dialog extras from the incoming intent travel on to the next screen.
        PushIntents.copyDialogExtras(getIntent(), intent);
        startActivity(intent);
        finish();
    }

    /**
     * Assigned once in prepareEulaCheck and reused, because removeCallbacks in onStop only cancels
     * the exact instance that was posted.
     */
    private Runnable eulaRunnable;

    private void prepareEulaCheck() {
        setContentView(R.layout.landing_mainui);

        // Defaults to true, so an intent without this extra still shows the agreement.
        if (getIntent().getBooleanExtra("need_show_eula", true)) {
            eulaRunnable = new Runnable() {

                @Override
                public void run() {

                    // A mode other than 0 or 1 does nothing, and the page stays until it is
                    // stopped.
                    if (EulaFlow.getMode() == 0) {
                        // The managed-dialog API calls onCreateDialog with this id the first time
                        // it is shown.
                        showDialog(10020);
                    } else if (EulaFlow.getMode() == 1) {

                        Intent intent = new Intent();
                        intent.setClass(LandingPage.this, WelcomeActivity.class);
                        PushIntents.copyDialogExtras(getIntent(), intent);
                        startActivity(intent);
                        finish();

                    }

                }

            };

        } else {
            eulaRunnable = new Runnable() {

                @Override
                public void run() {
                    launchNextScreen();
                }

            };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes effect because setContentView is only called later, inside prepareEulaCheck.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        handler = new Handler();
        settings = LicensePreferences.getInstance(this);

        prepareEulaCheck();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final LayoutInflater inflater = getLayoutInflater();
        final View view;
        // Only id 10020 produces a dialog; any other id returns null.
        switch (id) {
            case 10020:
                view = inflater.inflate(R.layout.license_agreement, null);

                TextView textView = (TextView) view.findViewById(R.id.link);

                textView.setMovementMethod(LinkTouchMethod.getInstance());

                // The title is formatted with the app name from the SDK's resources.
                final String dialogTitle = getString(R.string.license_agreement, getString(com.pelsavio.mars.marssdk.R.string.app_name));
                return new AlertDialog.Builder(this)
                        .setTitle(dialogTitle).setView(view)
                        .setCancelable(false)
                        .setPositiveButton(R.string.agree,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int taskId) {
                                        dialog.dismiss();
                                        openMainScreen();
                                    }
                                })
                        .setNeutralButton(R.string.decline,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }

                                })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {

                                // Back and search act like decline, dismissing the dialog and
                                // finishing the page. Returning false still lets the default key
                                // handling run.
                                if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                                        || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    finish();
                                }

                                return false;
                            }

                        }).create();
        }
        return null;
    }

    /**
     * Acceptance is written only the first time, and the first-logon time is stored as current
     * epoch milliseconds only while it still holds -1.
     */
    private void openMainScreen() {
        if (!settings.isEulaAccepted()) {
            settings.setEulaAccepted(true);
            if (ScanPrefs.getFirstLogOnTime() == -1)
                ScanPrefs.setFirstLogOnTime((new Date()).getTime());
        }

        startActivity(new Intent(LandingPage.this, TmmsSuiteComMainEntry.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume posts the task again after 1000 ms.
        handler.postDelayed(eulaRunnable, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling first keeps the task from firing after the user leaves; finishing means this
        // page is never returned to.
        handler.removeCallbacks(eulaRunnable);
        finish();
    }
}
