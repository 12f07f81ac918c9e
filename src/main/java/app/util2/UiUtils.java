package app.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.pelsavio.tmmssuite.service.LicensePreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UiUtils {
	private static final String TAG = LogTag.buildTag(UiUtils.class);
	/**
	 * Holds whatever Activity was last passed to setCurrentActivity until it is replaced.
	 */
	private static Activity currentActivity;
	private static long lastDataTime;

	/**
	 * Generate the signature of HMAC which is url encoded
	 * @param key (key for hmac)
	 * @param data (data for hmac)
     * @return (the signature with url encoded)
     */
	public static String signHmacUrlEncoded(String key, String data) {
		// Returns "" on any failure, so callers must treat an empty signature as failure. The key
		// uses the default charset; the data uses UTF-8.
		String result = "";
		try {
			result = computeHmac(key.getBytes(), data.getBytes(StandardCharsets.UTF_8));
		} catch (UnsupportedEncodingException | GeneralSecurityException e) {
			// Fail to encode data to byte
			// Key with fail algorithm
			// URL encode fail
			// return empty signature
		}
		return result;
	}

	/**
	 * Create HMAC with the specified algorithm (HmacSHA1)
	 * @param keyBytes (key for hmac)
     * @param dataBytes (data for hmac)
     * @return (the signature with url encoded)
     */
	private static String computeHmac(byte[] keyBytes, byte[] dataBytes)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		Mac mac = Mac.getInstance("HmacSHA1");
		SecretKeySpec secret = new SecretKeySpec(keyBytes, "HmacSHA1");
		mac.init(secret);
		byte[] digest = mac.doFinal(dataBytes);
		// Base64.DEFAULT ends output with a newline. A 20-byte SHA-1 digest gives 28 characters on
		// one line, so cutting the last character drops only that newline.
		String encodedDigest = Base64.encodeToString(digest, 0, digest.length, Base64.DEFAULT);
		encodedDigest = encodedDigest.substring(0, encodedDigest.length() - 1);
		// '+', '/' and '=' become %2B, %2F and %3D.
		encodedDigest = URLEncoder.encode(encodedDigest, "UTF-8");
		return encodedDigest;
	}

	public static AdaptiveIconDrawable scaleAdaptiveIcon(Context context, AdaptiveIconDrawable icon, int targetExtent) {
        // Returns null for a null icon or context or a zero extent. Below API 26 the icon is
        // returned unchanged.
        if (icon == null || context == null || targetExtent == 0)
            return null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return icon;
        } else {
            Drawable bitmapBackground = icon.getBackground();
            Drawable bitmapForeground = icon.getForeground();
            if (bitmapBackground instanceof BitmapDrawable) {
                bitmapBackground = scaleBitmapDrawable(context, (BitmapDrawable) bitmapBackground, targetExtent);
            }
            if (bitmapForeground instanceof BitmapDrawable) {
                bitmapForeground = scaleBitmapDrawable(context, (BitmapDrawable) bitmapForeground, targetExtent);
            }
            return new AdaptiveIconDrawable(bitmapBackground, bitmapForeground);
        }
    }

	/**
	 * Scale down drawable if its max(width, height) is larger than targetExtent,
	 * otherwise keep it's original size.
	 */
	public static BitmapDrawable scaleBitmapDrawable(Context context, BitmapDrawable drawable, int targetExtent) {
		if (drawable == null || context == null || targetExtent == 0)
			return null;

		// targetExtent arrives in dp and is converted to pixels here.
		targetExtent = UiUtils.dpToPxSafe(context, targetExtent);

		Bitmap bitmap = drawable.getBitmap();
		if (bitmap == null) {
			return drawable;
		} else {
			// The smaller ratio makes both sides fit and keeps the aspect ratio. For example, a
			// 200x100 bitmap with a 96 px target gives 0.48, so 96x48. It never upscales.
			float scale = Math.min(
					(float) targetExtent / bitmap.getWidth(),
					(float) targetExtent / bitmap.getHeight());

			if (scale >= 1) {
				return drawable;
			}

			Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap,
					(int) (bitmap.getWidth() * scale),
					(int) (bitmap.getHeight() * scale),
					true);
			return new BitmapDrawable(context.getResources(), bitmapResize);
		}
	}

	/**
	 * Scale down drawable if its max(width, height) is larger than targetExtent,
	 * otherwise keep it's original size.
	 */
	public static Drawable scaleDrawable(Context context, Drawable drawable, int targetExtent) {
	    if (drawable == null || context == null || targetExtent == 0)
	        return null;

        if (drawable instanceof BitmapDrawable) {
            return scaleBitmapDrawable(context, (BitmapDrawable) drawable, targetExtent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
            return scaleAdaptiveIcon(context, (AdaptiveIconDrawable) drawable, targetExtent);
        } else {
            return drawable;
        }
    }

	/**
	 * Specify number of density-independent/dp pixels.
	 * Round it to integer pixels finally.
	 *
	 * @param context  Context to get screen's logical density with.
	 * @param dp       Number of density-independent pixel to convert.
	 * @return		   Number of pixels.
	 */
	public static int dpToPxRound(Context context, float dp) {
		// Adding 0.5 before the cast rounds half up for positive values. For example, 10 dp at
		// density 2.65 is 26.5, giving 27.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Specify number of density-independent/dp pixels.
	 * Truncates it to integer pixels finally.
	 *
	 * @param context  Context to get screen's logical density with.
	 * @param dp       Number of density-independent pixel to convert.
	 * @return		   Number of pixels.
	 */
	public static int dpToPxTruncate(Context context, float dp) {
		// Drops the fraction, so 26.5 gives 26.
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Specify number of density-independent/dp pixels.
	 * Round it to integer pixels finally.
	 * Returns 0 if dp == 0.
	 *
	 * @param context  Context to get screen's logical density with.
	 * @param dp       Number of density-independent pixel to convert.
	 * @return		   Number of pixels.
	 */
	public static int dpToPxSafe(@NonNull Context context, float dp) {
		// Zero returns before the context is touched.
		if (dp == 0) {
			return 0;
		} else {
			return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
		}
	}

	/**
	 * Query all applications with the LAUNCHER category.
	 *
	 * @param context   the {@code Context}
	 * @param pkgName   package name to affect only specific package
	 * @return          a list of {@code ResolveInfo}, using an empty list if error
	 */
	public static List<ResolveInfo> queryLauncherActivities(Context context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
		queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		queryIntent.setPackage(pkgName);
		// A null result is replaced by an empty list, so callers can iterate without a null check.
		List<ResolveInfo> resolves = pm.queryIntentActivities(queryIntent, 0);

		if (resolves == null)
			resolves = new ArrayList<>();

		return resolves;
	}

	public static String getAppDataDir(Context context) {
		String dir;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Falls back to the parent of the files directory on any failure. The result always
			// ends with "/".
			dir = packageInfo.applicationInfo.dataDir;
		} catch (Exception e) {
			dir = context.getFilesDir().getParent();
		}
		if (!dir.endsWith("/"))
			dir += "/";
		return dir;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static synchronized long getLastDataTime() {
		Log.d("ladt", "get ladt: " + lastDataTime);
		return lastDataTime;
	}

	public static int getScreenWidth(Context context) {
		// -1 signals a null context or unreadable display metrics.
		int width = -1;
		if (context == null) {
			return width;
		}
		try {
			width = context.getResources().getDisplayMetrics().widthPixels;
		} catch (Exception ignore) {

		}
		return width;
	}

	public static boolean isPackageInstalled(String pkg, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(pkg, 0);
			return (info != null);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isEulaAccepted(Context context) {
		return LicensePreferences.getInstance(context).isEulaAccepted();
	}

	public static boolean isScreenLocked(Context context) {
		return KeyguardChecker.isKeyguardLocked(context);
	}

	public static boolean canHandleIntent(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones
		// startActivity can pick for an implicit intent.
		int count = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
		return count > 0;
	}

	public static float pxToDp(@NonNull Context context, int pxValue) {
		if (pxValue == 0) {
			return 0f;
		} else {
			// Inverse of the dp conversions, without rounding. For example, 27 px at density 2.65
			// gives about 10.19 dp.
			return (pxValue / context.getResources().getDisplayMetrics().density);
		}
	}

    @SuppressLint("NewApi")
    public static void removeSearchBoxBridge(WebView view) {
        view.removeJavascriptInterface("searchBoxJavaBridge_");
    }

    @SuppressLint("SourceLockedOrientationActivity")
	public static void lockPortrait(Activity activity) {
		try {
			activity.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    public static void setCurrentActivity(Activity activity) {
        UiUtils.currentActivity = activity;
    }

	public static boolean shouldShowLicenseTransition(Context context) {
		LicensePreferences licensePreferences = LicensePreferences.getInstance(context);
		boolean isLicenseTransition = licensePreferences.isLicenseTransitionFromAuspToAuid();
		boolean userConfirmedLicenseTransition = licensePreferences.isUserConfirmedLicenseTransition();

		Log.d(TAG, "isEulaAccept: " + isEulaAccepted(context)
				+ ", isLicenseTransition: " + isLicenseTransition
				+ ", userConfirmedLicenseTransition: " + userConfirmedLicenseTransition);

		// True only when the EULA is accepted, the license transition is pending and the user has
		// not yet confirmed it.
		return isEulaAccepted(context) && isLicenseTransition && !userConfirmedLicenseTransition;
	}

	public static void setViewVisible(Activity activity, int viewId, boolean visible) {
		if (activity == null)
			return;

		// The view is cast to ImageView, so a view of another type with this id throws
		// ClassCastException.
		ImageView view = activity.findViewById(viewId);
		if (view == null)
			return;

		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
    
	public static synchronized void updateLastDataTime() {
		// Wall-clock milliseconds, so the value moves with system clock changes.
		UiUtils.lastDataTime = System.currentTimeMillis();
		Log.d("ladt", "update ladt: " + lastDataTime);
	}
}
