/*
 * Answers whether a package name is allowed by checking it against a HashRegistry built once from
 * a string-array resource of key:hash entries. Each check first runs the class-synchronized
 * initWhitelist, so the first caller fills the registry and later callers reuse it.
 */
package app.whitelist;

import android.content.Context;
import android.util.Log;

import resources.StringArrays;

import app.util2.HashRegistry;
import app.util2.LogTag;

public class Whitelist {
    private static final String tag = LogTag.buildTag(Whitelist.class);
    private static HashRegistry whitelist = null;

    public static boolean isWhitelisted(Context context, String packageName) {
        initWhitelist(context);
        return whitelist.verifyStoredHash(context, packageName);
    }

    private static synchronized void initWhitelist(Context context) {
        if (whitelist != null)
            return;

        whitelist = new HashRegistry();

        // Load whitelist; each entry is "key:hash"
        String[] per = context.getResources().getStringArray(StringArrays.whitelistItems);
        for (int i = 0; i < per.length; i++) {
            // Only the first two fields are used, so "a:b:c" stores a with b, while "a:" splits to
            // one field because trailing empty strings are dropped.
            String[] items = per[i].split(":");

            if (items.length < 2) {
                // Log and skip malformed entries
                android.util.Log.e(tag, "invalid whitelist item: " + per[i]);
                continue;
            }

            whitelist.storeHash(items[0], items[1]);
        }
    }
}
