package chart;

import android.content.res.Resources;

/**
 * Size conversions for the report charts and cards.
 */
public final class ChartUtils {
    private ChartUtils() {
    }

    /** Density-independent pixels to pixels at the screen's density. */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
