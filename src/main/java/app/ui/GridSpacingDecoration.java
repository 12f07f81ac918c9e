/*
 * Adds horizontal gaps around items in a GridLayoutManager grid, giving the outer columns a wider
 * outside edge. Other layout managers get no offsets, and neither does a spacing not greater than
 * span × margin.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

  private final int spacing;
  private final int margin;

  public GridSpacingDecoration(int spacing, int margin) {
    this.spacing = spacing;
    this.margin = margin;
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
    if (layoutManager instanceof GridLayoutManager) {
      int span = ((GridLayoutManager) layoutManager).getSpanCount();
      final int position = parent.getChildAdapterPosition(view);
      // Worked example with spacing 100, margin 10 and 3 spans: mExtraMargin = 70 / 6 = 11 and
      // mMargin = (100 - 66 - 30) / 2 + 11 = 13. So the first column gets left 13 and right 11,
      // the middle one 11 on both sides, and the last one left 11 and right 13.
      if (spacing > span * margin) {
        int mExtraMargin = (spacing - span * margin) / (span * 2);
        int mMargin = (spacing - 2 * mExtraMargin * span - margin * span) / 2 + mExtraMargin;
        // With a single span every item falls in the first column and gets mMargin on the left and
        // mExtraMargin on the right.
        if (position % span == 0) {
          outRect.left = mMargin;
        } else {
          outRect.left = mExtraMargin;
          int newPosition = position % span;
          // The last column gets mMargin on its right and stops here. Every other non-first
          // column gets mExtraMargin on both sides.
          if (newPosition == span - 1) {
            outRect.right = mMargin;
            return;
          }
        }
        outRect.right = mExtraMargin;
      }
    }
  }

}
