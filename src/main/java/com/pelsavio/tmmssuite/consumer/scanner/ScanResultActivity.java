/*
 * Shows the outcome of the last threat or privacy scan: a status header with an icon, a title and
 * a scanned count, plus an expandable list of results. The activity reads the scan type and
 * statuses from ScanPrefs, binds views, sets up the action bar, then builds a cursor-backed tree
 * adapter for the matching result store. onResume purges stale rows and redraws the header.
 * Removing a threat either launches the system uninstaller (request 2000) or deletes an sd card
 * file, which may first need a document-tree grant (request 1000). The target of a pending removal
 * is kept in fields that survive activity recreation.
 */
package com.pelsavio.tmmssuite.consumer.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.pattern.ScanResultDatabase;
import app.prefs2.ScanPrefs;
import app.realtime.ScanThread;
import app.realtime.TreeUriHelper;
import app.scan.ScanResultDb;
import app.scan.ScanTarget;
import app.scanhistory.PrivacyApprovedStore;
import scanresult.ScanResultEntry;
import app.util2.LogTag;

import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.antimalware.scan.SdCardFileDelete;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.antimalware.ui.SdCardPermitStepDialogFragment;
import com.pelsavio.tmmssuite.feedback.RateDialogPopupController;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.AppPreferences;

public class ScanResultActivity extends AppCompatActivity implements SdCardFileDelete.DeleteListener {

    private static final String logTag = LogTag.buildTag(ScanResultActivity.class);
    /**
     * Holds the most recently created activity, so that a later launch with a nonzero display_type
     * can finish it; onDestroy clears it only when it still points at itself.
     */
    private static ScanResultActivity instance = null;
    private ImageView statusIcon = null;
    private TextView titleText = null;
    private TextView fileNumText = null;
    private TextView descriptionText = null;
    private TextView moreInfoText = null;
    private ExpandableListView threatList = null;
    private ExpandableListView privacyList = null;
    // scan types 1 and 3 show threat results, 2 shows privacy results
    private int scanType = 0;
    /**
     * Selects which result set the header describes; it starts equal to scanType and the
     * navigation list callback can set it to 1 or 2.
     */
    private int currentTab = 0;
    // status values: 0 no risk, 1 risk found, 2 scan incomplete
    private int threatStatus = 0;
    private int privacyStatus = 0;
    /**
     * Scanned-item count shown in the header, taken from the threat or privacy counter depending
     * on scanType.
     */
    private int scanCount = 0;
    private ThreatResultAdapter threatAdapter = null;
    private PrivacyResultAdapter privacyAdapter = null;
    /**
     * Both stores stay null until setupLists creates the adapter for the matching scan type, so
     * every other method null-checks them before counting.
     */
    private ScanResultDb threatStore = null;
    private ScanResultDatabase privacyStore = null;

    /**
     * Row key of the threat entry whose sd card file removal is in progress; -1 means none yet. It
     * is saved across recreation so that onDocumentGranted can retry that same entry after the
     * folder picker returns.
     */
    private int selectedPosition = -1;
    /**
     * Location of the threat entry last passed to removeItem; onPackageRemoved compares it with
     * installed packages after the uninstaller returns.
     */
    private String pendingDeletePackage;

    private static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * Resolves which results to show: the last stored scan type, or the requested type when that
     * is nonzero; a request of 0 keeps the stored type. It also copies both last statuses and
     * picks the scanned count.
     */
    private void readScanType(int requestScanType) {
        scanType = ScanPrefs.getLastScanType();
        if (requestScanType != 0) {
            if (scanType != 1 || scanType != 2) {
                scanType = requestScanType;
            }
        }
        currentTab = scanType;

        threatStatus = ScanPrefs.getLastThreatStatus();
        privacyStatus = ScanPrefs.getLastPrivacyStatus();

        // Types 1 and 3 use the threat scan count; every other type, including 0, falls through to
        // the privacy scan count.
        if (scanType == 1 || scanType == 3) {
            scanCount = ScanPrefs.getLastThreatScanNum();
        } else {
            scanCount = ScanPrefs.getLastPrivacyScanNum();
        }
    }

