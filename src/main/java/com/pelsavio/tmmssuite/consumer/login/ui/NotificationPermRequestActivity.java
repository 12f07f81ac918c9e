/*
 * Dialog-style activity for Android 13 and later that asks the user to allow notifications.
 * Tapping OK either finishes immediately, when PermissionHelper says not to open settings, or
 * launches the system POST_NOTIFICATIONS request and finishes once the result arrives. okTapped is
 * kept across recreation so that any resume after OK closes the screen.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.util2.LogTag;
import app.util2.PermissionHelper;

@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
public class NotificationPermRequestActivity extends AppCompatActivity {
    private static final String TAG = LogTag.buildTag(NotificationPermRequestActivity.class);

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    private boolean okTapped = false;

    private void setupOkButton() {
        Button ok = (Button) findViewById(R.id.btn_ok);
        ok.setOnClickListener(this::onOkClicked);
    }

    private void onOkClicked(View view) {
        okTapped = true;
        // When the helper returns false, no request is made and the screen just closes.
        if (!PermissionHelper.shouldOpenNotificationSettings(this)) finish();
        else {
            permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }
    }

    private void onPermissionResult(Boolean result) {
        Log.d(TAG, "Notification permission is " + (result ? "Granted" : "Not granted"));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_request_notification_perm);
        setFinishOnTouchOutside(false);

        if (savedInstanceState != null) {
            // Restores the flag after recreation such as rotation; the key must match the one
            // written in onSaveInstanceState.
            okTapped = savedInstanceState.getBoolean("is.ok.tapped");
        }
        setupOkButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume, ok tapped = " + okTapped + ", can pop-up: " + PermissionHelper.shouldOpenNotificationSettings(this));
        // Before OK the screen stays open; after OK, coming back to it, for example from the
        // permission dialog, closes it.
        if (!okTapped) return;
        finish();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is.ok.tapped", okTapped);
    }
}
