/*
 * Shows a scrolling list of package history records, with one card per record and one detail row
 * for each flagged condition. newInstance stores a boolean argument and asks the shared data layer
 * to preload history. onCreateView binds the list and the empty label and attaches a
 * HistoryAdapter. Each onResume subscribes a loader built around this fragment, and updateHistory
 * posts the sorted records onto the handler for the adapter. onDestroyView drops pending posts,
 * clears the shared item recycler and detaches the data layer's history callback.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.prilavan.PackageRecord;
import app.evrivo.history.EvriVoHistoryCallback;
import app.evrivo.history2.HistoryItemRecycler;
import app.util2.UiUtils;

import com.pelsavio.billingsecurity.common.EvriVoDataLayer;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import constraints.DateFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class EvriVoHistoryFragment extends Fragment {
    private static final String EXTRA_IS_SHORTCUT = "EXTRA_IS_SHORTCUT";

    /**
     * Created lazily on the first resume and then reused, so later resumes subscribe the same
     * instance again.
     */
    private EvriVoHistoryCallback loader;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private HistoryAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * posted updates touch views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Needs bindViews to have run first, because it dereferences recyclerView.
     */
    private void initRecyclerView() {
        adapter = new HistoryAdapter(getActivity());

        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_history);
        emptyView = (TextView) view.findViewById(R.id.empty);
    }

    private void loadHistory() {
        if (loader == null) {
            loader = new EvriVoHistoryCallback(this);
        }
        loader.subscribe();
    }


    /**
     * Preloading happens as the instance is created, before any view exists, so data can be ready
     * by the first onResume.
     */
    public static EvriVoHistoryFragment newInstance(boolean isShortcut) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_IS_SHORTCUT, isShortcut);

        EvriVoHistoryFragment fragment = new EvriVoHistoryFragment();
        fragment.setArguments(bundle);

        EvriVoDataLayer.getInstance().preloadHistory();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.evrivo_frag_history, container, false);

        bindViews(root);
        initRecyclerView();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any update still queued, so no post reaches emptyView or the adapter after the
        // view is gone.
        handler.removeCallbacksAndMessages(null);
        // Frees pooled detail rows shared through the singleton, so they are not kept past this
        // view.
        HistoryItemRecycler.getInstance().clearAll();
        EvriVoDataLayer.getInstance().clearHistoryCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list is requested again each time the fragment returns to
        // the foreground.
        loadHistory();
    }

    /**
     * May be called from any thread, because the view work is posted to the handler.
     */
    public void updateHistory(final ArrayList<PackageRecord> records) {

        // Removing pending posts first means that when several updates arrive quickly, only the
        // latest list is applied.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Null or empty records clear the items in the adapter and show the empty view.
                if (records != null && !records.isEmpty()) {
                    emptyView.setVisibility(View.GONE);

                    // Sorting a copy leaves the caller's list unchanged and uses PackageRecord's
                    // natural ordering.
                    ArrayList<PackageRecord> items = new ArrayList<>(records);
                    Collections.sort(items);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();

                } else {
                    // A null list makes getItemCount return 0 and getItem return null.
                    adapter.setItems(null);
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Caches the row's views; detailLayout holds a variable number of detail rows that are added
     * on each bind.
     */
    private class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView dateView;
        private final TextView appNameView;
        private final LinearLayout detailLayout;
        private final LinearLayout appInfoLayout;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.tv_history_date);
            appNameView = itemView.findViewById(R.id.tv_history_app_name);
            detailLayout = itemView.findViewById(R.id.ll_history_app_detail);
            appInfoLayout = itemView.findViewById(R.id.ll_app_info);
        }
    }

    /**
     * Draws the record list; each card's detail rows are taken from the HistoryItemRecycler pool
     * and handed back before reuse.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<PackageRecord> items;

        private HistoryAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * The region argument is a string resource id for the row title. The row view comes from
         * the shared recycler and is appended under the card.
         */
        private void addDetailRow(HistoryViewHolder holder, int region, String timeStr) {
            View detailItem = HistoryItemRecycler.getInstance().obtainItemView(context);

            TextView title = detailItem.findViewById(R.id.tv_history_item_title);
            TextView detail = detailItem.findViewById(R.id.tv_history_item_detail);

            title.setText(context.getString(region));
            detail.setText(timeStr);

            holder.detailLayout.addView(detailItem);
        }

        private PackageRecord getItem(int position) {
            // Callers must keep position below getItemCount, since a nonnull list is indexed
            // directly.
            return items == null ? null : items.get(position);
        }

        private void setItems(ArrayList<PackageRecord> items) {
            this.items = items;
        }

        /**
         * isList controls only whether the date header shows. Bit tests on status and category and
         * the switch on count each add one row, in that fixed order.
         */
        private void bindItem(HistoryViewHolder holder, boolean isList, PackageRecord item) {
            String date = DateFormatUtils.formatShortDate(getContext(), new Date(item.getTimestamp()));
            String time = DateFormatUtils.formatTime(getContext(), new Date(item.getTimestamp()));

            // Count decides the time label: for count 2 the label is the block-time string plus
            // the time, and for count 0 it is the scan-time string.
            String timeStr = item.getCount() != 0 ? context.getString(R.string.evrivo_history_block_time) + " " + time : context.getString(R.string.evrivo_history_scan_time) + " " + time;

            if (isList) {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(date);
            } else {
                holder.dateView.setVisibility(View.GONE);
            }
            // With a nonzero overlay level (the count) the overlay app's name (the url) is shown instead of the record's
            // own app name.
            holder.appNameView.setText(item.getCount() != 0 ? item.getUrl() : item.getLabel());

            // Stays true only if no bit and no overlay level matched, which triggers a single
            // "none" row.
            boolean isNone = true;
            //Wi-Fi suspicious
            if ((item.getStatus() & 1) != 0) {
                addDetailRow(holder, R.string.evrivo_history_wifi_suspicious, timeStr);
                isNone = false;
            }

            // Wi-Fi is no password
            if ((item.getStatus() & 2) != 0) {
                addDetailRow(holder, R.string.evrivo_history_wifi_missing_password, timeStr);
                isNone = false;
            }

            // Ransomware detected
            if ((item.getCategory() & 1) != 0) {
                addDetailRow(holder, R.string.evrivo_history_app_ransom, timeStr);
                isNone = false;
            }

            // Malware detected
            if ((item.getCategory() & 2) != 0) {
                addDetailRow(holder, R.string.evrivo_history_app_malware, timeStr);
                isNone = false;
            }

            // Fake app detected
            if ((item.getCategory() & 4) != 0) {
                addDetailRow(holder, R.string.evrivo_history_app_fake, timeStr);
                isNone = false;
            }

            // Unwanted app detected
            if ((item.getCategory() & 8) != 0) {
                addDetailRow(holder, R.string.evrivo_history_app_unwanted, timeStr);
                isNone = false;
            }

            // Overlay app suspicious detected
            switch (item.getCount()) {
                // Only levels 1 and 2 add a row. Any other nonzero count adds nothing here, yet it
                // still switches the name and time label above. For example, status 3 with
                // category 0 and count 0 gives two Wi-Fi rows, each with the scan time.
                case 1:
                    addDetailRow(holder, R.string.evrivo_history_overlay_suspicious, timeStr);
                    isNone = false;
                    break;
                case 2:
                    addDetailRow(holder, R.string.evrivo_history_overlay_dangerous, timeStr);
                    isNone = false;
                    break;
                default:
                    break;
            }

            // none issue
            if (isNone) {
                // For example, a record with status 0, category 0 and count 0 gets exactly this
                // one row.
                addDetailRow(holder, R.string.evrivo_history_none_issue, timeStr);
            }
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.evrivo_history_adapter_item, parent, false);
            return new HistoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            PackageRecord item = getItem(position);
            if (item == null) return;

            // A reused holder still holds the rows of its earlier item; each is returned to the
            // pool and then removed, otherwise rows would pile up across binds. Each child is cast
            // to LinearLayout.
            for(int i = 0; i < holder.detailLayout.getChildCount(); i++) {
                HistoryItemRecycler.getInstance().releaseItemView((LinearLayout) holder.detailLayout.getChildAt(i));
            }
            holder.detailLayout.removeAllViews();

            // Always passes true, so every card shows its date.
            bindItem(holder, true, item);

            LinearLayout.LayoutParams layoutParams;
            // bind the last item
            if (position == items.size() - 1) {
                // Only the last card gets a 24dp bottom margin. Other positions reset it to 0,
                // because a holder that was last may later be bound elsewhere.
                layoutParams = (LinearLayout.LayoutParams) holder.appInfoLayout.getLayoutParams();
                layoutParams.bottomMargin = UiUtils.dpToPxSafe(context, 24.0F);
            } else {
                layoutParams = (LinearLayout.LayoutParams) holder.appInfoLayout.getLayoutParams();
                layoutParams.bottomMargin = 0;
            }
            holder.appInfoLayout.setLayoutParams(layoutParams);
        }

        @Override
        public int getItemCount() {
            // Zero when setItems received null, which keeps onBindViewHolder from being called for
            // missing data.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {}

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {}

        @Override
        public void onViewRecycled(@NonNull HistoryViewHolder holder) {
            // Returns detail rows to the pool when a holder leaves the screen, matching the
            // cleanup in onBindViewHolder.
            for(int i = 0; i < holder.detailLayout.getChildCount(); i++) {
                HistoryItemRecycler.getInstance().releaseItemView((LinearLayout) holder.detailLayout.getChildAt(i));
            }
            holder.detailLayout.removeAllViews();
        }
    }
}
