package chartdata;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * The bars of a security report chart: one stacked entry per day. CustomBarChart colours them by
 * the report kind, so values are not drawn on the bars.
 */
public class ReportInfo extends BarDataSet {
    public ReportInfo(List<BarEntry> entries, String label) {
        super(entries, label);
        setDrawValues(false);
    }
}
