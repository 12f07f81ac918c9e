/*
 * Does the same forwarding as AppLinksReceiveActivity. It passes the launch URI to
 * OidcCustomTabsActivity through the session's activity, using CLEAR_TOP and SINGLE_TOP so that a
 * running instance receives it in onNewIntent. It then removes its own task in every case.
 */
package com.lanretix.android.lola.client.oidc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import logging.LogUtil2;

public class CustomURLSchemeReceiveActivity extends BaseActivity {

    private void launchCustomTabs(Uri data){
        Intent intent = new Intent();
        intent.setData(data);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only OidcCustomTabsActivity.onCreate reads this flag, so a freshly created instance
        // reports failure rather than reopening the login page.
        intent.putExtra("com.lanretix.android.lola.oidcCustomTabsFinish", true);
        intent.setClassName(getPackageName(), OidcCustomTabsActivity.class.getName());
        try {
            OidcManager.getInstance().getOidcParam().activity.startActivity(intent);
        } catch (NullPointerException e) {
            LogUtil2.logError("activity is null");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil2.logEntry("");
        LogUtil2.logInfo("CCA OIDC_AUTHZ_AU_RES CustomTabs");

        OidcAuthSession session = OidcManager.getInstance().getOidcParam();
        if(session != null && session.activity != null) {
            launchCustomTabs(getIntent().getData());
        }
        finishTask();

        LogUtil2.logExit("");
    }
}
