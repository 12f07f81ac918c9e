/*
 * Shows the Pay Guard report as a scrolling list: onCreate gets the AppUsageViewModel, bindViews
 * inflates a separate header holding the chart, title and alert bar, and setupChart fills the
 * title, the rows and the chart from the view model. The header goes into ScanListAdapter so that
 * it scrolls as the list's first row. onResume sets the alert bar to one of three states. A tap on
 * the bar either enables Pay Guard directly or opens a ReportDialog, whose confirm opens
 * PermissionRequestActivity.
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
import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.tmmssuite.consumer.appreport.custom.mpandroidchart.CustomBarChart;
import com.pelsavio.tmmssuite.consumer.main.ui.PermissionRequestActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ScanListAdapter;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.stats.viewmodel.AppUsageViewModel;
import chart.BarRangeHolder;
import chartdata.ReportInfo;
import guard.GuardSettings;
import report.ReportDialog;
import report.ui.BankingReportAdapter;
import util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Detail page for the Pay Guard report, laid out like the virus scan page: the chart, title and
 * alert bar above the payment apps Pay Guard checked and the risks it found in them. While Pay
 * Guard is off the alert bar turns it on, through the permission screen when its permissions are
 * missing.
 */
public class ReportDetailPGMActivity extends TrackedMenuActivity implements ReportDialog.Listener {

    private RecyclerView recyclerView;
    private AppUsageViewModel viewModel;
    private BankingReportAdapter bankingDataSource;
    private ScanListAdapter listAdapter;
    /**
     * Created on the first tap that needs it and reused on later taps; this activity is its
     * listener.
     */
    private ReportDialog permissionDialog;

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
            template = String.format(resources.getString(R.string.report_evrivo_desc_singular), "" + total);
        } else {
            template = String.format(resources.getString(R.string.report_evrivo_desc_non_singular), "" + total);
        }
        // The chosen template receives the count as text, e.g. 3 goes into the non-singular one,
        // and is parsed as HTML so that markup in the string resource shows as styling.
        return HtmlCompat.fromHtml(template, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    private void setChartData(final ArrayList<Highlight> data) {
        // With nothing to mark, the chart keeps no highlight, and highlightValues is never passed
        // an empty array.
        if (data == null || data.isEmpty()) {
            return;
        }
        this.chart.highlightValues(data.toArray(new Highlight[0]));
    }

    private void bindViews() {
        this.recyclerView = findViewById(R.id.recycler_scan);
        // Inflated with no parent, so it is attached nowhere yet; ScanListAdapter later places it
        // as row 0 of the list.
        this.headView = LayoutInflater.from(this).inflate(
                R.layout.view_report_detail_virus_scan_activity_head, null);
        this.alertBar = this.headView.findViewById(R.id.perm_alert_bar);
        this.alertMessage = this.headView.findViewById(R.id.alert_msg);
        this.titleView = this.headView.findViewById(R.id.tv_title);
        this.chart = this.headView.findViewById(R.id.bar_chart);
    }

    /** Time frame 1 covers 30 days, 2 covers 14 days, anything else 7 days. */
    private void setupChart() {
        // The view model is loaded from the launching intent here, and the calls below read its
        // totals, items and entries after this load.
        ReportInfo chartDataSet = new ReportInfo(this.viewModel.loadUsage(getIntent()), "Report");
        setTitle(R.string.report_evrivo_card_title);
        this.titleView.setText(buildDescription(this.viewModel.getTotalUsage()));

        this.bankingDataSource = new BankingReportAdapter(this, this.viewModel);
        this.bankingDataSource.setItems(this.viewModel.getAppUsages());
        this.listAdapter = new ScanListAdapter(this.bankingDataSource);
        // The header is set before the adapter is attached, so the first layout already shows it
        // above the rows.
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
        // The Pay Guard colour of the report chart.
        BarRangeHolder chartAdapter = new BarRangeHolder(chartDataSet);
        // For example, time frame 2 gives an upper index of 14 and the lower index of 1 set next.
        chartAdapter.setUpperIndex(upperIndex);
        chartAdapter.setLowerIndex(1);
        this.chart.setData(chartAdapter);
        // A zero total leaves the bars unhighlighted, and the chart still animates in.
        if (this.viewModel.getTotalUsage() != 0) {
            setChartData(this.viewModel.getUsageEntries());
        }
        // The bars grow upward over 400 ms with an ease-out curve.
        this.chart.animateY(400, Easing.EaseOutQuad);
    }

    private void showPermissionDialog() {
        // A second tap while the dialog is up does not display it again.
        if (this.permissionDialog != null && this.permissionDialog.isShowing()) {
            return;
        }
        if (this.permissionDialog == null) {
            // Built once with no item list; its confirm reaches onConfirm, which opens the
            // permission screen.
            this.permissionDialog = new ReportDialog(this, null, 1);
            this.permissionDialog.setListener(this);
        }
        this.permissionDialog.display();
    }

    private void requestPermission() {
        Intent intent = new Intent(this, PermissionRequestActivity.class);
        intent.putExtra("KEY_AUTO_CLOSE", true);
        intent.putExtra("KEY_FROM", "from_pay_guard_toggle");
        intent.putExtra("KEY_REQUEST_TITLE", getString(R.string.request_permissions_message_for_wifi_safety));
        startActivity(intent);
    }

    private void updateAlertBar() {
        // Three states. In the first, the license message is shown with an empty click listener,
        // which replaces any earlier listener so a tap does nothing. In the second, Pay Guard is
        // both active and enabled, so the bar is hidden. In the third, the permission prompt is
        // shown.
        if (LicenseManager.isLicenseActive(this)) {
            this.alertBar.setVisibility(View.VISIBLE);
            this.alertMessage.setText(R.string.license_expired);
            this.alertBar.setOnClickListener(v -> {
            });
        } else if (Utility.isEvriVoActive(this) && GuardSettings.getInstance(this).isEnabled()) {
            this.alertBar.setVisibility(View.GONE);
        } else {
            this.alertBar.setVisibility(View.VISIBLE);
            this.alertMessage.setText(R.string.request_permissions_message_for_wifi_safety);
            // The state is checked again at tap time: if Pay Guard is not active, the permission
            // dialog opens; if it is active and only disabled, it is enabled here and the bar is
            // hidden at once, without waiting for the next resume.
            this.alertBar.setOnClickListener(v -> {
                if (!Utility.isEvriVoActive(this)) {
                    showPermissionDialog();
                } else {
                    DeviceUtils.enableEvriVo(this);
                    this.alertBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onConfirm(HashSet<String> results) {
        // The selection is not used; any confirm leads to the permission screen.
        requestPermission();
    }

    @Override
    public void onCancel() {
        // NOP
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.viewModel = ViewModelProviders.of(this).get(AppUsageViewModel.class);
        setContentView(R.layout.activity_report_virus_scan_detail);
        // bindViews must run first, because setupChart writes into the title, chart and header
        // views that it finds.
        bindViews();
        setupChart();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The menu helper inherited from TrackedMenuActivity gets the item first; only items it
        // leaves unhandled reach the default handling.
        if (this.menuHelper.handleMenuItem(menuItem.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /** Pay Guard and its permissions can change elsewhere while this page is hidden. */
    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, so the bar gets its first state here and not in
        // setupChart.
        updateAlertBar();
    }
}
