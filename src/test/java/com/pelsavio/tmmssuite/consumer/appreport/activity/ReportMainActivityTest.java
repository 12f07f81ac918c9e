package com.pelsavio.tmmssuite.consumer.appreport.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReportMainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReportRecords.resetStores();
        ReportRecords.scan(app, 0, 1, 3, 40, 1);
        ReportRecords.scan(app, 3, 1, 1, 5, 0);
        ReportRecords.scan(app, 10, 1, 3, 100, 2);
        ReportRecords.scan(app, 2, 2, 2, 7, 1);
        ReportRecords.block(app, 1, 0, "http://bad.example/a");
        ReportRecords.block(app, 20, 2, "http://bad.example/b");
        ReportRecords.launch(app, 0, "l1", "jp.bank.app", 0, 0);
        ReportRecords.launch(app, 12, "l2", "jp.bank.app", 1, 1);
    }

    @Test
    public void showsTheChartAndCardsOfTheRecordsForEachPeriod() throws Exception {
        ActivityController<ReportMainActivity> controller =
                Robolectric.buildActivity(ReportMainActivity.class).setup();
        ReportMainActivity activity = controller.get();
        ReportRecords.awaitGenerate(app);

        RecyclerView list = activity.findViewById(R.id.recycler_main);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        BarChart chart = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.bar_chart);
        assertEquals(30, chart.getData().getDataSetByIndex(0).getEntryCount());
        BarEntry today = (BarEntry) chart.getData().getDataSetByIndex(0).getEntryForIndex(29);
        System.out.println(java.util.Arrays.toString(today.getYVals()));
        System.out.println(list.getAdapter().getItemCount());
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            android.view.View card = list.getLayoutManager().findViewByPosition(i);
            System.out.println(((TextView) card.findViewById(R.id.tv_card_title)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.tv_activity_num)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.tv_risk_num)).getText());
        }
    }
}
