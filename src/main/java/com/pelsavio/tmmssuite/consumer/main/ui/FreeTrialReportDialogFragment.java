/*
 * Shows a non-cancelable free-trial report dialog whose title, buttons and body depend on a
 * license timing value and on whether the license has expired. Callers can first ask the static
 * shouldShow gate, then build the fragment with newInstance, which packs the counters and timing
 * into the arguments bundle. onCreateDialog reads those arguments, requires the host activity to
 * implement ButtonClickListener, picks the buttons, builds the title with buildTitle and fills the
 * layout with populateViews. Only after that does it record the timing as shown in
 * LicensePreferences. Every button handler saves the "don't show" checkbox (except on the
 * first-day dialog), notifies the activity and dismisses.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LicenseUtil;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LicensePreferences;

/**
 * Must be created through newInstance, because onCreateDialog reads getArguments() without a null
 * check, and a fragment with no arguments has a null bundle there.
 */
public final class FreeTrialReportDialogFragment extends DialogFragment {

    /**
     * Host activity contract, cast from getActivity() in onCreateDialog. onConfirmed receives the
     * expiry state read at creation (always false for the first-day dialog), and onNeutralClicked
     * fires from the neutral button when it is present.
     */
    interface ButtonClickListener {
        void onConfirmed(boolean isExpired);
        void onNeutralClicked();
    }

    private ButtonClickListener listener;
    /**
     * Report counters copied from the arguments in onCreateDialog; a missing key reads as 0.
     */
    private int scannedFileNum;
    private int detectedFileNum;
    private int privacyCheckedAppNum;
    private int privacyDetectedAppNum;
    private int blockedWebsiteNum;
    private int pgmProtectedNum;
    /**
     * Only used as the day count in the header for DAY_2 to DAY_7 before expiry.
     */
    private int remainDays;
    /**
     * Captured once in onCreateDialog and later passed to onConfirmed from the positive button.
     */
    private boolean expired = false;
    /**
     * Set true only when populateViews shows the expired marketing message on the first showing of
     * DAY_7 or DAY_14 after expiry.
     */
    private boolean marketingShown = false;

    /**
     * Assigned in populateViews, so saveNotShowSetting can run only after the dialog has been
     * created.
     */
    private CheckBox notShowCheckBox;
    private Context context;
    private LicenseUtil.Timing timing;
    /**
     * LicensePreferences instance that stores which timings were already shown and the free-trial
     * "don't show" flag.
     */
    private LicensePreferences licenseManager;

    public FreeTrialReportDialogFragment() {
    }

    /**
     * Meaningful only after onCreateDialog has run populateViews; before that it reports false.
     */
    public boolean isMarketingShown() {
        return this.marketingShown;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        context = activity;
        licenseManager = LicensePreferences.getInstance(activity);

        // Read before any use of timing, because the button choice, buildTitle and populateViews
        // all branch on it.
        timing = (LicenseUtil.Timing) getArguments().getSerializable("PARAM_CURRENT_TIMING");

        if (LicenseManager.isLicenseExpired(context)) {
            expired = true;
        }

        // Fails fast with ClassCastException if the host activity cannot receive button callbacks.
        if (activity instanceof ButtonClickListener) {
            listener = (ButtonClickListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + "must implement ButtonClickListener interface");
        }

        scannedFileNum = this.getArguments().getInt("SCANNED_FILE_NUM");
        detectedFileNum = this.getArguments().getInt("DETECTED_FILE_NUM");
        privacyCheckedAppNum = this.getArguments().getInt("PRIVACY_CHECKED_APP_NUM");
        privacyDetectedAppNum = this.getArguments().getInt("PRIVACY_DETECTED_APP_NUM");
        blockedWebsiteNum = this.getArguments().getInt("BLOCKED_WEBSITE_NUM");
        pgmProtectedNum = this.getArguments().getInt("PGM_PROTECTED_NUM");
        remainDays = this.getArguments().getInt("REMAIN_DAYS");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.HoloLightDialogStyle);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        FreeTrialReportDialogFragment fragment = this;
        View dialogView = View.inflate(new ContextThemeWrapper(getActivity(),
                R.style.HoloLightDialogTextStyle), R.layout.free_trial_report_dialog, null);

