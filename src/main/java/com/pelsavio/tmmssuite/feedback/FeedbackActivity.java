/*
 * Shows a web feedback form inside a WebView and closes itself when the page reports it is done.
 * onCreate builds the form URL from the app version, the OS release, the numeric id of the
 * RateDialogPopupController.From source passed in the intent and a review stage. It then loads the
 * URL while a progress dialog and a two-minute timer run. A finished page cancels the timer and
 * hides the spinner, while a load error or timer expiry replaces the spinner with error dialog
 * 1000, whose dismissal finishes the activity. The page calls back through a JavaScript bridge
 * named JSHandler, and its alert, confirm and prompt calls appear as native dialogs.
 */
package com.pelsavio.tmmssuite.feedback;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import app.analytics.UserPropertyBuilder;
import app.util2.LogTag;
import app.util2.ReviewStageCalculator;
import app.util2.TrustedHostChecker;
import app.util2.UiUtils;
import app.version.VersionInfo;

import resources.LayoutIds;
import resources.ResourceIds;
import resources.ViewIds;

public class FeedbackActivity extends TrackedActivity {
    private static final String TAG = LogTag.buildTag(FeedbackActivity.class);
    /**
     * Bundle key under which feedbackUrl is kept when the activity is recreated.
     */
    private static final String KEY_FEEDBACK_URL = "KEY_FEEDBACK_URL";
    private WebView webView;
    private String feedbackUrl;
    /**
     * Started in onCreate and cancelled on page finish, load error or destroy; if it runs out
     * first, its onFinish shows the error dialog.
     */
    CountDownTimer timeoutTimer = null;
    /**
     * Holds the one progress dialog shown at a time; it is reset to null once dismissed, so a
     * later showProgressDialog builds a fresh one.
     */
    ProgressDialog progressDialog = null;

