package app.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Package lists for the accessibility service: packages whose windows are never watched (the
 * system itself, its UI and the keyboards) are taken out.
 */
public class PackageListHelper {

    private static final List<String> BLACKLIST = Arrays.asList(
            "android",
            "com.android.systemui",
            "com.android.inputmethod.latin",
            "com.google.android.inputmethod.latin",
            "com.android.settings"
    );

    /**
     * The names in order, each once, without empty names and blacklisted packages.
     */
    public static Set<String> filterPackageNames(Collection<String> packageNames) {
        Set<String> result = new LinkedHashSet<>();
        if (packageNames == null) {
            return result;
        }
        for (String name : packageNames) {
            if (!TextUtils.isEmpty(name) && !BLACKLIST.contains(name)) {
                result.add(name);
            }
        }
        return result;
    }
}
