/*
 * Shows the page named by the url extra in a JavaScript-enabled WebView and lets later navigation
 * go only to URLs that TrustedHostChecker accepts. Back walks the WebView history first and leaves
 * the activity once none remains.
 */
package com.pelsavio.tmmssuite.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util2.TrustedHostChecker;

import resources.LayoutIds;
import resources.ViewIds;

public class FallbackWebViewActivity extends Activity {

    private WebView webView;

    private class FallbackWebViewClient extends WebViewClient {

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Sends API 24+ requests through the same string-based check.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only trusted URLs are loaded in this WebView
            if (new TrustedHostChecker().isTrustedUrl(url)) {
                view.loadUrl(url);
            }
            // Always consumes the navigation: a trusted URL is loaded by an explicit loadUrl, and
            // an untrusted one goes nowhere.
            return true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(String targetUrl) {
        webView = (WebView) findViewById(ViewIds.webView);
        webView.setWebViewClient(new FallbackWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        // The first page is loaded directly; the client's check applies to navigations made from
        // it.
        webView.loadUrl(targetUrl);
    }

    @Override
    public void onBackPressed() {
        if (webView == null || ! webView.canGoBack()) {
            super.onBackPressed();
        } else {
            webView.goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.webViewLayout);
        String targetUrl = getIntent().getStringExtra("url");
        // Without a url the activity closes and webView stays null.
        if (TextUtils.isEmpty(targetUrl)) {
            finish();
        } else {
            loadWebPage(targetUrl);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the field makes a late onBackPressed take the default path.
        webView = null;
        super.onDestroy();
    }
}