    private void cancelTimer() {
        // Any exception from cancel, including the one raised while timeoutTimer is still null, is
        // printed and swallowed, so callers in WebView callbacks and onDestroy carry on.
        try {
            timeoutTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because it is reached from the WebViewClient, the WebChromeClient, the timer
     * and onDestroy; the reference is cleared only after dismiss succeeds.
     */
    private synchronized void dismissProgressDialog() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception exp) {
                // Ignore exception here
            }
        }
    }

    private void showErrorDialog() {
        // The spinner is removed first so the error alert is not left underneath it.
        dismissProgressDialog();
        try {
            // Id 1000 is the only id onCreateDialog builds, giving the error alert; an exception
            // from the managed-dialog call, for example while the activity is finishing, is
            // swallowed.
            showDialog(1000);
        } catch (Exception exp) {
            // Ignore exception here
        }
    }

    private void showProgressDialog() {
        // Called on every progress update, so an already visible dialog is kept rather than a
        // second one being stacked on it.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            return;
        }

        progressDialog = new ProgressDialog(FeedbackActivity.this);
        progressDialog.setMessage(getResources().getString(ResourceIds.loading));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner, for example with back, abandons the feedback page by finishing
        // the activity.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                finish();
            }
        });

        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startTimer() {
        // Duration and tick interval are both 120000 ms (two minutes), so onTick does not fire
        // before the end and the timer acts as one delayed call to onFinish.
        timeoutTimer = new CountDownTimer(120000L,
                120000L) {
            @Override
            public void onFinish() {
                showErrorDialog();
            }

            @Override
            public void onTick(final long millisUntilFinished) {
                // do nothing
            }

        }.start();
    }

    @Override
    public void onBackPressed() {
        if ((webView == null) || !webView.canGoBack()) {
            super.onBackPressed();
        }
        webView.goBack();
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityFeedback);
        getSupportActionBar().setTitle(ResourceIds.feedbackTitle);

        final String version = VersionInfo.getVersion();
        // When the intent has no KEY_FROM value, from stays null and the URL later carries -1 as
        // the source.
        RateDialogPopupController.From from = (RateDialogPopupController.From) getIntent().getExtras().get(RateDialogPopupController.KEY_FROM);

        final WebChromeClient webChromeHandler = new FeedbackChromeClient();

        webView = (WebView)findViewById(ViewIds.webView);

        webView.setWebChromeClient(webChromeHandler);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // Exposes JsBridge to page scripts under the name JSHandler, so the form can call
        // JSHandler.btnClick.
        webView.addJavascriptInterface(new JsBridge(), "JSHandler");
        UiUtils.removeSearchBoxBridge(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Returning true cancels the navigation, so only URLs accepted by
                // TrustedHostChecker get the default handling; the String overload below applies
                // the same rule on platforms that call it instead.
                String url = request.getUrl().toString();
                TrustedHostChecker checker = new TrustedHostChecker();
                return checker.isTrustedUrl(url) ? super.shouldOverrideUrlLoading(view, request) : true;
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                TrustedHostChecker checker = new TrustedHostChecker();
                return checker.isTrustedUrl(url) ? super.shouldOverrideUrlLoading(view, url) : true;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // A finished page ends the loading phase, so the spinner goes and the timeout must
                // no longer fire.
                dismissProgressDialog();
                cancelTimer();
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode,
                    final String description, final String failingUrl) {
                Log.e(TAG, "onReceivedError:" + errorCode + " ,description:" + description);
                // The timer is stopped first so the error dialog is not triggered again at the
                // two-minute mark.
                cancelTimer();
                showErrorDialog();
            }
        });
        // Started before loadUrl so the two minutes cover the whole first load.
        startTimer();

        int fromId = -1;
        if (from != null) {
            fromId = from.getId();
        }

        // Arguments fill the format placeholders in order: app version, Android release, source
        // id, a fixed "0" and the review stage; opened from SETTING_MENU the source id is 1, and
        // with no source it is -1.
        feedbackUrl = String.format(getString(ResourceIds.feedbackUrlFormat), version,
                Build.VERSION.RELEASE, fromId, "0", ReviewStageCalculator.computeReviewStage());
        Log.d(TAG, "start feedback page, url:" + feedbackUrl);

        webView.loadUrl(feedbackUrl);
        // onProgressChanged also calls showProgressDialog; the early return there keeps the two
        // calls from producing two spinners.
        showProgressDialog();

        UserPropertyBuilder.trackUserProperties(this);
        FireBaseTracker.getInstance(this).logReportProblem();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Both the OK button and cancelling close the activity, so after an error the user
            // always leaves the feedback page.
            case 1000:
                return new AlertDialog.Builder(this).setTitle(ResourceIds.errorTitle)
                        .setMessage(getResources().getString(ResourceIds.errorMessage)).setCancelable(true)
                        .setPositiveButton(ResourceIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        finish();
                    }
                }).create();
            default:
                return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending timeout so onFinish cannot try to show a dialog for a destroyed
        // activity.
        cancelTimer();
        dismissProgressDialog();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only home finishes the activity, yet every item is reported as handled because true is
        // returned in all cases.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        feedbackUrl = savedInstanceState.getString(KEY_FEEDBACK_URL);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString(KEY_FEEDBACK_URL, feedbackUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns the page's JavaScript dialogs into native AlertDialogs; the remaining overrides only
     * defer to WebChromeClient.
     */
    private class FeedbackChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(final WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onCreateWindow(final WebView view, final boolean dialog,
                final boolean userGesture, final Message resultMsg) {
            return super.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message,
                final JsResult result) {
            // Returning true tells the WebView the alert is handled here; the page script waits
            // until confirm() runs from the OK button, and setCancelable(false) keeps back from
            // leaving the result unanswered.
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setMessage(message).setPositiveButton(ResourceIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    result.confirm();
                }
            });
            b.setCancelable(false);
            AlertDialog dialog = b.create();
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(final WebView view, final String url, final String message,
                final JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(final WebView view, final String url, final String message,
                final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            // OK resolves the page's confirm() call to true and Cancel to false; since the dialog
            // cannot be cancelled, one of the two always answers it.
            b.setMessage(message).setPositiveButton(ResourceIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    result.confirm();
                    return;
                }
            }).setNeutralButton(ResourceIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    result.cancel();
                    return;
                }
            });

            b.setCancelable(false);
            AlertDialog dialog = b.create();
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsPrompt(final WebView view, final String url, final String message,
                final String defaultValue, final JsPromptResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setMessage(message);

            // Pre-filled with the page's default value; OK hands the edited text back to the
            // page's prompt() call, while Cancel reports the prompt as cancelled.
            final EditText input = new EditText(view.getContext());
            input.setSingleLine();
            input.setText(defaultValue);
            b.setView(input);

            b.setPositiveButton(ResourceIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    result.confirm(input.getText().toString());
                    return;
                }
            }).setNeutralButton(ResourceIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    result.cancel();
                    return;
                }
            });

            b.setCancelable(false);
            AlertDialog dialog = b.create();
            dialog.show();
            return true;
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            // Each update keeps the spinner visible until progress reaches 100, at which point it
            // is dismissed; onPageFinished dismisses it as well.
            showProgressDialog();
            if (newProgress == 100) {
                dismissProgressDialog();
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(final WebView view, final String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onRequestFocus(final WebView view) {
            super.onRequestFocus(view);
        }
    }

    /**
     * Only methods annotated with JavascriptInterface can be called from page script through the
     * JSHandler name.
     */
    private class JsBridge {
        @JavascriptInterface
        public void btnClick(final String type) {
            // "completed" records the review through RateDialogPopupController so later prompts
            // are suppressed, then closes; "close" only closes; any other value is ignored.
            if (type.equals("completed")) {
                RateDialogPopupController controller = new RateDialogPopupController(FeedbackActivity.this);
                controller.markReviewed();
                finish();
            } else if (type.equals("close")) {
                finish();
            }
        }
    }
}
