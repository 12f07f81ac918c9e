/*
 * Builds the about screen: it shows the product version and turns several text rows into links.
 * The third-party row opens ThirdPartyLicenseActivity inside the app. The EULA, privacy policy,
 * data collection notice and second privacy policy rows each read a URL from string resources and
 * open it with ACTION_VIEW. Each of those four handlers catches ActivityNotFoundException, logs it
 * and shows a short toast instead of crashing. The second privacy row is hidden when its text is
 * empty, and the action bar home item closes the screen.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import app.version.VersionInfo;
import linkify.LinkifyUtil;

public class AboutPageActivity extends TrackedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_page);
		getSupportActionBar().setTitle(R.string.preference_about_title);
		TextView productVer = (TextView) findViewById(R.id.tv_product_version);
		// The label is the resource prefix followed directly by VersionInfo.getVersion(); no
		// separator is inserted between them, so any spacing has to come from the string resource.
		productVer.setText(getString(R.string.product_version)
				+ VersionInfo.getVersion());

		TextView tvOpenSsl = (TextView) findViewById(R.id.tv_open_ssl);
		tvOpenSsl.setMovementMethod(LinkMovementMethod.getInstance());
		// This row opens an explicit in-app activity rather than a web URL, so it has no
		// browser-missing fallback.
		tvOpenSsl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = AboutPageActivity.this;
				Intent intent = new Intent(context, ThirdPartyLicenseActivity.class);
				// The app's own package name is added to the explicit intent as a category before
				// launching.
				intent.addCategory(getPackageName());
				context.startActivity(intent);
			}
		});
		
		// EULA
		TextView tvLicense = (TextView) findViewById(R.id.tv_license_agreement);
		LinkifyUtil.linkify(tvLicense);
		// OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and underlines the whole
		// text, whether or not linkify found any link spans in it.
		tvLicense.setPaintFlags(tvLicense.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		tvLicense.setMovementMethod(LinkMovementMethod.getInstance());
		tvLicense.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.preference_EULA_URL));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// startActivity throws ActivityNotFoundException when no installed app can handle
				// ACTION_VIEW for this URI. It is caught here so the click shows a toast instead
				// of crashing the activity.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Log.error("No browser is available");
					Toast.makeText(
							getApplicationContext(),
							R.string.toast_error_message_for_no_browser,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Privacy Policy
		TextView privacyPolicy = (TextView) findViewById(R.id.tv_privacy_policy);
		LinkifyUtil.linkify(privacyPolicy);
		privacyPolicy.setPaintFlags(privacyPolicy.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.preference_privacy_policy_URL));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Log.error("No browser is available");
					Toast.makeText(
							getApplicationContext(),
							R.string.toast_error_message_for_no_browser,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Data Collecttion Notice
		TextView dcNotice = (TextView) findViewById(R.id.tv_data_collection_notice);
		LinkifyUtil.linkify(dcNotice);
		dcNotice.setPaintFlags(dcNotice.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		dcNotice.setMovementMethod(LinkMovementMethod.getInstance());
		dcNotice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.preference_dcn_URL));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Log.error("No browser is available");
					Toast.makeText(
							getApplicationContext(),
							R.string.toast_error_message_for_no_browser,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// VirusBlock Privacy Policy
		TextView vbPrivacyPolicy = (TextView) findViewById(R.id.tv_privacy_policy_virus_block);
		LinkifyUtil.linkify(vbPrivacyPolicy);
		vbPrivacyPolicy.setPaintFlags(vbPrivacyPolicy.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		vbPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		// The check runs after linkify, on the text as it will be displayed. When the string is
		// empty the row is set to GONE, which takes it out of the layout and makes its click
		// listener unreachable.
		if (vbPrivacyPolicy.getText().toString().isEmpty()) {
			vbPrivacyPolicy.setVisibility(View.GONE);
		}
		vbPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.preference_privacy_policy_vb_URL));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Log.error("No browser is available");
					Toast.makeText(
							getApplicationContext(),
							R.string.toast_error_message_for_no_browser,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item finishes the activity. The method returns true for every item, so any
		// other item is also reported as handled and super is never called.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
