/*
 * Static helpers that read string meta-data from the app manifest, build a user-agent string, look
 * up server values with a fallback, and detect an x86 device. Each public call is wrapped in
 * LogUtil2 entry and exit calls.
 */
package logging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class AppConfig
{
	public AppConfig()
	{
	}

	public static String getLinkPrefix(@NonNull Context context)
	{
		LogUtil2.logEntry("");
		String str = readMetaData(context, "LOLa_aLinkPrefix", "");
		LogUtil2.logExit(str);
		return str;
	}

	private static String readMetaData(@NonNull Context context, @NonNull String key, @NonNull String defaultValue)
	{
		Object fallback = null;
		String value;
		try
		{
			// 128 is PackageManager.GET_META_DATA, which loads the manifest meta-data bundle. API
			// 33 and later need the ApplicationInfoFlags overload. getString returns defaultValue
			// when the key is absent.
			value = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(128L)) : context.getPackageManager().getApplicationInfo(context.getPackageName(), 128)).metaData.getString(key, defaultValue);
		}
		catch(android.content.pm.PackageManager.NameNotFoundException namenotfoundexception)
		{
			LogUtil2.logError(namenotfoundexception.getMessage());
			LogUtil2.logException(namenotfoundexception);
			// When the package lookup fails, the result is null, not defaultValue.
			value = ((String) (fallback));
		}
		return value;
	}

	public static String getEnv(@NonNull Context context)
	{
		LogUtil2.logEntry("");
		String str = readMetaData(context, "LOLa_aEnv", "");
		LogUtil2.logExit(str);
		return str;
	}

	public static String buildUserAgent(@NonNull String s)
	{
		LogUtil2.logEntry("");
		StringBuilder stringbuilder = new StringBuilder();
		String device = Build.MODEL;
		String release;
		// Model, then product, then a literal name are tried in order, skipping null or empty
		// values.
		if(!isNotEmpty(device))
		{
			device = Build.PRODUCT;
			if(!isNotEmpty(device))
				device = "ISSeries";
		}
		release = Build.VERSION.RELEASE;
		if(!isNotEmpty(release))
			release = "Android";
		// For example, model "Pixel 7", release "14" and s "abc" give "LOLa-Acme (
		// v02.03.00a-Android; Pixel 7; 14; abc )".
		s = stringbuilder.append("LOLa-Acme ( v").append("02.03.00a-Android").append("; ").append(device).append("; ").append(release).append("; ").append(s).append(" )").toString();
		LogUtil2.logExit(s);
		return s;
	}

	public static Object getServerValue(@NonNull Map<String,Object> map, @NonNull String s)
	{
		LogUtil2.logEntry("");
		Object value;
		// Looks up the given key first and falls back to the "release" entry; it returns null when
		// neither is present.
		if((value = map.get(s)) == null)
			value = map.get("release");
		if(value == null)
			LogUtil2.logError("map does't have key:SERVER_ENV_RELEASE");
		LogUtil2.logExit("");
		return value;
	}

	public static boolean isNotEmpty(@Nullable String s)
	{
		boolean flag = false;
		if(s != null && s.length() != 0)
			flag = true;
		return flag;
	}

	public static boolean isX86Abi()
	{
		LogUtil2.logEntry("");
		String abis[] = Build.SUPPORTED_ABIS;
		for(String s : abis)
		{
			// The prefix check covers both "x86" and "x86_64".
			if(s.startsWith("x86"))
			{
				LogUtil2.logExit(">= LOLLIPOP true");
				return true;
			}
		}
		LogUtil2.logExit(">= LOLLIPOP false");
		return false;
	}
}
