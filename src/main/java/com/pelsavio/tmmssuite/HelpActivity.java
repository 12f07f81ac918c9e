/*
 * Shows help pages in a WebView. A launch with an anchor loads a bundled topic page; a plain
 * launch loads the bundled main help page under HelpWebViewClient. Bundled pages are APK assets
 * named base plus "_ja_JP.htm" and load only when present. loadWithUserAgent builds an online help
 * URL and user agent, then starts a five-minute timer and a progress dialog. Page finish or error
 * cancels both, while timer expiry closes the activity. The client keeps vendor-host links in the
 * view, hands other links to a browser, and on errors falls back to the bundled page or steps back
 * in history.
 */
package com.pelsavio.tmmssuite;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import resources.ResourceIds;

import app.util2.ApkAssetChecker;
import app.util2.LocaleMap;
import app.util2.LogTag;

/**
 * Help activity which launches in-app web viewing.
 */
public class HelpActivity extends TrackedActivity {

	/** The WebView component. */
	private WebView webView = null;
	/** Timeout timer. */
	CountDownTimer timer = null;
	/** Progress dialog */
	ProgressDialog progressDialog = null;

	private static final String TAG = LogTag
			.buildTag(HelpActivity.class);

	/**
	 * Web view client which falls back to the bundled help page on errors.
	 */
	final class HelpWebViewClient extends WebViewClient {
		private boolean historyCleared = false;
		private boolean errorOccurred = false;
		/**
		 * pendingBack is set by onReceivedError and consumed by the next onPageFinished.
		 * backOnError records that onReceivedError already called goBack, which stops
		 * onPageFinished from going back a second time.
		 */
		private boolean pendingBack = false;
		private boolean backOnError = false;
		/**
		 * Counts finished pages. Zero means the error hit the very first load.
		 */
		private int loadCount = 0;

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(HelpActivity.getTag(), "PageFinished: "
					+ view.getProgress() + ", URL:" + url);
			Log.d(HelpActivity.getTag(), "Title: " + view.getTitle()
					+ ", URL:" + url);

			// A progress of 50 or more counts as loaded enough to drop the dialog and the timeout.
			if (view.getProgress() >= 50) {
				dismissProgress(HelpActivity.this);
				stopTimer(HelpActivity.this);
			}

			loadCount++;

			if (errorOccurred) {
				if (historyCleared == false
						&& url.startsWith("file:///")) {
					view.clearHistory();
					historyCleared = true;
				}
			} else {
				// Runs only for an error whose back step has not yet been taken; it goes back now
				// that the error page has finished. Both flags reset below, whichever branch ran.
				if (pendingBack && backOnError == false) {
					if (view.canGoBack()) {
						Log.d(HelpActivity.getTag(),
								"Go back in onPageFinished");
						view.goBack();
					}
				}
			}

			pendingBack = false;
			backOnError = false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			dismissProgress(HelpActivity.this);
			stopTimer(HelpActivity.this);

			pendingBack = true;
			Log.d(HelpActivity.getTag(), "errorCode: " + errorCode
					+ ", description: " + description + ", URL: "
					+ failingUrl);

			// Trace: the first error on the first load (loadCount 0, errorOccurred false) switches
			// to the bundled main help. Any later error goes back when history allows it.
			if (errorOccurred || loadCount > 0) {
				if (view.canGoBack()) {
					backOnError = true;
					Log.d(HelpActivity.getTag(),
							"Go back in onReceivedError");
					view.goBack();
				}
			} else {
				errorOccurred = true;
				loadHelpPage(HelpActivity.this, view);
			}

			// The else branch above sets errorOccurred, so the toast appears only when loadCount
			// is above zero and no fallback has happened yet.
			if (errorOccurred == false) {
				Toast.makeText(HelpActivity.this,
						HelpActivity.this
								.getString(ResourceIds.pageLoadError),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A link containing "retry_trend_hsc" rebuilds and reloads the online help URL instead
			// of being followed.
			if (url.contains("retry_trend_hsc")) {
				configureWebView(HelpActivity.this, view);
			} else if (isAllowedUrl(url)) {
				view.loadUrl(url);
			} else {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				try {
					HelpActivity.this.startActivity(browserIntent);
				} catch (ActivityNotFoundException excp) {
					Log.e(HelpActivity.getTag(),
							"No browser is available");
					Toast.makeText(HelpActivity.this,
							ResourceIds.noBrowserMessage,
							Toast.LENGTH_SHORT).show();
				}
			}
			// Returning true tells the WebView not to load the URL itself; every branch above has
			// already handled it.
			return true;
		}
	}

	/**
	 * These static wrappers let the inner client reach the activity's private instance methods.
	 */
	private static void dismissProgress(HelpActivity activity) {
		activity.hideProgress();
	}

	private static void stopTimer(HelpActivity activity) {
		activity.cancelTimer();
	}

	private static void loadHelpPage(HelpActivity activity,
			WebView view) {
		activity.loadMainHelp(view);
	}

	private static void configureWebView(HelpActivity activity,
			WebView view) {
		activity.loadWithUserAgent(view);
	}

	private static String getTag() {

		return TAG;
	}

	private static boolean isAllowedUrl(String url) {
		return HelpActivity.isPelsaVioUrl(url);
	}

