/*
 * Shows privacy scan results as a flat RecyclerView list. setItems copies the PrivacyItem list,
 * and rebuildRows has the TrafficStatsViewModel turn it into PrivacyRow entries held in the shared
 * rows field; getItemCount, getItemViewType and onBindViewHolder all read that field. Head and
 * tail rows read the row's header (enabled flag, count, scan type), while detail rows read its
 * PrivacyDetail. Which divider lines are drawn is chosen from the neighbouring row's type, so the
 * row order built by the view model decides them. Clicking a detail row forwards its id to the
 * ActionListener given through setActionListener.
 */
package report.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.stats.viewmodel.TrafficStatsViewModel;
import constraints.DateFormatUtils;
import model.PrivacyDetail;
import model.PrivacyItem;
import model.PrivacyRow;

/**
 * Lists privacy scan report rows from presenter.buildItems. Types are 0 head, 1 detail and 2
 * tail. Input order is kept as given; nothing sorts it.
 */
public class PrivacyReportAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Null until setItems runs; until then the count and type methods report an empty list.
     */
    private List<PrivacyRow> rows;
    private final TrafficStatsViewModel presenter;
    private List<PrivacyItem> sourceItems;
    /**
     * Receives detail row clicks. It is read only inside the click handler, so it can be set
     * before or after setItems.
     */
    private ActionListener actionListener;

    public PrivacyReportAdapter(Context context, TrafficStatsViewModel presenter) {
        this.context = context;
        this.presenter = presenter;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Exactly 1 picks the singular template; 0, 2 or more pick the non-singular one. The int is
     * passed as a String, so 5 reaches the template as "5". The result is parsed as HTML in legacy
     * mode.
     */
    private Spanned makeDescription(int count) {
        Resources resources = context.getResources();

        String desc;
        if (count == 1) {
            desc = String.format(resources.getString(R.string.report_privacy_scan_desc_singular),
                    count + "");
        } else {
            desc = String.format(
                    resources.getString(R.string.report_privacy_scan_desc_non_singular), count + "");
        }

        return HtmlCompat.fromHtml(desc, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Replaces rows in one step from the current sourceItems, so sourceItems has to be assigned
     * before this runs.
     */
    private void rebuildRows() {
        rows = presenter.buildItems(sourceItems);
    }

    /**
     * Passes the clicked row's detail id to the listener; the view argument is not used.
     */
    private void onRowClick(PrivacyRow row, View view) {
        actionListener.onAction(row.getDetail().getId());
    }

    /**
     * Copies the list so later edits to the caller's list do not change the rows source; the
     * elements themselves are shared.
     */
    public void setItems(List<PrivacyItem> items) {
        sourceItems = new ArrayList<>(items);
        rebuildRows();
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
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
        if (rows == null || rows.size() <= position) return;

        PrivacyRow item = rows.get(position);

        if (holder instanceof PrivacyHeadViewHolder) {
            PrivacyHeadViewHolder item_holder = (PrivacyHeadViewHolder) holder;

            // A disabled scan shows the disabled marker and an enabled one hides it. Both branches
            // set it, so a recycled holder is always reset.
            if (item.getHeader().isEnabled()) {
                item_holder.disabledIcon.setVisibility(View.GONE);
            } else {
                item_holder.disabledIcon.setVisibility(View.VISIBLE);
            }
            item_holder.countView.setText(makeDescription(item.getHeader().getCount()));

            // 0: real-time scan, 1: manual scan
            switch (item.getHeader().getScanType()) {
                case 0:
                    item_holder.titleView.setText(R.string.report_privacy_real_time_scan_title);
                    break;
                case 1:
                    item_holder.titleView.setText(R.string.report_privacy_manual_scan_title);
                    break;
            }

            // Bottom line
            if ((position + 1) < rows.size() &&
                    rows.get(position + 1).getType() == 1) {
                // Hidden when the next row is a detail. Shown when the head is the last row or is
                // followed by a tail or another head. For example, in [head, detail, tail] the
                // head hides it, and in [head, tail] it shows it.
                item_holder.headDivider.setVisibility(View.GONE);
            } else {
                item_holder.headDivider.setVisibility(View.VISIBLE);
            }

        } else if (holder instanceof PrivacyDetailViewHolder) {
            PrivacyDetailViewHolder item_holder = (PrivacyDetailViewHolder) holder;
            // The listener is set on every bind and captures this row, so a recycled holder
            // reports the row it currently shows.
            item_holder.layout.setOnClickListener(view -> onRowClick(item, view));

            PrivacyDetail threat = item.getDetail();
            String date = DateFormatUtils.formatShortDate(context, new Date(threat.getTime()));
            String time = DateFormatUtils.formatTime(context, new Date(threat.getTime()));

            item_holder.timeView.setText(date + " " + time);
            // Detail rows always show this icon.
            item_holder.detailIcon.setVisibility(View.VISIBLE);

            PrivacyEntity.AppType appType = PrivacyEntity.AppType.NONE;
            // The string from getAppType is matched against the enum constant names. Any
            // exception, such as an unknown name or a null value, leaves the type as NONE.
            try {
                appType = PrivacyEntity.AppType.valueOf(threat.getAppType());
            } catch (Exception e) {
                appType = PrivacyEntity.AppType.NONE;
            }

            // Only the APP and PACKAGE types supply a name. With NONE the name stays empty, so the
            // row text carries no app name.
            String name = "";
            if (appType == PrivacyEntity.AppType.APP) {
                name = threat.getAppName();
            } else if (appType == PrivacyEntity.AppType.PACKAGE) {
                name = threat.getPackageName();
            }

            // 1: low, 2: medium, 3: high risk
            switch (threat.getRiskLevel()) {
                // Each risk level sets its own icon and colour and fills the shared report
                // template with that level's label and the name. The three cases differ only in
                // these resources.
                case 1:
                    item_holder.ratingIcon.setVisibility(View.VISIBLE);
                    item_holder.ratingIcon.setImageResource(R.drawable.icon_status_low_risk);
                    item_holder.typeView.setText(context.getString(
                            R.string.privacy_rating_report_activity, context.getString(
                                    R.string.privacy_rating_low), name));
                    item_holder.typeView.setTextColor(
                            context.getResources().getColor(R.color.privacy_rating_low));
                    break;
                case 2:
                    item_holder.ratingIcon.setVisibility(View.VISIBLE);
                    item_holder.ratingIcon.setImageResource(R.drawable.icon_status_medium_risk);
                    item_holder.typeView.setText(context.getString(
                            R.string.privacy_rating_report_activity, context.getString(
                                    R.string.privacy_rating_medium), name));
                    item_holder.typeView.setTextColor(
                            context.getResources().getColor(R.color.privacy_rating_medium));
                    break;
                case 3:
                    item_holder.ratingIcon.setVisibility(View.VISIBLE);
                    item_holder.ratingIcon.setImageResource(R.drawable.icon_status_high_risk);
                    item_holder.typeView.setText(context.getString(
                            R.string.privacy_rating_report_activity, context.getString(
                                    R.string.privacy_rating_high), name));
                    item_holder.typeView.setTextColor(
                            context.getResources().getColor(R.color.privacy_rating_high));
                    break;
                // Levels other than 1 to 3, such as 0, show the bare name in the layout's original
                // colours. This undoes any risk colour left over from an earlier bind of the same
                // holder.
                default:
                    // hide risk title
                    item_holder.ratingIcon.setVisibility(View.GONE);
                    item_holder.typeView.setTextColor(item_holder.defaultTypeColors);
                    item_holder.typeView.setText(name);
                    break;
            }
        } else if (holder instanceof PrivacyTailViewHolder) {
            PrivacyTailViewHolder item_holder = (PrivacyTailViewHolder) holder;

            // Tail rows also read the header's scan type, so they need a header. Scan types other
            // than 0 and 1 leave the description text unchanged.
            switch (item.getHeader().getScanType()) {
                case 0:
                    item_holder.descView.setText(R.string.report_privacy_real_time_scan_desc);
                    break;
                case 1:
                    item_holder.descView.setText(R.string.report_privacy_manual_scan_desc);
                    break;
            }

            // Upper line
            if ((position - 1) >= 0 &&
                    (position - 1) < rows.size() &&
                    rows.get(position - 1).getType() == 1) {
                // Shown only when the row just above is a detail. In [head, detail, tail] the tail
                // draws it; in [head, tail] it does not, and there the head's own divider is
                // visible instead.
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

                return new PrivacyHeadViewHolder(view);
            }

            case 2: {
                View view = inflater.inflate(R.layout.recycler_item_report_virus_scan_detail_tail,
                        parent, false);

                return new PrivacyTailViewHolder(view);
            }

            case 1: {
                View view = inflater.inflate(R.layout.recycler_item_report_virus_scan_detail_risk,
                        parent, false);

                return new PrivacyDetailViewHolder(view);
            }
        }

        // Any type other than 0, 1 or 2 falls out of the switch and gets a head holder.
        View view = inflater.inflate(R.layout.recycler_item_report_virus_scan_detail_head, parent,
                false);

        return new PrivacyHeadViewHolder(view);
    }

    /**
     * Head row views; the disabled marker, count, title and divider are set again on each bind.
     */
    class PrivacyHeadViewHolder extends RecyclerView.ViewHolder {
        private final TextView countView;
        private final TextView titleView;
        private final View headDivider;
        private final ImageView disabledIcon;

        public PrivacyHeadViewHolder(@NonNull View itemView) {
            super(itemView);

            disabledIcon = itemView.findViewById(R.id.img_disabled);
            titleView = itemView.findViewById(R.id.tv_scan_title);
            countView = itemView.findViewById(R.id.tv_scan_num);
            headDivider = itemView.findViewById(R.id.divider_app_head);
        }
    }

    /**
     * Tail row views: the scan description, the divider shown after a detail row, and the bottom
     * divider shown on the last row.
     */
    class PrivacyTailViewHolder extends RecyclerView.ViewHolder {
        private final TextView descView;
        private final View tailDivider;
        private final View bottomDivider;

        public PrivacyTailViewHolder(@NonNull View itemView) {
            super(itemView);

            descView = itemView.findViewById(R.id.tv_scan_desc);
            tailDivider = itemView.findViewById(R.id.divider_app_tail);
            bottomDivider = itemView.findViewById(R.id.divider_bottom);
        }
    }

    class PrivacyDetailViewHolder extends RecyclerView.ViewHolder {
        TextView typeView;
        TextView timeView;
        View layout;
        ImageView detailIcon;
        ImageView ratingIcon;
        private final ColorStateList defaultTypeColors;

        public PrivacyDetailViewHolder(@NonNull View itemView) {
            super(itemView);

            typeView = itemView.findViewById(R.id.tv_virus_type);
            // Read before any bind recolours the text, so the default risk case can restore the
            // layout's own colours.
            defaultTypeColors = typeView.getTextColors();
            timeView = itemView.findViewById(R.id.tv_virus_time);
            layout = itemView.findViewById(R.id.tv_layout);
            ratingIcon = itemView.findViewById(R.id.privacy_rating_detail_img);
            detailIcon = itemView.findViewById(R.id.img_to_detail_icon);
        }
    }

    /**
     * Receives the id of the clicked detail row through the parameter named type. As a
     * single-method interface, it can be given as a lambda.
     */
    @FunctionalInterface
    public interface ActionListener {
        void onAction(int type);
    }
}
