// Stand-in for the scan engine SDK (com.pelsavio.mars.marssdk.scan.ScanEngine), which can't be had.
// A small working replacement: it loads the newest pattern file ("msdkaos*") of the pattern folder,
// scans a file by its sha256 digest against the pattern's threat and privacy entries (a package by
// the digest of its APK file, the path it is given), reports each result to the listener, and updates the pattern over HTTP from domain + path of the ScanCtx.
// Its cloud part asks the app query server (queryDomain + queryPath of the ScanCtx) about the
// package and returns the server's fields as the result's values (see queryCloud).
//
// Pattern format (plain text, one entry a line, '#' starts a comment):
//   version <dotted number>
//   threat <sha256 hex> <threat name> <major type> [minor type]
//   privacy <sha256 hex> <leak bits> <rating>
package com.pelsavio.mars.marssdk.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.mars.marssdk.update.UpdateResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ScanEngine {
    private static final String TAG = "ScanEngine";
    private static final String ENGINE_VERSION = "1.0.0";
    private static final String PATTERN_PREFIX = "msdkaos";
    private static ScanEngine instance;

    /** Kind of object in an xDR event. */
    public enum X_OBJ_TYPE { TYPE, SYSTEM, APP }

    /** Attributes of an xDR event object. */
    public enum X_OBJ_ATTR { PACKAGE_NAME }

    /** Behaviours an xDR event reports. */
    public enum X_BEHAVIOR_TYPE { INSTALL, UNINSTALL }

    /** Parts of an xDR event bundle. */
    public enum X_BUNDLE_KEY { SOURCE, TARGET, EVENT }

    /** One file to scan, with what the caller knows about it. */
    public static class ScanTaskInfo {
        final String filePath;
        final String packageName;
        final boolean installed;
        final String signature;
        final boolean cloudOnly;
        final String localPatternVersion;

        public ScanTaskInfo(String filePath, String packageName, boolean installed, String signature,
                            boolean cloudOnly, String localPatternVersion) {
            this.filePath = filePath;
            this.packageName = packageName;
            this.installed = installed;
            this.signature = signature;
            this.cloudOnly = cloudOnly;
            this.localPatternVersion = localPatternVersion;
        }
    }

    static final class Pattern {
        String version = "unknown";
        final Map<String, String[]> threats = new HashMap<>();
        final Map<String, String[]> privacy = new HashMap<>();
    }

    private final Context context;
    private ScanCtx ctx;
    private OnScanEventsListener listener;
    private volatile Pattern pattern;
    private volatile boolean started;
    private volatile int cancelGeneration;
    private volatile boolean updateCancelled;

    public ScanEngine(Context context) {
        this.context = context;
        synchronized (ScanEngine.class) {
            instance = this;
        }
    }

    /** The engine made last; an engine that was never started if none was made yet. */
    public static synchronized ScanEngine getInstance() {
        if (instance == null) {
            instance = new ScanEngine(null);
        }
        return instance;
    }

    public String getEngineVersion() {
        return ENGINE_VERSION;
    }

    /** Loads the newest pattern of the pattern folder; false when none can be loaded. */
    public synchronized boolean start(ScanCtx ctx, OnScanEventsListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        pattern = loadNewestPattern();
        started = pattern != null;
        Log.i(TAG, "start: pattern " + getPatternVersion() + ", started " + started);
        return started;
    }

    public synchronized void stop() {
        started = false;
        pattern = null;
    }

    /** 1 while the engine runs with a loaded pattern, 0 when it is stopped or never started. */
    public int getEngineStatus() {
        return started ? 1 : 0;
    }

    public String getPatternVersion() {
        Pattern p = pattern;
        return p == null ? "unknown" : p.version;
    }

    public void cancelScanJobs() {
        cancelGeneration++;
    }

    public void cancelUpdate() {
        updateCancelled = true;
    }

    /** Logs an xDR behaviour event; events reach the engine only while it runs. */
    public void sendEvent(Bundle event) {
        if (!started || event == null) {
            return;
        }
        Bundle target = event.getBundle(X_BUNDLE_KEY.TARGET.name());
        Bundle what = event.getBundle(X_BUNDLE_KEY.EVENT.name());
        Log.d(TAG, "xDR event " + (what == null ? null : what.getString(X_OBJ_TYPE.TYPE.name()))
                + " for " + (target == null ? null : target.getString(X_OBJ_ATTR.PACKAGE_NAME.name())));
    }

    /**
     * Scans one file and blocks until done. Bit 1 of scanType asks for the local scan, bit 2 for
     * the cloud query; a digest given as signature is used instead of reading the file.
     */
    public ScanResult scanFileBlocked(ScanTaskInfo info, int priority, int scanType) {
        int generation = cancelGeneration;
        String pkgName = info.packageName;
        int versionCode = 0;
        if (context != null && info.filePath != null && info.filePath.endsWith(".apk")) {
            PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(info.filePath, 0);
            if (archive != null) {
                if (pkgName == null) {
                    pkgName = archive.packageName;
                }
                versionCode = archive.versionCode;
            }
        }
        if (pkgName != null && versionCode == 0 && context != null) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed: the version stays 0
            }
        }
        String digest = info.signature;
        if (digest == null || digest.isEmpty()) {
            digest = sha256(info.filePath);
        }
        ScanResult result = new ScanResult(info.filePath, pkgName, versionCode, digest);
        Pattern p = pattern;
        if (!started || p == null) {
            result.addStatus(ScanResult.SCAN_EXCEPTION);
        } else if ((scanType & 1) != 0) {
            if (digest == null) {
                result.addStatus(ScanResult.LOCAL_EREADFILE);
            } else {
                String[] threat = p.threats.get(digest.toLowerCase(Locale.ENGLISH));
                if (threat != null) {
                    result.putValue("localvirusname", threat[0]);
                    result.putValue("localmajortype", threat.length > 1 ? threat[1] : null);
                    result.putValue("localminortype", threat.length > 2 ? threat[2] : null);
                }
                String[] risk = p.privacy.get(digest.toLowerCase(Locale.ENGLISH));
                if (risk != null) {
                    result.putValue("localprivacyleak", risk[0]);
                    result.putValue("localprivacyrating", risk.length > 1 ? risk[1] : "0");
                }
                result.addStatus(ScanResult.LOCAL_SCANNED);
            }
        }
        if ((scanType & 2) != 0) {
            queryCloud(result, pkgName, digest);
        }
        if (generation != cancelGeneration) {
            result.addStatus(ScanResult.SCAN_CANCELLED);
        }
        OnScanEventsListener l = listener;
        if (l != null) {
            l.onReportResult(result);
        }
        return result;
    }

    /**
     * Fetches the pattern at domain + path ("?version=" the current one) and keeps it when it is
     * newer. Blocks until done.
     */
    public UpdateResult updatePattern() {
        updateCancelled = false;
        if (!started || ctx == null) {
            return new UpdateResult(10, "engine stopped");
        }
        if (ctx.domain == null || ctx.domain.isEmpty()) {
            return new UpdateResult(5, "no pattern server set");
        }
        String current = getPatternVersion();
        String base = ctx.domain.contains("://") ? ctx.domain : "http://" + ctx.domain;
        String text;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(base + (ctx.path == null ? "" : ctx.path) + "?version="
                    + URLEncoder.encode(current, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(ctx.timeout);
            conn.setReadTimeout(ctx.timeout);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED || code == HttpURLConnection.HTTP_NO_CONTENT) {
                return new UpdateResult(4, "");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new UpdateResult(5, "HTTP " + code);
            }
            text = readAll(conn.getInputStream());
        } catch (IOException e) {
            return new UpdateResult(5, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (updateCancelled) {
            return new UpdateResult(100, "");
        }
        Pattern fetched;
        try {
            fetched = parse(new BufferedReader(new StringReader(text)));
        } catch (IOException e) {
            fetched = null;
        }
        if (fetched == null || "unknown".equals(fetched.version)) {
            return new UpdateResult(7, "pattern not loadable");
        }
        if (compareVersions(fetched.version, current) <= 0) {
            return new UpdateResult(4, "");
        }
        File out = new File(ctx.patternFolder, PATTERN_PREFIX + ".ptn-" + fetched.version);
        try (FileOutputStream os = new FileOutputStream(out)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new UpdateResult(6, String.valueOf(e.getMessage()));
        }
        pattern = fetched;
        OnScanEventsListener l = listener;
        if (l != null) {
            l.onPatternUpdated(fetched.version);
            l.onPTaskDone(new PTaskResult());
        }
        return new UpdateResult(1, "");
    }

    /**
     * The cloud part: GET queryDomain + queryPath "?0103=<package>&Sha256=<digest>&UserName=<user>".
     * 200 with {"app0":{...}} gives MARS_SCANNED and each field of app0 as a value of the result;
     * 404 gives MARS_EMISSINGSAMPLE (the cloud has no record of the app); anything else, or no
     * query server set, MARS_ENETWORK.
     */
    private void queryCloud(ScanResult result, String pkgName, String digest) {
        ScanCtx c = ctx;
        HttpURLConnection conn = null;
        try {
            if (!started || c == null || c.queryDomain == null || c.queryDomain.isEmpty()) {
                throw new IOException("no query server set");
            }
            String base = c.queryDomain.contains("://") ? c.queryDomain : "http://" + c.queryDomain;
            URL url = new URL(base + (c.queryPath == null ? "" : c.queryPath)
                    + "?0103=" + URLEncoder.encode(pkgName == null ? "" : pkgName, "UTF-8")
                    + "&Sha256=" + URLEncoder.encode(digest == null ? "" : digest, "UTF-8")
                    + "&UserName=" + URLEncoder.encode(c.queryUser == null ? "" : c.queryUser, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(c.timeout);
            conn.setReadTimeout(c.timeout);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                result.addStatus(ScanResult.MARS_EMISSINGSAMPLE);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            JSONObject app0 = new JSONObject(readAll(conn.getInputStream())).getJSONObject("app0");
            for (Iterator<String> it = app0.keys(); it.hasNext(); ) {
                String name = it.next();
                result.putValue(name, app0.getString(name));
            }
            result.addStatus(ScanResult.MARS_SCANNED);
        } catch (IOException | JSONException e) {
            result.setNetworkErrorMsg(String.valueOf(e.getMessage()));
            result.addStatus(ScanResult.MARS_ENETWORK);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private Pattern loadNewestPattern() {
        if (ctx == null || ctx.patternFolder == null) {
            return null;
        }
        File[] files = new File(ctx.patternFolder).listFiles();
        Pattern newest = null;
        if (files == null) {
            return null;
        }
        for (File f : files) {
            if (!f.isFile() || !f.getName().toLowerCase(Locale.ENGLISH).startsWith(PATTERN_PREFIX)) {
                continue;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                Pattern p = parse(reader);
                if (p != null && !"unknown".equals(p.version)
                        && (newest == null || compareVersions(p.version, newest.version) > 0)) {
                    newest = p;
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot read pattern " + f + ": " + e);
            }
        }
        return newest;
    }

    static Pattern parse(BufferedReader reader) throws IOException {
        Pattern p = new Pattern();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+");
            if (parts[0].equals("version") && parts.length > 1) {
                p.version = parts[1];
            } else if (parts[0].equals("threat") && parts.length > 3) {
                p.threats.put(parts[1].toLowerCase(Locale.ENGLISH), copy(parts, 2));
            } else if (parts[0].equals("privacy") && parts.length > 3) {
                p.privacy.put(parts[1].toLowerCase(Locale.ENGLISH), copy(parts, 2));
            } else {
                return null;
            }
        }
        return p;
    }

    private static String[] copy(String[] parts, int from) {
        String[] out = new String[parts.length - from];
        System.arraycopy(parts, from, out, 0, out.length);
        return out;
    }

    /** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
    static int compareVersions(String a, String b) {
        if ("unknown".equals(b)) {
            return "unknown".equals(a) ? 0 : 1;
        }
        if ("unknown".equals(a)) {
            return -1;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? parseLong(x[i]) : 0;
            long v = i < y.length ? parseLong(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String sha256(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
