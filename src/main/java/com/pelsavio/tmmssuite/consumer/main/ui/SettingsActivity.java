/*
 * Hosts SettingsFragment and runs debug log collection and upload by sending explicit broadcasts,
 * then shows the results. A static CallbackHandler is registered with
 * LogCollectionCallbackReceiver in onCreate and receives the result messages. It clears
 * debugLogPending and forwards each message through a weak reference to the current activity, or,
 * when no activity is attached, saves a received token to HistoryDatabase. The fragment calls
 * onLogStateChanged, which stops collection and asks to send the log if collecting is on, or
 * otherwise asks to start collecting. onResume and onPause set SETTINGS_IN_FOREGROUND, and
 * handleResult reads it to decide whether a token is shown in a dialog or only saved.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.IntentComponentResolver;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver;
import resources.PrefKeys;
import support.tool.LogFileCollector;
import loghistory.HistoryDatabase;
import app.prefs2.ScanPrefs;
import supportlog.IntentExtras;
import app.util2.LogTag;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SettingsActivity extends AppCompatActivity implements SettingsFragment.LogStateListener {
    private static final String TAG = LogTag.buildTag(SettingsActivity.class);
    /**
     * A single static instance outlives any one activity, so the receiver keeps one handler while
     * activities come and go through the weak reference.
     */
    private static final CallbackHandler callbackHandler = new CallbackHandler();
    /**
     * Bundle key used to pass the token into dialog 1011.
     */
    private final String tokenKey = "token";
    /**
     * Set by startLogCollection, stopLogCollection and setLogCollecting; onLogStateChanged reads
     * it to pick which confirmation dialog to show.
     */
    public static boolean logCollecting = false;
    /**
     * Set to true when the user confirms sending in dialog 1012, and cleared by any of the six
     * result codes or by OK on the token dialog.
     */
    public static boolean debugLogPending = false;
    private ProgressBar sendingBar;

    private static class CallbackHandler extends Handler {
        private static final String TAG = LogTag.buildTag(CallbackHandler.class);
        /**
         * Weak, so a finished activity can still be collected; onDestroy replaces it with a
         * reference to null instead of setting the field to null.
         */
        private static WeakReference<SettingsActivity> callbackActivity = null;

        public static synchronized void setCallbackActivity(SettingsActivity callbackActivity2) {
            Log.d(TAG, "setCallBackActivity:" + callbackActivity2);
            // Even a null argument is wrapped, so get() returns null and the field itself stays
            // non-null.
            callbackActivity = new WeakReference<>(callbackActivity2);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: " + msg.toString());
            // The pending flag is cleared for each of the six result codes, whether or not an
            // activity is attached.
            switch (msg.what) {
                case 36864:
                case 36865:
                case 36866:
                case 36867:
                case 36868:
                case 36869:
                    setDebugLogPending(false);
                    break;
                default:
                    break;
            }
            // With an attached activity, the whole UI reaction goes to handleResult; without one,
            // only a token message is kept and the rest are just logged.
            if (callbackActivity.get() != null) {
                callbackActivity.get().handleResult(msg);
            }
            else {
                Log.d(TAG, "callBackHandler is null save token to DB directly");

                // 36865: token received
                if (msg.what == 36865) {
                    Log.d(TAG, "save token to DB directly");
                    // The row's time is the current time in milliseconds.
                    saveHistoryRow(msg.getData().getString("CALLBACK_BUNDLE_TOKEN_KEY"), new Date().getTime());
                }
            }
        }

        /**
         * Uses the application instance, so it works with no activity alive; any exception is
         * printed and dropped.
         */
        private void saveHistoryRow(String token, long tokenTime)
        {
            try {
                long result = HistoryDatabase.getInstance(TmmsSuiteConsumerApplication.getInstance()).addTokenRow(token, tokenTime);
                Log.d(TAG,"Add row:"+result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returned as a raw WeakReference so onDestroy can check whether it is still the
         * registered activity.
         */
        static WeakReference getCallbackActivity(){
            return callbackActivity;
        }
    }

    /**
     * Used when the settings screen is not in the foreground: the token is written to the history
     * with the current time and no dialog.
     */
    private void saveTokenRow(String token){
        Bundle bundle = new Bundle();
        bundle.putString(tokenKey, token);

        Date date = new Date();
        long tokenTime = date.getTime();
        long result = HistoryDatabase.getInstance(getApplicationContext()).addTokenRow(token, tokenTime);
        Log.d(TAG, "Add log hostory row:" + result + "," + token+ "," + tokenTime);
    }

    private void handleResult(Message msg) {
        // The failure codes leave this true so the fragment refreshes its send-log state; the
        // token and unknown codes set it false.
        boolean needToChangeSendLog = true;
        switch (msg.what) {
            // token received
            case 36865:
                String token = getBundleString(msg, "CALLBACK_BUNDLE_TOKEN_KEY");
                // SETTINGS_IN_FOREGROUND is true between onResume and onPause. Both branches add a
                // token row, since showTokenDialog also writes one.
                if(BaseApplication.getInstance().getDispatcher().get(PrefKeys.SETTINGS_IN_FOREGROUND).booleanValue())
                    showTokenDialog(token);
                else
                    saveTokenRow(token);
                // For a token, the fragment is updated only when the user presses OK in the token
                // dialog.
                needToChangeSendLog = false;
                break;
            // sending failed
            case 36864:
            case 36866:
            case 36867:
            case 36868:
                // Called to dismiss the sending progress dialog 1010; the text it returns is only
                // logged.
                getBundleString(msg, "CALLBACK_BUNDLE_RESULT_KEY");
                Toast.makeText(this, getString(R.string.normal_error),
                        Toast.LENGTH_LONG).show();
                break;
            // network error
            case 36869:
                getBundleString(msg, "CALLBACK_BUNDLE_RESULT_KEY");
                Toast.makeText(this, getString(R.string.network_error),
                        Toast.LENGTH_LONG).show();
                break;
            default:
                needToChangeSendLog = false;
                break;
        }

        if (needToChangeSendLog) {
            SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.settings_fragment_container);
            if (fragment != null) {
                fragment.onSendLogStateChanged();
            }
        }
    }

    private void startLogCollection() {
        // The flag is set even when no component answers the action.
        logCollecting = true;

        // Sends one explicit broadcast per component that resolves for the action, each tagged
        // "General".
        for (ComponentName componentName : IntentComponentResolver.getComponentsForAction("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK")) {
            Intent logCollectIntent = new Intent("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK");
            logCollectIntent.setComponent(componentName);
            logCollectIntent.putExtra(IntentExtras.LOG_COLLECT_TAG, "General");
            sendBroadcast(logCollectIntent);
        }
    }

    public static void setLogCollecting(boolean collecting) {
        SettingsActivity.logCollecting = collecting;
    }

    public static void setDebugLogPending(boolean pending) {
        SettingsActivity.debugLogPending = pending;
    }

    private void showTokenDialog(String token) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(tokenKey, token);

            // 1011: token dialog, built anew so that it shows this token
            removeDialog(1011);
            showDialog(1011, bundle);

            final Date now = new Date();
            final long tokenTime = now.getTime();
            final long result = HistoryDatabase.getInstance(getApplicationContext()).addTokenRow(token, tokenTime);
            Log.d(TAG, "Add log hostory row:" + result + "," + token+ "," + tokenTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendFileToCtis() {
        // Same per-component broadcast pattern as startLogCollection, for the send-file action.
        for (ComponentName componentName : IntentComponentResolver.getComponentsForAction("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")) {
            Intent sendFileToCtisIntent = new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK");
            sendFileToCtisIntent.setComponent(componentName);
            sendFileToCtisIntent.putExtra(IntentExtras.LOG_COLLECT_TAG, "General");
            sendBroadcast(sendFileToCtisIntent);
        }
    }

    public String getBundleString(Message msg, String key) {
        try {
            // 1010: sending progress dialog
            dismissDialog(1010);
        } catch (Exception e) {
        }
        // Returns "" when msg is null; otherwise it returns whatever the data holds under key,
        // which may be null.
        String resultText = "";
        if (msg != null) {
            resultText = (String) msg.getData().get(key);
            if (resultText != null && !resultText.equals("")) {
                Log.d(TAG, "get result is: " + resultText);
            }
        }
        return resultText;
    }

    public void stopLogCollection() {
        // The flag is cleared before the stop broadcasts go out.
        logCollecting = false;
        for (ComponentName componentName : IntentComponentResolver.getComponentsForAction("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK")) {
            Intent stopLogCollectIntent = new Intent("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK");
            stopLogCollectIntent.setComponent(componentName);
            stopLogCollectIntent.putExtra(IntentExtras.LOG_COLLECT_TAG, "General");
            sendBroadcast(stopLogCollectIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tmms_settings);
        getSupportActionBar().setTitle(R.string.menu_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ico_action_bar_tball);

        ScanPrefs.init(SettingsActivity.this);

        // Each new instance registers itself and hands the shared handler to the receiver, so
        // results go to the newest activity.
        CallbackHandler.setCallbackActivity(this);
        LogCollectionCallbackReceiver.setCallbackHandler(callbackHandler);
        // Only on first creation; after a recreation the FragmentManager restores the fragment,
        // and replacing it would discard that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings_fragment_container, SettingsFragment.newInstance())
                            .commit();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog = null;
        switch (id) {
        // sending progress
        case 1010:
            LayoutInflater inflater = getLayoutInflater();
            View progressBarView = inflater.inflate(R.layout.send_log_dialog, null);
            // Reassigned each time dialog 1010 is built.
            sendingBar = (ProgressBar) progressBarView.findViewById(R.id.sending_bar);
            sendingBar.setIndeterminate(true);

            // Not cancellable, so Back does not close it; the button only dismisses the dialog and
            // nothing else is stopped here.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.sending_log_title))
                    .setView(progressBarView)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.sending_alert_button_message),  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            break;
        // token dialog
        case 1011:
            // The token comes from the bundle only when the dialog is built, which is why
            // showTokenDialog calls removeDialog first.
            String token = (bundle != null)? bundle.getString(tokenKey) : "";
            inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.show_log_token_dialog, null);
            TextView tokenMsg = (TextView) dialogView.findViewById(R.id.send_log_token);
            TextView tokenText = (TextView) dialogView.findViewById(R.id.send_log_token_text);
            tokenMsg.setText(getString(R.string.token_alert_dialog_token_msg) + " " + token);
            tokenText.setText(getString(R.string.token_alert_dialog_message));
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.token_alert_dialog_title))
                    .setView(dialogView)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // OK re-enables log sending in the fragment and ends the pending
                                // state.
                                public void onClick(DialogInterface dialog, int which) {
                                    SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                                            .findFragmentById(R.id.settings_fragment_container);
                                    if (fragment != null) {
                                        fragment.enableSendLog();
                                    }
                                    setDebugLogPending(false);
                                    dialog.dismiss();
                                }
                            });
            dialog = builder.create();
            break;
        // confirm sending the debug log
        case 1012:
            // On OK, the fragment's send button is disabled, pending is set, the progress dialog
            // is shown and the send broadcast goes out, in that order; any exception is printed
            // and dropped.
            builder = new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(getString(R.string.send_debug_log_alert_dialog_title))
                    .setMessage(getString(R.string.send_debug_log_alert_dialog_message))
                    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                                        .findFragmentById(R.id.settings_fragment_container);
                                if (fragment != null) {
                                    fragment.disableSendLog();
                                }
                                setDebugLogPending(true);
                                showDialog(1010);
                                sendFileToCtis();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LogFileCollector logFileCollector = new LogFileCollector(SettingsActivity.this);
                            // Cancel and Back both record status 100 through a new
                            // LogFileCollector, so declining either way has the same effect.
                            logFileCollector.setStatus(100);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            LogFileCollector logFileCollector = new LogFileCollector(SettingsActivity.this);
                            logFileCollector.setStatus(100);
                        }
                    });
            dialog = builder.create();
            break;
        // confirm starting log collection
        case 1013:
            // On OK, collection starts, a prompt is shown and the fragment refreshes its send-log
            // state.
            builder = new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(getString(R.string.start_collect_log))
                    .setMessage(getString(R.string.start_collect_log_confirm))
                    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startLogCollection();
                            Toast.makeText(SettingsActivity.this, R.string.start_collect_debug_log_prompt, Toast.LENGTH_LONG).show();
                            SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                                    .findFragmentById(R.id.settings_fragment_container);
                            if (fragment != null) {
                                fragment.updateSendLogState();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only clears the link if this is still the registered activity, so a newer instance that
        // has already registered is not cut off.
        if (this == CallbackHandler.getCallbackActivity().get()) {
            CallbackHandler.setCallbackActivity(null);
        } else {
            Log.d(TAG, "Caller activity not identical to callback activity. Skip clear.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Other items return false without calling super.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so token results that arrive while the screen is hidden are saved
        // without a dialog.
        TmmsSuiteConsumerApplication.getInstance().getDispatcher().set(PrefKeys.SETTINGS_IN_FOREGROUND, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TmmsSuiteConsumerApplication.getInstance().getDispatcher().set(PrefKeys.SETTINGS_IN_FOREGROUND, true);
    }

    @Override
    public void onLogStateChanged() {
        int confirmDialogType;
        // Collection is stopped before the send confirmation appears, so cancelling dialog 1012
        // does not restart it.
        if (logCollecting) {
            stopLogCollection();
            confirmDialogType = 1012;
        } else {
            confirmDialogType = 1013;
        }
        showDialog(confirmDialogType);
    }
}
