/*
 * Shows one of seven dialog layouts chosen by the "dialogType" extra and wires each layout's
 * buttons to uninstall, store, browser, app-launch or broadcast actions. The Back key is swallowed
 * on both press and release, so buttons are the only way out. For the first three types, onResume
 * closes the activity when VbMigrationHelper finds no package, and otherwise refreshes the
 * uninstall message. The new-version, install, upgrade and removal dialogs log a FireBaseTracker
 * event when shown.
 */
package com.pelsavio.tmmssuite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.ikb.SupportDetailLink;
import com.pelsavio.tmmssuite.service.RedirectBroadcastReceiver;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import resources.LayoutIds;
import resources.ResourceIds;
import resources.ViewIds;

import app.util2.AppStoreLauncher;
import app.util2.LinkTouchMethod;
import app.util2.VbMigrationHelper;

import support.SupportUrlResolver;

/**
 * Activity for handling various dialog boxes.
 */
public class WarningMessageActivity extends Activity {

	/**
	 * Shared by the install and version-up buttons; each tries the market app first.
	 */
	private AppStoreLauncher helper = new AppStoreLauncher();
	public String dialogType;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// KEYCODE_BACK is /intentionally/ ignored.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		} else if (KeyEvent.ACTION_UP == event.getAction()) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not-touch-modal plus watch-outside lets touches outside the window reach the windows
		// behind it, while this activity still receives outside-touch events.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		Bundle bundle = getIntent().getExtras();
		// Without extras the type stays empty. That matches no branch, so it is only logged and
		// the activity stays open with no layout set.
		dialogType = "";

		if (bundle != null) {
			dialogType = bundle.getString("dialogType");
		}

		if (dialogType.equals("confirm_uninstall")) {

			showConfirmUninstall();

		} else if (dialogType.equals("keep_existing_av")) {

			showKeepExistingAv();

		} else if (dialogType.equals("show_online_faq")) {

			showOnlineFaq();

		} else if (dialogType.equals("start_new_vb")) {

			showStartNewVb();

		} else if (dialogType.equals("install_new_vb")) {

			showInstallNewVb();

		} else if (dialogType.equals("version_up_old_vb")) {

			showVersionUpOldVb();

		} else if (dialogType.equals("remove_old_vb")) {

			showRemoveOldVb();

		} else {
			Log.error("Invalid dialogType:" + dialogType);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Re-checked on every resume, for example when returning from the uninstall prompt.
		if (dialogType.equals("confirm_uninstall")
				|| dialogType.equals("keep_existing_av")
				|| dialogType.equals("show_online_faq")) {

			String tmmsPackageName = VbMigrationHelper
					.findTmmsPackage(this.getApplicationContext());

			if (tmmsPackageName == null)
				finish();
			else if (dialogType.equals("confirm_uninstall")) {
				TextView messageWidget = (TextView) findViewById(ViewIds.uninstallMessage);
				updateLabel(messageWidget);
			}
		}
	}

	private void updateLabel(@Nullable TextView view) {
		if (view == null) {
			return;
		}
		String foundPackage = VbMigrationHelper.getFoundPackage();
		// The secondary message is shown when the found package name contains the MVNO package
		// name.
		if (foundPackage.contains(ServiceConfig.getKddiMvnoPackageName())) {
			view.setText(ResourceIds.confirmUninstallMessageSecondary);
		} else {
			view.setText(ResourceIds.confirmUninstallMessage);
		}
	}

