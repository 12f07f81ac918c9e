/*
 * Shows the browsing-protection report detail page. It reuses the virus-scan page's layouts: a
 * chart header above a category list. onCreate reads the time frame from the intent extra
 * "report_wtp_page_type" (default 2) into the CategoryViewModel before setupView, so the chart
 * range uses it. The alert bar depends on two conditions, browser accessibility and browsing being
 * enabled, and it hides only when both hold. A tap either opens a ReportDialog whose confirm sends
 * the user to accessibility settings, or turns browsing on directly. pendingPermissionFlag carries
 * that settings trip over to the next resume.
 */
package com.pelsavio.tmmssuite.consumer.appreport.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import util.DeviceUtils;

import protection.ProtectionTipHelper;

import report.ReportDialog;

import report.ui.WtpDetailAdapter;

import app.stats.viewmodel.CategoryViewModel;

import app.util2.PermissionHelper;

import chartdata.ReportInfo;

import java.util.ArrayList;
import java.util.HashSet;

public class ReportDetailWtpActivity extends TrackedMenuActivity {

    /**
     * Set when the user is sent to accessibility settings. On a later resume, if accessibility is
     * on, updateAlertBar clears it and shows the tip exactly once.
     */
    private boolean pendingPermissionFlag = false;
    RecyclerView recyclerView;
    // Header View Section
    TextView titleView;
    CustomBarChart chart;
    RelativeLayout alertBar;
    TextView alertMessage;
    // End Section

    private LinearLayoutManager layoutManager;
    private ReportDialog scanDialog;
    private CategoryViewModel viewModel;
    private ReportInfo chartDataSetHolder;
    private BarRangeHolder chartDataSet;
    private ScanListAdapter adapter;
    private WtpDetailAdapter wtpDataSource;
    private View headView;
    private boolean wtpEnabled = false;
    private boolean vpnEnabled = false;

    /**
     * Uses the singular template only for a count of exactly 1 and the plural one otherwise,
     * including 0, then parses the result as HTML.
     */
    private Spanned buildDescription(final int total) {
        final Resources resources = getResources();
        String template;
        if (total == 1) {
            template = String.format(
                    resources.getString(R.string.report_browsing_detail_page_desc_singular),
                    "" + total);
        } else {
            template = String.format(
                    resources.getString(R.string.report_browsing_detail_page_desc_non_singular),
                    "" + total);
        }
        return HtmlCompat.fromHtml(template, 0);
    }

