/*
 * Hosts the app's settings screen, built from an XML preference resource, and binds each entry to
 * a stored flag, a screen or a web page. onCreatePreferences loads the hierarchy first.
 * updatePreferenceStates then copies stored values into the checkboxes and caches the help-improve
 * entry, and only after that does setupPreferenceListeners attach handlers that write changes back
 * and launch activities. onResume refreshes the parts that can change while the screen is away:
 * the uninstall and help-improve entries, the send-log title and the au ID category. The au ID
 * logout and unsubscribe flows go out through a result launcher and come back to onLogoutResult,
 * which clears license data, opens the next screen and finishes the host activity with the others
 * of its affinity. The send-log entry is drawn from static flags on SettingsActivity, and the host
 * can also set it through the public methods.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.consumer.antispam.AfterCbAlertDialogFragment;
import com.pelsavio.tmmssuite.consumer.antispam.CallBlockUnavailableAlert;
import com.pelsavio.tmmssuite.consumer.login.ui.LolaLoginActivity;
import com.pelsavio.tmmssuite.consumer.uninstall.Uninstall;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.IntentComponentResolver;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.supporttool.ui.LogHistoryActivity;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.util.FallbackWebViewActivity;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

import app.prefs2.ScanPrefs;
import app.whatsnew.WhatsNewManager;
import app.util2.LogTag;
import linkify.LinkifyUtil;
import blocklist.BlockListSharer;

public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String LOG_TAG = LogTag.buildTag(SettingsFragment.class);

    /**
     * Registered as a field initializer so that the launcher exists before the fragment is
     * created, which the result API requires. Both au ID flows share it, and every result goes to
     * onLogoutResult.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onLogoutResult);
    /**
     * Assigned in updatePreferenceStates and used by setupPreferenceListeners and onResume, so it
     * must be set before either of them runs.
     */
    private ImproveCheckboxPreference helpImprovePreference;
    /**
     * Set in onAttach only when the host activity implements LogStateListener. Otherwise it stays
     * null, and a send-log click then only refreshes the entry's title.
     */
    public LogStateListener logStateListener;

    /**
     * Applies the stored show flag at once: it shows the ongoing notification when the flag is set
     * and clears it when it is not. The application context is passed, so the call does not depend
     * on this fragment's activity.
     */
    private void updateServiceNotification() {
        if (ScanPrefs.isShowTball()) {
            ServiceNotification4Ongoing.showOngoingNotification(requireContext().getApplicationContext(), 0);
        } else {
            ServiceNotification4Ongoing.clearOngoingNotification(requireContext().getApplicationContext());
        }
    }

    /**
     * Runs after the logout screen reports success. It refreshes the license state, resets the two
     * stored au pass timestamps and then broadcasts the license failure action to each component
     * registered for it. onLogoutResult calls it before the next screen is opened.
     */
    private void performLogout() {
        Log.d(LOG_TAG, "Logout done, clear license info");
        LicenseManager.refreshLicenseState(getContext(), true);
        LicensePreferences licensePreferences = LicensePreferences.getInstance(getContext());
        licensePreferences.resetAuspassLatestEcSuccessTime();
        licensePreferences.resetAuspassLatestEcTime();
        sendLogoutBroadcasts();
    }

    /**
     * finishAffinity finishes the host activity and the activities below it in the task that share
     * its affinity. Nothing happens if the fragment is no longer attached.
     */
    private void finishAllActivities() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
    }

    public SettingsFragment(){
        // Required empty public constructor
    }

    /**
     * Entries checked for null may be absent from the resource. The other entries are used
     * directly, so the resource must define them. helpImprovePreference must already have been set
     * by updatePreferenceStates.
     */
    private void setupPreferenceListeners() {
        Preference iconPreference = findPreference("icon_preference");
        if (iconPreference != null) {
            iconPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                    // The cast expects a checkbox entry, whose new value is a Boolean.
                    ScanPrefs.setShowTball((Boolean) newValue);
                    updateServiceNotification();
                    return true;
                }
            });
        }

        Preference whatsNewPreference = findPreference("whats_new_preference");
        if (whatsNewPreference != null) {
            whatsNewPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                    (new WhatsNewManager(requireActivity())).setShowWhatsNew((Boolean) newValue);

                    return true;
                }
            });
        }

        Preference exportBlock = findPreference("export_blocklist_preference");
        if (exportBlock != null) {
            // Clicking this entry does not export anything. It shows the call-block-unavailable
            // alert and logs that event with the source "settings_ui".
            exportBlock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CallBlockUnavailableAlert.showFromFragment(SettingsFragment.this, true);
                    FireBaseTracker.getInstance(requireContext()).logCbUnavailableAlertShown(
                            requireContext(), "settings_ui");
                    return true;
                }
            });
        }

        Preference aboutPreference = findPreference("about_preference");
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent intent = new Intent(getActivity(), AboutPageActivity.class);
                startActivity(intent);
                return true;
            }
        });

        Preference unInstallPreference = findPreference("uninstall_preference");
        unInstallPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Disabled so that repeated taps cannot open the uninstall screen again while it
                // is starting.
                preference.setEnabled(false);
                final Intent intent = new Intent(requireActivity(), Uninstall.class);
                startActivity(intent);
                return true;
            }
        });

        Preference helpCenterPreference = findPreference("help_center_preference");
        helpCenterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent intent = new Intent(requireActivity(), HelpActivity.class);
                startActivity(intent);
                // Unlike the other click handlers, this one returns false, so the framework may
                // still run any default action defined for the entry after the help screen starts.
                return false;
            }
        });

        Preference eulaPreference = findPreference("EULA_preference");
        LinkifyUtil.setupLinkPreference(eulaPreference);
        eulaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Uri eulaURL = Uri.parse(getString(R.string.preference_EULA_URL));
                final Intent intent = new Intent(Intent.ACTION_VIEW, eulaURL);
                // If no app handles ACTION_VIEW for the URL, startActivity throws
                // ActivityNotFoundException and the page opens in the in-app web view instead,
                // with the URL passed as the "url" extra. The privacy policy, VB privacy policy
                // and DCN entries below use the same pattern.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException noBrowser) {
                    Log.e(LOG_TAG, "No browser is available");
                    final Intent fallback = new Intent(requireActivity(), FallbackWebViewActivity.class)
                            .putExtra("url", eulaURL.toString());
                    startActivity(fallback);
                }
                return true;
            }
        });

        Preference privacyPolicy = findPreference("privacy_policy_preference");
        LinkifyUtil.setupLinkPreference(privacyPolicy);
        privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Uri privacyPolicyURL = Uri.parse(getString(R.string.preference_privacy_policy_URL));
                final Intent intent = new Intent(Intent.ACTION_VIEW, privacyPolicyURL);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException noBrowser) {
                    Log.e(LOG_TAG, "No browser is available");
                    final Intent fallback = new Intent(requireActivity(), FallbackWebViewActivity.class)
                            .putExtra("url", privacyPolicyURL.toString());
                    startActivity(fallback);
                }
                return true;
            }
        });

        Preference privacyPolicyVb = findPreference("privacy_policy_preference_vb");
        LinkifyUtil.setupLinkPreference(privacyPolicyVb);
        privacyPolicyVb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Uri privacyPolicyVbURL = Uri.parse(getString(R.string.preference_privacy_policy_vb_URL));
                final Intent intent = new Intent(Intent.ACTION_VIEW, privacyPolicyVbURL);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException noBrowser) {
                    Log.e(LOG_TAG, "No browser is available");
                    final Intent fallback = new Intent(requireActivity(), FallbackWebViewActivity.class)
                            .putExtra("url", privacyPolicyVbURL.toString());
                    startActivity(fallback);
                }
                return true;
            }
        });

        // Remove the VB privacy policy entry when no URL is configured.
        if (getString(R.string.preference_privacy_policy_vb_URL).isEmpty()) {
            PreferenceCategory help = (PreferenceCategory) findPreference("category_help");
            help.removePreference(privacyPolicyVb);
        }

        Preference dcnPreference = findPreference("dcn_preference");
        LinkifyUtil.setupLinkPreference(dcnPreference);
        dcnPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Uri dcnURL = Uri.parse(getString(R.string.preference_dcn_URL));
                final Intent intent = new Intent(Intent.ACTION_VIEW, dcnURL);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException noBrowser) {
                    Log.e(LOG_TAG, "No browser is available");
                    final Intent fallback = new Intent(requireActivity(), FallbackWebViewActivity.class)
                            .putExtra("url", dcnURL.toString());
                    startActivity(fallback);
                }
                return true;
            }
        });

        Preference sendLogPreference = findPreference("send_log_preference");
        if (sendLogPreference != null) {
            sendLogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The host is notified before the title is rebuilt, so any change it makes to
                    // SettingsActivity's flags shows up in the new title.
                    if (logStateListener!= null) {
                        logStateListener.onLogStateChanged();
                    }
                    updateSendLogPreference();
                    return true;
                }
            });
        }

        Preference diagnosticLogHistoryPreference = findPreference("diagnostic_log_history_preference");
        if (diagnosticLogHistoryPreference != null) {
            diagnosticLogHistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setClass(requireActivity(), LogHistoryActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        // The description is a format string that takes the privacy policy link string as its
        // argument. The flags overload of Html.fromHtml exists only from API 24 (N), and legacy
        // mode gives the same parsing as the older call.
        String helpImproveDescription = getString(R.string.preference_help_improve_description, getString(R.string.preference_help_improve_pp_link));
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            helpImprovePreference.setSummaryText(Html.fromHtml(helpImproveDescription));
        }else{
            helpImprovePreference.setSummaryText(Html.fromHtml(helpImproveDescription, Html.FROM_HTML_MODE_LEGACY));
        }
        helpImprovePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Ignores the new value and flips the stored flag instead, then sets the checkbox
                // from the stored result so the two agree. Example: a stored false becomes true
                // and the box is shown checked.
                ScanPrefs.setHelpImproveTmms(!ScanPrefs.isHelpImproveTmms());
                helpImprovePreference.setChecked(ScanPrefs.isHelpImproveTmms());
                return true;
            }
        });

        Preference auidLogoutPreference = findPreference("auid_logout_preference");
        if (auidLogoutPreference != null) {
            // Both au ID entries are optional in the resource. Their handlers only launch
            // LolaLogoutActivity with a request code extra.
            auidLogoutPreference.setOnPreferenceClickListener(pref -> startAuidLogout(pref));
        }

        Preference auidUnsubscribePreference = findPreference("auid_unsubscribe_preference");
        if (auidUnsubscribePreference != null) {
            auidUnsubscribePreference.setOnPreferenceClickListener(pref -> startAuidUnsubscribe(pref));
        }
    }

    private void updatePreferenceStates() {
        // findPreference is assigned to CheckBoxPreference here, so these keys must be checkboxes
        // in the resource.
        CheckBoxPreference iconPreference = findPreference("icon_preference");
        iconPreference.setChecked(ScanPrefs.isShowTball());

        WhatsNewManager whatsNewManager = new WhatsNewManager(requireActivity());
        CheckBoxPreference whatsNewPreference = findPreference("whats_new_preference");
        whatsNewPreference.setChecked(whatsNewManager.isShowWhatsNew());

        helpImprovePreference = findPreference("help_improve_tmms_preference");
        helpImprovePreference.setChecked(ScanPrefs.isHelpImproveTmms());

        // The export entry starts hidden and is shown only when BlockListSharer reports at least
        // one blocked entry. With a count of zero it stays hidden.
        Preference preference = findPreference("export_blocklist_preference");
        if (preference != null) {
            preference.setVisible(false);
            BlockListSharer bls = new BlockListSharer();
            if(bls.getBlockedCount() > 0) {
                preference.setVisible(true);
            }
        }
        updateSendLogPreference();
    }

    /**
     * Show au ID logout UI.
     */
    private boolean startAuidLogout(Preference preference) {
        // The "lola.logout.request" extra tells LolaLogoutActivity which flow to run: 1000 here
        // for logout, and 1001 in startAuidUnsubscribe. Returning true marks the click as handled.
        final Intent intent = new Intent(getContext(), LolaLogoutActivity.class);
        intent.putExtra("lola.logout.request", 1000);
        activityResultLauncher.launch(intent);
        return true;
    }

    /**
     * Show au ID unsubscribe UI.
     */
    private boolean startAuidUnsubscribe(Preference preference) {
        final Intent intent = new Intent(getContext(), LolaLogoutActivity.class);
        intent.putExtra("lola.logout.request", 1001);
        activityResultLauncher.launch(intent);
        return true;
    }

    /**
     * Result code 1 clears the license and opens the login screen. Code 2 clears the license and
     * opens the unsubscribe page. Any other code, a cancel included, logs and returns before
     * finishAllActivities, so the settings screen stays open.
     */
    private void onLogoutResult(ActivityResult result) {
        switch (result.getResultCode()) {
            case 1:
                performLogout();
                openAuidLogin();
                break;
            case 2:
                performLogout();
                openAuidUnsubscribeSite();
                break;
            default:
                Log.w(LOG_TAG, "Logout canceled");
                return;
        }

        // Reached only for codes 1 and 2, and only after the next screen has been started.
        finishAllActivities();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Show au ID login UI.
     */
    private void openAuidLogin() {
        Log.d(LOG_TAG, "Open au ID login UI");
        Intent intent = new Intent(getContext(), LolaLoginActivity.class);
        // CLEAR_TOP removes any activities above an existing login instance, and NEW_TASK is set
        // because the start may come from outside an activity's own task flow.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Show au ID unsubscribe site.
     */
    private void openAuidUnsubscribeSite() {
        Log.d(LOG_TAG, "Open au ID unsubscribe website");
        final Uri uri = Uri.parse(getString(R.string.auid_unsubscribe_url));
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // With no browser, only a short toast is shown. Unlike the settings links, there is no
        // web-view fallback here.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException nfe) {
            Log.e(LOG_TAG, "No available browser");
            Toast.makeText(getContext(),
                    R.string.toast_error_message_for_no_browser,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void updateAuidCategoryVisibility() {
        // If auth token is empty, do not show au ID settings.
        PreferenceCategory categoryAuIdSetting = findPreference("category_auid_setting");
        if (categoryAuIdSetting != null) {
            // TextUtils.isEmpty treats null and "" alike, so the category is hidden whenever there
            // is no token. onResume runs this again, so a login or logout made elsewhere shows on
            // return.
            categoryAuIdSetting.setVisible(!TextUtils.isEmpty(LolaManager.getAuthToken()));
        }
    }

    /**
     * While logs are being collected, the entry reads "stop and upload" and its enabled state is
     * left unchanged. Otherwise, while a debug log upload is pending it is disabled and titled as
     * sending, and when nothing is pending it is enabled with the start title.
     */
    private void updateSendLogPreference() {
        Preference sendLogPreference = findPreference("send_log_preference");
        if (sendLogPreference != null) {
            if (SettingsActivity.logCollecting) {
                sendLogPreference.setTitle(R.string.stop_and_upload_log);
            } else {
                sendLogPreference.setTitle(R.string.start_collect_log);
                sendLogPreference = findPreference("send_log_preference");
                if (sendLogPreference != null) {
                    sendLogPreference.setEnabled(!SettingsActivity.debugLogPending);
                    sendLogPreference.setTitle(
                            SettingsActivity.debugLogPending ? R.string.sending_log_title : R.string.start_collect_log);
                }
            }
        }
    }

    private void sendLogoutBroadcasts() {
        // Sends one explicit broadcast for each component that IntentComponentResolver returns for
        // the action. If it returns no components, nothing is sent.
        for (ComponentName comp : IntentComponentResolver.getComponentsForAction("com.pelsavio.tmmssuite.GetLicenseRobin.fail")) {
            Intent intent = new Intent("com.pelsavio.tmmssuite.GetLicenseRobin.fail");
            intent.setComponent(comp);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().sendBroadcast(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult");
        // Only request code 1 with RESULT_OK shows AfterCbAlertDialogFragment, through the child
        // fragment manager under the tag "call_filter_introduction". Every other result is
        // ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    AfterCbAlertDialogFragment dialogFragment = new AfterCbAlertDialogFragment();
                    dialogFragment.show(getChildFragmentManager(), "call_filter_introduction");
                }
            default:
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Log.d(LOG_TAG, "onAttach()");
        super.onAttach(context);
        // requireActivity succeeds here because super.onAttach has already attached the host.
        if (requireActivity() instanceof LogStateListener) {
            logStateListener = (LogStateListener) requireActivity();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Log.d(LOG_TAG, "onCreatePreferences()");
        setPreferencesFromResource(R.xml.settings_preferences, rootKey);

        // Initialize preference states
        updatePreferenceStates();
        // Must follow updatePreferenceStates, which assigns helpImprovePreference.
        // setupPreferenceListeners uses that field, so swapping the two calls would fail on a null
        // field.
        setupPreferenceListeners();
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume()");
        super.onResume();

        // Uninstall is disabled when clicked; enable it again on return.
        findPreference("uninstall_preference").setEnabled(true);
        // The field was set in onCreatePreferences, which runs before onResume.
        helpImprovePreference.setEnabled(true);
        updateSendLogPreference();
        updateAuidCategoryVisibility();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setBackground(getResources().getDrawable(R.drawable.bg_common_bg));
    }

    /**
     * This method and onSendLogStateChanged are public entry points that both rebuild the send-log
     * entry from SettingsActivity's static flags.
     */
    public void updateSendLogState() {
        updateSendLogPreference();
    }

    public void onSendLogStateChanged() {
        updateSendLogPreference();
    }

    /**
     * Sets the sending state directly, without reading SettingsActivity's flags, and enableSendLog
     * reverses it. The next updateSendLogPreference call, for example from onResume, overwrites
     * either state from the flags.
     */
    public void disableSendLog() {
        Preference sendLogPreference = findPreference("send_log_preference");
        if (sendLogPreference != null) {
            sendLogPreference.setEnabled(false);
            sendLogPreference.setTitle(R.string.sending_log_title);
        }
    }

    public void enableSendLog() {
        Preference sendLogPreference = findPreference("send_log_preference");
        if (sendLogPreference != null) {
            sendLogPreference.setEnabled(true);
            sendLogPreference.setTitle(R.string.start_collect_log);
        }
    }
    /**
     * Implemented by the host activity to hear about send-log clicks. It is package-private, so
     * only types in this package can implement it.
     */
    interface LogStateListener {
        void onLogStateChanged();
    }
}
