/*
 * Entry activity that routes the user on launch. It first diverts to the unrecoverable-error
 * screen if that flag is set, then aborts with TmmsUnrecoverableError if the native libraries fail
 * to load. When the EULA is not yet accepted it opens the landing page with the agreement.
 * Otherwise the first launch in the process opens the landing page without it, and later launches
 * go to login or the launcher depending on the auth token. After routing it still sends device
 * info through NetworkJobManager and initializes ScanPrefs.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelsavio.fcm.PushIntents;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.error.TmmsUnrecoverableError;
import com.pelsavio.tmmssuite.error.UnrecoverableErrorActivity;
import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import java.nio.charset.StandardCharsets;

import app.prefs2.ScanPrefs;
import app.util2.GuidManager;
import app.util2.LocaleMap;
import app.util2.LogTag;
import app.util2.NativeLibLoader;

public class Login extends TrackedActivity {

    private static final String TAG = LogTag.buildTag(Login.class);
    /**
     * Static, so it resets only when the process restarts; within one process only the first
     * accepted-EULA launch goes through the landing page.
     */
    private static boolean firstLaunch = true;

    NetworkJobManager networkJobManager;

    private void openLandingPage(boolean needShowEula) {
        Intent intent = new Intent();
        intent.setClass(Login.this, LandingPage.class);
        intent.putExtra("need_show_eula", needShowEula);

        PushIntents.copyDialogExtras(getIntent(), intent);

        startActivity(intent);

        finish();
    }

    private void launchLoginOrLauncher() {
        Intent intent;
        if (TextUtils.isEmpty(LolaManager.getAuthToken())) {
            // No auth token
            Log.d(TAG, "No ID Token, open au ID login page");
            intent = new Intent(this, LolaLoginActivity.class);
            // If a login activity already sits in the task, the activities above it are cleared
            // rather than a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(this, TrackedLauncher.class);
            intent.putExtra(TrackedLauncher.triggerKey, 1);
        }
        PushIntents.copyDialogExtras(getIntent(), intent);

        startActivity(intent);
        finish();
    }

    /**
     * Returns false and saves nothing when no GUID is available; otherwise saves the GUID, the
     * mapped locale and the device model.
     */
    private boolean sendDeviceInfo() {

        //get Guid
        GuidManager.init(this);
        String guid = GuidManager.getGuid();

        if (guid == null) {
            Log.e(TAG, "can not get guid");
            showToast(R.string.can_not_get_guid, Toast.LENGTH_LONG);
            return false;
        }

        // Locale.toString gives a form such as "ja_JP", which LocaleMap.resolveLocale maps to the
        // value that is saved.
        String locale = getResources().getConfiguration().locale.toString();
        String maplocale = LocaleMap.resolveLocale(locale);

        String model = Build.MODEL;
        String modelUtf8 = model != null ? new String(model.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8) : null;

        networkJobManager.saveAccount(guid, maplocale, modelUtf8 != null ? modelUtf8 : model);

        Log.d(TAG, "locale:" + locale + ", maplocale:" + maplocale + ", model:" + modelUtf8);
        return true;
    }

    private void showToast(int msgId, int length) {
        // Uses the application context, so the toast can outlive this activity, which finishes
        // right after a failure.
        final Context ctx = getApplicationContext();
        final Toast t = Toast.makeText(ctx, getString(msgId), length);
        t.show();
    }


    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        Log.d(TAG, "onCreate");

        // True when the launch came from recents or history, where the launched-from-history flag
        // is set.
        TmmsSuiteComMainEntry.fcmDialogShown = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

        // Checked before the native libraries load, so a stored error always wins.
        if (ScanPrefs.isTmmsUnrecoverableError()) {
            Intent i = new Intent(getApplicationContext(), UnrecoverableErrorActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        // Throwing here ends onCreate before any screen is started.
        if (!NativeLibLoader.loadLibraries()) {
            // do not allow user to use app if native library is not loaded
            throw new TmmsUnrecoverableError("Failed to load native library");
        }

        boolean needAcceptEula = !LicensePreferences.getInstance(this).isEulaAccepted();
        if (needAcceptEula) {
            openLandingPage(true);
        } else {
            if (firstLaunch) {
                firstLaunch = false;
                openLandingPage(false);
            } else {
                launchLoginOrLauncher();
            }
        }

        // Runs after routing has already called finish, so a missing manager or failed device info
        // only skips the save and ScanPrefs.init.
        networkJobManager = NetworkJobManager.getInstance(this);
        if (networkJobManager == null || !sendDeviceInfo()) {
            finish();
            return;
        }

        ScanPrefs.init(getApplicationContext());
    }
}
