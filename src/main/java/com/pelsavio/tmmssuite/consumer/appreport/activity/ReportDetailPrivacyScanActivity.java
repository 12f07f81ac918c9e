/*
 * Shows the privacy scan report as a scrolling list: onCreate gets the TrafficStatsViewModel,
 * bindViews inflates the chart header, and setupChart fills the title, chart and adapters. Unlike
 * the chart, the rows come from refreshList, which updateAlertBar calls on every resume and after
 * every dialog confirm. The alert bar opens a ReportDialog that lists the real-time privacy check
 * while it is off. Confirming that item enables the check and refreshes the bar and the rows.
 */
package com.pelsavio.tmmssuite.consumer.appreport.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.highlight.Highlight;
import com.pelsavio.tmmssuite.consumer.appreport.custom.mpandroidchart.CustomBarChart;
import com.pelsavio.tmmssuite.consumer.main.ui.ScanListAdapter;
import com.pelsavio.tmmssuite.consumer.scanner.privacy.PrivacyScannerMainActivity;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.stats.viewmodel.TrafficStatsViewModel;
import chart.BarRangeHolder;
import chartdata.ReportInfo;
import model.AppItem;
import report.ReportDialog;
import report.ui.PrivacyReportAdapter;
import util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Detail page for the privacy scan report, laid out like the virus scan page: the chart, title
 * and alert bar above the real-time and manual privacy scans and the apps they rated. The alert
 * bar offers to turn the real-time privacy check back on; a rated app opens the privacy scanner.
 */
