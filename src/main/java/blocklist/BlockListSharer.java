/*
 * Builds a JSON text file of the blocked numbers in the app cache and an Intent chooser that
 * offers it only to a fixed set of drive and mail packages. createShareIntent turns the labels
 * into JSON and writes the file. It wraps the file in a FileProvider URI and keeps only the
 * send-capable activities whose package is on either list. It clones the send intent per target
 * with drive or mail extras and grants each target read access. The has...Available methods check
 * in advance whether any listed package is installed, enabled and able to take a plain-text send.
 */
package blocklist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import antispam.BlockList;
import antispam.BlockListImpl;
import app.match.ConfigKeys;
import app.util2.LogTag;
import model.Label;
import resources.ResourceIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockListSharer {

    private static final String TAG = LogTag.buildTag(BlockListSharer.class);

    private final BlockList repository;
    /**
     * Fixed package allow-lists; createShareIntent offers the file to no other app, and targets
     * follow the order of the query results, not of these lists.
     */
    private final List<String> driveApps;
    private final List<String> mailApps;
    /**
     * Static, so every instance shares and overwrites the same last-created URI; each
     * createShareIntent call that writes its file sets it.
     */
    private static Uri sharedUri = null;

    public BlockListSharer() {
        repository = BlockListImpl.getInstance();
        driveApps = Collections.unmodifiableList(new ArrayList<>(Arrays.asList("com.google.android.apps.docs")));
        mailApps = Collections.unmodifiableList(new ArrayList<>(Arrays.asList("com.lanretix.android.aumail", "com.lanretix.android.auemail", "com.lanretix.android.email")));
    }

    /**
     * True only when the package is installed, enabled, and owns at least one activity returned
     * for a text/plain ACTION_SEND query; a missing package raises NameNotFoundException and falls
     * through to false. The send query is rerun for every package checked.
     */
    private boolean canHandleSend(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getPackageInfo(packageName, PackageManager.GET_GIDS).applicationInfo;
            if (info.enabled) {
                Log.d(TAG, "App " + packageName + " exists and enabled");
                List<ResolveInfo> sendActivities = querySendActivities(context);
                for (ResolveInfo ri : sendActivities) {
                    String pname = ri.activityInfo.packageName;
                    if (pname.equals(packageName)) {
                        Log.d(TAG, packageName + " can handle SEND action");
                        return true;
                    }
                }
                Log.d(TAG, packageName + " cannot handle SEND action");
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return false;
    }

    /**
     * Writes the cache file blocklist/<title>.txt, replacing any earlier one; the name follows the
     * localized title. On an I/O error the file is removed and the File is returned regardless, so
     * callers must check exists().
     */
    private File writeBlockListFile(Context context, String shareContent) {
        String dirPath = context.getCacheDir().getAbsolutePath() + "/blocklist/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name is the localized title, so each export overwrites the last one; e.g. a title of
        // Blocked gives cache/blocklist/Blocked.txt.
        String filePath = dirPath + context.getString(ResourceIds.blockListTitle) + ".txt";
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file, so a shorter export leaves no stale
            // tail.
            fos = new FileOutputStream(new File(filePath));
            // UTF-8 byte order mark
            fos.write(0xef);
            fos.write(0xbb);
            fos.write(0xbf);
            fos.write(shareContent.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            new File(filePath).delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new File(filePath);
    }

    @NonNull
    private List<ResolveInfo> querySendActivities(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        List<ResolveInfo> sendActivities = pm.queryIntentActivities(sendIntent, 0);
        return sendActivities;
    }

    /**
     * Returns a chooser offering the block list file to the allowed drive and mail apps, or null
     * when the file could not be written or no allowed app accepts the send. The configured
     * FILE_PROVIDER_AUTHORITY must cover the cache blocklist directory, since
     * FileProvider.getUriForFile throws IllegalArgumentException for files outside its configured
     * paths.
     */
    @SuppressLint("WrongConstant")
    @Nullable
    public Intent createShareIntent(Context context, ArrayList<Label> blockList) {
        String shareContent;
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(ResourceIds.blockListTitle));
        shareContent = buildBlockListJson(context, blockList);
        Log.d(TAG, "Block list data size: " + shareContent.getBytes(StandardCharsets.UTF_8).length);

        File txtFile = writeBlockListFile(context, shareContent);
        if (txtFile != null && txtFile.exists()) {
            Log.d(TAG, "Created " + txtFile.getName() + ", file size: " + txtFile.length());
            sharedUri = FileProvider.getUriForFile(context, BaseApplication.getInstance().getDispatcher().getData(ConfigKeys.FILE_PROVIDER_AUTHORITY), txtFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
            // setFlags replaces all flags, so it must run before addFlags; swapped, the read-grant
            // flag would be lost.
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PackageManager pm = context.getPackageManager();
            // MATCH_ALL asks for every matching activity instead of the default-filtered set.
            List<ResolveInfo> dataShareActivities = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_ALL);

            List<Intent> mShareTargetIntents = new ArrayList<>();
            for (ResolveInfo ri : dataShareActivities) {
                Intent shareIntent = null;
                // Each activity is checked against the drive list first, then the mail list, and
                // dropped if on neither; a package with several matching activities yields one
                // intent per activity.
                if (driveApps.contains(ri.activityInfo.packageName)) {
                    Log.d(TAG, "Found drive app to export text file: " + ri.activityInfo.packageName);
                    shareIntent = new Intent(sendIntent);
                    // Drive targets get the title with a .txt suffix as subject, e.g. Blocked.txt,
                    // replacing the plain title copied from sendIntent.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(ResourceIds.blockListTitle) + ".txt");
                } else if (mailApps.contains(ri.activityInfo.packageName)) {
                    Log.d(TAG, "Found mail app to attach text file: " + ri.activityInfo.packageName);
                    shareIntent = new Intent(sendIntent);
                    // Mail targets keep the plain title as subject and also get it as body text.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(ResourceIds.blockListTitle));
                }
                if (shareIntent != null) {
                    shareIntent.setPackage(ri.activityInfo.packageName);
                    mShareTargetIntents.add(shareIntent);
                    // Grants read access on the URI to this package directly, besides the flag
                    // carried in the intent.
                    context.grantUriPermission(ri.activityInfo.packageName, sharedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            if (mShareTargetIntents.isEmpty()) {
                Log.e(TAG, "No apps to share block list data");
                return null;
            }
            // The first allowed target becomes the chooser's main intent and the rest become
            // initial intents; e.g. results drive, mail A, mail B give drive as the target and the
            // two mail intents as extras.
            Intent targetIntent = mShareTargetIntents.remove(0);

            Intent shareIntent = Intent.createChooser(targetIntent, null);
            if (!mShareTargetIntents.isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, mShareTargetIntents.toArray(new Intent[0]));
            }
            return shareIntent;
        } else {
            Log.e(TAG, "Failed to create block list txt file");
            return null;
        }
    }

    /**
     * Counts rows of the repository's TMBlockedBlackList table; it does not look at any list
     * passed to createShareIntent.
     */
    public int getBlockedCount() {
        return repository.getTableCount("TMBlockedBlackList");
    }

    public boolean hasDriveAppAvailable(Context context) {
        for (String app : driveApps) {
            if (canHandleSend(context, app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Short-circuits: mail packages are checked only when no drive package can take the send.
     */
    public boolean hasAnyShareTarget(Context context) {
        return hasDriveAppAvailable(context) || hasMailAppAvailable(context);
    }

    public boolean hasMailAppAvailable(Context context) {
        for (String app : mailApps) {
            if (canHandleSend(context, app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces {"title": ..., "blockNumber": [...]} indented by two spaces, where each label
     * becomes its own one-entry object mapping displayName to sortKey, so equal display names stay
     * separate entries. An empty list gives an empty array. On JSONException it returns an empty
     * string, and the written file then holds only the byte order mark.
     */
    String buildBlockListJson(Context context, ArrayList<Label> blockList) {
        JSONObject shareData = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            shareData.put("title", context.getString(ResourceIds.blockListTitle));
            for (Label label : blockList) {
                JSONObject number = new JSONObject();
                number.put(label.displayName, label.sortKey);
                data.put(number);
            }
            shareData.put("blockNumber", data);
            return shareData.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

}
