/*
 * Pools inflated history item rows so they can be reused instead of inflated again. obtainItemView
 * hands out a recycled layout when there is one and otherwise inflates a new one, and
 * releaseItemView moves a layout back to the recycled set. Each layout sits in at most one of the
 * two sets, and the public methods lock the one shared instance.
 */
package app.evrivo.history2;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.HashSet;
import java.util.Iterator;

public class HistoryItemRecycler {
    private static volatile HistoryItemRecycler instance = null;

    private final HashSet<LinearLayout> attachedViews = new HashSet<>();
    private final HashSet<LinearLayout> recycledViews = new HashSet<>();

    private HistoryItemRecycler() {
    }

    /**
     * Double-checked locking on a volatile field: the second null check inside the lock keeps two
     * racing threads from both creating an instance.
     */
    public static HistoryItemRecycler getInstance() {
        if (instance == null) {
            synchronized (HistoryItemRecycler.class) {
                if (instance == null)
                    instance = new HistoryItemRecycler();
            }
        }
        return instance;
    }

    private void moveToRecycled(LinearLayout layout) {
        attachedViews.remove(layout);
        recycledViews.add(layout);
    }

    private void moveToAttached(LinearLayout layout) {
        recycledViews.remove(layout);
        attachedViews.add(layout);
    }

    /**
     * Only drops the references held in both sets; the views themselves are left as they are.
     */
    public synchronized void clearAll() {
        attachedViews.clear();
        recycledViews.clear();
    }

    public synchronized LinearLayout obtainItemView(Context context) {
        LinearLayout linearLayout = null;

        // The recycled set is a HashSet, so which element is reused is unspecified.
        boolean isEmptyView = recycledViews.isEmpty();
        if (isEmptyView) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A null parent means the row is not attached to any ViewGroup; the caller must add it
            // itself.
            linearLayout = (LinearLayout) inflater.inflate(R.layout.evrivo_history_item, null);
            attachedViews.add(linearLayout);
        } else {
            Iterator<LinearLayout> iterator = recycledViews.iterator();
            if (iterator.hasNext()) {
                linearLayout = iterator.next();
                moveToAttached(linearLayout);
            }
        }

        return linearLayout;
    }

    /**
     * Null is ignored. A layout this class never handed out is still added to the recycled pool.
     */
    public synchronized void releaseItemView(LinearLayout linearLayout) {
        if (linearLayout == null)
            return;
        moveToRecycled(linearLayout);
    }
}
