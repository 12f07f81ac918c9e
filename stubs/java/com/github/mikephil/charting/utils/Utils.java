/* Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting), which no registry serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Paint;

/** Geometry and text measuring helpers of the charts. */
public final class Utils {
    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** The bounding box of a w by h rectangle turned by the given degrees. */
    public static FSize getSizeOfRotatedRectangleByDegrees(float width, float height, float degrees) {
        double radians = Math.toRadians(degrees);
        float sin = (float) Math.abs(Math.sin(radians));
        float cos = (float) Math.abs(Math.cos(radians));
        return FSize.getInstance(width * cos + height * sin, width * sin + height * cos);
    }

    /** The point at the given distance and angle (degrees, clockwise from 3 o'clock) from center. */
    public static void getPosition(MPPointF center, float dist, float angle, MPPointF out) {
        double radians = Math.toRadians(angle);
        out.x = (float) (center.x + dist * Math.cos(radians));
        out.y = (float) (center.y + dist * Math.sin(radians));
    }

    public static float getLineHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }
}
