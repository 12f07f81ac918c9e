/*
 * Shows banking report rows in a RecyclerView. setItems copies the AppUsage list, sorts it by its
 * natural order and passes it to the AppUsageViewModel, whose buildItems returns the flat row list
 * that every other method reads. Each row's type picks a holder in onCreateViewHolder.
 * onBindViewHolder then fills that holder from the row's header (icon, app name, count text) or
 * from its risk entry (timestamp, description). Divider visibility depends on where a row sits in
 * that list and on the list's size.
 */
package report.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.stats.viewmodel.AppUsageViewModel;
import constraints.DateFormatUtils;
import model.AppUsage;
import model.BankingRow;

public class BankingReportAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Flat row list from presenter.buildItems. It is null until the first setItems call, and
     * getItemCount and getItemViewType treat that as an empty list.
     */
    private List<BankingRow> rows;
    private final AppUsageViewModel presenter;
    /**
     * Sorted copy of the list last passed to setItems; the caller's own list is neither kept nor
     * reordered.
     */
    private List<AppUsage> sourceItems;

    public BankingReportAdapter(Context context, AppUsageViewModel presenter) {
        this.context = context;
        this.presenter = presenter;

        inflater = LayoutInflater.from(context);
    }

    /**
     * Builds the head row's count text. A count of exactly 1 uses the singular template; any other
     * value, including 0, uses the non-singular one. The int is turned into a String first, so 3
     * reaches the template as "3". Html.fromHtml then parses any markup in the resource.
     */
    private Spanned makeDescription(int count) {

        Resources resources = context.getResources();

        String desc;
        if (count == 1) {
            desc = String.format(resources.getString(R.string.report_banking_desc_singular), count + "");
        } else {
            desc = String.format(resources.getString(R.string.report_banking_desc_non_singular), count + "");
        }

        return Html.fromHtml(desc);
    }

    /**
     * Collections.sort relies on AppUsage's natural ordering, so the elements must be comparable
     * to each other. A null list fails at the ArrayList copy.
     */
    public void setItems(List<AppUsage> items) {
        this.sourceItems = new ArrayList<>(items);
        Collections.sort(this.sourceItems);

        // Rows are built from the sorted copy, so buildItems sees the items already in order.
        rows = presenter.buildItems(this.sourceItems);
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
        // A position beyond the current list is ignored and the holder keeps whatever it showed
        // before.
        if (rows == null || rows.size() <= position) return;

        BankingRow item = rows.get(position);

        if (holder instanceof BankingHeadViewHolder) {
            BankingHeadViewHolder item_holder = (BankingHeadViewHolder) holder;

            item_holder.icon.setImageDrawable(item.getHeader().getIcon());
            item_holder.countView.setText(makeDescription(item.getHeader().getCount()));
            item_holder.titleView.setText(item.getHeader().getAppName());

            // The upper divider separates groups, so every head except the first row shows it. For
            // rows [head, risk, head], the head at 0 hides it and the head at 2 shows it.
            if (position > 0) item_holder.dividerLayout.setVisibility(View.VISIBLE);
            else item_holder.dividerLayout.setVisibility(View.GONE);

            // The head's own divider shows only when nothing follows the head. In the example
            // above, only the head at 2 shows it.
            if (position == (rows.size() - 1)) item_holder.headDivider.setVisibility(View.VISIBLE);
            else item_holder.headDivider.setVisibility(View.GONE);
        } else if (holder instanceof BankingRiskViewHolder) {
            BankingRiskViewHolder item_holder = (BankingRiskViewHolder) holder;

            // Date and time are formatted from the same millisecond timestamp and joined with one
            // space.
            String date = DateFormatUtils.formatShortDate(context, new Date(item.getRisk().getTime()));
            String time = DateFormatUtils.formatTime(context, new Date(item.getRisk().getTime()));

            item_holder.riskTime.setText(date + " " + time);
            item_holder.riskDesc.setText(item.getRisk().getDescription());

            // Only the final row in the list draws the bottom divider, which closes the whole
            // list.
            if (position == (rows.size() - 1)) item_holder.bottomDivider.setVisibility(View.VISIBLE);
            else item_holder.bottomDivider.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 0: head row, 1: risk row
        switch (viewType) {
            case 0: {
                View view = inflater.inflate(R.layout.recycler_item_report_virus_scan_detail_head, parent, false);

                return new BankingHeadViewHolder(view);
            }
            case 1: {
                View view = inflater.inflate(R.layout.recycler_item_report_pgm_risk, parent, false);

                return new BankingRiskViewHolder(view);
            }
            // Any type other than 0 or 1 is given a head holder.
            default: {
                View view = inflater.inflate(R.layout.recycler_item_report_virus_scan_detail_head, parent, false);

                return new BankingHeadViewHolder(view);
            }
        }
    }

    /**
     * Holds the head row's views. The constructor sets the icon container's rounded background and
     * hides the disabled icon once, because binding never changes either of them.
     */
    class BankingHeadViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;

        private final TextView countView;
        private final TextView titleView;

        private final View headDivider;
        private final RelativeLayout dividerLayout;

        private final ImageView disabledIcon;
        private final RelativeLayout iconContainer;

        public BankingHeadViewHolder(@NonNull View itemView) {
            super(itemView);

            iconContainer = itemView.findViewById(R.id.rl_icon);
            iconContainer.setBackgroundResource(R.drawable.background_round_shape_report_pgm);

            disabledIcon = itemView.findViewById(R.id.img_disabled);
            disabledIcon.setVisibility(View.GONE);

            icon = itemView.findViewById(R.id.img_icon);

            titleView = itemView.findViewById(R.id.tv_scan_title);
            countView = itemView.findViewById(R.id.tv_scan_num);
            headDivider = itemView.findViewById(R.id.divider_app_head);

            dividerLayout = itemView.findViewById(R.id.rl_divider);
        }
    }

    /**
     * Holds the risk row's description, timestamp and bottom divider views, all of which are reset
     * on every bind.
     */
    class BankingRiskViewHolder extends RecyclerView.ViewHolder {
        TextView riskDesc;
        TextView riskTime;
        View bottomDivider;

        public BankingRiskViewHolder(@NonNull View itemView) {
            super(itemView);

            riskDesc = itemView.findViewById(R.id.tv_risk_desc);
            riskTime = itemView.findViewById(R.id.tv_risk_time);
            bottomDivider = itemView.findViewById(R.id.divider_bottom);
        }
    }
}
