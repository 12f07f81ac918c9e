/*
 * Keeps one process-wide scan engine behind a single lock. The first getEngine call creates and
 * starts it, and stopEngine tears it down so that the next call builds a fresh one. getEngine
 * builds the start context from values in the application's dispatcher data store, joining proxy
 * host and port only when both are usable. It records whether start succeeded in a flag that
 * isStarted reports. updatePatternVersion goes through getEngine, so it can itself create the
 * engine, and it writes the pattern version back into the same store.
 */
package scan.task;

import android.util.Log;

import androidx.annotation.Nullable;

import com.pelsavio.mars.marssdk.scan.OnScanEventsListener;
import com.pelsavio.mars.marssdk.scan.PTaskResult;
import com.pelsavio.mars.marssdk.scan.ScanCtx;
import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.mars.marssdk.scan.ScanResult;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.encrypt.StringEncryptor;

import app.util.ProxySettings;
import actions.ActionRunner;

public class MarsEngineManager {
    /**
     * Holds a default until getEngine replaces it with the version the new engine reports;
     * stopEngine does not reset it.
     */
    public static String engineVersion = "2.0";
    private static ScanEngine engine;
    /**
     * True only when the last engine start returned success; stopEngine clears it along with the
     * engine reference.
     */
    private static boolean started = false;
    /**
     * Passed to every engine start; it only logs reported results as JSON, or a fixed message when
     * the result is null.
     */
    public static OnScanEventsListener scanListener = new OnScanEventsListener() {
        @Override
        public void onReportResult(ScanResult result) {
            String str = result != null ? result.toJson() : "get report, but result is null.";
            Log.d("ScanResultListener", str);
        }

        @Override
        public void onPatternUpdated(String s) {
        }

        @Override
        public void onPTaskDone(PTaskResult result) {
        }
    };
    /**
     * Set when a native link error occurs during creation, never cleared, and read without taking
     * the lock.
     */
    private static boolean engineFailed = false;
    /**
     * Guards engine and started so that creation, start, cancel and stop do not interleave across
     * threads.
     */
    private static final Object lock = new Object();

    public static void cancelScanJobs() {
        synchronized (lock) {
            if (engine != null) {
                try {
                    engine.cancelScanJobs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void cancelUpdate() {
        synchronized (lock) {
            if (engine != null) {
                try {
                    engine.cancelUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static ScanEngine getEngine() {
        synchronized (lock) {
            // Repeated calls return the same instance until stopEngine clears it; a start that
            // returns false still leaves the engine stored.
            if (engine == null) {
                try {
                    long before = System.currentTimeMillis();
                    engine = new ScanEngine(BaseApplication.getInstance().getApplicationContext());
                    engineVersion = engine.getEngineVersion();
                    String proxyAddr = ProxySettings.getProxyHost();
                    int proxyPort;
                    try {
                        // A port that does not parse becomes -1, which the check below treats as
                        // no proxy.
                        proxyPort = Integer.parseInt(ProxySettings.getProxyPort());
                    } catch (NumberFormatException e) {
                        proxyPort = -1;
                    }
                    // Example: host h with port 8080 gives h:8080; an empty host or a port of -1
                    // gives null, so no proxy is set.
                    if (proxyAddr != null && !proxyAddr.isEmpty() && proxyPort >= 0) {
                        proxyAddr = proxyAddr + ":" + proxyPort;
                    } else {
                        proxyAddr = null;
                    }
                    // The start result is stored rather than thrown, so callers must check
                    // isStarted to learn whether the engine is usable.
                    started = engine.start(createScanCtx("apkscan.ams", proxyAddr), scanListener);
                    Log.i("MarsSdkEngineManager", "engine start: " + started + ", cost " + (System.currentTimeMillis() - before) + " ms");
                } catch (UnsatisfiedLinkError ule) {
                    Log.e("MarsSdkEngineManager", "Failed to start MarsSdk engine");
                    engineFailed = true;
                    ule.printStackTrace();
                    throw new InstantiationError(ule.getMessage());
                }
            }
            return engine;
        }
    }

    public static boolean isEngineFailed() {
        return engineFailed;
    }

    public static boolean isStarted() {
        synchronized (lock) {
            return started;
        }
    }

    /**
     * Folders, device ID and server and query settings come from the dispatcher store, and both
     * stored passwords pass through StringEncryptor.decrypt first. Fixed values set unzip depth 3,
     * five cloud threads, one local thread, a timeout of 30000 and two retries.
     */
    private static ScanCtx createScanCtx(String script, @Nullable String proxy) {
        ActionRunner runner = BaseApplication.getInstance().getDispatcher();
        ScanCtx ctx = new ScanCtx();
        ctx.setPatternFolder(runner.getData(ConfigKeys.PATTERN_FOLDER));
        ctx.setDeviceID(runner.getData(ConfigKeys.DEVICE_ID));
        ctx.setTempFolder(runner.getData(ConfigKeys.TEMP_FOLDER));
        ctx.setUnzipLevel(3);
        ctx.setCloudThreadNum(5);
        ctx.setLocalThreadNum(1);
        if (script != null) {
            ctx.setScript(script);
        }
        ctx.setDomain(runner.getData(ConfigKeys.DOMAIN));
        ctx.setProxy(proxy);
        ctx.setPath(runner.getData(ConfigKeys.PATH));
        ctx.setUser(runner.getData(ConfigKeys.USER));
        ctx.setPwd(StringEncryptor.decrypt(runner.getData(ConfigKeys.PWD)));
        ctx.setId(runner.getData(ConfigKeys.ID));
        ctx.setTimeout(30000);
        ctx.setRetry(2);
        ctx.setQueryDomain(runner.getData(ConfigKeys.QUERY_DOMAIN));
        ctx.setQueryPath("/app/tmmi");
        ctx.setQueryUser(runner.getData(ConfigKeys.QUERY_USER));
        ctx.setQueryPwd(StringEncryptor.decrypt(runner.getData(ConfigKeys.QUERY_PWD)));
        return ctx;
    }

    public static void stopEngine() {
        synchronized (lock) {
            if (engine != null) {
                try {
                    engine.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The reference is cleared even when stop threw, so the next getEngine builds and
                // starts a new engine.
                engine = null;
                started = false;
            }
        }
    }

    public static void updatePatternVersion() {
        // getEngine is called outside the lock here, so this call may create and start the engine
        // as a side effect.
        String version = getEngine().getPatternVersion();
        // An engine that reports unknown stores 0 instead.
        if (version.equals("unknown")) {
            Log.e("MarsSdkEngineManager", "PatternVersion Unknown, set to default");
            version = "0";
        }
        Log.i("MarsSdkEngineManager", "get pattern version: " + version);
        ActionRunner runner = BaseApplication.getInstance().getDispatcher();
        runner.putData(ConfigKeys.PATTERN_VERSION, version);
    }
}
