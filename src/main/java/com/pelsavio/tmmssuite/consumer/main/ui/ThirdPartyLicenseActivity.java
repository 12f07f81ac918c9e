/*
 * Shows the bundled third-party license page from the app's assets in a WebView with scroll bars
 * in both directions, under a titled action bar.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

public class ThirdPartyLicenseActivity extends TrackedActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_party_license);
		getSupportActionBar().setTitle(R.string.preference_3rd_party_license_title);

		WebView webview = findViewById(R.id.wv_license);
		webview.setVerticalScrollBarEnabled(true);
		webview.setHorizontalScrollBarEnabled(true);
		webview.loadUrl("file:///android_asset/3plinfo.html");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		// Returns true for every menu item, so none reaches the superclass. Only the home item
		// also closes the screen.
		return true;
	}
}
