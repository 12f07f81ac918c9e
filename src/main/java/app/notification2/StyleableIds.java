package app.notification2;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Styleables that the code reads under its own names. Switcher: index 0 checked, 1 track, 2 off
 * thumb, 3 on thumb (res/values/attrs.xml declares them in that order).
 */
public final class StyleableIds {
    public static final int[] Switcher = R.styleable.Switcher;

    private StyleableIds() {
    }
}
