/*
 * A main-entry activity that restarts itself on a configuration change instead of adapting in
 * place. onConfigurationChanged packs several fields inherited from the base activity into a
 * bundle under "key.saved.params", then finishes and relaunches itself with the same intent. On
 * the next onCreate that bundle is passed to the base class as its saved state.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.util2.LogTag;

public class MultiWindowSupportMainEntry extends TmmsSuiteComMainEntry {
    private static final String logTag = LogTag.buildTag(MultiWindowSupportMainEntry.class);

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    @SuppressLint("ChromeOsOnConfigurationChanged")
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(logTag, String.format("onConfigurationChanged(): Restart for %s", isInMultiWindowMode() ? "multi window" : "screen rotation or other reason"));

        Intent launchIntent = this.getIntent();
        // The old bundle is removed before the new one is built, so the intent never carries a
        // stale copy from an earlier restart.
        launchIntent.removeExtra("key.saved.params");
        Bundle paramsBundle = new Bundle();
        paramsBundle.putBoolean("is_show_action", showAction);
        paramsBundle.putInt("ft_last_error_code", freeTrialErrorCode);
        paramsBundle.putInt("smartpass_last_auth_code", smartPassAuthCode);
        paramsBundle.putString("smartpass_last_error_code_string", robinErrorCode);
        paramsBundle.putString("smartpass_last_error_message", robinErrorSubcode);

        launchIntent.putExtra("key.saved.params", paramsBundle);
        // The activity finishes and then starts a new instance with the same intent, which now
        // carries the fresh bundle.
        MultiWindowSupportMainEntry.this.finish();
        MultiWindowSupportMainEntry.this.startActivity(launchIntent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate()");

        // This is set before super.onCreate, so it is already true while the base class creates
        // the activity.
        inMultiWindowMode = true;

        Bundle bundle = null;
        // Real saved state takes priority. The intent bundle is used only on a fresh start, and if
        // there is neither, the base class receives null.
        if (savedInstanceState == null) {
            Bundle launchParams = getIntent().getBundleExtra("key.saved.params");
            if (launchParams != null) {
                bundle = getIntent().getBundleExtra("key.saved.params");
            } else {
                bundle = savedInstanceState;
            }
        } else {
            bundle = savedInstanceState;
        }
        super.onCreate(bundle);
    }

}
