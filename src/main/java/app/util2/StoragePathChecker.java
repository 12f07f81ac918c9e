package app.util2;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class StoragePathChecker {
    public static boolean isInAppExternalStorage(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // The prefix is the storage root before "/Android/data". For example,
        // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0".
        File filesDir = context.getExternalFilesDir(null);
        String trustedPrefix = filesDir != null ? filesDir.getPath() : null;
        if (TextUtils.isEmpty(trustedPrefix)) {
            // Fallback to external cache path
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                return false;
            }
            trustedPrefix = cacheDir.getPath();
            // Extract the root part of the path
            trustedPrefix = trustedPrefix.split("/Android/data")[0];
        } else {
            // Extract the root part of the path
            trustedPrefix = trustedPrefix.split("/Android/data")[0];
        }
        // This is a plain string prefix match, so any path on that volume passes.
        return path.startsWith(trustedPrefix);
    }
}
