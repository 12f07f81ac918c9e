/*
 * Application that initialises GlobalConstraints, registers itself for activity lifecycle
 * callbacks, and seeds the dispatcher with the app context, an action registry and a FOREGROUND
 * flag. Resume sets FOREGROUND true and pause sets it false. The callbacks also track one pending
 * login screen: a resumed login-tab activity is remembered, and when a later resumed activity is
 * neither a login tab nor an OIDC BaseActivity, the remembered one is finished and forgotten.
 * Destroying the remembered activity also forgets it.
 */
package com.pelsavio.tmmssuite;

import app.match.ConfigKeys;
import app.match.Splitter;

import constraints.GlobalConstraints;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanretix.android.lola.client.oidc.BaseActivity;
import com.lanretix.android.lola.client.oidc.OidcCustomTabsActivity;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.velrovo.LolaBlankActivity;

import app.util2.LogTag;

public class TmmsSuiteApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = LogTag.buildTag(TmmsSuiteApplication.class);

    /**
     * Holds at most one login screen; it is replaced by each newly resumed login-tab activity and
     * cleared on its finish or destruction.
     */
    private Activity pendingLoginActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalConstraints.init(getApplicationContext());

        registerActivityLifecycleCallbacks(this);
        registerDefaults();
    }

    private void registerDefaults() {
        getDispatcher().put(ConfigKeys.APP_CONTEXT, getApplicationContext());
        getDispatcher().put(ConfigKeys.ACTION_REGISTRY, getActionRegistry());
        // FOREGROUND stays false until some activity resumes.
        getDispatcher().put(ConfigKeys.FOREGROUND, false);
    }

    private boolean isLoginTabActivity(@androidx.annotation.NonNull Activity activity) {
        // login screens that are kept so they can be finished later
        return activity instanceof OidcCustomTabsActivity || activity instanceof LolaBlankActivity;
    }

    /**
     * isLoginTabActivity is tested first in onActivityResumed, so an activity matching both checks
     * is treated as a login tab.
     */
    private boolean isOidcActivity(@androidx.annotation.NonNull Activity activity) {
        return activity instanceof BaseActivity;
    }


    @Override
    protected Splitter getActionRegistry() {
        // Registered under ACTION_REGISTRY; it returns an empty array for any input.
        return new Splitter() {
            @Override
            public String[] split(String raw) {
                return new String[0];
            }
        };
    }

    @Override
    public void onActivityCreated(@androidx.annotation.NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(@androidx.annotation.NonNull Activity activity) {
        Log.d(TAG, activity.getClass().getSimpleName() + " destroyed");
        // Compared by reference. Clearing the field stops the application holding a destroyed
        // activity.
        if (activity == pendingLoginActivity) {
            // see "onActivityResumed"
            Log.d(TAG, "au ID login screen finished");
            pendingLoginActivity = null;
        }
    }

    @Override
    public void onActivityPaused(@androidx.annotation.NonNull Activity activity) {
        Log.d(TAG, activity.getClass().getSimpleName() + " paused");
        // During a switch between screens, FOREGROUND is briefly false between one activity's
        // pause and the next one's resume.
        getDispatcher().put(ConfigKeys.FOREGROUND, false);
    }

    @Override
    public void onActivityResumed(@androidx.annotation.NonNull Activity activity) {
        Log.d(TAG, activity.getClass().getSimpleName() + " resumed");
        getDispatcher().put(ConfigKeys.FOREGROUND, true);
        if (isLoginTabActivity(activity)) {
            // remember the login screen so it can be finished later
            pendingLoginActivity = activity;
        } else if (isOidcActivity(activity)) {
            // OIDC screens leave the pending login screen untouched
        } else if (pendingLoginActivity != null) {
            // another screen came to front: finish the pending login screen
            if (!pendingLoginActivity.isFinishing()) {
                try {
                    Log.d(TAG, "Force finish ongoing au id Login");
                    pendingLoginActivity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The field is cleared even when the activity was already finishing or finish threw.
            pendingLoginActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(@androidx.annotation.NonNull Activity activity, @androidx.annotation.NonNull Bundle outState) {

    }

    @Override
    public void onActivityStarted(@androidx.annotation.NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@androidx.annotation.NonNull Activity activity) {

    }
}
