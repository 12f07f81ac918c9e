/*
 * Shows the virus-scan report detail page: a header with a bar chart, a description line and an
 * alert bar, placed above a list in a RecyclerView. onCreate gets the WebStatsViewModel, binds the
 * header views, and then setupChart fills the chart, the title and the list from that view model.
 * bindViews must run before setupChart, because setupChart writes into the header views. Each
 * resume calls updateAlertBar, which sets the bar from the license check and the real-time scan
 * state and then reloads the list. When scan is off, tapping the bar opens a ReportDialog; its
 * confirm callback can turn scan on, show a toast and refresh the bar.
 */
package com.pelsavio.tmmssuite.consumer.appreport.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.animation.Easing;
import com.pelsavio.tmmssuite.consumer.appreport.custom.mpandroidchart.CustomBarChart;
import com.pelsavio.tmmssuite.consumer.main.ui.ScanListAdapter;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import chart.BarRangeHolder;

import com.github.mikephil.charting.highlight.Highlight;

import model.AppItem;

import util.DeviceUtils;

import report.ReportDialog;

import report.ui.VirusScanReportAdapter;

import app.stats.viewmodel.WebStatsViewModel;

import chartdata.ReportInfo;

import java.util.ArrayList;
import java.util.HashSet;

public class ReportDetailVirusScanActivity
        extends TrackedMenuActivity
        implements ReportDialog.Listener {

    /**
     * Bit in pendingToastFlag that marks real-time scan as just turned on; showToast gives a
     * message only for this exact value.
     */
    private static final int FLAG_SCAN_CHANGED = 2;

    /**
     * Bit set of toasts still to be shown; showToast resets it to 0 after each toast it shows.
     */
    private int pendingToastFlag;
    private RecyclerView recyclerView;
    private ReportDialog scanDialog;

    private ReportInfo chartDataSet;
    private VirusScanReportAdapter scanDataSource;
    private BarRangeHolder chartAdapter;
    private WebStatsViewModel viewModel;

    // header view section
    private View headView;
    private CustomBarChart chart;
    private RelativeLayout alertBar;
    private TextView alertMessage;
    private TextView titleView;
    // end section

    private ScanListAdapter scanAdapter;
    private LinearLayoutManager layoutManager;

    public ReportDetailVirusScanActivity() {
        super();
        this.pendingToastFlag = 0;
    }

    /**
     * Acts on the ids the user picked in the dialog. "0" is the id buildMenuItems gives the
     * real-time scan entry, so its presence turns scan on and sets the flag. The set is cleared
     * after reading, so the caller's set comes back empty. With the flag set, showToast(2) shows
     * the scan-on message. A null set returns early, with no toast and no flag change.
     */
    private void handleScanResult(final HashSet<String> results) {
        if (results == null) {
            return;
        }

        if (results.contains("0")) {
            this.pendingToastFlag |= FLAG_SCAN_CHANGED;
            DeviceUtils.enableRealtimeScan(ReportDetailVirusScanActivity.this);
        }
        results.clear();

        // notify the user once real-time scan has been turned on
        if ((this.pendingToastFlag & FLAG_SCAN_CHANGED) > 0) {
            showToast(FLAG_SCAN_CHANGED);
        }
    }

    private ArrayList<AppItem> buildMenuItems() {
        // Despite its name, this is true when real-time scan is currently off, so the entry is
        // offered only when it can be turned on; with scan already on, the dialog gets an empty
        // list.
        boolean scanEnabled = !DeviceUtils.isRealtimeScanEnabled(this);
        ArrayList<AppItem> menuItems = new ArrayList<>();
        if (scanEnabled) {
            menuItems.add(
                    new AppItem(0,
                            getResources().getString(R.string.realtimescan), "", null, false));
        }
        return menuItems;
    }

    /**
     * Picks the singular template for exactly 1 and the plural one for every other count,
     * including 0. The count is passed as text, and the result is parsed as HTML so markup in the
     * string resource renders; e.g. total 1 uses the singular string.
     */
    private Spanned buildDescription(final int total) {
        final Resources resources = getResources();
        String template;
        if (total == 1) {
            template = String.format(
                    resources.getString(R.string.report_virus_scan_detail_page_desc_singular),
                    "" + total);
        } else {
            template = String.format(
                    resources.getString(R.string.report_virus_scan_detail_page_desc_non_singular),
                    "" + total);
        }
        return HtmlCompat.fromHtml(template, 0/* FROM_HTML_MODE_LEGACY */);
    }

    /**
     * Copies the list into an array because highlightValues takes an array. A null or empty list
     * returns early and leaves any existing highlights unchanged.
     */
    private void setChartData(final ArrayList<Highlight> data) {
        if (data == null || data.isEmpty()) {
            return;
        }

        Highlight[] list = new Highlight[data.size()];
        for (int i = 0; i < data.size(); i++) {
            list[i] = data.get(i);
        }
        this.chart.highlightValues(list);
    }

    /**
     * Chart data come from the view model's loadUsage(getIntent()), so they depend on the
     * launching intent. The list adapter gets headView as its header, so the chart scrolls with
     * the list. Example: time frame 2 gives an upper index of 14 and the fixed lower index of 4.
     * Highlights are applied only when the total is nonzero.
     */
    private void setupChart() {
        this.chartDataSet = new ReportInfo(
                this.viewModel.loadUsage(getIntent()),
                "Report");
        this.titleView.setText(buildDescription(this.viewModel.getTotalUsage()));

        this.scanDataSource = new VirusScanReportAdapter(this, this.viewModel);
        this.scanAdapter = new ScanListAdapter(this.scanDataSource);
        this.scanAdapter.setHeaderView(this.headView);
        this.layoutManager = new LinearLayoutManager(this);
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.scanAdapter);

        // time frame 1 covers 30 days, 2 covers 14 days, anything else 7 days
        int upperIndex;
        switch (this.viewModel.getTimeFrame()) {
            case 1:
                upperIndex = 30;
                break;
            case 2:
                upperIndex = 14;
                break;
            default:
                upperIndex = 7;
                break;
        }

        this.chartAdapter = new BarRangeHolder(this.chartDataSet);
        this.chartAdapter.setUpperIndex(upperIndex);
        this.chartAdapter.setLowerIndex(4);
        this.chart.setData(this.chartAdapter);
        if (this.viewModel.getTotalUsage() != 0) {
            setChartData(this.viewModel.getUsageEntries());
        }
        this.chart.animateY(400, Easing.EaseOutQuad);
    }

    private void bindViews() {
        this.recyclerView = findViewById(R.id.recycler_scan);
        // Inflated with no parent; ScanListAdapter.setHeaderView attaches it later. The alert bar,
        // title and chart are looked up inside this header, not in the activity layout.
        this.headView = LayoutInflater.from(this).inflate(
                R.layout.view_report_detail_virus_scan_activity_head, null);

        // get head view components
        this.alertBar = this.headView.findViewById(R.id.perm_alert_bar);
        this.alertMessage = this.headView.findViewById(R.id.alert_msg);
        this.titleView = this.headView.findViewById(R.id.tv_title);
        this.chart = this.headView.findViewById(R.id.bar_chart);
    }

    /**
     * Returns if the dialog is already showing, so taps cannot stack dialogs. The dialog is built
     * once and reused; later calls only reload its items, so the scan entry matches the current
     * scan state.
     */
    private void showScanDialog() {
        if (this.scanDialog != null && this.scanDialog.isShowing()) {
            return;
        }

        if (this.scanDialog == null) {
            this.scanDialog = new ReportDialog(this, buildMenuItems(), 2);
            this.scanDialog.setListener(ReportDetailVirusScanActivity.this);
        } else {
            this.scanDialog.setReports(buildMenuItems());
        }
        this.scanDialog.display();
    }

    /**
     * The parameter shadows the field. Any value other than FLAG_SCAN_CHANGED leaves the message
     * empty, but a toast is still shown.
     */
    private void showToast(final int pendingToastFlag) {
        String message = "";
        if (pendingToastFlag == FLAG_SCAN_CHANGED) {
            message = getResources().getString(R.string.report_virus_real_time_scan_on_toast);
        }
        this.pendingToastFlag = 0;

        Toast.makeText(ReportDetailVirusScanActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Has three outcomes. When isLicenseActive returns true, the bar shows the license_expired
     * text and its click does nothing. Otherwise, if scan is on, the bar is hidden; if scan is
     * off, it shows a hint and a tap opens the dialog. It always ends with refreshList, so each
     * resume and each confirm reloads the list.
     */
    private void updateAlertBar() {
        if (LicenseManager.isLicenseActive(this)) {
            this.alertBar.setVisibility(View.VISIBLE);
            this.alertMessage.setText(R.string.license_expired);
            this.alertBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {

            boolean scanEnabled = DeviceUtils.isRealtimeScanEnabled(this);

            if (scanEnabled) {
                this.alertBar.setVisibility(View.GONE);
            } else {
                this.alertBar.setVisibility(View.VISIBLE);
                this.alertMessage.setText(R.string.report_virus_scan_disabled_hint);
                this.alertBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showScanDialog();
                    }
                });
            }

        }

        refreshList();
    }

    /**
     * Relies on setupChart having created scanDataSource and scanAdapter. It is reached from
     * onResume, which runs after onCreate.
     */
    private void refreshList() {
        this.scanDataSource.setItems(this.viewModel.buildSeries());
        this.scanAdapter.setDataSource(this.scanDataSource);
        this.scanAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfirm(HashSet<String> results) {
        // Order matters: handleScanResult may turn scan on before updateAlertBar reads the state,
        // so the bar hides in the same pass.
        handleScanResult(results);
        updateAlertBar();
    }

    @Override
    public void onCancel() {
        // NOP
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is fetched before setupChart, which reads from it.
        this.viewModel = ViewModelProviders.of(this).get(WebStatsViewModel.class);

        setContentView(R.layout.activity_report_virus_scan_detail);
        bindViews();
        setupChart();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Menu ids that menuHelper handles are consumed here; all others go to the platform's
        // default handling.
        if (this.menuHelper.handleMenuItem(itemId)) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAlertBar();
    }
}
