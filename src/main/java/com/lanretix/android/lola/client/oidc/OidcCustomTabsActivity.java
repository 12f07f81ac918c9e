/*
 * Opens the OIDC authentication page in a Custom Tab and stays behind it to learn how the flow
 * ends. onCreate reads the URL extra and calls openAuthenticationPage. That method either launches
 * the tab directly or, when OidcManager has a foreground callback registered, first binds the tab
 * service so a session callback can report the tab as shown or hidden. The redirect comes back
 * through onNewIntent, which either reopens a retry URL or hands the URI to finishAuthentication.
 * A resume with no such intent in between is read through ResumeState as the user leaving the tab,
 * and it cancels. Every ending reports to OidcManager on a new thread and calls finishTask, which
 * unbinds the service and resets the fields.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import logging.LogUtil2;
import result.ConnectionMode;

public class OidcCustomTabsActivity extends BaseActivity {

    /**
     * Client, session, builder and connection live only from binding in openAuthenticationPage
     * until finishTask nulls them all. onDestroy unbinds the connection if it is still set.
     */
    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;
    private CustomTabsIntent.Builder customTabsIntentBuilder;
    private CustomTabsServiceConnection customTabsConnection;

    /**
     * Stays true until the first onCustomTabsServiceConnected of a binding handles it, so a
     * repeated connect callback does not start a second session or launch. It is reset to true
     * when rebinding and in finishTask.
     */
    private boolean awaitingServiceConnect = true;

    /**
     * Takes one of two paths, chosen by isOnForegroundCallbackRegistered. On success it returns
     * with the activity still open under the tab. On any failure it reports to OidcManager and
     * finishes.
     */
    private void openAuthenticationPage(String url, Activity activity) {
        LogUtil2.logEntry("");
        if(OidcManager.getInstance().isOnForegroundCallbackRegistered() == false){
            LogUtil2.logInfo("skip CustomTabsServiceConnection");
            // Launches with a null builder, so no navigation callbacks come back on this path.
            if(CustomTabsLauncher.launchCustomTab(url, activity, null) == false) {
                // The manager call runs on a new thread, so finishTask follows at once without
                // waiting for it.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OidcManager.getInstance().lunchCustomTabsFailed();
                    }
                });
                t.start();
                finishTask();
            }
        }else {
            // A connection left from an earlier call, such as a retry from onNewIntent, is unbound
            // first and the guard is re-armed, so the new binding's connect callback is handled.
            if(customTabsConnection != null) {
                unbindService(customTabsConnection);
                awaitingServiceConnect = true;
            }
            // The assignment inside the call keeps the connection so that finishTask and onDestroy
            // can unbind it. A false return means binding did not start and is reported as
            // ConfigOnForegroundCallbackFailed. Otherwise the work continues later in
            // onCustomTabsServiceConnected.
            if (CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", customTabsConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
                    LogUtil2.logEntry("");

                    if (awaitingServiceConnect) {
                        awaitingServiceConnect = false;

                        customTabsClient = client;
                        // Passes zero flags, and the result is not used.
                        customTabsClient.warmup(0);
                        customTabsIntentBuilder = new CustomTabsIntent.Builder();

                        // newSession may return null; that case is handled below as
                        // ConfigOnForegroundCallbackFailed.
                        customTabsSession = customTabsClient.newSession(new CustomTabsCallback() {
                            @Override
                            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                                LogUtil2.logEntry("");
                                switch (navigationEvent) {
                                    case TAB_SHOWN:
                                        LogUtil2.logInfo("TAB_SHOWN");
                                        LogUtil2.logWarning("CustomTabs SHOWN");
                                        OidcManager.getInstance().onForegroundChange(true);
                                        break;
                                    case TAB_HIDDEN:
                                        LogUtil2.logInfo("TAB_HIDDEN");
                                        LogUtil2.logWarning("CustomTabs HIDDEN");
                                        OidcManager.getInstance().onForegroundChange(false);
                                        break;
                                    default:
                                        break;
                                }
                                LogUtil2.logExit("");
                            }

                        });
                        try {
                            if(customTabsSession == null){
                                LogUtil2.logError("mCustomTabsSession is null");
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        OidcManager.getInstance().ConfigOnForegroundCallbackFailed();
                                    }
                                });
                                t.start();
                                finishTask();
                                LogUtil2.logExit("");
                                return;
                            }
                            // The session must be attached before the launch so that navigation
                            // events from this tab reach the callback above.
                            customTabsIntentBuilder.setSession(customTabsSession);
                            if (CustomTabsLauncher.launchCustomTab(url, activity, customTabsIntentBuilder) == false) {
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        OidcManager.getInstance().lunchCustomTabsFailed();
                                    }
                                });
                                t.start();
                                finishTask();
                                LogUtil2.logExit("");
                                return;
                            }
                        }catch (NullPointerException e){
                            LogUtil2.logError("catch NullPointerException on setSession");
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    OidcManager.getInstance().ConfigOnForegroundCallbackFailed();
                                }
                            });
                            t.start();
                            finishTask();
                        }
                    }
                    LogUtil2.logExit("");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    LogUtil2.logEntry("");
                    customTabsClient = null;
                    LogUtil2.logError("onServiceDisconnected");
                    OidcManager.getInstance().onForegroundChange(false);
                    LogUtil2.logExit("");
                }
            })== false) {
                LogUtil2.logError("bindCustomTabsService failed");
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OidcManager.getInstance().ConfigOnForegroundCallbackFailed();
                    }
                });
                t.start();
                finishTask();
            }
        }
        LogUtil2.logExit("");
    }

    /**
     * Nulls the connection after unbinding so that onDestroy does not unbind it a second time,
     * which would throw IllegalArgumentException.
     */
    @Override
    protected void finishTask(){
        if(customTabsConnection != null) {
            unbindService(customTabsConnection);
            customTabsConnection = null;
        }
        customTabsClient = null;
        customTabsSession = null;
        customTabsIntentBuilder = null;
        awaitingServiceConnect =  true;
        super.finishTask();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only if finishTask has not already done so.
        if(customTabsConnection != null) {
            unbindService(customTabsConnection);
            customTabsConnection = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil2.logEntry("");
        LogUtil2.logWarning("OidcCustomTabsActivity onCreate");

        // A recreated instance does not reopen the page. Later onNewIntent and onResume calls
        // still act on OidcManager's ResumeState.
        if(savedInstanceState != null){
            LogUtil2.logExit("savedInstanceState != null");
            return;
        }
        Intent intent = getIntent();
        OidcManager.AuthenticationState authenticationState;
        // The state is read under OidcManager's lock, then tested outside it.
        synchronized (OidcManager.getInstance().mLockAuthenticationState) {
            authenticationState = OidcManager.getInstance().getAuthenticationState();
        }
        // The finish extra arrives from the receive activities' forwarding. Seeing it in onCreate
        // means no running instance took the redirect through onNewIntent, so the flow is reported
        // as a failed launch instead of reopening.
        if(OidcManager.AuthenticationState.CANCELING == authenticationState
                || intent.getBooleanExtra("com.lanretix.android.lola.oidcCustomTabsFinish", false)){
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().lunchCustomTabsFailed();
                }
            });
            t.start();
            finishTask();
        }else {
            String url = intent.getStringExtra("com.lanretix.android.lola.oidcAuthenticationUrl");
            openAuthenticationPage(url, this);
            LogUtil2.logExit("");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogUtil2.logEntry("");
        LogUtil2.logWarning("OidcCustomTabsActivity onNewIntent");

        if (OidcManager.getInstance().isRetryRequired(intent.getData())) {
            OidcAuthSession.AuthUrlResult retryResult = OidcManager.getInstance().getOidcAuthzAuReqRetryUrl(intent.getData());

            // Only a SUCCESS status code reopens the page; any other status goes to retryFailed
            // along with that status.
            if (retryResult.status.getCode() == ConnectionMode.SUCCESS.getCode()) {
                // Resetting to INIT makes the onResume that follows this call move to WAIT_CANCEL
                // instead of cancelling.
                OidcManager.getInstance().setResumeState(OidcManager.ResumeState.INIT);
                openAuthenticationPage(retryResult.url, this);
                // Zero animations, so the switch back to the tab shows no transition.
                overridePendingTransition(0, 0);
            } else {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OidcManager.getInstance().retryFailed(retryResult.status);
                        LogUtil2.logError("retry Url is inValid.");
                    }
                });
                t.start();
                finishTask();
            }
        }else{
            // Any redirect that needs no retry ends the flow, and finishAuthentication receives
            // the URI on a new thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().finishAuthentication(intent.getData());
                }
            });
            t.start();
            finishTask();
        }
        LogUtil2.logExit("");
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil2.logEntry("");
        LogUtil2.logWarning("OidcCustomTabsActivity onResume");

        // Below R the status bar is hidden with the system UI flag; from R on the insets
        // controller hides it, and that controller can be null before the window is attached.
        View decorView = getWindow().getDecorView();
        if(decorView != null){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }else{
                WindowInsetsController insetsController = decorView.getWindowInsetsController();
                if(insetsController != null){
                    insetsController.hide(WindowInsets.Type.statusBars());
                }
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.hide();
        }

        // The first resume after a launch finds INIT and moves to WAIT_CANCEL. Any later resume
        // with no redirect in between finds another state, meaning the user came back from the
        // tab, so it cancels and resets to INIT. Example: launch, resume (INIT to WAIT_CANCEL),
        // tab closed, resume (WAIT_CANCEL), cancelAuthentication.
        if(OidcManager.getInstance().getResumeState()
                .equals(OidcManager.ResumeState.INIT)) {
            LogUtil2.logInfo("ResumeState=INIT");
            OidcManager.getInstance().setResumeState(OidcManager.ResumeState.WAIT_CANCEL);
        }else{
            LogUtil2.logInfo("ResumeState=WAIT_CANCEL");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().cancelAuthentication();
                }
            });
            t.start();
            OidcManager.getInstance().setResumeState(OidcManager.ResumeState.INIT);
            finishTask();
        }

        LogUtil2.logExit("");
    }
}
