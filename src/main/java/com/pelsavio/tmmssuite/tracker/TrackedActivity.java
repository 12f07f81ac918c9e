package com.pelsavio.tmmssuite.tracker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the app's screens: each time a screen comes to the front it is reported to analytics
 * as a screen view under its class name.
 */
public class TrackedActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getName());
        FirebaseAnalytics.getInstance(getApplicationContext())
                .logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