    /**
     * Handles the folder the user granted: it is accepted only when it is a volume root. In that
     * case the URI is stored, permission is persisted and the delete for selectedPosition is
     * retried; a subfolder just shows a toast and stores nothing.
     */
    private void onDocumentGranted(Intent data) {
        Log.d(logTag, "document request approved");
        Uri uri = data.getData();
        ContentResolver contentResolver = getContentResolver();
        TreeUriHelper treeUriHelper = new TreeUriHelper(uri);

        if (!treeUriHelper.isVolumeRoot(contentResolver)) {
            Toast.makeText(this, R.string.sdcard_permission_not_root, Toast.LENGTH_SHORT)
                    .show();
        } else {
            AppPreferences.getInstance(this).setSdcardRootUri(uri);
            // Persisting the grant lets deleteFile reuse the stored root URI on later attempts
            // without asking again.
            treeUriHelper.takePersistablePermission(contentResolver);
            Toast.makeText(this, R.string.sdcard_permission_finish, Toast.LENGTH_SHORT)
                    .show();

            SdCardFileDelete delete = new SdCardFileDelete(Build.VERSION.SDK_INT, uri, this);

            ScanResultDb resultDb = ScanResultDb.getInstance(ScanResultActivity.this);
            // selectedPosition was set by deleteFile before the permission flow started, or
            // restored from saved state if the activity was recreated meanwhile.
            ScanResultEntry entry = resultDb.getDetection(selectedPosition);
            if (entry == null) {
                Log.d(logTag, "Failed to get scan result, stop delete. Position:" + selectedPosition);
                return;
            }

            // On success only the database row is dropped here; the list is redrawn by onResume,
            // which Android runs after onActivityResult when the activity returns to the
            // foreground.
            if (delete.delete(entry.getLocation(), this) == SdCardFileDelete.DeleteResult.SUCCESS) {
                resultDb.deleteDetection(selectedPosition);
                new RateDialogPopupController(ScanResultActivity.this).tryShowRateDialog(ScanResultActivity.this, RateDialogPopupController.From.THREAT_MANUAL_SCAN_RESULT);
            } else {
                Toast.makeText(this, R.string.failed_delete_sdcard_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Infers whether the uninstall went through by searching the installed packages for
     * pendingDeletePackage. The rate dialog is offered only when no match is found; a cancelled
     * uninstall leaves the package present.
     */
    private void onPackageRemoved() {
        PackageManager packageManager = ScanResultActivity.this.getPackageManager();
        boolean removed = true;

        // Check uninstalled app
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            if (packageInfo.packageName.equals(pendingDeletePackage)) {
                removed = false;
                break;
            }
        }

        if (removed) {
            new RateDialogPopupController(ScanResultActivity.this).tryShowRateDialog(ScanResultActivity.this, RateDialogPopupController.From.THREAT_MANUAL_SCAN_RESULT);
        }
    }

    /**
     * Sets the action bar title from scanType.
     */
    private void setupActionBar(int displayType) {


        Context actionbarthemedContext = getSupportActionBar().getThemedContext();
        if ((scanType != 1 && scanType != 3) || scanType != 2) {
            // Types 1 and 3 get the threat result title; any other type gets the privacy title.
            if (scanType == 1 || scanType == 3) {
                getSupportActionBar().setTitle(R.string.threat_scan_result);
            } else {
                getSupportActionBar().setTitle(R.string.privace_result);
            }
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(actionbarthemedContext, R.array.scan_type_title,
                    R.layout.sherlock_spinner_item);
            adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int arg0, long arg1) {
                    // Navigation item 0 switches the header to the threat tab (1), any other item
                    // to the privacy tab (2), and the header is redrawn right away.
                    if (arg0 == 0) {
                        currentTab = 1;
                    } else {
                        currentTab = 2;
                    }
                    refreshStatusViews();
                    return false;
                }
            });
            if (displayType == 2) {
                getSupportActionBar().setSelectedNavigationItem(1);
            }
        }
    }

