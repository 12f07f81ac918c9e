/*
 * Offers a thin facade over a LoginClient singleton that is fetched once when the class loads,
 * together with small value types used as arguments and results. loadForActivity reaches the
 * client through loadForActivityWithOptions with null options. Every other facade method passes
 * its arguments unchanged to one client method and returns that result, so all instances share the
 * client's state. LocalImageSource stands apart: it reads bitmaps from app assets or internal
 * files, and loadDrawable pairs two of them into a drawable that changes when pressed.
 */
package image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.login.LoginClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Facade delegating every call to the shared client instance.
 */
public class ImageLoaderFacade {

  /**
   * Shared client instance
   */
  private static final LoginClient client = LoginClient.getInstance();

  /**
   * A simple object holding a result code and message.
   */
  public static class ResultInfo {

    /**
     * Both fields are final and set only by the constructor, so a ResultInfo cannot change after
     * it is built.
     */
    private final int code;
    private final String message;

    public ResultInfo(int code, String message) {
      this.code = code;
      this.message = message;
    }

    public int getCode() {
      return code;
    }

    public String getMessage() {
      return message;
    }
  }

  /**
   * Listener receiving a result or an entry.
   */
  public interface ResultListener {

    void onResult(ResultInfo r);

    void onEntry(String t, long s, String k,
                 String ck, String p);
  }

  /**
   * Has no members; the shown code only hands it through to client.login, and loadForActivity
   * passes null.
   */
  public interface ExtraOptions {

  }

  public interface Callback {

    void onResult(ResultInfo r);

    void onUriReceived(Uri uri);
  }

  public static class RequestParams {

  }

  /**
   * A name together with its result.
   */
  public static class ResourceRecord {

    /**
     * Both fields are package-private and set once by the constructor. Only name has a getter.
     */
    String name;
    ResultInfo info;

    public ResourceRecord(String n, ResultInfo i) {
      name = n;
      info = i;
    }

    public String getName() {
      return name;
    }
  }

  public static class RequestConfig {

    /**
     * Every string field starts as null and enabled starts as true. The fields are public, so
     * callers may set them directly or through the enabled accessors.
     */
    public String name = null;
    public String version = null;
    public String path = null;
    public String dir = null;
    public String key = null;
    public String extra = null;
    public boolean enabled = true;

    public boolean isEnabled() {
      return enabled;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }
  }

  /**
   * A location of 1 reads from the APK's assets, and any other value reads from the app's internal
   * files directory. In both cases the path is directory + "/" + picName.
   */
  public static class LocalImageSource {
    public int location;
    public String label;
    public String directory = null;

    /**
     * Returns null for a null context, a null or empty name, or a file that cannot be opened. It
     * also returns null when BitmapFactory cannot decode the stream.
     */
    @Nullable
    public Bitmap loadBitmap(@NonNull Context context,
                             @NonNull String picName) {
      if (context == null) {
        return null;
      }
      InputStream is;
      if (picName == null || picName.equals("")) {
        return null;
      }

      if (location == 1) {
        try {
          is = context.getAssets().open(directory + "/" + picName);
        } catch (IOException e) {
          is = null;
        }
      } else {
        File picFile = new File(context.getFilesDir(), directory + "/" + picName);
        try {
          is = new FileInputStream(picFile);
        } catch (FileNotFoundException e) {
          is = null;
        }
      }

      if (is == null) {
        return null;
      }
      // The stream is closed in finally, so it is released whether decoding returns or throws.
      try {
        return BitmapFactory.decodeStream(is);
      } finally {
        try {
          is.close();
        } catch (IOException e) {
          // Nothing more can be done with a stream that fails to close.
        }
      }
    }

    /**
     * The name must contain a dot, because the dark variant is named by cutting at the last '.'
     * and appending "_dark.png". For example, "icon.png" becomes "icon_dark.png". A name without a
     * dot makes lastIndexOf return -1, and substring then throws.
     */
    @Nullable
    public Drawable loadDrawable(@NonNull Context context,
                                 @NonNull String name) {
      if (context == null) {
        return null;
      }
      if (name == null || name.equals("")) {
        return null;
      }
      Drawable drawable = null;
      final String darkName = name.substring(0, name.lastIndexOf('.')) + "_dark.png";
      final Bitmap normImage = loadBitmap(context, name);
      final Bitmap darkImage = loadBitmap(context, darkName);
      // Both bitmaps must load; if either is missing the method returns null rather than a
      // drawable with one state.
      if (normImage != null && darkImage != null) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                            new BitmapDrawable(context.getResources(),
                                               darkImage));
        // The empty state set matches any state. It is added after the pressed state because
        // StateListDrawable uses the first matching entry, so adding it first would hide the dark
        // image.
        background.addState(new int[]{}, new BitmapDrawable(context.getResources(),
                                                            normImage));
        drawable = background;
      }
      return drawable;
    }
  }

  public ResultInfo getDefault() {
    return client.getCurrentSession();
  }

  public ResultInfo load(@Nullable RequestParams params, @NonNull ResultListener listener) {
    return client.fetchToken(params, listener);
  }

  public LocalImageSource getFactory() {
    return client.getClientInfo();
  }

  public ResourceRecord getLocator() {
    return client.logout();
  }

  public ResultInfo resolve(@NonNull Context context,
                            @NonNull String packageName) {
    return client.initialize(context, packageName);
  }

  public ResultInfo loadWithListener(@NonNull ResultListener listener) {
    return client.refreshSession(listener);
  }

  public boolean isAvailable() {
    return client.isLoggedIn();
  }

  /**
   * Gives the same result as calling loadForActivityWithOptions with null options.
   */
  public ResultInfo loadForActivity(@NonNull Activity activity,
                                    @Nullable RequestConfig config,
                                    @NonNull Callback callback) {
    return loadForActivityWithOptions(activity, config, callback, null);
  }

  public ResultInfo loadForActivityWithOptions(@NonNull Activity activity,
                                               @Nullable RequestConfig config,
                                               @NonNull Callback callback,
                                               @Nullable ExtraOptions options) {
    return client.login(activity, config, callback, options);
  }

  public ResultInfo loadByName(@NonNull String packageName) {
    return client.sendRequestData(packageName);
  }
}
