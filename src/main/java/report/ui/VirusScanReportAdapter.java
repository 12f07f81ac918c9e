/*
 * Shows virus scan results as a flat RecyclerView list. setItems copies the DailySeries list, and
 * rebuildRows passes it to the WebStatsViewModel, whose buildItems produces the ChartItem rows
 * that every other method reads from the shared rows field. Head rows show the scan title, count
 * text and disabled marker from the row's header. Detail rows show an AppScanRecord's timestamp
 * and an app name, and tail rows show a scan description. Divider lines are chosen from the
 * neighbouring rows' types and from the row's place in the list.
 */
package report.ui;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.stats.viewmodel.WebStatsViewModel;
import app.util.BrowserFinder;
import constraints.DateFormatUtils;
import model.AppScanRecord;
import model.ChartItem;
import model.DailySeries;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists virus scan report rows (ChartItem) built from DailySeries by presenter.buildItems. Types
 * are 0 head, 1 detail and 2 tail.
 */
public class VirusScanReportAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final WebStatsViewModel presenter;
    private List<ChartItem> rows;
    /**
     * Copy of the last list given to setItems, passed to buildItems in the order it was given.
     */
    private List<DailySeries> sourceItems;

    public VirusScanReportAdapter(Context context, WebStatsViewModel presenter) {
        this.context = context;
        this.presenter = presenter;
        inflater = LayoutInflater.from(context);
    }

    /**
     * A count of 1 selects the singular template and every other value the non-singular one. For
     * example, 12 reaches the non-singular text as the string "12", and the result is parsed as
     * HTML in legacy mode.
     */
    private Spanned makeDescription(int count) {
        String desc;
        if (count == 1) {
            desc = String.format(context.getString(R.string.report_virus_scan_desc_singular),
                    count + "");
        } else {
            desc = String.format(context.getString(R.string.report_virus_scan_desc_non_singular),
                    count + "");
        }

        return HtmlCompat.fromHtml(desc, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Rebuilds the whole row list from sourceItems; there is no partial update.
     */
    private void rebuildRows() {
        rows = presenter.buildItems(sourceItems);
    }

    /**
     * The copy keeps later edits to the caller's list out of the rows source.
     */
    public void setItems(List<DailySeries> items) {
        sourceItems = new ArrayList<>(items);
        rebuildRows();
    }

    @Override
    public int getItemCount() {
        if (rows == null) return 0;
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (rows == null) return 0;
        return rows.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A position beyond the current list is ignored and the holder is left as it was.
        if (rows == null || rows.size() <= position) return;

        ChartItem item = rows.get(position);

        if (holder instanceof VirusHeadViewHolder) {
            VirusHeadViewHolder item_holder = (VirusHeadViewHolder) holder;

            // The disabled marker follows the header's enabled flag in both directions, so a
            // recycled holder is always reset.
            if (item.getHeader().isEnabled()) {
                item_holder.disabledIcon.setVisibility(View.GONE);
            } else {
                item_holder.disabledIcon.setVisibility(View.VISIBLE);
            }
            item_holder.countView.setText(makeDescription(item.getHeader().getCount()));

            // 0: real-time scan, 1: manual scan
            switch (item.getHeader().getScanType()) {
                case 0:
                    item_holder.titleView.setText(R.string.report_virus_real_time_scan_title);
                    break;
                case 1:
                    item_holder.titleView.setText(R.string.report_virus_manual_scan_title);
                    break;
            }

            // Bottom line
            if ((position + 1) < rows.size() &&
                    rows.get(position + 1).getType() == 1) {
                // In [head, detail, tail] the head hides its divider because a detail follows. In
                // [head, tail], or at the end of the list, it shows it.
                item_holder.headDivider.setVisibility(View.GONE);
            } else {
                item_holder.headDivider.setVisibility(View.VISIBLE);
            }

        } else if (holder instanceof VirusDetailViewHolder) {
            VirusDetailViewHolder item_holder = (VirusDetailViewHolder) holder;

            AppScanRecord record = item.getRecord();
            // Date and time are both formatted from the record's single timestamp and joined with
            // a space.
            String date = DateFormatUtils.formatShortDate(context, new Date(record.getTime()));
            String time = DateFormatUtils.formatTime(context, new Date(record.getTime()));

            item_holder.timeView.setText(date + " " + time);

            // The name falls back in order: first the label BrowserFinder returns for the package,
            // then the record's app name, then the package name itself. A null or empty value at
            // each step moves on to the next.
            String name = BrowserFinder.getAppLabel(record.getPackageName());
            if (name == null || name.isEmpty()) name = record.getAppName();
            if (name == null || name.isEmpty()) name = record.getPackageName();

            // 4: malware result
            if (record.getResult() == 4) {
                item_holder.typeView.setText(
                        context.getString(R.string.report_detail_app_result_malware, name));
            } else {
                // Any other result clears the text, so a recycled holder shows nothing left over
                // from an earlier row.
                item_holder.typeView.setText("");
            }
        } else if (holder instanceof VirusTailViewHolder) {
            VirusTailViewHolder item_holder = (VirusTailViewHolder) holder;

            // Tail rows read the header's scan type too, so they need a header. Scan types other
            // than 0 and 1 leave the text unchanged.
            switch (item.getHeader().getScanType()) {
                case 0:
                    item_holder.descView.setText(R.string.report_virus_real_time_scan_desc);
                    break;
                case 1:
                    item_holder.descView.setText(R.string.report_virus_manual_scan_desc);
                    break;
            }

            // Upper line
            if ((position - 1) >= 0 &&
                    (position - 1) < rows.size() &&
                    rows.get(position - 1).getType() == 1) {
                // The tail draws its upper divider only after a detail row, which is the case
                // where the head above hid its own.
                item_holder.tailDivider.setVisibility(View.VISIBLE);
            } else {
                item_holder.tailDivider.setVisibility(View.GONE);
            }

            // Bottom line
            if (position == (rows.size() - 1)) item_holder.bottomDivider.setVisibility(View.VISIBLE);
            else item_holder.bottomDivider.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 0: head row, 1: detail row, 2: tail row
        switch (viewType) {
            case 0: {
                View view = inflater.inflate(R.layout.recycler_item_report_virus_scan_detail_head,
                        parent, false);

                return new VirusHeadViewHolder(view);
            }

            case 2: {
                View view = inflater.inflate(R.layout.recycler_item_report_virus_scan_detail_tail,
                        parent, false);

                return new VirusTailViewHolder(view);
            }

            case 1: {
                View view = inflater.inflate(R.layout.recycler_item_report_virus_scan_detail_risk,
                        parent, false);

                return new VirusDetailViewHolder(view);
            }
        }

        // Types other than 0, 1 and 2 leave the switch and get a head holder.
        View view = inflater.inflate(R.layout.recycler_item_report_virus_scan_detail_head, parent,
                false);

        return new VirusHeadViewHolder(view);
    }

    /**
     * Detail row views: only the result text and the timestamp are bound.
     */
    class VirusDetailViewHolder extends RecyclerView.ViewHolder {
        TextView typeView;
        TextView timeView;

        public VirusDetailViewHolder(@NonNull View itemView) {
            super(itemView);

            typeView = itemView.findViewById(R.id.tv_virus_type);
            timeView = itemView.findViewById(R.id.tv_virus_time);
        }
    }

    /**
     * Head row views; every bind sets the marker, count, title and divider.
     */
    class VirusHeadViewHolder extends RecyclerView.ViewHolder {
        private final TextView countView;
        private final TextView titleView;
        private final View headDivider;
        private final ImageView disabledIcon;

        public VirusHeadViewHolder(@NonNull View itemView) {
            super(itemView);

            disabledIcon = itemView.findViewById(R.id.img_disabled);
            titleView = itemView.findViewById(R.id.tv_scan_title);
            countView = itemView.findViewById(R.id.tv_scan_num);
            headDivider = itemView.findViewById(R.id.divider_app_head);
        }
    }

    /**
     * Tail row views; the description and both dividers are set on every bind.
     */
    class VirusTailViewHolder extends RecyclerView.ViewHolder {
        private final TextView descView;
        private final View tailDivider;
        private final View bottomDivider;

        public VirusTailViewHolder(@NonNull View itemView) {
            super(itemView);

            descView = itemView.findViewById(R.id.tv_scan_desc);
            tailDivider = itemView.findViewById(R.id.divider_app_tail);
            bottomDivider = itemView.findViewById(R.id.divider_bottom);
        }
    }
}
