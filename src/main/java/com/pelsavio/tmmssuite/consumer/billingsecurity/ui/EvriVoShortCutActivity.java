/*
 * Shows EvriVo as a floating window sized to a fraction of the screen, with a launcher page
 * underneath and history or settings pages that the popup menu brings up on top of it. onCreate
 * binds the header views, commits only the launcher fragment and creates the other two;
 * showSubFragment adds each of those by tag the first time it is chosen, and later only hides or
 * shows it. The back arrow leads to showLauncherState, which hides the overlay container and
 * resumes the launcher once if a sub-page was opened. A status bar stays visible while neither
 * protection nor the license is on, and tapping it either opens the permission screen or turns
 * protection on directly.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.shortcut.ProgressDialogHelper;
import app.shortcut.ShortcutHelper;
import app.util2.LogTag;
import app.util2.UiUtils;

import app.prilavan.PackageRecord;
import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.tmmssuite.consumer.main.ui.PermissionRequestActivity;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import guard.GuardSettings;

import app.click.ClickWrapper;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Floating EvriVo shortcut window. The launcher fragment is always attached. The history and
 * settings pages are added lazily into a container that overlays it, and are then toggled.
 */
public class EvriVoShortCutActivity extends FragmentActivity {

    private static final String logTag = LogTag.buildTag(EvriVoShortCutActivity.class);

    private Fragment launcherFragment;
    private Fragment historyFragment;
    private Fragment settingsFragment;

    private FrameLayout fragmentContainer;
    private ImageView menuIcon;
    private ImageView closeIcon;
    private ImageView backIcon;
    private TextView titleText;
    private RelativeLayout statusLayout;

    private final boolean pendingFlag = false;
    /**
     * Set when history or settings is picked from the menu and cleared by showLauncherState, so
     * going back to the launcher calls its onResume at most once after each menu pick.
     */
    private boolean fragmentNeedsResume = false;

    /**
     * Reached from the back-arrow listener that showSubFragment installs.
     */
    private static void returnToLauncher(EvriVoShortCutActivity pgActivity) {
        pgActivity.showLauncherState();
    }

    private static Fragment getHistoryFragment(EvriVoShortCutActivity pgActivity) {
        return pgActivity.historyFragment;
    }

    private static Fragment getSettingsFragment(EvriVoShortCutActivity pgActivity) {
        return pgActivity.settingsFragment;
    }

    private static void openFragment(EvriVoShortCutActivity pgActivity, Fragment fragment) {
        pgActivity.showSubFragment(fragment);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because the platform rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.evrivo_shorcut_main);
        UiUtils.lockPortrait(this);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy on the same object; keep them matched.
        EventBus.getDefault().register(this);

        fragmentContainer = findViewById(R.id.fl_settings_frag);
        menuIcon = findViewById(R.id.tip_menu);
        backIcon = findViewById(R.id.img_exclamation);
        titleText = findViewById(R.id.tv_shortcut_title);
        closeIcon = findViewById(R.id.img_close);
        statusLayout = findViewById(R.id.evrivo_status);

        menuIcon.setOnClickListener(new ClickWrapper(this::onMenuIconClick));
        statusLayout.setOnClickListener(new ClickWrapper(this::onStatusBarClick));
        closeIcon.setOnClickListener(new ClickWrapper(this::onCloseClick));

        initFragments();

