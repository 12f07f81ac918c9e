/*
 * Shows and edits the safe-surf settings: a three-step filtering level selector, an unrated-site
 * block switch, links to the deny and allow list screens, and per-app protection target
 * checkboxes. onActivityCreated fetches the ParentalControlPrefs singleton, looks up views from
 * the host activity and then binds listeners. onResume redraws everything from the stored
 * preferences and list counts. Picking a level stores it through updateLevelUi, except the top
 * level, which first goes through ConfirmHighLevelDialogFragment and comes back through
 * onActivityResult with request code 100. The host activity must be a WtpMainActivity, because it
 * is cast to that type to refresh its status.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.tmmssuite.background.work.SendAppUsagesWork;
import com.pelsavio.tmmssuite.consumer.main.ui.PermissionRequestActivity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.wtp.accessibility.IMAccessibility;

import java.util.List;

import app.parentalcontrol.ParentalControlPrefs;

import app.util.BrowserFinder;

import app.util2.LogTag;
import app.util2.PermissionHelper;

import app.wtp.store.WtpAllowList;
import app.wtp.store.WtpDenyList;

import static app.parentalcontrol.ParentalControlPrefs.wrsLevel;
import static app.parentalcontrol.ParentalControlPrefs.wrsStatus;
import static app.parentalcontrol.ParentalControlPrefs.wrsUnratedStatus;

public class SafeSurfOptionFragment extends Fragment {
    private static final String logTag = LogTag.buildTag(SafeSurfOptionFragment.class);

    /**
     * Application context and host activity are both assigned in onActivityCreated and stay null
     * until then, so every view and preference helper below depends on that callback having run.
     */
    private Context appContext = null;
    private FragmentActivity activity = null;
    /**
     * Frame whose foreground draws a disable-mask drawable over the options while protection is
     * off.
     */
    private FrameLayout optionMask = null;

    // switch
    private RelativeLayout unratedBlockLayout = null;
    private CheckBox unratedBlockCheck;

    // list
    private RelativeLayout blackListLayout = null;
    private RelativeLayout whiteListLayout = null;

    /**
     * Labels and level images share index order: index i stands for level 2 - i, so index 0 is
     * level 2 and index 2 is level 0.
     */
    private TextView[] levelLabels;
    private TextView descriptionText;
    private TextView blackListDesc;
    private TextView whiteListDesc;
    private ImageView infoIcon = null;

    // image
    private ImageView[] levelImages;

    // target
    private RelativeLayout chromeLayout = null;
    private ImageView chromeIcon = null;
    private CheckBox chromeCheck = null;

    private RelativeLayout sbrowserLayout = null;
    private ImageView sbrowserIcon = null;
    private CheckBox sbrowserCheck = null;

    private RelativeLayout lineLayout = null;
    private ImageView lineIcon = null;
    private CheckBox lineCheck = null;

    private RelativeLayout twitterLayout = null;
    private TextView twitterText = null;
    private ImageView twitterIcon = null;
    private CheckBox twitterCheck = null;

    /**
     * Set to true once the permission request screen is launched; kept across recreation under the
     * key "displayedPermissionUI".
     */
    private boolean permissionDisplayed = false;

    /**
     * Preference store singleton, assigned in onActivityCreated; onSafeSurfStatusChanged checks it
     * for null because it may be called before that.
     */
    ParentalControlPrefs wtpSettings;

    /**
     * Package names double as preference keys for the target checkboxes and as lookups in the
     * browser target list.
     */
    public static String chromePackage = "com.android.chrome";
    public static String sbrowserPackage = "com.sec.android.app.sbrowser";

    public SafeSurfOptionFragment() {
    }

    /**
     *Check if package name in the target list
     */
    private boolean isInTargetList(String pkgName) {
        // Queries BrowserFinder on every call; bindViews calls this once per target row.
        List<String> targetList = BrowserFinder.getTargetPackages(appContext, true);
        return targetList.contains(pkgName);

    }

    /*
      Check if the permission needed by the protection targets is granted.
     */
    private boolean hasUsagePermission() {
        // Returns whether drawing over other apps is allowed, as reported by PermissionHelper; the
        // target checkboxes use this as their required permission.
        boolean granted = PermissionHelper.canDrawOverlaysCompat(getActivity());
        return granted;
    }

    /**
     * Opens the list editor; callers pass 1 for the deny list and 2 for the allow list, while the
     * function type is always sent as 1.
     */
    private void openWtpList(int listType) {
        Bundle args = new Bundle();
        Intent intent = new Intent();
        intent.setClass(getActivity(), WtpBWListActivity.class);
        args.putInt("wtp_list_type", listType);
        args.putInt("wtp_func_type", 1);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * The checkbox mirrors the stored unrated setting; the row is shown only when the caller
     * passes true, which updateLevelUi does just for level 2.
     */
    private void updateUnratedBlock(boolean visible, boolean enabled) {
        unratedBlockCheck.setChecked(wtpSettings.get(wrsUnratedStatus));
        unratedBlockCheck.setEnabled(enabled);
        unratedBlockLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void logWtpLevel() {
        if (!wtpSettings.get(wrsStatus)) {
            return;
        }
        Log.d(logTag, " mWtpSettings.getWtpLevel(): " + wtpSettings.get(wrsLevel));
    }

    /**
     * Example: level 1 gives indexSelected 1, so index 1 gets the drag drawable and a bold label
     * while indexes 0 and 2 are reset. A level outside 0–2, such as -1, gives an index outside
     * 0–2, so nothing is highlighted. When enabled is false, nothing is highlighted and nothing is
     * stored.
     */
    private void updateLevelUi(boolean enabled, int level) {
        int indexSelected = 2 - level;

        // update level status of main UI
        for (int i = 0; i < 3; i++) {
            if (indexSelected == i && enabled) {
                // Writes and refreshes the host only when the level changed, so redraws from the
                // stored value in onResume do not rewrite the preference or refresh the host
                // again.
                if (wtpSettings.get(wrsLevel) != level) {
                    wtpSettings.put(wrsLevel, level);
                    logWtpLevel();
                    ((WtpMainActivity) activity).refreshWtpStatus();
                }
                levelImages[i].setBackgroundResource(R.drawable.btn_level_control_drag);
                levelLabels[i].setTypeface(null, Typeface.BOLD);
                // The description follows the highlighted level; when enabled with an out-of-range
                // level, this is never reached and the old text stays.
                updateDescription(level);
            } else {
                levelImages[i].setBackgroundResource(R.drawable.btn_level_control_unselected);
                levelLabels[i].setTypeface(null, Typeface.NORMAL);
            }
        }

        if (!enabled) {
            // Passing -1 makes updateDescription fall through to the off text.
            updateDescription(-1);
        }
        updateUnratedBlock((level == 2), enabled);
    }

    /**
     * Levels 0, 1 and 2 map to the low, middle and high texts; any other value keeps the default
     * off string.
     */
    private void updateDescription(int level) {
        int descriptionRId = R.string.off;
        switch (level) {
            case 0:
                descriptionRId = R.string.wtp_info_low;
                break;
            case 1:
                descriptionRId = R.string.wtp_info_middle;
                break;
            case 2:
                descriptionRId = R.string.wtp_info_high;
                break;
        }
        descriptionText.setText(descriptionRId);
    }

    private void updateTargetChecks() {
        // If nothing is stored, LINE defaults to checked and Twitter to unchecked.
        boolean lineChecked = wtpSettings.getBoolean(IMAccessibility.linePackage, true);
        boolean twitterChecked = wtpSettings.getBoolean(IMAccessibility.twitterPackage, false);

        // On Android 10 and later a box shows as checked only if overlay permission is also
        // granted. The stored preference is left unchanged, so granting permission later makes the
        // box show as checked again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            lineChecked = lineChecked && PermissionHelper.canDrawOverlaysCompat(getContext());
            twitterChecked = twitterChecked && PermissionHelper.canDrawOverlaysCompat(getContext());
        }

        lineCheck.setChecked(lineChecked);
        twitterCheck.setChecked(twitterChecked);
    }

    private void disableControls() {

        if (isAdded()) {
            // Resources are fetched only while the fragment is attached, because getResources
            // needs a host; when it is detached the mask is not applied, but the controls below
            // are still made unclickable.
            Drawable disableMask = getResources().getDrawable(R.drawable.img_disable_mask, null);
            optionMask.setForeground(disableMask);
        }
        for (int i = 0; i < 3; i++) {
            levelImages[i].setClickable(false);
            // Every level is drawn unselected here regardless of the stored level;
            // onSafeSurfStatusChanged runs this after updateLevelUi, so the cleared look wins.
            levelImages[i].setBackgroundResource(R.drawable.btn_level_control_unselected);
            levelLabels[i].setTypeface(null, Typeface.NORMAL);
        }
        blackListLayout.setClickable(false);
        whiteListLayout.setClickable(false);
        infoIcon.setClickable(false);
        chromeCheck.setClickable(false);
        sbrowserCheck.setClickable(false);
        lineCheck.setClickable(false);
        twitterCheck.setClickable(false);
    }

    /**
     * Only restores clickability and removes the mask; the level highlight comes from
     * updateLevelUi, which runs just before in onSafeSurfStatusChanged.
     */
    private void enableControls() {
        optionMask.setForeground(null);
        for (int i = 0; i < 3; i++) {
            levelImages[i].setClickable(true);
        }
        blackListLayout.setClickable(true);
        whiteListLayout.setClickable(true);
        infoIcon.setClickable(true);
        chromeCheck.setClickable(true);
        sbrowserCheck.setClickable(true);
        lineCheck.setClickable(true);
        twitterCheck.setClickable(true);
    }

    /*
     * Load application icon by package name
     */
    private Drawable loadAppIcon(String packageName) {
        // Returns null if the package is not in the target list or is not installed
        // (NameNotFoundException is caught and printed); setImageDrawable with null leaves the
        // icon empty.
        Drawable appIcon = null;
        PackageManager pm = appContext.getPackageManager();
        List<String> list = BrowserFinder.getTargetPackages(appContext, true);
        for (String aList : list) {
            if (aList.equals(packageName)) {
                try {
                    appIcon = pm.getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return appIcon;
    }

    /**
     * Dialog shown after the Twitter target is checked; OK leads on to the permission dialog only
     * if overlay permission is missing.
     */
    private AlertDialog createTwitterNoticeDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.protection_twitter_browser_notice_title))
            .setMessage(getString(R.string.protection_twitter_browser_notice_desc))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogOrg, int which) {
                    // The permission dialog is shown before the notice is dismissed, and it must
                    // not close on an outside touch.
                    if (!hasUsagePermission()) {
                        Dialog dialog = createPermissionDialog();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                    dialogOrg.dismiss();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // If the notice is cancelled with back, the checkboxes are resynced from
                // preferences and permission state.
                public void onCancel(DialogInterface dialog) {
                    updateTargetChecks();
                }
            })
            .create();

        return dialog;
    }

    /**
     * OK launches PermissionRequestActivity, passing an auto-close flag and this screen as its
     * source. Cancel or back resyncs the checkboxes, so on Android 10 and later a target without
     * permission shows as unchecked again.
     */
    private AlertDialog createPermissionDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.protection_target_permission_title))
            .setMessage(getString(R.string.protection_target_permission_desc))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogOrg, int which) {
                    Intent i = new Intent(getActivity(), PermissionRequestActivity.class);
                    i.putExtra("KEY_AUTO_CLOSE", true);
                    i.putExtra("KEY_FROM", "from_wtp_protection_target");
                    startActivity(i);
                    // Recorded so the flag survives recreation through onSaveInstanceState.
                    permissionDisplayed = true;
                    dialogOrg.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogOrg, int which) {
                    updateTargetChecks();
                    dialogOrg.dismiss();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    updateTargetChecks();
                    dialog.dismiss();
                }
            })
            .create();

        return dialog;
    }

    /**
     * Must run after bindViews, since every listener here is attached to a view found there.
     */
    public void bindListeners() {
        for (int i = 0; i < 3; i++) {
            levelImages[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recovers the level from the clicked view's id; for example, clicking
                    // levelImages[0] gives 2 - 0 = 2. The inner loop variable shadows the outer
                    // one.
                    int indexAffirm = -1;
                    for (int i = 0; i < 3; i++) {
                        if (v.getId() == levelImages[i].getId()) {
                            indexAffirm = 2 - i;
                        }
                    }

                    // Level 2 is not applied here: a confirmation dialog is shown on the parent
                    // fragment's child manager, so this fragment must be nested. The level is
                    // applied later in onActivityResult with request code 100.
                    if (indexAffirm == 2) {
                        int requestCode = 100;
                        DialogFragment confirmDialog = ConfirmHighLevelDialogFragment.newInstance(
                            SafeSurfOptionFragment.this,
                            requestCode);
                        confirmDialog.show(getParentFragment().getChildFragmentManager(), "");
                        return;
                    }

                    // Passes the current on/off status, so while protection is off the click
                    // stores no level and only redraws everything unselected.
                    updateLevelUi((boolean) wtpSettings.get(wrsStatus), indexAffirm);
                    Log.d(logTag, "Send base info on wtp level change");
                    // Base information is sent after every level change that does not need
                    // confirmation.
                    SendAppUsagesWork.sendBaseInfo(appContext);
                }
            });
        }

        unratedBlockCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // By the time the click listener runs, isChecked already reports the toggled
                // state, so the new value is what gets stored.
                wtpSettings.put(wrsUnratedStatus, unratedBlockCheck.isChecked());
            }
        });

        blackListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWtpList(1);
            }
        });
        whiteListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWtpList(2);
            }
        });

        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.protection_target))
                    .setMessage(getString(R.string.protection_target_description))
                    .setPositiveButton(R.string.ok, null)
                    .show();
            }
        });

        chromeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = chromeCheck.isChecked();

                // Browser targets are stored directly with no permission check.
                wtpSettings.setBoolean(chromePackage, checked);
            }
        });
        sbrowserCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = sbrowserCheck.isChecked();

                wtpSettings.setBoolean(sbrowserPackage, checked);
            }
        });
        lineCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = lineCheck.isChecked();

                // The preference is written before the permission check, so if the user declines,
                // it stays true while updateTargetChecks shows the box unchecked on Android 10 and
                // later.
                wtpSettings.setBoolean(IMAccessibility.linePackage, checked);

                if (checked && !hasUsagePermission()) {
                    Dialog dialog = createPermissionDialog();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        });
        twitterCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = twitterCheck.isChecked();

                wtpSettings.setBoolean(IMAccessibility.twitterPackage, checked);

                // Checking Twitter always shows the notice first; the permission prompt, if
                // needed, follows from the notice's OK button.
                if (checked) {
                    Dialog dialog = createTwitterNoticeDialog();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        });

    }

    /**
     * Looks views up in the activity hierarchy, not in the fragment's own view. wtpSettings must
     * already be set, because the browser checkboxes read it here.
     */
    protected void bindViews() {

        optionMask = (FrameLayout) activity.findViewById(R.id.fl_option_mask);

        levelImages = new ImageView[3];
        levelImages[0] = (ImageView) activity.findViewById(R.id.safe_surf_image_low);
        levelImages[1] = (ImageView) activity.findViewById(R.id.safe_surf_image_middle);
        levelImages[2] = (ImageView) activity.findViewById(R.id.safe_surf_image_high);

        levelLabels = new TextView[3];
        levelLabels[0] = (TextView) activity.findViewById(R.id.safe_surf_level_0);
        // Each label shows the text of the level its index stands for, 2 - i, which keeps labels
        // and images in the same order.
        levelLabels[0].setText(R.string.level_2);
        levelLabels[1] = (TextView) activity.findViewById(R.id.safe_surf_level_1);
        levelLabels[1].setText(R.string.level_1);
        levelLabels[2] = (TextView) activity.findViewById(R.id.safe_surf_level_2);
        levelLabels[2].setText(R.string.level_0);

        unratedBlockLayout = (RelativeLayout) activity.findViewById(R.id.rl_safe_surf_unrated_block);
        unratedBlockCheck = (CheckBox) activity.findViewById(R.id.cb_unrated_block);

        blackListLayout = (RelativeLayout) activity.findViewById(R.id.rl_safe_surf_black_list);
        whiteListLayout = (RelativeLayout) activity.findViewById(R.id.rl_safe_surf_white_list);

        descriptionText = (TextView) activity.findViewById(R.id.safe_surf_description);
        blackListDesc = (TextView) activity.findViewById(R.id.safe_surf_black_list_desc);
        whiteListDesc = (TextView) activity.findViewById(R.id.safe_surf_white_list_desc);

        infoIcon = (ImageView) activity.findViewById(R.id.iv_information);

        chromeLayout = (RelativeLayout) activity.findViewById(R.id.rl_target_chrome);
        chromeIcon = (ImageView) activity.findViewById(R.id.iv_chrome);
        chromeCheck = (CheckBox) activity.findViewById(R.id.cb_target_chrome);
        // Chrome and Samsung browser targets default to checked when nothing is stored.
        chromeCheck.setChecked(wtpSettings.getBoolean(chromePackage, true));
        if (!isInTargetList(chromePackage)) {
            chromeLayout.setVisibility(View.GONE);
        } else {
            chromeIcon.setImageDrawable(loadAppIcon(chromePackage));
        }

        sbrowserLayout = (RelativeLayout) activity.findViewById(R.id.rl_target_sbrowser);
        sbrowserIcon = (ImageView) activity.findViewById(R.id.iv_sbrowser);
        sbrowserCheck = (CheckBox) activity.findViewById(R.id.cb_target_sbrowser);
        sbrowserCheck.setChecked(wtpSettings.getBoolean(sbrowserPackage, true));
        if (!isInTargetList(sbrowserPackage)) {
            sbrowserLayout.setVisibility(View.GONE);
        } else {
            sbrowserIcon.setImageDrawable(loadAppIcon(sbrowserPackage));
        }

        lineLayout = (RelativeLayout) activity.findViewById(R.id.rl_target_line);
        lineIcon = (ImageView) activity.findViewById(R.id.iv_line);
        lineCheck = (CheckBox) activity.findViewById(R.id.cb_target_line);
        // The LINE and Twitter check states are not set here; updateTargetChecks sets them in
        // onResume, where permission state is also taken into account.
        if (!isInTargetList(IMAccessibility.linePackage)) {
            lineLayout.setVisibility(View.GONE);
        } else {
            lineIcon.setImageDrawable(loadAppIcon(IMAccessibility.linePackage));
        }
        twitterLayout = (RelativeLayout) activity.findViewById(R.id.rl_target_twitter);
        twitterText = (TextView) activity.findViewById(R.id.tv_twitter);
        twitterIcon = (ImageView) activity.findViewById(R.id.iv_twitter);
        twitterCheck = (CheckBox) activity.findViewById(R.id.cb_target_twitter);
        if (!isInTargetList(IMAccessibility.twitterPackage)) {
            twitterLayout.setVisibility(View.GONE);
        } else {
            twitterIcon.setImageDrawable(loadAppIcon(IMAccessibility.twitterPackage));
            // Uses the installed app's label when there is one, otherwise the fallback string
            // resource.
            twitterText.setText(Utility.getInstalledAppLabel(appContext, IMAccessibility.twitterPackage, getString(R.string.protection_target_twitter)));
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(logTag, "onActivityCreated");
        // Order matters: activity, context and preferences must all be set before bindViews uses
        // them.
        activity = getActivity();
        appContext = activity.getApplicationContext();
        wtpSettings = ParentalControlPrefs.getInstance();

        bindViews();
        bindListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 100 matches the request code passed to the confirmation dialog; resultCode and the
        // intent are not checked.
        if (requestCode == 100) { // High level confirmed
            // Unrated blocking is switched on before the redraw, so the unrated checkbox that
            // updateLevelUi reveals for level 2 appears already checked.
            wtpSettings.put(wrsUnratedStatus, true);
            updateLevelUi(wtpSettings.get(wrsStatus), 2);

            // Update base information
            Log.d(logTag, "Send base info on wtp level change");
            SendAppUsagesWork.sendBaseInfo(appContext);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes; permissionDisplayed is also
        // restored from the saved bundle.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            permissionDisplayed = savedInstanceState.getBoolean("displayedPermissionUI", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        return inflater.inflate(R.layout.wtp_safe_surf_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateLevelUi(wtpSettings.get(wrsStatus), wtpSettings.get(wrsLevel));

        // Counts are read again on every resume, so returning from a list screen shows the updated
        // numbers.
        WtpDenyList dl = new WtpDenyList(appContext);
        WtpAllowList al = new WtpAllowList(appContext);
        int blackCount = dl.count();
        int approveCount = al.count();

        blackListDesc.setText(String.format(getString(R.string.wtp_block_list_count),
            String.valueOf(blackCount)));
        whiteListDesc.setText(String.format(getString(R.string.wtp_approved_list_count),
            String.valueOf(approveCount)));

        // Reapplies the level and enables or disables the controls; the target checkboxes are
        // synced afterwards.
        onSafeSurfStatusChanged();
        updateTargetChecks();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean("displayedPermissionUI", permissionDisplayed);
    }

    /* SafeSurf preferences updated; refresh settings UI */
    public void onSafeSurfStatusChanged() {

        // Guards calls that arrive before onActivityCreated has fetched the preferences.
        if (wtpSettings == null) {
            Log.e(logTag, "OnSafeSurfStatusChanged, mWtpSettings is null");
            return;
        }

        updateLevelUi(wtpSettings.get(wrsStatus), wtpSettings.get(wrsLevel));
        ((WtpMainActivity) activity).refreshWtpStatus();

        // Controls are enabled only when protection is on and browser accessibility is enabled; if
        // either is off, the options are masked.
        if (wtpSettings.get(wrsStatus) && PermissionHelper.isBrowserAccessibilityEnabled()) {
            enableControls();
        } else {
            disableControls();
        }
    }

    /**
     * Confirmation dialog for the highest level; it reports acceptance back to the target fragment
     * set in newInstance.
     */
    public static class ConfirmHighLevelDialogFragment extends DialogFragment {

        public static ConfirmHighLevelDialogFragment newInstance(Fragment parentFragment, int requestCode) {
            ConfirmHighLevelDialogFragment frag = new ConfirmHighLevelDialogFragment();
            frag.setTargetFragment(parentFragment, requestCode);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Spanned htmlMessage = null;
            // Before API 24 the one-argument fromHtml is used; from 24 on, the overload with the
            // legacy mode flag is used.
            if (Build.VERSION.SDK_INT < 24) {
                htmlMessage = Html.fromHtml(getString(R.string.confirm_wtp_high_content));
            } else {
                htmlMessage = Html.fromHtml(getString(R.string.confirm_wtp_high_content), Html.FROM_HTML_MODE_LEGACY);
            }

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.confirm_wtp_high_title))

                .setMessage(htmlMessage)
                .setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            int requestCode = ConfirmHighLevelDialogFragment.this.getTargetRequestCode();
                            Fragment target = ConfirmHighLevelDialogFragment.this.getTargetFragment();
                            // The target fragment's onActivityResult is called directly with
                            // RESULT_OK and an empty intent, which applies level 2 there.
                            target.onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
                            ConfirmHighLevelDialogFragment.this.dismiss();
                        }
                    })
                .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Cancel only dismisses, so the stored level stays as it was.
                            ConfirmHighLevelDialogFragment.this.dismiss();
                        }
                    })
                .setCancelable(false)
                .create();

            return alertDialog;
        }

    }
}
