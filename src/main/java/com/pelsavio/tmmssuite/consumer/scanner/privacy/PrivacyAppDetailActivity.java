/*
 * Shows the privacy-scan details of one item, either an installed app or a file package, and lets
 * the user approve it, remove its approval, uninstall or delete it, or start a new scan. onCreate
 * reads the intent extras into fields and builds a PrivacyEntity. From those and from where the
 * screen was opened, it decides which buttons and texts appear. The click handlers from
 * setupActionButtons read the same fields at click time. Results come back through
 * onActivityResult: request 2000 is the system uninstall screen, 3000 is the scanner and 1000 is
 * the SD card access grant.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;

import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.antimalware.scan.SdCardFileDelete;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.antimalware.ui.SdCardPermitStepDialogFragment;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.feedback.RateDialogPopupController;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.AppPreferences;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import app.util.BrowserFinder;

import app.scanhistory.PrivacyApprovedStore;

import java.util.List;

import app.pattern.ScanResultDatabase;

import app.util2.LogTag;

import app.adapter.SnackbarUtil;

import app.realtime.TreeUriHelper;

/**
 * Implements SdCardFileDelete.DeleteListener so the delete helper can report through
 * onNotPermitted that it has no write access to the SD card.
 */
public class PrivacyAppDetailActivity extends TrackedActivity implements SdCardFileDelete.DeleteListener {
    private static final String TAG = LogTag.buildTag(PrivacyAppDetailActivity.class);
    private String packageName;
    private String appName;
    private TextView emptyListView;
    private boolean fromApproveList;
    private boolean fromAddApprove;
    private String leakBits;
    private String filePath;
    private String type;
    private String version;
    /**
     * True means the approve button adds the item to the approved store. onCreate sets it false
     * when the item is already approved, and the same button then removes the approval.
     */
    private boolean approveEnabled = true;
    private PrivacyEntity entity;
    private boolean fromEvriVo;
    /**
     * Scan-result record id, -1 when the extra is absent. Every deletion path skips the database
     * delete in that case.
     */
    private int appId;
    private boolean fromSecurityReport;
    /**
     * 1, 2 and 3 select the low, medium and high rating display in onCreate. Any other value,
     * including the default 0, leaves the rating views untouched.
     */
    private int rating;
    private TextView ratingView;
    private ImageView ratingImageView;
    /**
     * Passed unchanged to every tryShowRateDialog call after a successful removal.
     */
    private RateDialogPopupController.From rateFrom;
    private ImageView appIconView;
    private TextView appNameView;
    private TextView appVersionView;
    private TextView leakChannelView;
    private TextView moreInfoView;

    /**
     * Reached only from onActivityResult for request 1000 with RESULT_OK and non-null data. It
     * stores the granted tree, then retries deleting filePath with it.
     */
    private void handleDocumentPermissionResult(Intent data) {
        Log.d(TAG, "document request approved");

        Uri treeUri = data.getData();
        ContentResolver contentResolver = this.getContentResolver();
        TreeUriHelper helper = new TreeUriHelper(treeUri);
        // A tree below the volume root is rejected with a toast. The method returns without
        // finishing, so the screen stays open for another try.
        if (!helper.isVolumeRoot(contentResolver)) {
            Toast.makeText(this, R.string.sdcard_permission_not_root, Toast.LENGTH_SHORT).show();
            return;
        }
        // The URI is saved in preferences, and the uninstall button reads it back on later delete
        // attempts.
        AppPreferences.getInstance(this).setSdcardRootUri(treeUri);
        helper.takePersistablePermission(contentResolver);
        Toast.makeText(this, R.string.sdcard_permission_finish, Toast.LENGTH_SHORT).show();
        SdCardFileDelete sdCardFileDelete = new SdCardFileDelete(Build.VERSION.SDK_INT, treeUri, this);
        // Like the button path: on success it drops the scan record and offers the rating dialog,
        // and on any other result it shows a failure toast.
        if (sdCardFileDelete.delete(filePath, this) == SdCardFileDelete.DeleteResult.SUCCESS) {
            if (appId != -1) {
                ScanResultDatabase.getInstance(this).deleteRecord(appId);
            }
            RateDialogPopupController rateController = new RateDialogPopupController(this);
            rateController.tryShowRateDialog(this, rateFrom);
        } else {
            Toast.makeText(this, R.string.failed_delete_sdcard_file, Toast.LENGTH_SHORT).show();
        }
        // The screen closes whether or not the delete succeeded.
        finish();
    }