        // The window is resized after setContentView to 80% of the screen width and 67% of its
        // height. On a 1080x1920 screen that gives 864 by 1286 pixels, because the int casts
        // truncate 1286.4.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = (int) (metrics.heightPixels * 0.67);
        layoutParams.width = (int) (metrics.widthPixels * 0.8);
        getWindow().setAttributes(layoutParams);
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (launcherFragment != null) launcherFragment.onDestroy();
        if (settingsFragment != null) settingsFragment.onDestroy();
        if (historyFragment != null) historyFragment.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PackageRecord event) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume, so the bar hides as soon as either protection or the
        // license is active, and shows again when both are off.
        statusLayout.setVisibility(
                (ShortcutHelper.isProtectionEnabled(this) || LicenseManager.isLicenseActive(this))
                        ? View.GONE : View.VISIBLE);
    }

    private void initFragments() {
        // Only the launcher is committed here. History and settings are created now but stay
        // outside the fragment manager until showSubFragment adds them on first selection.
        launcherFragment = EvriVoLauncherFragment.newInstance(true);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag_launcher, launcherFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();

        settingsFragment = EvriVoSettingsFragment.newInstance(true);
        historyFragment = EvriVoHistoryFragment.newInstance(true);
    }

    private void onMenuIconClick(View v) {
        showTipMenu();
    }

    private void onStatusBarClick(View v) {
        enableProtection();
    }

    private void onCloseClick(View v) {
        finishActivity();
    }

    /**
     * Only dismisses the progress dialog, and only when EvriVo is active but the license is not.
     */
    public void checkAndPrompt() {
        if (Utility.isEvriVoActive(this) && !LicenseManager.isLicenseActive(this)) {
            launchProtectionSetup();
        }
    }

    /**
     * If EvriVo is not active yet, the user is sent to the permission screen and nothing is
     * stored. Otherwise the flag is saved, the bar hidden and the launcher refreshed by a direct
     * onResume call.
     */
    private void enableProtection() {
        BaseApplication app = BaseApplication.getInstance();
        if (!Utility.isEvriVoActive(app)) {
            requestPermission();
        } else {
            GuardSettings settings = GuardSettings.getInstance(app);
            settings.setValue(GuardSettings.KEY_EVRIVO_ENABLED, Boolean.TRUE);
            statusLayout.setVisibility(View.GONE);
            launcherFragment.onResume();
        }
    }

    public void finishActivity() {
        finish();
    }

    public void showTipMenu() {
        showPopupMenu(menuIcon);
    }

    public void launchProtectionSetup() {
        ProgressDialogHelper.dismissProgressDialog();
    }

    private void hideFragment(Fragment fragment) {
        // Returns early on null so callers can pass in a tag lookup that found nothing.
        if (fragment == null) return;
        getSupportFragmentManager()
                .beginTransaction()
                .hide(fragment)
                .commit();
    }

    private void showFragment(Fragment fragment) {
        if (fragment == null) return;
        getSupportFragmentManager()
                .beginTransaction()
                .show(fragment)
                .commit();
    }

    /**
     * showSubFragment later looks up the tag given here to decide between adding and showing, so
     * both places must use the same string.
     */
    private void addFragment(Fragment fragment, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fl_settings_frag, fragment, tag)
                .commit();
    }

    private void showLauncherState() {
        titleText.setText(R.string.evrivo_shortcut);
        // The sub-page fragments stay added but become unseen along with their container, which
        // leaves the launcher beneath visible.
        fragmentContainer.setVisibility(View.INVISIBLE);
        backIcon.setImageResource(R.drawable.img_evrivo_logo);
        // Clearing the listener leaves the logo with no click action while the launcher page is
        // shown.
        backIcon.setOnClickListener(null);
        if (launcherFragment != null && fragmentNeedsResume) {
            fragmentNeedsResume = false;
            launcherFragment.onResume();
        }
    }

    private void showSubFragment(Fragment fragment) {
        fragmentContainer.setVisibility(View.VISIBLE);
        backIcon.setImageResource(R.drawable.btn_back_arrow);
        backIcon.setOnClickListener(new ClickWrapper(v ->
                returnToLauncher(EvriVoShortCutActivity.this)));

        // Lookups go by tag because only the fragment manager knows whether each page has been
        // added yet. Both pages are hidden first, so only the chosen one ends up showing.
        Fragment settings = getSupportFragmentManager().findFragmentByTag("settings_fragment_tag");
        Fragment history = getSupportFragmentManager().findFragmentByTag("history_fragment_tag");

        hideFragment(settings);
        hideFragment(history);

        if (fragment instanceof EvriVoHistoryFragment) {
            titleText.setText(R.string.evrivo_shortcut_menu_history);
            // The first selection adds the instance from the field under its tag. Later selections
            // find it by tag and only show it.
            if (history == null) {
                addFragment(fragment, "history_fragment_tag");
            } else {
                showFragment(history);
            }
        }

        if (fragment instanceof EvriVoSettingsFragment) {
            titleText.setText(R.string.evrivo_shortcut_menu_settings);
            if (settings == null) {
                addFragment(fragment, "settings_fragment_tag");
            } else {
                showFragment(settings);
            }
        }

    }

    private void showPopupMenu(View anchor) {
        // The themed wrapper gives the popup that style instead of the floating window's theme.
        // Gravity.END aligns the popup with the anchor's end edge.
        Context menuContext = new ContextThemeWrapper(EvriVoShortCutActivity.this, R.style.GABTheme_TranslucentActionBar);
        PopupMenu popupMenu = new PopupMenu(menuContext, anchor, Gravity.END);
        getMenuInflater().inflate(R.menu.evrivo_shortcut_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Fragment targetFragment = null;
                // Only the history and settings items choose a target. Any other id leaves it
                // null, so nothing opens, but the click is still reported as handled.
                switch (item.getItemId()) {
                    case R.id.evrivo_history:
                        fragmentNeedsResume = true;
                        targetFragment = getHistoryFragment(EvriVoShortCutActivity.this);
                        break;
                    case R.id.evrivo_settings:
                        fragmentNeedsResume = true;
                        targetFragment = getSettingsFragment(EvriVoShortCutActivity.this);
                        break;
                }
                if (targetFragment != null) {
                    openFragment(EvriVoShortCutActivity.this, targetFragment);
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
    }

    /**
     * Same extras as EvrivoMainActivity.requestPermission; the permission screen closes itself
     * when done.
     */
    public void requestPermission() {
        Intent intent = new Intent(this, PermissionRequestActivity.class);
        intent.putExtra("KEY_AUTO_CLOSE", true);
        intent.putExtra("KEY_FROM", "from_pay_guard_toggle");
        intent.putExtra("KEY_REQUEST_TITLE", getString(R.string.request_permissions_message_for_wifi_safety));
        startActivity(intent);
    }
}