    /**
     * Attaches the adapter for the current scan type; each adapter is built once from its store's
     * group cursor and reused on later calls. Must run after bindViews, because it dereferences
     * both list fields.
     */
    private void setupLists() {
        if (scanType == 1 || scanType == 3) {
            if (threatAdapter == null) {
                threatStore = ScanResultDb.getInstance(getApplicationContext());
                threatAdapter = new ThreatResultAdapter(this, threatStore.queryCounts(), R.layout.scan_result_group_header, R.layout.scan_result_list_item);
            }
            threatList.setAdapter(threatAdapter);

            // An empty threat store hides the list outright. Otherwise the single group is
            // expanded, so the entries are visible without a tap.
            if ((threatStore != null) && threatStore.getCount() <= 0) {
                threatList.setVisibility(View.GONE);
            } else if (threatAdapter.getGroupCount() > 0) {
                threatList.expandGroup(0);
            }
        }

        // Returning true consumes group clicks, so the user cannot collapse the threat group.
        threatList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        // The default expand arrow is removed from both lists; privacy group headers draw their
        // own expand icon in bindGroupView.
        threatList.setGroupIndicator(null);

        // Only type 2 builds the privacy adapter, so for types 1 and 3 privacyAdapter and
        // privacyStore stay null.
        if (scanType == 2) {
            if (privacyAdapter == null) {
                privacyStore = ScanResultDatabase.getInstance(getApplicationContext());
                privacyAdapter = new PrivacyResultAdapter(this, privacyStore.queryRiskLevelCounts(), R.layout.scan_result_group_header, R.layout.scan_result_list_item);
            }
            privacyList.setAdapter(privacyAdapter);
        }

        privacyList.setGroupIndicator(null);
    }

