/*
 * Wraps another adapter and shows an optional header row at position 0 above its rows. Counts,
 * view types and binds are passed to the wrapped adapter with positions shifted down by one while
 * a header is set. An observer registered on the wrapped adapter turns its change notices into
 * shifted notices on this adapter. setDataSource moves that observer to a new adapter.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a header view (a report's chart and summary) above the rows of another adapter, so the
 * header scrolls with the list. Changes that the wrapped adapter announces are passed on, shifted
 * by the header row.
 */
public class ScanListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** View type of the header; the wrapped adapter's types must differ from it. */
    public static final int TYPE_HEADER = Integer.MIN_VALUE;

    /**
     * Raw type, so an adapter of any holder type can be wrapped; its holders pass through
     * unchanged, and binding relies on an unchecked call.
     */
    @SuppressWarnings("rawtypes")
    private RecyclerView.Adapter inner;
    private View headerView;
    /**
     * Shifts each range by the header count, e.g. an insert at inner position 0 becomes an insert
     * at 1. Moves fall back to a full refresh.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart + headerCount(), itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart + headerCount(), itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart + headerCount(), itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart + headerCount(), itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    @SuppressWarnings("rawtypes")
    public ScanListAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
        // Registered once here; setDataSource moves the observer, so only the current inner
        // adapter notifies this one.
        inner.registerAdapterDataObserver(observer);
    }

    /** Shows the rows of another adapter under the header. */
    @SuppressWarnings("rawtypes")
    public void setDataSource(RecyclerView.Adapter dataSource) {
        // Passing the current adapter again would register the same observer twice, so that case
        // returns early.
        if (dataSource == inner) {
            return;
        }
        inner.unregisterAdapterDataObserver(observer);
        inner = dataSource;
        inner.registerAdapterDataObserver(observer);
        notifyDataSetChanged();
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }

    private int headerCount() {
        // 1 while a header view is set and 0 otherwise, so a null header just shows the inner
        // rows.
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return headerCount() + inner.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, position 0 is the header and position 3 maps to inner position 2.
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        return inner.getItemViewType(position - headerCount());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // A view can have only one parent, so the header is removed from any earlier parent
            // before it is wrapped in a new holder.
            if (headerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            // Replaces the header's layout params so it spans the list's width.
            headerView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(headerView) {
            };
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header's content is set by its owner, so there is nothing to bind.
        if (position < headerCount()) {
            return;
        }
        inner.onBindViewHolder(holder, position - headerCount());
    }
}
