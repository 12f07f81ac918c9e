// Stand-in for the scan engine SDK's scan result (com.pelsavio.mars.marssdk), which can't be had.
// The local scan's values are "localvirusname", "localmajortype", "localminortype" for a threat
// entry and "localprivacyleak", "localprivacyrating" for a privacy entry of the pattern; the
// cloud query's values are the fields the query server answered.
package com.pelsavio.mars.marssdk.scan;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScanResult {
    public static final long SCAN_CANCELLED = 0x1L;
    public static final long SCAN_EXCEPTION = 0x2L;
    public static final long LOCAL_SCANNED = 0x4L;
    public static final long LOCAL_EREADFILE = 0x8L;
    // Outcomes of the cloud (Mars) query; any of them means the query was made.
    public static final long MARS_SCANNED = 0x80L;
    public static final long MARS_ENETWORK = 0x400L;
    public static final long MARS_EMISSINGSAMPLE = 0x800L;
    private static final long MARS_ANY = MARS_SCANNED | MARS_ENETWORK | MARS_EMISSINGSAMPLE;

    private final String filePath;
    private final String pkgName;
    private final int versionCode;
    private final String key;
    private long scanStatus;
    private String networkErrorMsg = "";
    private final Map<String, String> values = new LinkedHashMap<>();

    ScanResult(String filePath, String pkgName, int versionCode, String key) {
        this.filePath = filePath;
        this.pkgName = pkgName;
        this.versionCode = versionCode;
        this.key = key;
    }

    void addStatus(long flag) {
        scanStatus |= flag;
    }

    void putValue(String name, String value) {
        values.put(name, value);
    }

    void setNetworkErrorMsg(String msg) {
        networkErrorMsg = msg;
    }

    public long getScanStatus() {
        return scanStatus;
    }

    public String getNetworkErrorMsg() {
        return networkErrorMsg;
    }

    public boolean isLocalScanned() {
        return (scanStatus & LOCAL_SCANNED) != 0;
    }

    /** The cloud query was made, whatever its outcome. */
    public boolean isMarsScanned() {
        return (scanStatus & MARS_ANY) != 0;
    }

    public boolean isMissingSample() {
        return (scanStatus & MARS_EMISSINGSAMPLE) != 0;
    }

    public boolean marsScanSuccess() {
        return (scanStatus & MARS_SCANNED) != 0;
    }

    public String getValueByKey(String name) {
        return values.get(name);
    }

    /** The sha256 digest of the scanned file, used as its signature-cache key. */
    public String getKey() {
        return key;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("file", filePath);
            json.put("package", pkgName);
            json.put("versionCode", versionCode);
            json.put("key", key);
            json.put("status", scanStatus);
            json.put("values", new JSONObject(values));
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