    /**
     * Looks up every header and list view; it must run after setContentView and before any method
     * that touches these fields.
     */
    private void bindViews() {
        statusIcon = (ImageView) findViewById(R.id.iv_scan_result_status_icon);
        titleText = (TextView) findViewById(R.id.tv_scan_result_title);
        fileNumText = (TextView) findViewById(R.id.tv_scan_result_file_num);
        descriptionText = (TextView) findViewById(R.id.tv_scan_result_description);
        moreInfoText = (TextView) findViewById(R.id.tv_scan_result_more_info);
        threatList = (ExpandableListView) findViewById(R.id.threat_scan_result_expand_list);
        privacyList = (ExpandableListView) findViewById(R.id.privacy_scan_result_expand_list);
        // The more-info link opens the help screen at a fixed anchor; it is shown only for privacy
        // risks.
        moreInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ScanResultActivity.this, HelpActivity.class);
                intent.putExtra("anchor", "#Data Theft Scanner");
                startActivity(intent);
            }
        });
    }

    /**
     * Swaps a fresh group cursor into the adapter for the current scan type. When cleanUp is true,
     * entries the store itself reports as stale are purged first, so results for apps or files
     * that no longer exist disappear.
     */
    private void refreshAdapters(boolean cleanUp) {
        if (scanType == 1 || scanType == 3) {
            if (cleanUp) {
                ScanResultDb.getInstance(this).removeStaleEntries(this);
            }
            threatAdapter.reloadThreatCursor();
        }
        if (scanType == 2) {
            if (cleanUp) {
                ScanResultDatabase.getInstance(this).deleteStaleRecords(this);
            }
            privacyAdapter.reloadPrivacyCursor();
        }
    }

    /**
     * Redraws the header from the current tab and the stores. The tab picks the status and which
     * list is visible. The status, with emptyResult, then picks the icon and title. Example: on
     * the threat tab with threatStatus 1 but no rows left, the protected icon and the ok title are
     * shown and the list is hidden.
     */
    private void refreshStatusViews() {
        String scanNumStr = getString(R.string.scannumber) + Integer.toString(scanCount);
        fileNumText.setText(scanNumStr);

        int status = 0;
        if (currentTab == 1 || currentTab == 3) {
            status = threatStatus;
            // The threat list is only re-shown when rows exist; setupLists may have hidden it for
            // an empty store.
            if ((threatStore != null) && threatStore.getCount() > 0) {
                threatList.setVisibility(View.VISIBLE);
            }
            privacyList.setVisibility(View.GONE);

            if (threatAdapter != null) {
                if (threatAdapter.getGroupCount() > 0) {
                    threatList.expandGroup(0);
                }
            }
        } else {
            status = privacyStatus;
            threatList.setVisibility(View.GONE);
            privacyList.setVisibility(View.VISIBLE);
        }

        descriptionText.setVisibility(View.GONE);
        moreInfoText.setVisibility(View.GONE);

        // True when either store exists and holds no rows; with scanType 2 the threat store is
        // null, so only the privacy risk-record count decides.
        boolean emptyResult = (threatStore != null) && (threatStore.getCount() == 0);
        emptyResult = emptyResult || ((privacyStore != null) && (privacyStore.countRiskRecords() == 0));

        // Status 0, or status 1 whose results have all been removed, is shown as protected.
        if (status == 0 || (status == 1 && emptyResult)) {
            // threat-free or privacy-safe
            statusIcon.setBackgroundResource(R.drawable.icon_status_protected);
            if (currentTab == 1 || currentTab == 3) {
                titleText.setText(R.string.scan_result_ok);
                threatList.setVisibility(View.GONE);
            } else {
                titleText.setText(R.string.scan_result_privacy_ok);
                privacyList.setVisibility(View.GONE);
            }
        } else {
            statusIcon.setBackgroundResource(R.drawable.icon_status_attention);
            // Status 2 marks an incomplete scan; the privacy wording is chosen by scanType rather
            // than by the current tab.
            if (status == 2) {
                if (scanType == 2) {
                    titleText.setText(R.string.scan_result_incomplete_privacy);
                } else {
                    titleText.setText(R.string.scan_result_incomplete);
                }
            } else {
                if (currentTab == 1 || currentTab == 3) {
                    titleText.setText(R.string.threat_found_desc);
                } else {
                    titleText.setText(R.string.privacy_risk_found_desc);
                    descriptionText.setText(R.string.privacy_risk_found_operation_desc);
                    descriptionText.setVisibility(View.VISIBLE);
                    moreInfoText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onNotPermitted(String path) {
        AppPreferences.getInstance(this).clearSdcardRootUri();
        final FragmentManager fmgr = getSupportFragmentManager();
        final Fragment bfrag = getSupportFragmentManager().findFragmentByTag("step");
        if (bfrag != null && bfrag instanceof SdCardPermitStepDialogFragment) {
            // the fragment already shows
        } else {
            SdCardPermitStepDialogFragment stepfrag = new SdCardPermitStepDialogFragment();
            stepfrag.show(fmgr, "step");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000) {
            onPackageRemoved();
        }
        if (resultCode != AppCompatActivity.RESULT_OK || data == null) {
            Log.d(logTag, "Result is not ok or Data is not found");
            return;
        }

        switch (requestCode) {
            case 1000:
                onDocumentGranted(data);
                break;
            default:
                break;
        }
    }

    /**
     * Threat results as a tree whose group rows come from queryCounts. Every group draws its
     * children from the same full detection cursor, and the header shows the total detection
     * count.
     */
    private class ThreatResultAdapter extends ResourceCursorTreeAdapter {

        public ThreatResultAdapter(Context context, Cursor cursor, int groupLayout, int childLayout) {
            super(context, cursor, groupLayout, childLayout);
        }

        public void reloadThreatCursor() {
            changeCursor(threatStore.queryCounts());
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            ImageView fileIconImageView = (ImageView) view.findViewById(R.id.img_file_icon);
            Button removeButton = (Button) view.findViewById(R.id.btn_remove_item);
            TextView fileNameTextView = (TextView) view.findViewById(R.id.scan_result_item_name);

            // Column 0 is the row key, 2 the package name or path, 3 the location type and 4 the
            // display name.
            int databaseId = cursor.getInt(0);
            int malwareLocationType = cursor.getInt(3);
            String packageName = cursor.getString(2);
            String name = cursor.getString(4);
            // location type 1 is an installed package, 2 a file on the sd card
            if (malwareLocationType == 1) {
                PackageManager pm = ScanResultActivity.this.getPackageManager();
                try {
                    // A package that is no longer installed makes getApplicationIcon throw, so the
                    // generic risk icon is used instead.
                    fileIconImageView.setBackgroundDrawable(pm.getApplicationIcon(packageName));
                } catch (Exception e) {
                    e.printStackTrace();
                    fileIconImageView.setBackgroundResource(R.drawable.icon_risk);
                }
            } else if (malwareLocationType == 2) {
                fileIconImageView.setBackgroundResource(R.drawable.icon_sd_card);
            } else {
                fileIconImageView.setBackgroundResource(R.drawable.icon_risk);
            }
            // Names with a newline keep their first line at normal style; everything from that
            // newline on is drawn smaller and grey. Example: "a.apk\n/sdcard/a.apk" gets both
            // spans from index 5 to 19.
            SpannableString ss = new SpannableString(name);
            String[] nameAry = name.split("\\n");
            if (nameAry.length > 1) {
                int index = nameAry[0].length();
                ss.setSpan(new RelativeSizeSpan(0.875f), index, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darthgrey)), index, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                fileNameTextView.setText(ss);
            } else {
                fileNameTextView.setText(name);
            }
            // The listener receives the row key from column 0, which RemoveItemClickListener
            // stores as its position.
            removeButton.setOnClickListener(new RemoveItemClickListener(ScanResultActivity.this, databaseId));
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            TextView counterTextView = (TextView) view.findViewById(R.id.tv_risk_name);
            ImageView riskIconImageView = (ImageView) view.findViewById(R.id.result_expand_icon);
            // Counts the detections through a separate query each time a header is bound, rather
            // than through the group cursor.
            int threadCount = threatStore.getCursor(false).getCount();
            riskIconImageView.setVisibility(View.GONE);
            counterTextView.setText(getString(R.string.findnumber) + String.valueOf(threadCount));
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Return a cursor that points to this group's children
            return threatStore.getCursor(true);
        }
    }

    /**
     * Privacy results grouped by risk level: each group row carries a level in column 1 and its
     * count in column 2. Children are the records at that level.
     */
    private class PrivacyResultAdapter extends ResourceCursorTreeAdapter {

        public PrivacyResultAdapter(Context context, Cursor cursor, int groupLayout, int childLayout) {
            super(context, cursor, groupLayout, childLayout);
        }

        public void reloadPrivacyCursor() {
            changeCursor(privacyStore.queryRiskLevelCounts());
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            // This local shadows the field: it receives the package's versionCode, which is later
            // stored on the ScanTarget and used by the approved-list lookup.
            int scanType = 0;
            String desc = "";
            String name = "";

            // Column 0 is the record id, 1 the package name, 2 the app name, 3 the path and 4 the
            // location type.
            int locationType = cursor.getInt(4);
            String packageName = cursor.getString(1);
            name = cursor.getString(2);
            String path = cursor.getString(3);

            ImageView fileIconImageView = (ImageView) view.findViewById(R.id.img_file_icon);
            Button removeButton = (Button) view.findViewById(R.id.btn_remove_item);
            TextView fileNameTextView = (TextView) view.findViewById(R.id.scan_result_item_name);
            // Privacy entries cannot be removed from here; tapping the row opens the detail screen
            // instead.
            removeButton.setVisibility(View.GONE);

            // A record without a name is labelled with its package name.
            if (name == null) {
                name = packageName;
            }

            // location type 0 is an installed package, 1 a file on the sd card
            if (locationType == 0) {
                try {
                    PackageManager pm = ScanResultActivity.this.getPackageManager();
                    fileIconImageView.setBackgroundDrawable(pm.getApplicationIcon(packageName));
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    scanType = packageInfo.versionCode;
                } catch (Exception e) {
                    Log.e(logTag, "NameNotFoundException");
                    fileIconImageView.setBackgroundResource(R.drawable.icon_risk);
                }
                desc += getString(R.string.application_name);
                desc += name;
            } else if (locationType == 1) {
                fileIconImageView.setBackgroundResource(R.drawable.icon_sd_card);
                desc += getString(R.string.malware_log_path);
                desc += path;
            } else {
                Log.e(logTag, "UNKONW scan result malware location type(" + locationType + ").");
                fileIconImageView.setBackgroundResource(R.drawable.icon_risk);
                desc += getString(R.string.malware_log_path);
                desc += path;
            }
            fileNameTextView.setText(desc);
            final int id = cursor.getInt(0); // id
            // The full record is fetched per bind and kept as the view's tag, so the click handler
            // reads the data bound to that row.
            ScanTarget scanResult = privacyStore.queryRecordById(String.valueOf(id));
            scanResult.scanType = scanType;
            view.setTag(scanResult);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScanTarget scanResult = (ScanTarget) v.getTag();
                    Intent intent = new Intent();
                    intent.setClassName(ScanResultActivity.this, "com.pelsavio.tmmssuite.consumer.scanner.privacy.PrivacyAppDetailActivity");
                    intent.putExtra("KEY_APP_ID", id);
                    intent.putExtra("KEY_APP_NAME", scanResult.path);
                    intent.putExtra("KEY_PACKAGE_NAME", scanResult.packageName);
                    intent.putExtra("KEY_FILE_PATH", scanResult.location);
                    intent.putExtra("KEY_LEAK_BITS", scanResult.scanResult.leak);
                    PrivacyEntity.AppType type = scanResult.packageScan ? PrivacyEntity.AppType.PACKAGE : PrivacyEntity.AppType.APP;
                    intent.putExtra("KEY_TYPE", type.name());
                    intent.putExtra("KEY_RATING", scanResult.scanResult.privacyRiskLevel);
                    PrivacyApprovedStore store = PrivacyApprovedStore.getInstance(ScanResultActivity.this);
                    // File-based records are checked against the approved list by file location,
                    // app records by package name plus versionCode; only a match adds the
                    // approved-list flag.
                    if ((scanResult.packageScan) ? (store.existsByFileLocate(scanResult.location)) : (store.existsApp(scanResult.packageName, scanResult.scanType))) {
                        intent.putExtra("KEY_FROM_APPROVE_LIST", true);
                    }

                    intent.putExtra("KEY_FROM_FOR_RATE", RateDialogPopupController.From.PRIVACY_MANUAL_SCAN_RESULT);
                    startActivity(intent);
                }
            });
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            int riskLevel = cursor.getInt(1);
            int riskLevelCount = cursor.getInt(2);
            RelativeLayout group_header_layout = (RelativeLayout) view.findViewById(R.id.scan_result_group_header_layout);
            TextView riskNameTextView = (TextView) view.findViewById(R.id.tv_risk_name);
            ImageView riskIconImageView = (ImageView) view.findViewById(R.id.result_expand_icon);
            String str = "";

            // risk levels: 0 safe, 1 low, 2 medium, 3 high
            switch (riskLevel) {
                case 0:
                    str = String.format(getString(R.string.privacy_trusted_found), String.valueOf(riskLevelCount));
                    group_header_layout.setBackgroundResource(R.drawable.btn_privacy_div_safe);
                    riskNameTextView.setText(str);

                    break;
                case 1:
                    str = String.format(getString(R.string.privacy_low_risk_found), String.valueOf(riskLevelCount));
                    group_header_layout.setBackgroundResource(R.drawable.btn_privacy_div_low_risk);
                    riskNameTextView.setText(str);

                    break;
                case 2:
                    str = String.format(getString(R.string.privacy_mid_risk_found), String.valueOf(riskLevelCount));
                    group_header_layout.setBackgroundResource(R.drawable.btn_privacy_div_medium_risk);
                    riskNameTextView.setText(str);

                    break;
                case 3:
                    str = String.format(getString(R.string.privacy_high_risk_found), String.valueOf(riskLevelCount));
                    group_header_layout.setBackgroundResource(R.drawable.btn_privacy_div_high_risk);
                    riskNameTextView.setText(str);
                    break;

                default:
                    break;
            }
            Log.e("test", "riskLevelCount is " + riskLevelCount);

            // The icon reflects the expansion state passed in for each bind, so it flips each time
            // the group is toggled.
            if (isExpanded) {
                riskIconImageView.setBackgroundResource(R.drawable.ico_divider_collected);
            } else {
                riskIconImageView.setBackgroundResource(R.drawable.ico_divider_extended);
            }
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Column 1 of the group row is the risk level; children are queried for exactly that
            // level.
            int riskLevel = groupCursor.getInt(1);
            return privacyStore.queryRecordsByRiskLevel(riskLevel);
        }
    }

    /**
     * Removes one threat entry identified by the row key it was built with, used as the key for
     * getDetection and deleteDetection.
     */
    class RemoveItemClickListener implements View.OnClickListener {
        private final int position;
        private final Context context;

        RemoveItemClickListener(Context context, int position) {
            this.position = position;
            this.context = context;
        }

        /**
         * selectedPosition is set before deleting, so that if permission is missing the later
         * document grant can retry this same entry. Success removes the row, offers the rate
         * dialog and redraws the header. NOT_PERMITTED and NOT_DELETE only log here.
         */
        private void deleteFile(String filePath, int position) {
            selectedPosition = position;
            Context context = ScanResultActivity.this;
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            Uri uri = appPreferences.getSdcardRootUri();

            Log.d(logTag, "uri: " + uri);

            SdCardFileDelete sdCardFileDelete = new SdCardFileDelete(Build.VERSION.SDK_INT, uri, context);
            SdCardFileDelete.DeleteResult result = sdCardFileDelete.delete(filePath, ScanResultActivity.this);

            if (result == SdCardFileDelete.DeleteResult.SUCCESS) {
                ScanResultDb.getInstance(this.context).deleteDetection(position);
                new RateDialogPopupController(this.context).tryShowRateDialog(this.context, RateDialogPopupController.From.THREAT_MANUAL_SCAN_RESULT);

                refreshStatusViews();
            } else if (result == SdCardFileDelete.DeleteResult.NOT_PERMITTED) {
                Log.d(logTag, "Delete fail due to no storage access permission for sd card");
            } else if (result == SdCardFileDelete.DeleteResult.NOT_DELETE) {
                Log.d(logTag, "Delete fail due to no storage access permission for sd card: KITKAT");
            } else {
                Toast.makeText(context, R.string.failed_delete_sdcard_file, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Dispatches on the entry's location type: 1 asks the system to uninstall the package,
         * with the result checked under request 2000; 2 deletes the file directly. Other types
         * only log. A missing entry does nothing.
         */
        private void removeItem(int position) {
            ScanResultDb db = ScanResultDb.getInstance(context);
            ScanResultEntry entry = db.getDetection(position);

            if (entry == null) {
                return;
            }

            int malwareLocType = entry.getLocationType();
            String packageName = entry.getLocation();

            // Recorded for every entry type before dispatching, so onPackageRemoved has the
            // package to look for when the uninstaller returns.
            pendingDeletePackage = packageName;

            Log.d(logTag, "in removeItem position = " + position + " scanResultType = " + malwareLocType + " packageName = " + packageName);
            if (malwareLocType == 1) {
                Uri packageUri = Uri.parse("package:" + packageName);
                Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
                // SINGLE_TOP is added so that the uninstall screen is not stacked twice.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 2000);
            } else if (malwareLocType == 2) {
                deleteFile(entry.getLocation(), position);
                // Tells the list its data may have changed after the file removal attempt.
                threatAdapter.notifyDataSetChanged();
            } else {
                Log.e(logTag, "In removeItem, UNKONW scan result malware location type(" + malwareLocType + ").");
            }
        }

        @Override
        public void onClick(View arg0) {
            // Removal is refused while a scan thread is running, with a toast telling the user
            // deletion is disabled.
            if( ScanThread.getInstance()!=null && ScanThread.getInstance().isAlive() )
                Toast.makeText(context, R.string.scanning_disable_delete, Toast.LENGTH_SHORT).show();
            else
                removeItem(position);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both pending-removal keys are saved, so that a recreation while the uninstaller or the
        // folder picker is on top does not lose which entry to finish.
        outState.putInt("KEY_SELECTED_SDCARD_FILE_POSITION", selectedPosition);
        outState.putString("KEY_DELETE_PACKAGENAME", pendingDeletePackage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The bundle here comes from onSaveInstanceState, so both keys were written there.
        selectedPosition = savedInstanceState.getInt("KEY_SELECTED_SDCARD_FILE_POSITION");
        pendingDeletePackage = savedInstanceState.getString("KEY_DELETE_PACKAGENAME");
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // lifecycle
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResume() {
        // Every return to the foreground purges stale results before redrawing, which is how rows
        // for uninstalled apps or deleted files vanish.
        refreshAdapters(true);
        refreshStatusViews();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the header is redrawn on a configuration change; views and adapters are kept.
        refreshStatusViews();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ico_action_bar_tball);

        setContentView(R.layout.scan_result);
        Intent intent = getIntent();
        int displayType = intent.getIntExtra("display_type", 0);
        if (displayType != 0) {
            finishInstance();
        }

        readScanType(intent.getIntExtra("SCAN_TYPE_TAG", 0));

        bindViews();
        setupActionBar(displayType);
        setupLists();

        instance = this;

    }

    @Override
    protected void onDestroy() {
        if (threatAdapter != null) {
            Cursor cursor = threatAdapter.getCursor();
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (privacyAdapter != null) {
            Cursor cursor = privacyAdapter.getCursor();
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up/home item simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
