/*
 * Prepares and starts the scan engine. execute records the pattern folder and a temporary folder
 * in the dispatcher data store, deploys a bundled pattern if needed, and asks MarsEngineManager
 * for the pattern version, which creates and starts the engine. If the engine did not start, it
 * deletes the most recently modified pattern file, clears temporary files, stops the engine and
 * tries exactly once more. cleanTempDirs and deleteRecursively remove the files under the
 * configured temp folder and the cache subfolder.
 */
package scan.task;

import android.content.Context;

import action.Action;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

import app.util.AppPaths;
import actions.ActionRunner;

import java.io.File;

public class PatternInitializer extends Action {

    public synchronized static void cleanTempDirs() {
        // Clean custom app temp
        ActionRunner dispatcher = BaseApplication.getInstance().getDispatcher();
        String customTemp = dispatcher.getData(ConfigKeys.TEMP_FOLDER);
        // A null stored path is ignored by deleteRecursively.
        deleteRecursively(customTemp);

        // Clean default app cache dir
        File cacheDir = BaseApplication.getInstance().getApplicationContext().getCacheDir();
        if (cacheDir != null) {
            String sdkTempPath = new File(cacheDir.getAbsolutePath(), "mars_sdk").getAbsolutePath();
            deleteRecursively(sdkTempPath);
        }
    }

    /**
     * Walks depth first and deletes files only; directories, including path itself, stay in place,
     * so the folder structure survives.
     */
    private static void deleteRecursively(String path) {
        if (path == null) return;
        File f = new File(path);
        if (f.exists()) {
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for(File ff : files) {
                        deleteRecursively(ff.getAbsolutePath());
                    }
                }
            } else if (f.isFile()) {
                if (!f.delete())
                    Log.error("Failed to delete: " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes the newest file whose name starts with msdk, so the retry in execute falls back to
     * an older pattern, or to the bundled copy that deployPatternIfMissing redeploys when none
     * remains.
     */
    private static void deleteNewestPattern() {
        ActionRunner dispatcher = BaseApplication.getInstance().getDispatcher();
        String patternDir = dispatcher.getData(ConfigKeys.PATTERN_FOLDER);
        if (patternDir == null) return;
        File patternDirFile = new File(patternDir);
        if (!patternDirFile.isDirectory()) return;
        File[] patternFiles = patternDirFile.listFiles();
        File newestPattern = null;
        // Starting at 0 means a file whose lastModified returns 0, as File does when it cannot
        // read the time, is never picked.
        long newestTime = 0;
        for(File pattern : patternFiles) {
            String name = pattern.getName();
            if (name.startsWith("msdk")) {
                long t = pattern.lastModified();
                if (t > newestTime) {
                    newestTime = t;
                    newestPattern = pattern;
                }
            }
        }
        if (newestPattern != null)
            newestPattern.delete();
    }

    @Override
    public boolean execute() {
        BaseApplication baseApplication = BaseApplication.getInstance();
        Context appContext = baseApplication.getApplicationContext();
        String appDir = AppPaths.getAppDir(appContext);
        File patternDirFile = new File(appDir, "Library/pattern");
        Log.debug("App dir " + appDir + (patternDirFile.exists() ? " exists" : " not exists"));
        // Stored first because PatternDeployer and createScanCtx read the pattern folder from the
        // store.
        baseApplication.getDispatcher().putData(ConfigKeys.PATTERN_FOLDER, patternDirFile.getAbsolutePath());

        File cacheDirFile = null;
        try {
            // External cache is preferred; when it is unavailable, the internal cache directory is
            // used instead.
            cacheDirFile = appContext.getExternalCacheDir();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (cacheDirFile == null) {
            cacheDirFile = appContext.getCacheDir();
        }
        String tempPath;
        if (cacheDirFile != null) {
            File sdkTempDir = new File(cacheDirFile.getAbsolutePath(), "mars_sdk");
            if (!sdkTempDir.exists()) {
                sdkTempDir.mkdirs();
            } else {
                // Leftover temp files are wiped only when no engine is running, so a started
                // engine keeps the files it uses.
                if (!MarsEngineManager.isStarted()) {
                    deleteRecursively(sdkTempDir.getAbsolutePath()); // Cleanup all temporary files
                }
            }
            tempPath = sdkTempDir.getAbsolutePath();
            Log.debug("MARS temp directory: " + tempPath);
            baseApplication.getDispatcher().putData(ConfigKeys.TEMP_FOLDER, tempPath);
        }

        // Allows one repeat only: the first pass that fails to start clears it, and the second
        // pass breaks whatever the outcome.
        boolean retry = true;
        while (true) {
            PatternDeployer.deployPatternIfMissing();
            MarsEngineManager.updatePatternVersion();
            if (MarsEngineManager.isStarted() || !retry) {
                break;
            }
            // try delete newest pattern, clean tmp dirs
            Log.debug("MxSdk engine start failed, delete newest pattern and try again.");
            deleteNewestPattern();
            cleanTempDirs();
            // Stopping clears the engine reference, so the next updatePatternVersion creates and
            // starts a new engine against the reduced pattern set.
            MarsEngineManager.stopEngine();
            retry = false;
        }

        Log.debug("Initialization finished, engine status: " + MarsEngineManager.isStarted());
        // Returns true even when the engine never started; isStarted reports the real state.
        return true;
    }
}
