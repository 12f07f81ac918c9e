/*
 * RecyclerView adapter for a detail list with two row kinds: header rows that show a count
 * sentence and risk rows that show a description, a date and time, and a URL. setRecords copies
 * and sorts the Category records, then hands them to the CategoryViewModel, whose buildItems
 * output becomes the flat rows list. Each row's getViewType picks the holder: 0 for a header, 1
 * for a risk row. Dividers depend on position: a header gets a top divider unless it is first, and
 * only the last row of either kind shows a bottom divider.
 */
package report.ui;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.stats.viewmodel.CategoryViewModel;
import constraints.DateFormatUtils;
import model.Category;
import model.CategoryItem;

public class WtpDetailAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final CategoryViewModel rowBuilder; // builds the display rows from the records
    private final LayoutInflater inflater;
    private List<Category> records;
    private List<CategoryItem> rows; // to display
    /**
     * Starts false. sortIfNeeded reads it and clears it before sorting.
     */
    private  boolean needsSort = false;

    public WtpDetailAdapter(Context context, CategoryViewModel categoryViewModel) {
        this.context = context;
        this.rowBuilder = categoryViewModel;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Only a count of exactly 1 uses the singular string, and every other count, including 0, uses
     * the plural one. For example, 3 gives the plural text filled with "3". The formatted string
     * is then parsed as HTML in legacy mode, so markup in the resource is shown as styled text.
     */
    private Spanned buildBrowsingDescView (int count) {
        String descBuilder;
        if (count == 1) {
            descBuilder = String.format(context.getString(R.string.report_browsing_desc_singular), count +"");
        } else {
            descBuilder = String.format(context.getString(R.string.report_browsing_desc_non_singular), count +"");
        }
        return HtmlCompat.fromHtml(descBuilder, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Replaces the whole rows list from the current records and does not notify the view.
     */
    private void rebuildRows () {
        rows = rowBuilder.buildItems(records);
    }

    public void sortIfNeeded() {
        if (needsSort) {
            needsSort = false;
            // Sorts by Category's natural ordering, then redraws every row.
            Collections.sort(records);
            notifyDataSetChanged();
        }
    }

    /**
     * Sorting a copy leaves the caller's list unchanged. The rows are rebuilt from the sorted
     * records, but nothing here notifies the view.
     */
    public void setRecords(List<Category> records) {
        this.records = new ArrayList<>(records);
        Collections.sort(this.records);
        rebuildRows();
    }

    class HeadViewHolder extends RecyclerView.ViewHolder {
        private final View bottomDivider; // need to show only for the last view
        private final RelativeLayout protectLayout;
        private final TextView scanCountView;
        private final RelativeLayout dividerLayout;
        private final RelativeLayout iconLayout;

        public HeadViewHolder(@NonNull View itemView) {
            super(itemView);

            iconLayout = itemView.findViewById(R.id.rl_icon);
            // The round background is set once per holder when it is created, not on each bind.
            iconLayout.setBackgroundResource(R.drawable.background_round_shape_report_browser);
            scanCountView = itemView.findViewById(R.id.tv_scan_num);
            bottomDivider = itemView.findViewById(R.id.divider_bottom);
            dividerLayout = itemView.findViewById(R.id.rl_divider);
            protectLayout = itemView.findViewById(R.id.rl_protect);
        }
    }

    class RiskViewHolder extends RecyclerView.ViewHolder {
        TextView descView, timeView, urlView;
        View bottomDivider; // need to show only for the last view

        public RiskViewHolder(@NonNull View itemView) {
            super(itemView);

            descView = itemView.findViewById(R.id.tv_risk_desc);
            timeView = itemView.findViewById(R.id.tv_risk_time);
            urlView = itemView.findViewById(R.id.tv_url);
            bottomDivider = itemView.findViewById(R.id.divider_bottom);
        }
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With no rows this reports 0, the header type. Otherwise the row's own type is passed to
        // onCreateViewHolder.
        return rows == null ? 0 : rows.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Skips binding while rows is unset or shorter than the position.
        if (rows == null || rows.size() <= position)  return;
        CategoryItem item = rows.get(position);
        if (holder instanceof HeadViewHolder) {
            ((HeadViewHolder) holder).scanCountView.setText(buildBrowsingDescView(item.getHeader().getCount()));
            ((HeadViewHolder) holder).protectLayout.setVisibility(View.GONE);
            // The top divider separates this header from the rows above it, so the header at
            // position 0 hides it.
            if (position > 0) {
                ((HeadViewHolder) holder).dividerLayout.setVisibility(View.VISIBLE);
            } else {
                ((HeadViewHolder) holder).dividerLayout.setVisibility(View.GONE);
            }
            // Only the final row shows its bottom divider. For example, with 5 rows only position
            // 4 shows it.
            if (position == (rows.size() - 1)) {
                ((HeadViewHolder) holder).bottomDivider.setVisibility(View.VISIBLE);
            } else {
                ((HeadViewHolder) holder).bottomDivider.setVisibility(View.GONE);
            }
        } else if (holder instanceof RiskViewHolder) {
            // Both strings come from the same timestamp, which Date reads as milliseconds since
            // the epoch. They are shown joined with a space.
            String date = DateFormatUtils.formatShortDate(context, new Date(item.getRecord().getTime()));
            String time = DateFormatUtils.formatTime(context, new Date(item.getRecord().getTime()));
            ((RiskViewHolder) holder).descView.setText(item.getRecord().getDescription());
            ((RiskViewHolder) holder).timeView.setText(date + " " + time);
            ((RiskViewHolder) holder).urlView.setText(item.getRecord().getUrl());
            // Same last-row rule as for headers.
            if (position == (rows.size() - 1)) {
                ((RiskViewHolder) holder).bottomDivider.setVisibility(View.VISIBLE);
            } else {
                ((RiskViewHolder) holder).bottomDivider.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        // This int is the view type returned by getItemViewType, not a row position.
        switch (position) {
            case 0: {
                View view = inflater.inflate(R.layout.recycler_item_report_wtp_detail_head, parent, false);
                return new HeadViewHolder(view);
            }
            case 1: {
                View view = inflater.inflate(R.layout.recycler_item_report_wtp_detail_risk, parent, false);
                return new RiskViewHolder(view);
            }
            // Any type other than 0 or 1 falls back to the header layout.
            default: {
                View view = inflater.inflate(R.layout.recycler_item_report_wtp_detail_head, parent, false);
                return new HeadViewHolder(view);
            }
        }
    }
}
