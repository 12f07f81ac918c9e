package resources;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Styleable of ListViewWithMaxHeight: the attribute array and the index of maxHeightPercent.
 */
public final class ListViewStyleable {
    public static final int[] ListViewWithMaxHeight = R.styleable.ListViewWithMaxHeight;
    public static final int ListViewWithMaxHeightMaxHeightPercent = R.styleable.ListViewWithMaxHeight_maxHeightPercent;

    private ListViewStyleable() {
    }
}