	private void showConfirmUninstall() {
		setContentView(LayoutIds.confirmUninstallDialog);

		TextView messageWidget = (TextView) findViewById(ViewIds.uninstallMessage);
		Button yes = (Button) findViewById(ViewIds.uninstallYesButton);
		Button no = (Button) findViewById(ViewIds.uninstallNoButton);

		SupportDetailLink supportDetailLink = (SupportDetailLink) findViewById(ViewIds.supportDetailLink);
		String url = SupportUrlResolver.buildUrl(this,
				"SignIn", "SI4");
		supportDetailLink.setSupportURL(url);

		yes.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				VbMigrationHelper.startUninstallOldVb(WarningMessageActivity.this);
			}
		});

		no.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The "cancel_warning" broadcast is sent explicitly to RedirectBroadcastReceiver,
				// with this app's package name added as a category.
				Intent intent = new Intent("cancel_warning");
				intent.setClass(getApplicationContext(), RedirectBroadcastReceiver.class);
				intent.addCategory(getPackageName());
				sendBroadcast(intent);
				finish();
			}
		});

		updateLabel(messageWidget);
	}

	private void showKeepExistingAv() {

		setContentView(LayoutIds.keepExistingAvDialog);

		Button ok = (Button) findViewById(ViewIds.keepExistingOkButton);

		ok.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("cancel_warning");
				intent.setClass(getApplicationContext(), RedirectBroadcastReceiver.class);
				intent.addCategory(WarningMessageActivity.this.getPackageName());
				sendBroadcast(intent);
				finish();
			}
		});
	}

	private void showOnlineFaq() {
		setContentView(LayoutIds.onlineFaqDialog);

		Button ok = (Button) findViewById(ViewIds.onlineFaqOkButton);
		ok.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity closes only after the browser starts. If no browser is found, the
				// dialog stays open.
				String manualURL = getString(ResourceIds.onlineFaqUrl);
				Intent onlineFaqIntent = new Intent(Intent.ACTION_VIEW);
				onlineFaqIntent.setData(Uri.parse(manualURL));
				try {
					WarningMessageActivity.this.startActivity(onlineFaqIntent);
					finish();
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showStartNewVb() {

		setContentView(LayoutIds.startNewVbDialog);

		Button ok = (Button) findViewById(ViewIds.startNewVbOkButton);

		ok.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				String newVb = VbMigrationHelper.getNewVbPackageName();
				Intent intent = new Intent();
				intent.setPackage(newVb);
				// Launches an explicit component inside the new package. A failure is only
				// printed, and the activity closes either way.
				intent.setClassName(newVb, "com.pelsavio.tmmssuite.consumer.login.ui.Login");

				try {
					WarningMessageActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				finish();
			}
		});

		FireBaseTracker
				.getInstance(this).logSettingMigrationStartNewVb();
	}

	private void showInstallNewVb() {

		setContentView(LayoutIds.installNewVbDialog);

		TextView httpLinkWidget = (TextView) findViewById(ViewIds.installLinkText);
		Button yes = (Button) findViewById(ViewIds.installYesButton);
		Button no = (Button) findViewById(ViewIds.installNoButton);

		httpLinkWidget
				.setMovementMethod(LinkTouchMethod
						.getInstance());

		yes.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Falls back to the Play Store page when openMarketApp returns false.
				if (helper.openMarketApp(WarningMessageActivity.this, ServiceConfig.getKddiPackageName()) == false) {
					helper.openPlayStorePage(
							WarningMessageActivity.this,
							ServiceConfig.getKddiPackageName());
				}
				finish();
			}
		});

		no.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		FireBaseTracker
				.getInstance(this)
				.logSettingMigrationInstallNewVb();
	}

	private void showVersionUpOldVb() {
		setContentView(LayoutIds.versionUpOldVbDialog);
		Button ok =  findViewById(ViewIds.versionUpOkButton);

		ok.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (helper.openMarketApp(WarningMessageActivity.this, ServiceConfig.getKddiMvnoPackageName()) == false) {
					helper.openPlayStorePage(WarningMessageActivity.this, ServiceConfig.getKddiMvnoPackageName());
				}
				finish();
			}
		});

		FireBaseTracker.getInstance(this).logSettingMigrationUpgradeOldVb(VbMigrationHelper.getOldVbVersion(this));
	}

	private void showRemoveOldVb() {
		setContentView(LayoutIds.removeOldVbDialog);
		Button remove = (Button) findViewById(ViewIds.removeOldVbButton);

		remove.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DELETE with a "package:" URI opens the system uninstall prompt for the
				// old package.
				Uri packageUri = Uri.parse("package:" + VbMigrationHelper.getOldVbPackageName());
				Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});

		FireBaseTracker
				.getInstance(this)
				.logSettingMigrationRemoveOldVb(VbMigrationHelper.getOldVbVersion(this));
	}
}
