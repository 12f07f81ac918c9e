/*
 * Shows the main report page: a chart header with a period picker, above a list of report cards.
 * onCreate allocates the bitmap cache and binds the views, then loadData draws placeholder chart
 * and list data and runs ReportDataManager.generate on a single background thread. The worker sets
 * dataLoaded and, only while the activity is resumed, posts FLAG_ACTIVITY_RESUME to MainHandler so
 * the redraw happens on the main thread. Otherwise onResume does the same redraw later. lock
 * guards resumed and mainHandler between the worker and the lifecycle methods. A loading dialog is
 * posted with a one-second delay and cancelled if data arrive first. The picker ignores taps until
 * the data are loaded.
 */
package com.pelsavio.tmmssuite.consumer.appreport.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.tmmssuite.consumer.main.ui.ScanListAdapter;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.report.BitmapCacheManager;
import app.report.ReportDataManager;

import app.stats.viewmodel.ScoreChartViewModel;

import chart.BarRangeHolder;

import report.ui.ReportCardAdapter;

import chartdata.ReportInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReportMainActivity extends TrackedMenuActivity {

    /**
     * Static and holding the activity only weakly, so queued messages do not keep a destroyed
     * activity alive; messages that arrive after the activity is collected are dropped. It is
     * built in onCreate on the main thread, so the no-argument Handler constructor binds it to the
     * main looper.
     */
    private static class MainHandler extends Handler {

        private static final int FLAG_ACTIVITY_RESUME = 0x01;
        private static final int FLAG_LIST_REFRESH = 0x02;
        /**
         * These are message codes compared with msg.what, not bit flags; 0x03 is its own code, not
         * a mix of the other two.
         */
        private static final int FLAG_PROGRESS_DIALOG = 0x03;

        private final WeakReference<ReportMainActivity> activityRef;

        public MainHandler(final ReportMainActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (this.activityRef == null) {
                return;
            }

            final ReportMainActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case FLAG_ACTIVITY_RESUME:
                    Log.d("ReportMainPage", "data load complete.");
                    // The pending loading-dialog message is removed first, so the dialog cannot
                    // pop up after the data are in. Then the chart and list are redrawn from the
                    // final data, any dialog is dismissed and the tracker is synced.
                    removeMessages(FLAG_PROGRESS_DIALOG);
                    activity.setChartData(false);
                    activity.refreshList(false);
                    activity.dismissProgress();
                    activity.viewModel.syncTracker();
                    break;
                case FLAG_LIST_REFRESH:
                    // This class never sends this code itself; the handler is passed to
                    // ReportCardAdapter in refreshList. The refresh is skipped while generation is
                    // still running.
                    if (!ReportDataManager.getInstance(activity.getApplicationContext()).isGenerating()) {
                        activity.refreshList(false);
                    }
                    break;
                case FLAG_PROGRESS_DIALOG:
                    // The delayed message shows the dialog only if loading has still not finished
                    // when it runs.
                    if (!activity.dataLoaded) {
                        Log.d("ReportMainPage", "show loading dialog");
                        activity.showProgress(activity.getResources().getString(R.string.wv_loading));
                    }
                    break;
                default:
                    // NOP
                    break;
            }
        }
    }

    private ProgressDialog progressDialog = null;
    /**
     * A single thread, so submitted generation tasks run one at a time, in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean dataLoaded = false;
    private boolean resumed = false;
    private TextView pickerView;
    private ScoreChartViewModel viewModel;
    private BarChart chart;
    private MainHandler mainHandler;
    /**
     * Guards resumed and mainHandler, which both the worker thread and the lifecycle methods read
     * and write.
     */
    private final Object lock = new Object();
    private View headView;
    private ReportInfo chartDataSetHolder;
    private BarRangeHolder chartDataSet;
    private ScanListAdapter listAdapter;
    private ReportCardAdapter listDataSource;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
                // NOP
            }
        }
    }

    /**
     * With true, records are loaded with that flag and the chart redraws at once through
     * notifyDataSetChanged and invalidate. With false, the chart plays a 400 ms Y animation
     * instead. loadData passes true for the placeholder drawn before generation; later redraws
     * pass false. The upper index comes from the range in days and the lower from getKind.
     */
    private void setChartData(final boolean animated) {
        ArrayList<BarEntry> entries = this.viewModel.loadRecords(animated);
        this.chartDataSetHolder = new ReportInfo(
                entries,
                "Report");
        this.chartDataSet = new BarRangeHolder(this.chartDataSetHolder);
        this.chartDataSet.setUpperIndex(this.viewModel.getRangeDays());
        this.chartDataSet.setLowerIndex(this.viewModel.getKind());
        this.chart.setData(this.chartDataSet);

        if (animated) {
            this.chart.notifyDataSetChanged();
            this.chart.invalidate();
        } else {
            this.chart.animateY(400, Easing.EaseOutQuad);
        }
    }

    /**
     * The placeholder chart and list are drawn first on the main thread. The worker then schedules
     * the delayed dialog, blocks in generate and, under lock, marks the data loaded. If the
     * activity is paused or destroyed by then, no message is posted and onResume redraws instead.
     */
    private void loadData() {
        setChartData(true);
        refreshList(true);

        // load data in the background
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d("ReportMainPage", "loading data");
                // With the one-second delay, a generation that finishes sooner shows no dialog,
                // because FLAG_ACTIVITY_RESUME removes this message.
                mainHandler.sendEmptyMessageDelayed(MainHandler.FLAG_PROGRESS_DIALOG, 1000);
                ReportDataManager.getInstance(getApplicationContext()).generate();
                synchronized (lock) {
                    dataLoaded = true;
                    if (mainHandler != null && resumed) {
                        mainHandler.sendEmptyMessage(MainHandler.FLAG_ACTIVITY_RESUME);
                    }
                }
            }
        });
    }

    private void setupPickerClick() {
        this.pickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until the background load has finished.
                if (!dataLoaded) {
                    return;
                }
                showPeriodMenu(pickerView);
            }
        });
    }

    /**
     * The first call, from loadData with preparing true, builds the adapter chain, header and
     * layout manager. Later calls only push new items, so the RecyclerView keeps the same adapter.
     * mainHandler must already exist when the data source is created.
     */
    private void refreshList(final boolean preparing) {
        if (this.listDataSource == null) {
            this.listDataSource = new ReportCardAdapter(this, this.mainHandler);
            this.listAdapter = new ScanListAdapter(this.listDataSource);
            this.listAdapter.setHeaderView(this.headView);
            this.layoutManager = new LinearLayoutManager(this);
            this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            this.recyclerView.setLayoutManager(this.layoutManager);
            this.recyclerView.setAdapter(this.listAdapter);
        }
        this.listDataSource.updateItems(
                this.viewModel.buildSummary(preparing),
                this.viewModel.getScaleIndex(),
                preparing);
        this.listAdapter.notifyDataSetChanged();
    }

    private void bindViews() {
        // Inflated with no parent; refreshList adds it as the list header. The picker label starts
        // at the one-month text, and the menu updates it on each choice.
        this.headView = LayoutInflater.from(this).inflate(R.layout.view_report_main_activity_head, null);
        this.chart = this.headView.findViewById(R.id.bar_chart);
        this.pickerView = this.headView.findViewById(R.id.tv_picker);
        this.pickerView.setText(
                HtmlCompat.fromHtml(
                        getResources().getString(R.string.report_frame_one_month_bold),
                        0/* FROM_HTML_MODE_LEGACY */));
        this.recyclerView = findViewById(R.id.recycler_main);
    }

    private void showPeriodMenu(final android.view.View anchor) {
        Context context = new ContextThemeWrapper(this, R.style.GABTheme_TranslucentActionBar);
        // The theme wrapper styles the popup; the listener is set right after show, before any
        // item can be tapped.
        final PopupMenu popup = new PopupMenu(context, anchor, Gravity.END);
        getMenuInflater().inflate(R.menu.report_main_selecter, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!dataLoaded) {
                    return false;
                }

                // Each known item sets the range, redraws the chart with animation, refreshes the
                // list and updates the picker label. Example: last_14_days sets 14 days and shows
                // the two-weeks label. An unknown id returns true without dismissing the popup.
                switch (item.getItemId()) {
                    case R.id.last_7_days:
                        viewModel.setRangeDays(7);
                        setChartData(false);
                        refreshList(false);
                        pickerView.setText(
                                HtmlCompat.fromHtml(
                                        getResources().getString(R.string.report_frame_one_week_bold),
                                        0/* FROM_HTML_MODE_LEGACY */));
                        break;
                    case R.id.last_14_days:
                        viewModel.setRangeDays(14);
                        setChartData(false);
                        refreshList(false);
                        pickerView.setText(
                                HtmlCompat.fromHtml(
                                        getResources().getString(R.string.report_frame_two_weeks_bold),
                                        0/* FROM_HTML_MODE_LEGACY */));
                        break;
                    case R.id.last_30_days:
                        viewModel.setRangeDays(30);
                        setChartData(false);
                        refreshList(false);
                        pickerView.setText(
                                HtmlCompat.fromHtml(
                                        getResources().getString(R.string.report_frame_one_month_bold),
                                        0/* FROM_HTML_MODE_LEGACY */));
                        break;
                    default:
                        return true;
                }

                popup.dismiss();
                return true;
            }
        });
    }

    /**
     * The first call creates an indeterminate dialog with cancelable set to false; later calls
     * show the same instance again. Exceptions are swallowed, as in dismissProgress, so a failed
     * show or dismiss does not crash the page.
     */
    private void showProgress(final String content) {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = ProgressDialog.show(this, "", content, true, false);
            } else {
                this.progressDialog.show();
            }
        } catch (Exception e) {
            // NOP
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ReportMainPage", "onCreate");
        this.viewModel = ViewModelProviders.of(this).get(ScoreChartViewModel.class);

        // The handler must exist before loadData, because both the worker and the list data source
        // use it.
        this.mainHandler = new MainHandler(this);

        // init view and bind components
        setContentView(R.layout.activity_report_main);
        // The bitmap cache is allocated before any list drawing and released in onDestroy.
        BitmapCacheManager.getInstance(getApplicationContext()).allocate();
        Log.d("ReportMainPage", "Bitmap cache initialized");
        bindViews();

        // prepare data and widgets
        setupPickerClick();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Under lock, so a worker that finishes afterwards sees resumed false and a null handler
        // and posts nothing. removeCallbacksAndMessages(null) drops every pending message,
        // including the delayed dialog.
        synchronized (lock) {
            this.resumed = false;
            if (this.mainHandler != null) {
                this.mainHandler.removeCallbacksAndMessages(null);
            }
            this.mainHandler = null;
        }
        dismissProgress();
        if (this.executor != null) {
            if (!this.executor.isShutdown() && !this.executor.isTerminated()) {
                // shutdownNow interrupts a running worker, so generate may be cut short.
                this.executor.shutdownNow();
            }
        }
        BitmapCacheManager.getInstance(getApplicationContext()).destroy();
        this.chart.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (lock) {
            // While paused, a finishing worker skips its resume message; onResume redraws instead.
            this.resumed = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ReportMainPage", "onResume");
        synchronized (lock) {
            this.resumed = true;
        }
        // dataLoaded means the worker has finished. The redraw here covers a resume message that
        // was skipped while paused, and it also cancels any pending dialog.
        if (this.dataLoaded) {
            mainHandler.removeMessages(MainHandler.FLAG_PROGRESS_DIALOG);

            dismissProgress();
            setChartData(false);
            refreshList(false);
            this.listDataSource.handleResume();
        }
    }
}