        // The first-day dialog hides the checkbox row, so its OK button skips saveNotShowSetting
        // and always reports not expired.
        if (timing == LicenseUtil.Timing.DAY_0_AFTER_ACTIVATE) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FreeTrialReportDialogFragment.this.dismissAllowingStateLoss();
                    listener.onConfirmed(false);
                }
            });
        } else {
            // Saves the checkbox state before notifying the activity, so the listener already sees
            // the updated not-show flag.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    saveNotShowSetting();
                    listener.onConfirmed(expired);
                    FreeTrialReportDialogFragment.this.dismissAllowingStateLoss();
                }
            });
            // The neutral button appears only for an expired license and never on the first
            // showing of DAY_7 or DAY_14 after expiry. Those first showings are the marketing case
            // in populateViews. For example, expired with timing DAY_7_AFTER_EXPIRE not yet shown
            // gives no neutral button; the same timing already shown, or any other timing while
            // expired, gives one.
            if (LicenseManager.isLicenseExpired(context)) {
                if (timing != LicenseUtil.Timing.DAY_7_AFTER_EXPIRE || licenseManager.isShownDialogAlready(LicenseUtil.Timing.DAY_7_AFTER_EXPIRE)) {
                    if (timing != LicenseUtil.Timing.DAY_14_AFTER_EXPIRE || licenseManager.isShownDialogAlready(LicenseUtil.Timing.DAY_14_AFTER_EXPIRE)) {
                        builder.setNeutralButton(R.string.option_collect_auth_log_button, (dialog, which) -> fragment.onNeutralClick(dialog, which));
                    }
                }
            }
        }
        // Marking the timing as shown must stay after populateViews and the neutral-button check
        // above, because both read isShownDialogAlready; marking first would suppress the
        // marketing message on its first showing.
        builder.setTitle(buildTitle()).setView(dialogView);
        // Without cancel or outside-touch dismissal, the buttons are the only way out, so each
        // exit passes through a listener callback.
        this.setCancelable(false);

        // set dialog view
        populateViews(dialogView);
        // mark as shown when the dialog is created
        licenseManager.markShownDialogAlready(timing);
        return builder.create();
    }

    /**
     * Sets view visibility and text in three mutually exclusive branches, each ending with a
     * return: expired license, first day after activation, and the numeric report for every other
     * timing.
     */
    private void populateViews(View dialogView) {
        final LinearLayout marketingMsgLayout =
                dialogView.findViewById(R.id.ll_trial_dialog_marketing_msg);
        final LinearLayout reportLayout =
                dialogView.findViewById(R.id.ll_trial_dialog_report);

        final LinearLayout notShowLayout =
                dialogView.findViewById(R.id.ll_trial_not_show_dialog);
        final RelativeLayout blockedSiteNumLayout =
                dialogView.findViewById(R.id.report_blocked_site_num);
        final RelativeLayout pgmProtectedNumLayout =
                dialogView.findViewById(R.id.report_pgm_protected_num);

        final TextView tvHeader = dialogView.findViewById(R.id.tv_trial_dialog_content_header);
        final TextView tvFooter = dialogView.findViewById(R.id.tv_trial_dialog_content_footer);
        final TextView tvFooterForMarketingMsg =
                dialogView.findViewById(R.id.tv_trial_dialog_marketing_footer);

        final ImageView ivScan = dialogView.findViewById(R.id.iv_trial_report_scan);
        final ImageView ivPriv = dialogView.findViewById(R.id.iv_trial_report_priv_checked_app);
        final ImageView ivMarketingMsg = dialogView.findViewById(R.id.iv_trial_dialog_marketing_img);

        final TextView tvScannedFileNumTitle =
                dialogView.findViewById(R.id.tv_report_scanned_file_num_title);
        final TextView tvScannedFileNum =
                dialogView.findViewById(R.id.tv_report_scanned_file_num_content);
        final TextView tvPrivCheckedAppNumTitle =
                dialogView.findViewById(R.id.tv_report_priv_checked_app_num_title);
        final TextView tvPrivCheckedAppNum =
                dialogView.findViewById(R.id.tv_report_priv_checked_app_num_content);
        final TextView tvBlockedWebsiteNum =
                dialogView.findViewById(R.id.tv_report_blocked_site_num_content);
        final TextView tvPgmProtectedWebsiteNum =
                dialogView.findViewById(R.id.tv_pgm_protected_num_content);
        notShowCheckBox =
                dialogView.findViewById(R.id.cb_trial_not_show_dialog);

        // Expiry takes priority over timing: the report and the checkbox row are hidden whatever
        // timing was passed.
        if (LicenseManager.isLicenseExpired(context)) {
            reportLayout.setVisibility(View.GONE);
            notShowLayout.setVisibility(View.GONE);
            // Mirrors the neutral-button condition in onCreateDialog with the opposite result, so
            // the marketing message and the neutral button never appear together.
            if (timing == LicenseUtil.Timing.DAY_7_AFTER_EXPIRE && !licenseManager.isShownDialogAlready(LicenseUtil.Timing.DAY_7_AFTER_EXPIRE) ||
                    timing == LicenseUtil.Timing.DAY_14_AFTER_EXPIRE && !licenseManager.isShownDialogAlready(LicenseUtil.Timing.DAY_14_AFTER_EXPIRE)) {
                marketingMsgLayout.setVisibility(View.VISIBLE);
                tvHeader.setText(context.getString(R.string.kddi_free_trial_dialog_content_marketing_header,
                        context.getString(com.pelsavio.mars.marssdk.R.string.app_name)));
                marketingShown = true;
            } else {
                marketingMsgLayout.setVisibility(View.GONE);
                tvHeader.setText(context.getString(R.string.kddi_free_trial_dialog_content_expired_header,
                        context.getString(com.pelsavio.mars.marssdk.R.string.app_name), context.getString(R.string.smartpass_name)));
            }
            // This footer is set in both expired sub-cases. It appears only where
            // marketingMsgLayout is visible.
            tvFooterForMarketingMsg.setText(context.getString(R.string.kddi_free_trial_dialog_content_marketing_post_text,
                    context.getString(com.pelsavio.mars.marssdk.R.string.app_name), context.getString(R.string.smartpass_name)));
            return;
        }

        // The first-day dialog shows only the marketing image and an HTML footer; the header is
        // hidden entirely.
        if (timing == LicenseUtil.Timing.DAY_0_AFTER_ACTIVATE) {
            reportLayout.setVisibility(View.GONE);
            notShowLayout.setVisibility(View.GONE);
            marketingMsgLayout.setVisibility(View.VISIBLE);
            tvHeader.setVisibility(View.GONE);
            String marketingMsgHtml = context.getString(R.string.kddi_free_trial_dialog_initial_content,
                    context.getString(R.string.smartpass_name), context.getString(R.string.smartpass_name),
                    context.getString(R.string.smartpass_fee), context.getString(R.string.smartpass_taxin_fee),
                    context.getString(R.string.smartpass_name));
            // Html.fromHtml with a flags argument exists only from API level N; older releases use
            // the one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                tvFooterForMarketingMsg.setText(Html.fromHtml(marketingMsgHtml));
            } else {
                tvFooterForMarketingMsg.setText(Html.fromHtml(marketingMsgHtml, Html.FROM_HTML_MODE_LEGACY));
            }
            ivMarketingMsg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.banner_free_trial_initial));
            return;
        }

        // Default layout for the report branch; the DAY_1 case below hides the checkbox row again.
        notShowLayout.setVisibility(View.VISIBLE);
        marketingMsgLayout.setVisibility(View.GONE);
        reportLayout.setVisibility(View.VISIBLE);
        switch (timing) {
            // The last day hides the "don't show" row, matching shouldShow, which ignores that
            // flag for DAY_1_BEFORE_EXPIRE.
            case DAY_1_BEFORE_EXPIRE:
                notShowLayout.setVisibility(View.GONE);
                tvHeader.setText(context.getString(R.string.kddi_free_trial_dialog_content_expire_today_header,
                        getString(com.pelsavio.mars.marssdk.R.string.app_name)));
                tvFooter.setText(context.getString(R.string.kddi_free_trial_dialog_content_expire_soon_footer,
                                context.getString(R.string.smartpass_name)));
                break;
            case DAY_2_BEFORE_EXPIRE:
            case DAY_3_BEFORE_EXPIRE:
            case DAY_4_BEFORE_EXPIRE:
            case DAY_5_BEFORE_EXPIRE:
            case DAY_6_BEFORE_EXPIRE:
            case DAY_7_BEFORE_EXPIRE:
                // remainDays fills the header's count slot; the timing case itself only selects
                // this wording.
                tvHeader.setText(context.getString(R.string.kddi_free_trial_dialog_content_expire_soon_header,
                        getString(com.pelsavio.mars.marssdk.R.string.app_name), remainDays));
                tvFooter.setText(context.getString(R.string.kddi_free_trial_dialog_content_expire_soon_footer,
                                context.getString(R.string.smartpass_name)));
                break;
            default:
                tvHeader.setText(context.getString(R.string.kddi_free_trial_dialog_content_header));
                tvFooter.setText(context.getString(R.string.kddi_free_trial_dialog_content_expire_soon_footer,
                        context.getString(R.string.smartpass_name)));
                break;
        }
        // A positive detected count replaces the scanned count, its title and its icon. Values
        // above 9999 are capped as "9999+": 12000 shows "9999+", while 9999 shows "9999".
        if (detectedFileNum > 0) {
            ivScan.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_ft_report_threat_found));
            tvScannedFileNumTitle.setText(R.string.kddi_free_trial_dialog_content_report_detected_file_num_title);
            if (detectedFileNum <= 9999) {
                tvScannedFileNum.setText(String.valueOf(detectedFileNum));
            } else {
                tvScannedFileNum.setText("9999+");
            }
        } else {
            ivScan.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_ft_report_files_scanned));
            tvScannedFileNumTitle.setText(R.string.kddi_free_trial_dialog_content_report_scanned_file_num_title);
            if (scannedFileNum <= 9999) {
                tvScannedFileNum.setText(String.valueOf(scannedFileNum));
            } else {
                tvScannedFileNum.setText("9999+");
            }
        }

        // Same rule as the file row: privacy risks found take precedence over the checked-app
        // count.
        if (privacyDetectedAppNum > 0) {
            ivPriv.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_ft_report_privacy_risks_found));
            tvPrivCheckedAppNumTitle.setText(R.string.kddi_free_trial_dialog_content_report_privacy_detected_app_num_title);
            if (privacyDetectedAppNum <= 9999) {
                tvPrivCheckedAppNum.setText(String.valueOf(privacyDetectedAppNum));
            } else {
                tvPrivCheckedAppNum.setText("9999+");
            }
        } else {
            ivPriv.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_ft_report_app_scanned));
            tvPrivCheckedAppNumTitle.setText(R.string.kddi_free_trial_dialog_content_report_privacy_checked_app_num_title);
            if (privacyCheckedAppNum <= 9999) {
                tvPrivCheckedAppNum.setText(String.valueOf(privacyCheckedAppNum));
            } else {
                tvPrivCheckedAppNum.setText("9999+");
            }
        }

        if (blockedWebsiteNum <= 9999) {
            tvBlockedWebsiteNum.setText(String.valueOf(blockedWebsiteNum));
        } else {
            tvBlockedWebsiteNum.setText("9999+");
        }

        if (pgmProtectedNum <= 9999) {
            tvPgmProtectedWebsiteNum.setText(String.valueOf(pgmProtectedNum));
        } else {
            tvPgmProtectedWebsiteNum.setText("9999+");
        }

        // The blocked-site and protected rows are hidden only when all four counts are zero. The
        // detected counts are not part of this test, and the file and privacy rows stay visible.
        if (scannedFileNum == 0 && privacyCheckedAppNum == 0 && blockedWebsiteNum == 0 && pgmProtectedNum == 0) {
            blockedSiteNumLayout.setVisibility(View.GONE);
            pgmProtectedNumLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns Spanned so the first-day title can carry HTML markup; every other case wraps a plain
     * string in SpannableString.
     */
    private Spanned buildTitle() {
        switch (timing) {
            case DAY_21_AFTER_ACTIVATE:
            case DAY_14_AFTER_ACTIVATE:
            case DAY_7_AFTER_ACTIVATE:
                return new SpannableString(context.getString(R.string.kddi_free_trial_dialog_title));
            case DAY_0_AFTER_ACTIVATE:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    return Html.fromHtml(context.getString(R.string.kddi_free_trial_dialog_initial_title, context.getString(com.pelsavio.mars.marssdk.R.string.app_name)));
                } else {
                    return Html.fromHtml(context.getString(R.string.kddi_free_trial_dialog_initial_title, context.getString(com.pelsavio.mars.marssdk.R.string.app_name)), Html.FROM_HTML_MODE_LEGACY);
                }
            case DAY_1_BEFORE_EXPIRE:
                return new SpannableString(context.getString(R.string.kddi_free_trial_dialog_title_expire_today));

            case DAY_2_BEFORE_EXPIRE:
            case DAY_3_BEFORE_EXPIRE:
            case DAY_4_BEFORE_EXPIRE:
            case DAY_5_BEFORE_EXPIRE:
            case DAY_6_BEFORE_EXPIRE:
            case DAY_7_BEFORE_EXPIRE:
                return new SpannableString(context.getString(R.string.kddi_free_trial_dialog_title_expire_soon));
            // Covers the after-expire timings and any timing not listed; the wording then depends
            // only on whether the license is currently expired.
            default:
                if (LicenseManager.isLicenseExpired(context)) {
                    return new SpannableString(context.getString(R.string.kddi_free_trial_dialog_title_expire_already));
                } else {
                    return new SpannableString(context.getString(R.string.kddi_free_trial_dialog_title));
                }
        }
    }

    /**
     * Same order as the positive button: persist the checkbox, call the listener, then dismiss.
     */
    private void onNeutralClick(DialogInterface dialog, int which) {
        saveNotShowSetting();
        listener.onNeutralClicked();
        dismissAllowingStateLoss();
    }

    /**
     * The bundle keys must match the ones onCreateDialog reads; a mismatched key silently becomes
     * 0 or a null timing.
     */
    public static FreeTrialReportDialogFragment newInstance(int scannedFileNum, int detectedFileNum,
    int privacyCheckedAppNum, int privacyDetectedAppNum,
    int blockedWebsiteNum, int pgmProtectedNum, LicenseUtil.Timing currentTiming,
                                                             int remainDays) {
        FreeTrialReportDialogFragment fragment = new FreeTrialReportDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("SCANNED_FILE_NUM", scannedFileNum);
        bundle.putInt("DETECTED_FILE_NUM", detectedFileNum);
        bundle.putInt("PRIVACY_CHECKED_APP_NUM", privacyCheckedAppNum);
        bundle.putInt("PRIVACY_DETECTED_APP_NUM", privacyDetectedAppNum);
        bundle.putInt("BLOCKED_WEBSITE_NUM", blockedWebsiteNum);
        bundle.putInt("PGM_PROTECTED_NUM", pgmProtectedNum);
        bundle.putInt("REMAIN_DAYS", remainDays);
        bundle.putSerializable("PARAM_CURRENT_TIMING", currentTiming);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only ever sets the not-show flag and never clears it, so unchecking later has no effect once
     * it is stored.
     */
    private void saveNotShowSetting() {
        if (notShowCheckBox.isChecked()) {
            licenseManager.markFreeTrialNotShowReportDialog();
        }
    }

    /**
     * Checks run in order, and the first match decides. A service other than free trial gives
     * false; an expired license gives true whatever the timing or shown state. The not-show flag
     * suppresses every timing except DAY_1_BEFORE_EXPIRE; NOT_NECESSARY and already-shown timings
     * give false. Example: not expired, flag set, DAY_1 not yet shown gives true.
     */
    public static boolean shouldShow(@NonNull Context context, LicenseUtil.Timing timing) {
        LicensePreferences licenseManager = LicensePreferences.getInstance(context);
        if (LicenseManager.getServices(context) != LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL) {
            return false;
        }
        if (LicenseManager.isLicenseExpired(context)) {
            return true;
        }
        if (timing != LicenseUtil.Timing.DAY_1_BEFORE_EXPIRE && licenseManager.isFreeTrialNotShowReportDialog()) {
            return false;
        }
        if (timing == LicenseUtil.Timing.NOT_NECESSARY) {
            return false;
        }
        if (licenseManager.isShownDialogAlready(timing)) {
            return false;
        }
        return true;
    }
}