public class ReportDetailPrivacyScanActivity extends TrackedMenuActivity
        implements ReportDialog.Listener, PrivacyReportAdapter.ActionListener {

    private RecyclerView recyclerView;
    private TrafficStatsViewModel viewModel;
    private PrivacyReportAdapter privacyDataSource;
    private ScanListAdapter listAdapter;
    /**
     * Created on first use and then reused, with its item list rebuilt before each display.
     */
    private ReportDialog scanDialog;

    // header view section
    private View headView;
    private CustomBarChart chart;
    private RelativeLayout alertBar;
    private TextView alertMessage;
    private TextView titleView;
    // end section

    /** The singular template is used only for exactly 1. */
    private Spanned buildDescription(final int total) {
        final Resources resources = getResources();
        String template;
        if (total == 1) {
            template = String.format(resources.getString(R.string.report_privacy_scan_desc_singular), "" + total);
        } else {
            template = String.format(resources.getString(R.string.report_privacy_scan_desc_non_singular), "" + total);
        }
        // The count goes into the template as text, e.g. 5 uses the non-singular template, and the
        // result is parsed as HTML so that markup in the string resource is rendered.
        return HtmlCompat.fromHtml(template, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    private void setChartData(final ArrayList<Highlight> data) {
        // An empty or null list leaves the chart unhighlighted, and no empty array reaches
        // highlightValues.
        if (data == null || data.isEmpty()) {
            return;
        }
        this.chart.highlightValues(data.toArray(new Highlight[0]));
    }

    private void bindViews() {
        this.recyclerView = findViewById(R.id.recycler_scan);
        // Inflated with no parent; ScanListAdapter attaches it as the list's first row.
        this.headView = LayoutInflater.from(this).inflate(
                R.layout.view_report_detail_virus_scan_activity_head, null);
        this.alertBar = this.headView.findViewById(R.id.perm_alert_bar);
        this.alertMessage = this.headView.findViewById(R.id.alert_msg);
        this.titleView = this.headView.findViewById(R.id.tv_title);
        this.chart = this.headView.findViewById(R.id.bar_chart);
    }

    /** Time frame 1 covers 30 days, 2 covers 14 days, anything else 7 days. */
    private void setupChart() {
        // The view model is loaded from the launching intent first; the total and entries read
        // below come from that load.
        ReportInfo chartDataSet = new ReportInfo(this.viewModel.loadUsage(getIntent()), "Report");
        setTitle(R.string.report_privacy_scan_card_title);
        this.titleView.setText(buildDescription(this.viewModel.getTotalUsage()));

        this.privacyDataSource = new PrivacyReportAdapter(this, this.viewModel);
        // Taps on rated apps come back through onAction.
        this.privacyDataSource.setActionListener(this);
        // No rows are set here: the list stays empty until refreshList runs from onResume, which
        // follows onCreate.
        this.listAdapter = new ScanListAdapter(this.privacyDataSource);
        this.listAdapter.setHeaderView(this.headView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.listAdapter);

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
        // The privacy colour of the report chart.
        BarRangeHolder chartAdapter = new BarRangeHolder(chartDataSet);
        chartAdapter.setUpperIndex(upperIndex);
        // For example, time frame 1 gives the range 3 to 30.
        chartAdapter.setLowerIndex(3);
        this.chart.setData(chartAdapter);
        if (this.viewModel.getTotalUsage() != 0) {
            setChartData(this.viewModel.getUsageEntries());
        }
        this.chart.animateY(400, Easing.EaseOutQuad);
    }

    /** Offers the real-time privacy check (id 0) only while it is off. */
    private ArrayList<AppItem> buildMenuItems() {
        // The id 0 becomes the string "0" that onConfirm looks for among the selected results. If
        // the check is already on, the list is empty.
        ArrayList<AppItem> menuItems = new ArrayList<>();
        if (!DeviceUtils.isPrivacyCheckEnabled(this)) {
            menuItems.add(new AppItem(0,
                    getResources().getString(R.string.report_privacy_real_time_scan_title), "", null, false));
        }
        return menuItems;
    }

    private void showScanDialog() {
        if (this.scanDialog != null && this.scanDialog.isShowing()) {
            return;
        }
        if (this.scanDialog == null) {
            // The first display builds the dialog; later displays only replace its items, so the
            // offer matches the current state of the check.
            this.scanDialog = new ReportDialog(this, buildMenuItems(), 3);
            this.scanDialog.setListener(this);
        } else {
            this.scanDialog.setReports(buildMenuItems());
        }
        this.scanDialog.display();
    }

    private void updateAlertBar() {
        // The license message comes with an empty listener, so a tap does nothing. The bar is
        // hidden once the privacy check is on, and otherwise it invites the user to enable the
        // check.
        if (LicenseManager.isLicenseActive(this)) {
            this.alertBar.setVisibility(View.VISIBLE);
            this.alertMessage.setText(R.string.license_expired);
            this.alertBar.setOnClickListener(v -> {
            });
        } else if (DeviceUtils.isPrivacyCheckEnabled(this)) {
            this.alertBar.setVisibility(View.GONE);
        } else {
            this.alertBar.setVisibility(View.VISIBLE);
            this.alertMessage.setText(R.string.report_privacy_scan_enable_dialog_desc);
            this.alertBar.setOnClickListener(v -> showScanDialog());
        }
        // Runs in all three branches, so the rows are rebuilt on every resume and after every
        // confirm.
        refreshList();
    }

    private void refreshList() {
        this.privacyDataSource.setItems(this.viewModel.buildSeries());
        // Notifying the wrapper redraws the header row as well as the rebuilt series.
        this.listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfirm(HashSet<String> results) {
        // The check is enabled only when the real-time item with id 0 was selected; a null or
        // empty selection changes nothing.
        if (results != null && results.contains("0")) {
            DeviceUtils.enablePrivacyCheck(this);
            results.clear();
        }
        // Runs even without a selection. After enabling, it hides the bar and rebuilds the rows.
        updateAlertBar();
    }

    @Override
    public void onCancel() {
        // NOP
    }

    /** A rated app opens the privacy scanner, where its permissions are shown. */
    @Override
    public void onAction(int type) {
        // The type is not examined; every action opens the privacy scanner.
        startActivity(new Intent(this, PrivacyScannerMainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.viewModel = ViewModelProviders.of(this).get(TrafficStatsViewModel.class);
        setContentView(R.layout.activity_report_virus_scan_detail);
        bindViews();
        setupChart();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (this.menuHelper.handleMenuItem(menuItem.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /** The privacy check can be switched elsewhere while this page is hidden. */
    @Override
    protected void onResume() {
        super.onResume();
        // Also the first call after onCreate, and it is what fills the list.
        updateAlertBar();
    }
}
