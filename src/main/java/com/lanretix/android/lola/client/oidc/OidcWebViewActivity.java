/*
 * Shows the OIDC login page in a WebView and passes the redirect to OidcManager. onCreate reads
 * the start and redirect URLs from intent extras. Unless OidcManager is canceling or a URL is
 * empty, it loads the start URL in a WebView whose client sends every navigation to
 * handleNavigation. A navigation that begins with the redirect URL either loads a retry URL in a
 * fresh WebView or completes authentication. Cancel, retry failure and completion each call
 * OidcManager on a new thread, then destroy the WebView and call finishTask; resume and pause
 * report foreground changes.
 */
package com.lanretix.android.lola.client.oidc;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import result.ConnectionMode;
import result.ErrorCode;
import logging.AppConfig;
import logging.LogUtil2;

public class OidcWebViewActivity extends BaseActivity {
    /**
     * The WebView currently shown; it is set only by attachWebView and nulled by clearWebView.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil2.logEntry("");
        LogUtil2.logWarning("OidcWebViewActivity onCreate");

        final Intent intent = getIntent();
        final String startUrl = intent.getStringExtra("com.lanretix.android.lola.oidcWebViewStartUrl");
        final String redirectUrl = intent.getStringExtra("com.lanretix.android.lola.oidcWebViewRedirectUrl");

        final OidcManager.AuthenticationState state;
        // The read holds mLockAuthenticationState, the same monitor other code synchronizes on for
        // this state.
        synchronized (OidcManager.getInstance().mLockAuthenticationState) {
            state = OidcManager.getInstance().getAuthenticationState();
        }
        // キャンセル中またはURLが空の場合は認証をキャンセルして終了する
        if (OidcManager.AuthenticationState.CANCELING == state || !AppConfig.isNotEmpty(startUrl) || !AppConfig.isNotEmpty(redirectUrl)) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().cancelAuthentication();
                }
            }).start();

            // webView is still null here, so clearWebView only logs, and the manager call runs off
            // the main thread while the activity finishes.
            clearWebView();
            finishTask();

            LogUtil2.logExit("");
            return;
        }

        final WebView view = new WebView(this);
        // The client is installed before loadUrl so that even the first redirects are intercepted.
        setupWebViewClient(view, redirectUrl);

        view.loadUrl(startUrl);
        attachWebView(view);

        LogUtil2.logExit("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil2.logWarning("OidcWebViewActivity onResune");
        OidcManager.getInstance().onForegroundChange(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil2.logWarning("OidcWebViewActivity onPause");
        OidcManager.getInstance().onForegroundChange(false);
    }

    private void clearWebView() {
        LogUtil2.logEntry("");
        if (null != webView) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        LogUtil2.logExit("");
    }

    private boolean handleNavigation(final String redirectUrl, final String url) {
        LogUtil2.logEntry(url);

        if (AppConfig.isNotEmpty(url) && url.startsWith(redirectUrl)) {
            LogUtil2.logInfo("CCA OIDC_AUTHZ_AU_RES WebView");
            // 再認証URLかどうかを判定
            if (OidcManager.getInstance().isRetryRequired(Uri.parse(url))) {
                // On success the retry URL is loaded in a new WebView bound to the same redirect
                // URL; otherwise the status goes to retryFailed and the activity closes.
                final OidcOptions.AuthUrlResult resultRetryUrl =
                        OidcManager.getInstance().getOidcAuthzAuReqRetryUrl(Uri.parse(url));
                // 再認証URL生成に成功
                if (resultRetryUrl.status.getCode() == ConnectionMode.SUCCESS.getCode()) {

                    // 再認証URL読み込み
                    loadRetryUrl(resultRetryUrl.url, redirectUrl);
                    // 再認証URL生成に失敗
                } else {
                    // 再認証失敗を通知して終了する
                    reportRetryFailure(resultRetryUrl.status);
                    LogUtil2.logError("retry Url is inValid.");
                }
            } else {
                completeAuthentication(url);
            }

            LogUtil2.logExit("true");
            return true;
        }
        LogUtil2.logExit("false");
        return false;
    }

    private void reportRetryFailure(final ErrorCode code) {
        LogUtil2.logEntry("");

        new Thread(new Runnable() {
            @Override
            public void run() {
                OidcManager.getInstance().retryFailed(code);
            }
        }).start();

        clearWebView();
        finishTask();

        LogUtil2.logExit("");
    }

    private void completeAuthentication(final String url) {
        LogUtil2.logEntry("");

        new Thread(new Runnable() {
            @Override
            public void run() {
                OidcManager.getInstance().finishAuthentication(Uri.parse(url));
            }
        }).start();

        clearWebView();
        finishTask();

        LogUtil2.logExit("");
    }

    private void loadRetryUrl(final String reqUrl, final String redirectUrl) {
        LogUtil2.logEntry("reqUrl=" + reqUrl);
        // The current WebView, whose client is usually the caller, is destroyed first and then
        // replaced by a new one with a fresh client.
        clearWebView();
        final WebView view = new WebView(this);
        setupWebViewClient(view, redirectUrl);
        view.loadUrl(reqUrl);
        attachWebView(view);
        LogUtil2.logExit("");
    }

    private void setupWebViewClient(WebView view, final String redirectUrl) {
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new WebViewClient() {
            // The WebResourceRequest overload is used from API N on and the String overload below
            // it; both route to handleNavigation.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                LogUtil2.logInfo(">= N");
                return handleNavigation(redirectUrl, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil2.logInfo("< N");
                return handleNavigation(redirectUrl, url);
            }
        });
    }

    private void attachWebView(WebView view) {
        LogUtil2.logEntry("");

        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Showing the view and storing it together lets clearWebView and onKeyDown reach the view
        // on screen.
        setContentView(view, params);
        webView = view;

        LogUtil2.logExit("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil2.logEntry("");
        // Back walks the WebView history first, and with no history left it cancels authentication
        // and closes. The key is consumed only while a WebView exists; otherwise the default
        // handling runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != webView) {
                if (webView.canGoBack()) {
                    LogUtil2.logInfo("go back");
                    webView.goBack();
                } else {
                    LogUtil2.logInfo("exit");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            OidcManager.getInstance().cancelAuthentication();
                        }
                    }).start();

                    clearWebView();
                    finishTask();

                }
                return true;
            }
            LogUtil2.logExit("webView is null");
        } else {
            LogUtil2.logEntry("");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Any new intent delivered here cancels the running authentication and closes the
        // activity.
        super.onNewIntent(intent);
        LogUtil2.logEntry("");
        LogUtil2.logWarning("OidcWebViewActivity onNewIntent");

        new Thread(new Runnable() {
            @Override
            public void run() {
                OidcManager.getInstance().cancelAuthentication();
            }
        }).start();

        clearWebView();
        finishTask();

        LogUtil2.logExit("");
    }

}
