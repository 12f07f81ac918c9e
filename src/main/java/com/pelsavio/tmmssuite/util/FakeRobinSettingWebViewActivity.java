/*
 * Opens the address given in the url extra in a JavaScript-enabled WebView. A uniqueId cookie
 * built from RobinUtils.getDeviceLabel is attached both to the cookie store and to the first
 * request's headers. Links followed inside the page load only when TrustedHostChecker accepts
 * them, and Back steps through the page history before leaving.
 */
package com.pelsavio.tmmssuite.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import app.util2.LogTag;
import app.util2.TrustedHostChecker;

import resources.LayoutIds;
import resources.ViewIds;

public class FakeRobinSettingWebViewActivity extends Activity {

    private static final String logTag = LogTag.buildTag(FakeRobinSettingWebViewActivity.class);

    private WebView webView;
    private String targetUrl;

    private class RobinWebViewClient extends WebViewClient {

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later, the request form is reduced to its URL string so both callbacks
            // share one check.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only trusted URLs are loaded in this WebView
            if (new TrustedHostChecker().isTrustedUrl(url)) {
                view.loadUrl(url);
            }
            // Returning true stops the WebView from loading on its own; accepted URLs are loaded
            // explicitly and others are dropped.
            return true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(String targetUrl) {
        webView = (WebView) findViewById(ViewIds.webView);
        webView.setWebViewClient(new RobinWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        String uniqueId = RobinUtils.getDeviceLabel();
        // The cookie is stored for targetUrl and also sent as a header, so the very first request
        // carries it.
        CookieManager.getInstance().setCookie(
                    targetUrl,
                    "uniqueId=" + uniqueId);
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "uniqueId=" + uniqueId);
        webView.loadUrl(targetUrl, headers);
    }

    @Override
    public void onBackPressed() {
        // webView is null when onCreate finished early or after onDestroy, so Back falls through
        // to the default behaviour.
        if (webView == null || !webView.canGoBack()) {
            super.onBackPressed();
            return;
        }
        webView.goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.webViewLayout);
        this.targetUrl = getIntent().getStringExtra("url");
        // A missing or empty url closes the activity before any page is loaded.
        if (TextUtils.isEmpty(this.targetUrl)) {
            finish();
        } else {
            loadWebPage(this.targetUrl);
        }
    }

    @Override
    protected void onDestroy() {
        webView = null;
        super.onDestroy();
    }
}
