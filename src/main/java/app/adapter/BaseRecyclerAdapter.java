/*
 * RecyclerView adapter base that inflates one layout for every row and passes each bound row to
 * the subclass's bindItem with its item and any payloads. It also reports clicks and long clicks
 * on a row to an optional listener, together with the item and its position at that moment. The
 * adapter keeps the list it is given as its data and reads it directly. Subclasses implement only
 * bindItem.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.click.ClickWrapper;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    protected Context context;

    protected List<T> items;
    protected int layoutResId;

    /**
     * Called for every bind. Payloads is null when reached through the two-argument
     * onBindViewHolder; otherwise it is the list RecyclerView supplies.
     */
    public abstract void bindItem(BaseViewHolder viewHolder, T item, List<Object> payloads);


    public BaseRecyclerAdapter(Context context, int layoutResId, List<T> items) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        T item = items.get(position);
        bindItem(holder, item, null);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
        T item = items.get(position);
        bindItem(holder, item, payloads);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No recycled view is passed, so create always inflates a fresh row from layoutResId.
        BaseViewHolder baseViewHolder = BaseViewHolder.create(context, null, parent, layoutResId);
        bindClickListeners(parent, baseViewHolder);
        return baseViewHolder;
    }

    protected void bindClickListeners(final ViewGroup parent, final BaseViewHolder holder) {

        holder.getItemView().setOnClickListener(new ClickWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time rather than captured here, because the
                    // holder is reused for other rows. NO_POSITION, which is returned while the
                    // holder has no valid adapter position (for example after its row was
                    // removed), is ignored before items is indexed.
                    int adapterPosition = getItemPosition(holder);
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    listener.onItemClick(parent, v, items.get(adapterPosition), adapterPosition);
                }
            }
        }));

        holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    int adapterPosition = getItemPosition(holder);
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    // The listener's return value tells the view whether the long click was
                    // consumed. With no listener or no position, it reports false.
                    return listener.onItemLongClick(parent, v, items.get(adapterPosition), adapterPosition);
                }
                return false;
            }
        });
    }

    protected int getItemPosition(RecyclerView.ViewHolder holder) {
        return holder.getAdapterPosition();
    }


    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }

    }


    private OnItemClickListener listener;

    public void setClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(ViewGroup parent, View view, T item, int position);

        boolean onItemLongClick(ViewGroup parent, View view, T item, int position);
    }


}
