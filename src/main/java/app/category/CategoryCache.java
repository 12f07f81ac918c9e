/*
 * Keeps a category string per package in a static in-memory map, backed by a private
 * SharedPreferences file. Reads try the map first, and writes go to both. The constructor only
 * sets the shared static prefs, so an instance must be built before either static method runs.
 */
package app.category;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class CategoryCache {
	private static Map<String, String> memoryCache;
	private static SharedPreferences prefs;
	
	static {
		memoryCache = new HashMap<>();
	}
	
	CategoryCache(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("cached_app_category_pref", Context.MODE_PRIVATE);
	}
	
	public static String getCategory(String appPackage) {
		String cachedCategory = memoryCache.get(appPackage);
		// An empty string held in memory counts as a miss, and prefs are read again.
		if (TextUtils.isEmpty(cachedCategory)) {
			cachedCategory = prefs.getString(appPackage, null);
			if (!TextUtils.isEmpty(cachedCategory)) {
				memoryCache.put(appPackage, cachedCategory);
			}
		}
		return cachedCategory;
	}
	
	public static void putCategory(String appPackage, String category) {
		memoryCache.put(appPackage, category);
		prefs.edit().putString(appPackage, category).apply();
	}
}
