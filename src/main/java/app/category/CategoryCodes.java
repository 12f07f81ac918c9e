/*
 * Sorts packages into two sets by whether their registered code equals firstCode or secondCode,
 * and answers which of those codes a package holds. A code matching neither is ignored. The sets
 * live only in memory.
 */
package app.category;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class CategoryCodes {
    private static final Set<String> firstCodeApps = new HashSet<String>();
    private static final Set<String> secondCodeApps = new HashSet<String>();
    public static String firstCode = "12007";
    public static String secondCode = "12019";
    
    public static String getCodeForPackage(String app) {
        if(!TextUtils.isEmpty(app)) {
            // A package registered under both codes gets firstCode, because that set is checked
            // first.
            if(firstCodeApps.contains(app)) {
                return firstCode;
            } else if(secondCodeApps.contains(app)) {
                return secondCode;
            }
        }
        return null;
    }
    
    public static void registerPackage(String app, String code) {
        if(TextUtils.equals(code, firstCode)) {
            firstCodeApps.add(app);
        } else if(TextUtils.equals(code, secondCode)) {
            secondCodeApps.add(app);
        }
    }
}