    /**
     * Runs after the system uninstall screen returns. The result code is not used; instead the
     * installed package list is searched for packageName.
     */
    private void checkAppStillInstalled() {
        PackageManager pm = getPackageManager();
        List<PackageInfo> pakList=pm.getInstalledPackages(0);
        boolean uninstall_ok=true;

        // Linear scan that stops at the first package whose name matches. A match means the app is
        // still installed.
        for(int i=0 ; i<pakList.size(); i++){
            if (pakList.get(i).packageName.equals(this.packageName)) {
                uninstall_ok=false;
                break;
            }
        }

        // The rating dialog is offered only when the package is gone, but the screen finishes in
        // both cases.
        if (uninstall_ok) { // uninstall done
            RateDialogPopupController rateController = new RateDialogPopupController(this);
            rateController.tryShowRateDialog(this, rateFrom);
        }
        finish();
    }

    /**
     * Called from onCreate before the extras are read. This works because each listener reads
     * packageName, filePath, type, entity and the other fields only when clicked.
     */
    private void setupActionButtons() {
        findViewById(R.id.privacy_action_approve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove mode. The approval key depends on type: the package name for APP,
                // otherwise the file path.
                if (!approveEnabled) {
                    if(type.compareTo(PrivacyEntity.AppType.APP.name())==0)
                    {
                        PrivacyApprovedStore.getInstance(PrivacyAppDetailActivity.this).deleteByPackageName(
                                packageName);
                    }
                    else {
                        PrivacyApprovedStore.getInstance(PrivacyAppDetailActivity.this).deleteByFileLocate(
                                filePath);
                    }
                    Toast.makeText(getApplicationContext(), R.string.privacy_approve_removed,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Adding an APP needs its current PackageInfo. If the lookup throws, for
                    // example because the app is gone, a snackbar shows and the method returns
                    // without finishing.
                    if (type.compareTo(PrivacyEntity.AppType.APP.name()) == 0) {
                        PackageInfo pkgInfo;
                        PackageManager pm = getPackageManager();
                        try{
                            pkgInfo =
                                    pm.getPackageInfo(packageName, 0);
                        } catch(Exception e) {
                            SnackbarUtil.show(findViewById(android.R.id.content), R.string.privacy_unable_to_add_approve, -1);
                            e.printStackTrace();
                            return;
                        }
                        // The version code and name are stored with the approval. onCreate later
                        // checks existsApp against the installed version code, so the approval
                        // holds only for that version.
                        PrivacyApprovedStore.getInstance(PrivacyAppDetailActivity.this).addApp(
                                packageName, pkgInfo.versionCode, pkgInfo.versionName,
                                entity.name, filePath, leakBits,rating);
                    } else {
                        PrivacyApprovedStore.getInstance(PrivacyAppDetailActivity.this).addPackage(
                                packageName, entity.name, filePath, leakBits,rating);
                    }

                    Toast.makeText(getApplicationContext(), R.string.privacy_approve_added,
                            Toast.LENGTH_SHORT).show();
                    // Sets the scan record for this file path to risk level 0 so it no longer
                    // counts as a risk.
                    ScanResultDatabase.getInstance(getApplicationContext()).
                            updateRiskLevel(filePath, 0);
                }
                // Closes after an add or a remove. Only the failed PackageInfo lookup returns
                // earlier.
                finish();
            }
        });
        findViewById(R.id.privacy_action_uninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This branch uses entity.appType, while the approve handler compares the type
                // string with the enum name.
                if (entity.appType == PrivacyEntity.AppType.APP) {

                    // Opens the system uninstall screen for packageName. Its return is handled by
                    // checkAppStillInstalled under request 2000.
                    Uri packageUri = Uri.parse("package:"+ packageName);
                    Intent intent = new Intent(Intent.ACTION_DELETE,packageUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, 2000);

                } else if (entity.appType == PrivacyEntity.AppType.PACKAGE) {
                    // PACKAGE items are files on storage. Deletion uses the SD card tree URI saved
                    // earlier by handleDocumentPermissionResult.
                    AppPreferences appPreferences = AppPreferences.getInstance(PrivacyAppDetailActivity.this);
                    Uri treeUri = appPreferences.getSdcardRootUri();
                    Log.d(TAG, "uri: "+treeUri);
                    SdCardFileDelete sdCardFileDelete = new SdCardFileDelete(Build.VERSION.SDK_INT, treeUri, PrivacyAppDetailActivity.this);
                    SdCardFileDelete.DeleteResult result = sdCardFileDelete.delete(filePath, PrivacyAppDetailActivity.this);
                    if (result == SdCardFileDelete.DeleteResult.SUCCESS) {
                        if (appId != -1) {
                            ScanResultDatabase.getInstance(PrivacyAppDetailActivity.this).deleteRecord(appId);
                        }
                        RateDialogPopupController rateController = new RateDialogPopupController(PrivacyAppDetailActivity.this);
                        rateController.tryShowRateDialog(PrivacyAppDetailActivity.this, rateFrom);
                        finish();
                    } else if (result == SdCardFileDelete.DeleteResult.NOT_PERMITTED) {
                        Log.d(TAG, "Delete fail due to no storage access permission for sd card");
                    } else if (result == SdCardFileDelete.DeleteResult.NOT_DELETE) {
                        Log.d(TAG, "Delete fail due to no storage access permission for sd card: KITKAT");
                    } else {
                        // Any other non-success result shows the failure toast and keeps the
                        // screen open.
                        Toast.makeText(PrivacyAppDetailActivity.this, R.string.failed_delete_sdcard_file, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The show-latest button becomes visible only through the security-report check in
        // onCreate. Any return from the scanner under request 3000 leads to the main entry screen.
        View.OnClickListener listener = view -> {
            Intent intent = new Intent(PrivacyAppDetailActivity.this, PrivacyScannerMainActivity.class);
            startActivityForResult(intent, 3000);
        };
        findViewById(R.id.privacy_action_show_latest).setOnClickListener(listener);
    }

    private void openHelp() {
        Intent intent= new Intent(this, HelpActivity.class);
        // The anchor extra names the help section to open.
        intent.putExtra("anchor", "#Privacy Scanner Results");
        startActivity(intent);
    }

    @Override
    public void onNotPermitted(String filePath) {
        // The stored tree URI is cleared, then the step dialog is shown so the user can grant
        // access again.
        AppPreferences.getInstance(this).clearSdcardRootUri();
        FragmentManager fm = getSupportFragmentManager();
        SdCardPermitStepDialogFragment stepDialog = new SdCardPermitStepDialogFragment();
        stepDialog.show(fm, "step");
    }

    /**
     * Requests 2000 and 3000 are handled whatever the result code. Request 1000 is handled only
     * with RESULT_OK and data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "Request: " + requestCode + " Result:" + resultCode);
        if(requestCode == 2000){
            checkAppStillInstalled();

        } else if(requestCode == 3000){
        // Returning from the scanner always opens the main entry and closes this detail screen.
        startActivity(new Intent(PrivacyAppDetailActivity.this, TmmsSuiteComMainEntry.class));
        finish();
        } else if (resultCode == RESULT_OK && data!=null) {

            if (requestCode == 1000) {
                handleDocumentPermissionResult(data);
            }
        } else {
            Log.d(TAG, "Result is not ok or Data is not found");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_item_detail);

        appIconView = findViewById(R.id.privacy_app_icon);
        appNameView = findViewById(R.id.privacy_app_name);
        appVersionView = findViewById(R.id.privacy_app_version);
        leakChannelView = findViewById(R.id.privacy_leak_channel);
        moreInfoView = findViewById(R.id.privacy_detail_more_info);

        moreInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        emptyListView = findViewById(R.id.empty_list);

        setupActionButtons();

        final Intent intent = getIntent();
        // Every extra may be missing. Strings then stay null, appId becomes -1 and rating becomes
        // 0.
        appId = intent.getIntExtra("KEY_APP_ID", -1);
        packageName = intent.getStringExtra("KEY_PACKAGE_NAME");
        appName = intent.getStringExtra("KEY_APP_NAME");
        leakBits = intent.getStringExtra("KEY_LEAK_BITS");
        filePath = intent.getStringExtra("KEY_FILE_PATH");
        type = intent.getStringExtra("KEY_TYPE");
        version = intent.getStringExtra("KEY_VERSION");
        rating = intent.getIntExtra("KEY_RATING",0);

        fromApproveList = intent.getBooleanExtra("KEY_FROM_APPROVE_LIST", false);
        fromAddApprove = intent.getBooleanExtra("KEY_FROM_ADD_APPROVE", false);
        fromEvriVo = intent.getBooleanExtra("KEY_FROM_EVRIVO", false);
        fromSecurityReport = intent.getBooleanExtra("KEY_FROM_SECURITY_REPORT", false);
        // Read as a plain extra and cast. It is passed as is to the rating dialog.
        rateFrom = (RateDialogPopupController.From) intent.getExtras().get("KEY_FROM_FOR_RATE");

        if (fromApproveList) {
            getSupportActionBar().setTitle(R.string.privacy_approve_app);
        } else {
            getSupportActionBar().setTitle(R.string.details);
        }

        // Entity built from the extras. Its name, icon, versionName, exists, appType and leakItems
        // drive the rest of the layout.
        entity = PrivacyEntity.create(this, packageName, appName, filePath, leakBits, type);

        // The name falls back in this order: extra name, then entity name, then package name.
        if (appName != null) {
            appNameView.setText(appName);
        } else if (entity.name != null) {
            appNameView.setText(entity.name);
        } else {
            appNameView.setText(packageName);
        }

        Drawable icon = entity.icon;
        if (icon != null) {
            appIconView.setImageDrawable(icon);
        } else {
            appIconView.setVisibility(View.GONE);
        }

        PrivacyApprovedStore approvedStore = PrivacyApprovedStore.getInstance(getApplicationContext());
        // A security-report APP shows both the current and the approved version. For example,
        // current "2.1" with no approval gives the report string filled with "2.1" and the
        // not-approved text.
        if(fromSecurityReport && PrivacyEntity.AppType.APP.equals(entity.appType)) {
            // This local variable hides the version field, so the extra is not used in this
            // branch.
            String version = approvedStore.getVersionName(packageName);
            String currentVersionName = entity.versionName != null ? entity.versionName : getString(R.string.privacy_version_unknown);
            String approveVersionName = version == null ? getString(R.string.privacy_version_not_approved) : version;
            appVersionView.setText(getString(R.string.privacy_version_report_activity, currentVersionName, approveVersionName));
            final float textSizeSP = 14f;
            appVersionView.setTextSize(textSizeSP);
        } else {
            // Otherwise the extra version comes first, then the entity's version. The view is
            // hidden when neither exists.
            if (version != null) {
                appVersionView.setText(version);
            } else if (entity.versionName != null) {
                appVersionView.setText(entity.versionName);
            } else {
                appVersionView.setVisibility(View.GONE);
            }
        }

        // Intro text priority: add-approve, then approve list, then EvriVo, then the default
        // description.
        if (fromAddApprove) {
            leakChannelView.setText(getString(R.string.privacy_details_add_approved_app_intro));
        } else if (fromApproveList) {
            leakChannelView.setText(getString(R.string.privacy_details_delete_approved_app_intro));
        } else if (fromEvriVo) {
            leakChannelView.setText(HtmlCompat.fromHtml(String.format(getString(R.string.scan_result_threat_desc)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            leakChannelView.setText(getString(R.string.privacy_details_intro));
        }

        // Whether the item shown from the security report is already in the approved list
        boolean hasApproved = false;
        // Only computed for a security report whose item still exists. In every other case
        // hasApproved stays false.
        if (fromSecurityReport && entity.exists) {
            if (PrivacyEntity.AppType.APP.equals(entity.appType)) {
                // The check uses the installed version code, so an approval stored for another
                // version does not count.
                hasApproved = approvedStore.existsApp(packageName, BrowserFinder.getPackageInfo(packageName).versionCode);
            }
            // Package-type items are matched by file path instead of package name.
            if (!hasApproved && PrivacyEntity.AppType.PACKAGE.equals(entity.appType)) {
                hasApproved = approvedStore.existsByFileLocate(filePath);
            }
        }

        Button uninstall = findViewById(R.id.privacy_action_uninstall);

        // Uninstall is hidden in approval flows, for an approved item or for one that no longer
        // exists. An APP relabels the button to uninstall, and a package keeps the layout text.
        if (fromAddApprove || fromApproveList || hasApproved || !entity.exists) {
            uninstall.setVisibility(View.GONE);
        } else if(type.compareTo(PrivacyEntity.AppType.APP.name())==0)
        {
            uninstall.setText(R.string.privacy_button_uninstall);
        }

        Button approve = findViewById(R.id.privacy_action_approve);
        // Switches the approve button into remove mode and gives it wrap-content layout
        // parameters.
        if (fromApproveList || hasApproved) {
            approveEnabled = false;
            approve.setText(R.string.privacy_approve_remove);
            final LinearLayout.LayoutParams mLayParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            approve.setLayoutParams(mLayParams);
        } else if (fromSecurityReport || fromEvriVo) {
            approve.setVisibility(View.GONE);
        }

        Button latestResults = findViewById(R.id.privacy_action_show_latest);
        // Shown only for an existing, unapproved item from the security report. Its click starts a
        // new scan.
        if (fromSecurityReport && entity.exists && !hasApproved) {
            latestResults.setVisibility(View.VISIBLE);
        }

        // EvriVo hides both the more-info link and the empty notice. Otherwise the empty notice
        // appears when there are no leak items.
        if (fromEvriVo) {
            moreInfoView.setVisibility(View.GONE);
            emptyListView.setVisibility(View.GONE);
        } else if (entity.leakItems == null || entity.leakItems.length == 0) {
            emptyListView.setVisibility(View.VISIBLE);
        }
        ((ListView) findViewById(android.R.id.list)).setAdapter(
                entity.leakItems != null ? new DetailAdapter(entity.leakItems, this) : null);

        ratingImageView = findViewById(R.id.privacy_rating_detail_img);
        ratingView = findViewById(R.id.privacy_rating_detail);
        // Ratings 1 to 3 pick the matching icon, label and color.
        switch(rating){
            case 1:
                ratingImageView.setImageResource(R.drawable.icon_status_low_risk);
                ratingView.setText(getString(R.string.privacy_rating_common,getString(R.string.privacy_rating_low)));
                ratingView.setTextColor(getResources().getColor(R.color.privacy_rating_low));
                break;
            case 2:
                ratingImageView.setImageResource(R.drawable.icon_status_medium_risk);
                ratingView.setText(getString(R.string.privacy_rating_common,getString(R.string.privacy_rating_medium)));
                ratingView.setTextColor(getResources().getColor(R.color.privacy_rating_medium));
                break;
            case 3:
                ratingImageView.setImageResource(R.drawable.icon_status_high_risk);
                ratingView.setText(getString(R.string.privacy_rating_common,getString(R.string.privacy_rating_high)));
                ratingView.setTextColor(getResources().getColor(R.color.privacy_rating_high));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Turns the entity's leak items into list rows, one title-and-summary row per item, in array
     * order.
     */
    private class DetailAdapter extends BaseAdapter {
        private final PrivacyEntity.LeakItem[] items;
        private final LayoutInflater inflater;

        public DetailAdapter(PrivacyEntity.LeakItem[] items, Context context) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count is the array length. The activity creates this adapter only when
            // leakItems is non-null.
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            PrivacyEntity.LeakItem item = items[i];
            // A recycled row is reused, and a new one is inflated only when none is supplied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simple_title_content_list_item, null);
            }

            TextView title = convertView.findViewById(R.id.list_item_title);
            TextView summary = convertView.findViewById(R.id.list_item_content);
            // Both text views are reset on every call, so a recycled row never keeps another
            // item's text.
            title.setText(item.title);
            summary.setText(item.summary);
            return convertView;
        }
    }
}