    /**
     * Copies the list into an array for highlightValues. A null or empty list leaves the chart's
     * highlights as they were.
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
     * Example: with the intent's default frame of 2, the chart spans an upper index of 14 and a
     * lower index of 2. Highlights are added only when the total usage is nonzero. Unlike the
     * virus-scan page, the list records are filled once here from getCategories. Later resumes
     * only call sortIfNeeded on them; they do not reload the records.
     */
    private void setupView() {
        this.chartDataSetHolder = new ReportInfo(
                this.viewModel.loadUsage(getIntent()),
                "Report");
        // set title text
        setTitle(R.string.report_browsing_detail_page_title);
        this.titleView.setText(buildDescription(this.viewModel.getTotalUsage()));

        // set chart params: time frame 1 covers 30 days, 2 covers 14 days, anything else 7 days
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
        this.chartDataSet = new BarRangeHolder(this.chartDataSetHolder);
        this.chartDataSet.setUpperIndex(upperIndex);
        // The lower index here is 2, while the virus-scan page uses 4.
        this.chartDataSet.setLowerIndex(2);

        // set chart
        this.chart.setData(chartDataSet);
        if (this.viewModel.getTotalUsage() != 0) {
            setChartData(this.viewModel.getUsageEntries());
        }
        this.chart.animateY(400, Easing.EaseOutQuad);

        // prepare list items and adapter
        this.wtpDataSource = new WtpDetailAdapter(this, this.viewModel);
        this.wtpDataSource.setRecords(this.viewModel.getCategories());
        this.adapter = new ScanListAdapter(this.wtpDataSource);
        this.adapter.setHeaderView(this.headView);
        this.layoutManager = new LinearLayoutManager(this);
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // set adapter
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * The header is inflated with no parent and becomes the list header in setupView. The alert
     * bar, title and chart live inside it, so they must be found through headView.
     */
    private void bindViews() {
        // find main components by id
        this.recyclerView = findViewById(R.id.recycler_scan);

        // init head view
        this.headView = LayoutInflater.from(this).inflate(R.layout.view_report_detail_virus_scan_activity_head, null);

        // get head view components
        this.alertBar = this.headView.findViewById(R.id.perm_alert_bar);
        this.alertMessage = this.headView.findViewById(R.id.alert_msg);
        this.titleView = this.headView.findViewById(R.id.tv_title);
        this.chart = this.headView.findViewById(R.id.bar_chart);
    }

    /**
     * Runs on dialog confirm, before any permission is actually granted. It marks the trip and
     * opens settings. Whether accessibility was turned on is checked later, by updateAlertBar on
     * resume.
     */
    private void onPermissionGranted() {
        this.pendingPermissionFlag = true;
        PermissionHelper.openAccessibilitySettings(this);
    }

    /**
     * The dialog gets no item list, only a type. It is built once with a listener whose confirm
     * ignores the result set. Later calls only change its type, and a showing dialog is left
     * alone.
     */
    private void showScanDialog(int type) {
        if (this.scanDialog != null && this.scanDialog.isShowing()) {
            return;
        }

        if (this.scanDialog == null) {
            this.scanDialog = new ReportDialog(this, null, type);
            this.scanDialog.setListener(new ReportDialog.Listener() {
                @Override
                public void onConfirm(HashSet<String> results) {
                    onPermissionGranted();
                }

                @Override
                public void onCancel() {
                    // NOP
                }
            });
        } else {
            this.scanDialog.setType(type);
        }
        this.scanDialog.display();
    }

    /**
     * wtpEnabled and vpnEnabled are captured here and read by the click listener later. A tap
     * therefore acts on the state from the last refresh. Accessibility is handled before VPN.
     * After enableBrowsing the bar is hidden without checking the state again.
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
            // The tip shows only after a settings trip that ended with accessibility on. The flag
            // is cleared first, so the tip appears once. If the user comes back without enabling
            // accessibility, the flag stays set, and a later resume after enabling still shows the
            // tip.
            if (this.pendingPermissionFlag && PermissionHelper.isBrowserAccessibilityEnabled()) {
                this.pendingPermissionFlag = false;
                ProtectionTipHelper.showTip(this);
            }
            this.wtpEnabled = PermissionHelper.isBrowserAccessibilityEnabled();
            this.vpnEnabled = DeviceUtils.isBrowsingEnabled();
            // Example: accessibility on and browsing off keeps the bar visible, and a tap calls
            // enableBrowsing. With accessibility off, a tap opens the dialog whatever the browsing
            // state is.
            if (this.wtpEnabled && this.vpnEnabled) {
                this.alertBar.setVisibility(View.GONE);
            } else {
                this.alertBar.setVisibility(View.VISIBLE);
                this.alertMessage.setText(R.string.report_safe_surfing_disabled_hint);
                this.alertBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!wtpEnabled) {
                            showScanDialog(0);
                        } else if (!vpnEnabled) {
                            DeviceUtils.enableBrowsing();
                            alertBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.viewModel = ViewModelProviders.of(this).get(CategoryViewModel.class);

        setContentView(R.layout.activity_report_virus_scan_detail);
        bindViews();

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to time frame 2, which setupView maps to a 14-day range.
            int frame = intent.getIntExtra("report_wtp_page_type", 2);
            this.viewModel.setTimeFrame(frame);
        }

        // Runs after bindViews and after the time frame is set, because it fills the header views
        // and reads the frame.
        setupView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // wtpDataSource is created in setupView during onCreate, so it exists by the first resume.
        this.wtpDataSource.sortIfNeeded();
        updateAlertBar();
    }
}
