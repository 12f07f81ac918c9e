/*
 * RecyclerView adapter that lists AppItem rows with an optional icon, a name and a checkbox, and
 * keeps a set of selection keys in step with the checkboxes. setItems supplies a private copy of
 * the list, and onBindViewHolder fills each row and wires two listeners: tapping the row flips the
 * checkbox, and the checkbox listener updates both the item's selected flag and selectedIds.
 * Callers read the result through getSelectedKeys. Type 0 items share one "0" key for the first
 * one selected, while any other item adds its own key.
 */
package report.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import model.AppItem;

public class AppSelectAdapter extends RecyclerView.Adapter<AppSelectAdapter.AppViewHolder>{
    private final LayoutInflater inflater;
    private List<AppItem> items;
    private final Context context;
    
    // unique keys of the selected items
    private final HashSet<String> selectedIds = new HashSet<String>();

    /**
     * Returns the live field rather than a copy, so the caller sees later toggles and any change
     * it makes alters the adapter's selection.
     */
    public HashSet<String> getSelectedKeys() {
        return selectedIds;
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.rl_report_dialog_item);
            iconView = itemView.findViewById(R.id.img_icon);
            nameView = itemView.findViewById(R.id.tv_app_name);
            checkBox = itemView.findViewById(R.id.cb_status);

            // onBindViewHolder replaces this text with the item name for every row it binds.
            nameView.setText(String.format(context.getResources().getString(R.string.deactivate_admin_warning), context.getResources().getString(com.pelsavio.mars.marssdk.R.string.app_name)));
        }
    }

    public AppSelectAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(@NonNull final AppViewHolder holder, int position) {
        // Skips binding while no list is set or the position is past its end.
        if (items == null || items.size() <= position) return;
        final AppItem item = items.get(position);
        if (item.getIcon() == null) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageDrawable(item.getIcon());
        }
        holder.nameView.setText(item.getName());

        // reset on checked listener, and set the current checked state
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.isSelected());

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // allow onCheckedChanged handle the real logic
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
            }
        });

        // Attached only after setChecked above, so restoring the bound state never runs the
        // selection logic.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                boolean shouldSelected;
                // The item is looked up when the event fires, not from the bound position, so it
                // follows the holder if rows have moved since binding.
                AppItem clickedItem = items.get(holder.getBindingAdapterPosition());

                // checked and not yet selected: select it
                // unchecked and currently selected: unselect it
                // otherwise do nothing
                if (b && !clickedItem.isSelected()) {
                    shouldSelected = true;
                    // The first type 0 item selected adds "0", and later type 0 items add their
                    // own keys. For example, selecting type 0 items A then B gives {"0", "B"}.
                    selectedIds.add((clickedItem.getType()) == 0 && !selectedIds.contains("0") ? "0" : clickedItem.getKey());
                } else if (!b && clickedItem.isSelected()) {
                    shouldSelected = false;
                    // Unselecting a type 0 item removes its own key if that was added, and
                    // otherwise removes "0". Other types always remove their own key.
                    if (!selectedIds.remove(clickedItem.getKey()) && clickedItem.getType() == 0) {
                        selectedIds.remove("0");
                    }
                } else {
                    // The item's flag already matches the box, so neither the set nor the item
                    // changes.
                    return;
                }

                clickedItem.setSelected(shouldSelected);
            }
        });
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = inflater.inflate(R.layout.dialog_report_item,parent, false);
        return new AppViewHolder(view);
    }

    public void setItems(List<AppItem> items) {
        // Copies the list, so later changes to the caller's list do not reach the adapter. It
        // neither calls notifyDataSetChanged nor clears selectedIds.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        // Zero until setItems has been called.
        return items == null ? 0 : items.size();
    }
}
