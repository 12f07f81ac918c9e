/*
 * View holder that stores itself in its row view's tag and caches child views by id, offering
 * chained setters for text, images and visibility.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final View itemView;
    private final SparseArray<View> views;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.views = new SparseArray<>();
        itemView.setTag(this);
    }

    public static BaseViewHolder create(Context context, View convertView, ViewGroup root, int layoutResId) {

        if (convertView == null) {
            // The row is inflated with the parent so it gets layout parameters, but it is not
            // attached, since RecyclerView attaches rows itself.
            View rootView = LayoutInflater.from(context).inflate(layoutResId, root, false);
            return new BaseViewHolder(rootView);
        } else {
            // A recycled view carries its holder as the tag
            BaseViewHolder baseViewHolder = (BaseViewHolder) convertView.getTag();
            return baseViewHolder;
        }
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Looks up a child once and caches it by id. If findViewById returns null, null is stored and
     * the search runs again on the next call.
     */
    public View findView(int resId) {
        View view = views.get(resId);
        if (view == null) {
            view = itemView.findViewById(resId);
            views.put(resId, view);
        }
        return view;
    }

    public BaseViewHolder setImage(int resId, Drawable drawable) {
        // The cast throws ClassCastException if resId is not an ImageView. setText likewise
        // requires a TextView.
        ImageView imageView = (ImageView) findView(resId);
        imageView.setImageDrawable(drawable);
        return this;
    }

    public BaseViewHolder setText(int resId, CharSequence text) {
        TextView textView = (TextView) findView(resId);
        textView.setText(text);
        return this;
    }

    public BaseViewHolder setVisibility(int resId, int visibility) {
        View view = findView(resId);
        view.setVisibility(visibility);
        return this;
    }


}
