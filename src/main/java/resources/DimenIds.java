package resources;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Dimensions that the code names.
 */
public final class DimenIds {
    public static final int ICON_PADDING = R.dimen.icon_padding;

    private DimenIds() {
    }
}