	/**
	 * Nulling the field makes repeated calls harmless; it is called from page events and from
	 * onDestroy.
	 */
	private void cancelTimer() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on a showing dialog. Exceptions from dismiss are swallowed, and in that case the
	 * field keeps its value.
	 */
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
			}
		}
	}

	private static String getHost(String url) {
		if (url == null)
			return "";

		int bs = url.indexOf("://");
		bs = (bs < 0 ? 0 : bs + 3);

		int be = url.indexOf("/", bs);
		if (be < 0) {
			return url;
		}

		String result = url.substring(bs, be);
		return result;
	}

	/**
	 * Any URL containing one of the listed fragments goes to the external browser, even on the
	 * vendor host. Otherwise a URL is kept in the view only when its lowercased host contains
	 * "vendor.example".
	 */
	private static boolean isPelsaVioUrl(String url) {
		if (url == null)
			return false;

		if (url.toLowerCase().contains("en-us/sitesurvey"))
			return false;

		if (url.toLowerCase().contains("community.vendor.example"))
			return false;

		if (url.toLowerCase().contains("home/pages/video-guides"))
			return false;

		if (url.toLowerCase().contains("sso1.vendor.example"))
			return false;

		if (url.toLowerCase().contains("ilostmyandroid"))
			return false;

		if (url.toLowerCase().contains("lostdevice"))
			return false;

		if (url.toLowerCase().contains("faq.example/vbma_tounan"))
			return false;

		if (url.toLowerCase().contains(
				"vbm/solution/ja-jp/1123667.aspx"))
			return false;

		String host = getHost(url);
		if (host.toLowerCase().contains("vendor.example"))
			return true;

		return false;
	}

	private void loadAvDetailHelp(WebView view) {
		loadHelpAsset(view, "TMMS_AV_Detail_Help");
	}

	private void loadMainHelp(WebView view) {
		loadHelpAsset(view, "TMMS_Help");
	}

	/**
	 * A null view, or an asset missing from the APK at getPackageCodePath, leaves the view
	 * unchanged.
	 */
	private void loadHelpAsset(WebView view, String baseName) {
		if (view == null) {
			return;
		}
		// The locale suffix is fixed, so for example "TMMS_Help" becomes "TMMS_Help_ja_JP.htm".
		final String assetName = baseName + "_ja_JP.htm";
		if (new ApkAssetChecker().containsAsset(getPackageCodePath(),
				assetName)) {
			view.loadUrl("file:///android_asset/" + assetName);
		}
	}

	private void loadEvriVoHelp(WebView view) {
		loadHelpAsset(view, "TMMS_EvriVo");
	}

	private void loadPrivacyScanHelp(WebView view) {
		loadHelpAsset(view, "TMMS_PrivacyScan");
	}

	private void loadWebThreatHelp(WebView view) {
		loadHelpAsset(view, "TMMS_WTP-PC");
	}

	/**
	 * Returns early when a dialog is already showing, so none is stacked. Cancelling the dialog
	 * closes the activity.
	 */
	private void showProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(
				ResourceIds.loadingMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		try {
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadWithUserAgent(WebView view) {

		int beginIndex = 2;
		// "3.7.0".indexOf(".", 2) is 3, so ver is "3.7" and then "37", and the user agent becomes
		// "TMMS-3.7," plus the locale. With no second dot, the index falls back to 5, the whole
		// string.
		int delimiteIndex = "3.7.0".indexOf(".",
				beginIndex);
		if (delimiteIndex < 0) {
			delimiteIndex = 5;
		}

		String ver = "3.7.0".substring(0,
				delimiteIndex);
		ver = ver.replace(".", "");

		String locale = getResources().getConfiguration().locale
				.toString();
		locale = LocaleMap.resolveLocale(locale);

		// isEnabled() true maps to "Trial", otherwise "Full".
		String license = NetworkJobManager
				.getInstance(this).isEnabled() ? "Trial"
				: "Full";

		// The argument order license, ver, locale must match the placeholders in the helpUrlFormat
		// resource.
		String url = String.format(getResources().getString(
				ResourceIds.helpUrlFormat), license, ver,
				locale);

		String userAgentText = "TMMS-"
				+ "3.7.0".substring(0,
						delimiteIndex) + "," + locale;

		Log.e(TAG, url);
		view.getSettings().setUserAgentString(userAgentText);

		startTimer();
		view.loadUrl(url);
		showProgress();
	}

	private void startTimer() {
		// 300000 ms is five minutes. The 500 ms ticks do nothing, and only onFinish acts.
		timer = new CountDownTimer(300000, 500) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				hideProgress();
				finish();
			}
		}.start();
	}

	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		String anchor = getIntent().getStringExtra("anchor");
		boolean validAnchor = false;

		if (anchor != null && anchor.length() > 0) {
			webView.addJavascriptInterface(anchor, "anchor");
			validAnchor = true;
		}

		webView.clearCache(true);

		// Launches with an anchor install no HelpWebViewClient, so its fallback and link routing
		// do not apply to them. An unrecognised anchor closes the activity.
		if (validAnchor) {
			getSupportActionBar().setTitle(
					getString(ResourceIds.helpTitle));
			if (anchor.equals("#App Scanner")) {
				loadAvDetailHelp(webView);
			} else if (anchor.equals("#Data Theft Scanner")
					|| anchor.equals("#Privacy Scanner Results")) {
				loadPrivacyScanHelp(webView);
			} else if (anchor.equals("#Web Threat Protection")
					|| anchor.equals("#Parental Controls")
					|| anchor.equals("#Approved%20Sites%20%28Parental%20Controls%29")
					|| anchor.equals("#Parental Controls History")) {
				loadWebThreatHelp(webView);
			} else if (anchor.equals("#Pay Guard")) {
				loadEvriVoHelp(webView);
			} else {
				Log.e(TAG,
						"Unknown anchor is specified. Ignore.");
				finish();
			}
		} else {
			webView.setWebViewClient(new HelpWebViewClient());
			loadMainHelp(webView);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through web history first. At the start of history it calls finish and still
		// passes the key on to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
