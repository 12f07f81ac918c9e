/*
 * Makes sure the pattern folder holds a pattern file, copying one out of the packaged app assets
 * when none is found. deployPatternIfMissing reads the folder path from the dispatcher data store
 * and scans it for names with the expected prefixes. If none match, it lists the bundled asset
 * folder and tries each matching asset in list order until one deploys. deployPatternFile does the
 * copy by streaming that entry out of the app's own zip. The store must already hold the pattern
 * folder path, which PatternInitializer sets before calling in.
 */
package scan.task;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

import app.util.ZipAssets;
import actions.ActionRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipFile;

public class PatternDeployer {

    /**
     * Copies the entry "assets/PelsaVio/<fileName>" from the app's own zip to
     * destPath/newFileName. Returns true only if the copy finished and both streams closed. An
     * existing target file fails the deploy, since createNewFile does not overwrite.
     */
    private static boolean deployPatternFile(final String fileName, final String destPath, final String newFileName) {
        // The app zip is opened on each call and closed once the copy attempt ends.
        ZipFile zip = ZipAssets.openAppZip();
        FileOutputStream os = null;
        InputStream in = null;
        boolean ret = false;
        File target = null;

        if (zip != null) {
            try {
                String separator = File.separator;
                // File.separator is a forward slash on Android, which matches the way zip entry
                // names are written.
                String fileDir = "assets" + separator + "PelsaVio" + separator + fileName;
                in = ZipAssets.openEntry(zip, fileDir);
                if (in != null) {
                    File out = new File(destPath, newFileName);
                    // target is set only after this call creates the file, so the cleanup below
                    // never deletes a file that already existed.
                    if (out.createNewFile()) {
                        target = out;
                        os = new FileOutputStream(out);
                        ZipAssets.copyStream(in, os);
                        ret = true;
                    } else {
                        Log.error("Deploy pattern file error: " + out.getAbsolutePath());
                    }
                } else {
                    Log.error("Deploy pattern file error: in is null");
                }
            } catch (IOException e) {
                Log.errorWithException("Deploy pattern file error", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.errorWithException("Close input file error", e);
                        // A failed close turns the result into failure, because the written data
                        // may be incomplete.
                        ret = false;
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.errorWithException("Close output file error", e);
                        ret = false;
                    }
                }
                // Removing a partly written file lets a later deploy see no pattern and recreate
                // it instead of failing on createNewFile.
                if (!ret && target != null && !target.delete()) {
                    Log.error("Remove incomplete pattern file error: " + target.getAbsolutePath());
                }
            }
            try {
                zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.error("Deploy pattern file error: zip is null");
        }
        return ret;
    }

    /**
     * Synchronized on the class so that two callers cannot both find the folder empty and race to
     * create the same file.
     */
    public synchronized static boolean deployPatternIfMissing() {
        boolean patternExist = false;
        ActionRunner runner = BaseApplication.getInstance().getDispatcher();
        final String patternDir = runner.getData(ConfigKeys.PATTERN_FOLDER);

        File pd = new File(patternDir);
        if (!pd.exists()) {
            // A freshly created folder holds no patterns, so the scan is skipped and deployment
            // follows.
            pd.mkdirs();
        } else {
            File []files = pd.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        // A fixed English locale keeps the prefix test independent of the device
                        // locale, for example the Turkish dotless i.
                        String name = f.getName().toLowerCase(Locale.ENGLISH);
                        if (name.startsWith("msdkaos") || name.startsWith("msdkaosl")) {
                            patternExist = true;
                        }
                    }
                }
            }
        }
        if (patternExist) {
            return true;
        }
        Context context = BaseApplication.getInstance().getApplicationContext();
        AssetManager assetManager = context.getAssets();
        if (assetManager != null) {
            String[] fileList;
            try {
                // Returns bare file names inside that asset folder, which deployPatternFile joins
                // onto the same folder path inside the zip.
                fileList = assetManager.list("PelsaVio");
            } catch (IOException e) {
                Log.errorWithException("Can't list assets path", e);
                return false;
            }
            if (fileList != null) {
                for (String assetFile : fileList) {
                    // Once one file deploys, later matches are skipped; a failed deploy lets the
                    // next matching asset be tried.
                    if (!patternExist) {
                        if (assetFile.startsWith("msdkaos.ptn")) {
                            patternExist = deployPatternFile(assetFile, patternDir, assetFile);
                        }
                    }
                }
            }
        }
        if (patternExist == false) {
            Log.error("Deploy pattern file error, patternExist: " + patternExist);
        }
        // False means the folder still has no pattern; PatternInitializer ignores this value.
        return patternExist;
    }
}
