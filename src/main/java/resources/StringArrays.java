package resources;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * String arrays that the code names.
 */
public final class StringArrays {
    public static final int whitelistItems = R.array.whitelist_items;

    private StringArrays() {
    }
}
