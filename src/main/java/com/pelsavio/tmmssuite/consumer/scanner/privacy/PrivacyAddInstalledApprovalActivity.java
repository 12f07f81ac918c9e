/*
 * Lists the installed non-system apps sorted by label, lets the user select rows, and records the
 * chosen apps as privacy-approved. displayItems and packages are parallel lists: the adapter shows
 * the first, and the approval methods read the second by the same index. Selection state lives in
 * the inherited selectedIds collection of row positions. Clicks and long clicks change it, open or
 * close the action mode, and keep the mode's title showing the count. Approving an app stores it
 * in PrivacyApprovedStore and then sets its risk level in ScanResultDatabase to zero.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.scanhistory.PrivacyApprovedStore;
import app.pattern.ApprovalDetails;
import app.pattern.ScanResultDatabase;
import app.scan.ScanTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PrivacyAddInstalledApprovalActivity extends PrivacyAddApprovalActivity {
    /**
     * Serves as the list adapter and as both item listeners, so binding and selection use the same
     * selectedIds.
     */
    private SelectableAppAdapter adapter = null;
    /**
     * Row i here describes packages.get(i); loadInstalledApps fills both lists in one loop to keep
     * them aligned.
     */
    private List<HashMap<String, String>> displayItems = null;
    private List<PackageInfo> packages = null;

    private class SelectableAppAdapter extends SimpleAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        public SelectableAppAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * Shows the selected or unselected box image for a row, depending on whether its position
         * is in selectedIds.
         */
        private void updateCheckBox(int position, View item) {
            ImageView imageView = (ImageView) item.findViewById(R.id.iv_item_selectbox);
            if (selectedIds.contains(position)) {
                imageView.setImageResource(R.drawable.btn_check_box_selected);
            } else {
                imageView.setImageResource(R.drawable.btn_check_box);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                // Recycled row views keep the previous row's image, so the box is reset on every
                // bind.
                updateCheckBox(position, view);
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedIds.contains(position)) {
                // unselect item
                selectedIds.remove(position);
                // Removing the last selection ends the action mode instead of showing a count of
                // zero.
                if (selectedIds.size() <= 0) {
                    finishActionMode();
                } else {
                    int count = selectedIds.size();
                    String title = String.format(getString(R.string.selected), String.valueOf(count));
                    actionMode.setTitle(title);
                }
            } else {
                // select item
                selectedIds.add(position);
                // The first selection opens selection mode before the title is set. With three
                // rows selected, R.string.selected is formatted with "3".
                if (selectedIds.size() == 1) {
                    // enter selection mode if first item is clicked
                    enterSelectionMode();
                }
                int count = selectedIds.size();
                String title = String.format(getString(R.string.selected), String.valueOf(count));
                actionMode.setTitle(title);
            }
            updateCheckBox(position, view);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedIds.contains(position)) {
                // Returning true consumes the long press, so the same touch does not also fire
                // onItemClick and unselect the row.
                return true;
            }

            // select item
            selectedIds.add(position);
            if (selectedIds.size() == 1) {
                // enter selection mode if first item is clicked
                enterSelectionMode();
            }
            int count = selectedIds.size();
            String title = String.format(getString(R.string.selected), String.valueOf(count));
            actionMode.setTitle(title);
            updateCheckBox(position, view);
            return true;
        }
    }

    @Override
    protected void refreshList() {
        loadInstalledApps();
        // The lists were changed in place, so the adapter has to be told to redraw.
        adapter.notifyDataSetChanged();
    }

    private class AppEntry {
        private final PackageInfo packageInfo;
        private final String label;
        public AppEntry(PackageInfo pinfo, String label){
            this.packageInfo = pinfo;
            this.label = label;
        }
        public PackageInfo getPackageInfo() {
            return packageInfo;
        }

        public String getLabel() {
            return label;
        }
    }

    @Override
    protected boolean approveAll() {
        // Approves every listed app, not only the selected rows.
        for (PackageInfo packageInfo : packages) {
            addApprovedApp(packageInfo);
        }
        return true;
    }

    @Override
    protected boolean approveItem(int itemId) {
        // itemId is used as a row position, so it must be below packages.size() or get throws.
        PackageInfo packageInfo = packages.get(itemId);
        addApprovedApp(packageInfo);
        return true;
    }

    private void addApprovedApp(PackageInfo pinfo) {
        String label = pinfo.applicationInfo.loadLabel(getPackageManager()).toString();
        // The earlier scan record, looked up by package name, supplies the category and risk
        // level. Without one, "" and 0 are stored.
        ScanTarget scanTarget = ScanResultDatabase.getInstance(this).queryRecordByPackage(pinfo.packageName);
        String category = "";
        int riskLevel = 0;
        if (scanTarget != null) {
            ApprovalDetails details = scanTarget.scanResult;
            category = details.category;
            riskLevel = details.privacyRiskLevel;
        }
        PrivacyApprovedStore.getInstance(this).addApp(pinfo.packageName, pinfo.versionCode, pinfo.versionName, label, pinfo.applicationInfo.sourceDir, category, riskLevel);
        // The scan database entry is keyed by APK path (sourceDir), not package name, and is set
        // to risk level 0.
        ScanResultDatabase.getInstance(getApplicationContext()).updateRiskLevel(pinfo.applicationInfo.sourceDir,
				0);
    }

    @Override
    protected int getItemCount() {
        return adapter.getCount();
    }

    private void loadInstalledApps() {
        PackageManager pm = getPackageManager();
        // Flag 0 requests no extra package details.
        List<PackageInfo> apps = pm.getInstalledPackages(0);
        List<AppEntry> appEntries = new ArrayList<AppEntry>();

        for (PackageInfo app : apps) {
            // Apps with the FLAG_SYSTEM bit, including updated system apps, are left out.
            if ((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            appEntries.add(new AppEntry(app, app.applicationInfo.loadLabel(pm).toString()));
        }
        // String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
        Collections.sort(appEntries, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry  lhs, AppEntry  rhs) {
                return lhs.getLabel().compareTo(rhs.getLabel());
            }
        });
        // The lists are cleared instead of replaced because the adapter holds these same list
        // objects.
        displayItems.clear();
        packages.clear();
        for (AppEntry entry : appEntries) {
            String appName = entry.getPackageInfo().applicationInfo.loadLabel(pm).toString();
            String version = entry.getPackageInfo().versionName;
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ItemName", appName);
            // The version is appended to the R.string.scansversion prefix, e.g. prefix + "2.1".
            map.put("ItemInfo", getString(R.string.scansversion) + version);
            displayItems.add(map);
            packages.add(entry.getPackageInfo());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lists are created before the adapter that binds them. They stay empty until
        // refreshList calls loadInstalledApps.
        displayItems = new ArrayList<HashMap<String, String>>();
        packages = new ArrayList<PackageInfo>();
        adapter = new SelectableAppAdapter(this, displayItems, R.layout.privacy_add_approved_list_item,
                new String[] { "ItemName", "ItemInfo" }, new int[] { R.id.tv_item_name, R.id.tv_item_info });
        setListAdapter(adapter);
        getListView().setOnItemClickListener(adapter);
        getListView().setOnItemLongClickListener(adapter);
    }
}
