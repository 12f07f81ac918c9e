/*
 * Scans one file through the shared engine and writes the outcome into the caller's ScanContext.
 * The constructor deploys the pattern, and if that fails every scan returns at once. scan reads
 * the file, package info and origin from the context. It uses the signature and scan caches to
 * choose local and/or Mars scanning, then calls the engine and waits for it. applyResult and
 * applyCloudResult turn result keys into ConfigKeys entries. New cache entries and scan records
 * are either written through ScanCacheUtils or left in the context, and the elapsed time is stored
 * last.
 */
package scan.task;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import app.scan.context.ScanContext;
import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.mars.marssdk.scan.ScanResult;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;
import scancache.ScanCacheUtils;
import scancache.ScanRecord;

import java.io.File;
import java.math.BigInteger;

public class AppScanTask {
    /**
     * Set only in the constructor from the pattern deployment; while false, scan returns before
     * reading or writing the context, so not even SCAN_COST is stored.
     */
    private boolean enabled = false;
    //条件控制开关
    private boolean marsEnabled = true;
    private boolean localEnabled = true;
    /**
     * Passed as deferUpdate by scanWithDefaults; when true, scan writes the cache entry and scan
     * record through ScanCacheUtils instead of putting them in the context.
     */
    private boolean deferWrite = false;

    public AppScanTask(boolean marsEnabled, boolean localEnabled, boolean deferWrite) {
        // Deployment runs before the flags are stored; a false result disables this instance for
        // good, because nothing else sets enabled.
        enabled = PatternDeployer.deployPatternIfMissing();

        this.marsEnabled = marsEnabled;
        this.localEnabled = localEnabled;
        this.deferWrite = deferWrite;
    }

    /**
     * Returns the trimmed first comma-separated item, e.g. " 1.2 , 3" gives "1.2"; null is
     * returned as is, and "," splits to an empty array, so it also comes back unchanged.
     */
    private static String firstToken(String value) {
        if (value != null) {
            String[] split = value.split(",");
            if (split.length > 0) {
                value = split[0].trim();
            }
        }

        return value;
    }

    /**
     * Null, empty or unparsable input gives 0, e.g. "12a" prints a stack trace and returns 0, so
     * callers cannot tell a missing key from a real zero.
     */
    private static int parseIntOrZero(String value) {
        if (value != null && value.length() != 0) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();

                return 0;
            }
        }

        return 0;
    }

    /**
     * Appends "| NAME" for each set status bit in ascending bit order; a null result gives "N/A".
     */
    private static String describeStatus(ScanResult result) {
        String desc = "N/A";

        if (result != null) {
            desc = "";
            long code = result.getScanStatus();
            if ((code & 0x1L) != 0) {
                desc = desc + "| SCAN_CANCELLED";
            }
            if ((code & 0x2L) != 0) {
                desc = desc + "| SCAN_EXCEPTION";
            }

            if ((code & 0x4L) != 0) {
                desc = desc + "| LOCAL_SCANNED";
            }
            if ((code & 0x8L) != 0) {
                desc = desc + "| LOCAL_EREADFILE";
            }
            if ((code & 0x10L) != 0) {
                desc = desc + "| LOCAL_EEXTRACT";
            }
            if ((code & 0x20L) != 0) {
                desc = desc + "| LOCAl_EUNKNOWFILE";
            }

            if ((code & 0x40L) != 0) {
                desc = desc + "| MARS_ETIMEOUT";
            }
            if ((code & 0x80L) != 0) {
                desc = desc + "| MARS_SCANNED";
            }
            if ((code & 0x100L) != 0) {
                desc = desc + "| MARS_ECONTEXT";
            }

            if ((code & 0x200L) != 0) {
                desc = desc + "| MARS_EPARAMS";
            }
            if ((code & 0x400L) != 0) {
                desc = desc + "| MARS_ENETWORK";
            }
            if ((code & 0x800L) != 0) {
                desc = desc + "| MARS_EMISSINGSAMPLE";
            }

            if ((code & 0x1000L) != 0) {
                desc = desc + "| MARS_ERESPONSECODE";
            }

            if ((code & 0x2000L) != 0) {
                desc = desc + "| MARS_EPARSERESULT";
            }

            // Cuts off the leading "| " of the first flag, e.g. code 0x84 becomes "LOCAL_SCANNED|
            // MARS_SCANNED, msg: " followed by the network message.
            desc = desc.substring(2) + ", msg: " + result.getNetworkErrorMsg();
        }

        return desc;
    }

    /**
     * The local block runs first and the Mars block may then overwrite RESULT_CODE, so when both
     * scans succeed the cloud danger type wins. Any exception is printed and swallowed, which can
     * leave the context only partly filled.
     */
    private void applyResult(ScanContext ctx, ScanResult result) {
        if (ctx == null || result == null) {
            return;
        }

        try {
            if (result.isLocalScanned()) {
                // 100: clean, 400: virus found, 300: PUA or spyware
                String virusName = result.getValueByKey("localvirusname");
                String localMajorType = result.getValueByKey("localmajortype");
                String localMinorType = result.getValueByKey("localminortype");

                // Stays 100 when the local engine reported no virus name.
                int code = 100;
                if (!TextUtils.isEmpty(virusName)) {
                    Log.debug(ctx.get(ScanContext.FILE_KEY).getAbsolutePath()
                            + ", result code:400"
                            + ", virusName: " + virusName
                            + ", MajorType: " + localMajorType
                            + ", MinorType: " + localMinorType);
                    code = 400;
                    // Only PUA or Spyware, in any letter case, lowers 400 to 300, e.g. major type
                    // "spyware" gives 300 and "Trojan" keeps 400.
                    if (!TextUtils.isEmpty(localMajorType)
                            && ("PUA".equalsIgnoreCase(localMajorType)
                            || "Spyware".equalsIgnoreCase(localMajorType))) {
                        code = 300;
                    }
                    ctx.put(ConfigKeys.VIRUS_NAME, virusName);
                }

                ctx.put(ConfigKeys.RESULT_CODE, code);
            }

            if (result.isMarsScanned()) {
                // A missing sample is recorded as status 404, plus the a501 position, which
                // becomes 0 when absent.
                if (result.isMissingSample()) {
                    ctx.put(ConfigKeys.MARS_STATUS, 404);

                    String a501 = result.getValueByKey("a501");
                    int dataPosition = parseIntOrZero(a501);
                    ctx.put(ConfigKeys.DATA_POSITION, dataPosition);
                } else if (result.marsScanSuccess()) {
                    // Cloud reputation keys are written before the other Mars keys; if this call
                    // throws, the puts below are skipped by the outer catch.
                    applyCloudResult(ctx, result);

                    String alg = result.getValueByKey("8110");
                    String ver = result.getValueByKey("a102");
                    int a102 = parseIntOrZero(ver);
                    String uniqueId = result.getValueByKey("8301");

                    String s8102 = result.getValueByKey("8102");
                    int dangerous_type = parseIntOrZero(s8102);

                    String threat_name = result.getValueByKey("8305");
                    String threat_type = result.getValueByKey("8306");
                    String category_type = result.getValueByKey("8307");

                    String str = result.getValueByKey("a121");
                    int enginever_new = parseIntOrZero(str);

                    ctx.put(ConfigKeys.ALG, alg);
                    ctx.put(ConfigKeys.MARS_VERSION, a102);
                    ctx.put(ConfigKeys.UNIQUE_ID, uniqueId);

                    ctx.put(ConfigKeys.MARS_STATUS, 200);
                    // Replaces any code set by the local block with the Mars danger type, which is
                    // 0 when key 8102 is missing.
                    ctx.put(ConfigKeys.RESULT_CODE, dangerous_type);
                    ctx.put(ConfigKeys.ENGINE_VERSION, enginever_new);
                    ctx.put(ConfigKeys.THREAT_NAME, threat_name);
                    ctx.put(ConfigKeys.THREAT_TYPE, threat_type);
                    ctx.put(ConfigKeys.CATEGORY_TYPE, category_type);
                } else {
                    // Any Mars scan that neither reports a missing sample nor succeeds is stored
                    // as status 500.
                    Log.warn("Mars error: " + ctx.get(ScanContext.FILE_KEY).getAbsolutePath()
                            + ", status: " + describeStatus(result));
                    ctx.put(ConfigKeys.MARS_STATUS, 500);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads reputation flags from the result and records whether a SHA1 reputation exists and, for
     * cloud-confirmed threats, the cloud threat details.
     */
    private void applyCloudResult(ScanContext ctx, ScanResult result) {
        if (ctx == null || result == null) {
            return;
        }

        String rep_category = result.getValueByKey("8103");
        String reputation = result.getValueByKey("a113");
        String s8102 = result.getValueByKey("8102");
        int dangerous_type = parseIntOrZero(s8102);

        // Defaults to "0" so the key is present even without reputation data.
        ctx.put(ConfigKeys.REP_SHA1, "0");
        if (!TextUtils.isEmpty(reputation)) {
            // The reputation is parsed as a decimal integer; a non-numeric value throws
            // NumberFormatException, which escapes to applyResult's catch.
            BigInteger bigReputation = new BigInteger(reputation);
            int cloudResult = 0;
            if (bigReputation.testBit(0)) {
                ctx.put(ConfigKeys.REP_SHA1, "1");

                String cloudSucc1 = result.getValueByKey("a114");
                int ret = parseIntOrZero(cloudSucc1);
                // Cloud threat fields are stored only when a114 is -1 and the danger type is 400
                // or 300. For example, a114 "-1" with 8102 "400" stores CLOUD_QUERY_RESULT -1,
                // while 8102 "100" stores 0.
                if (ret == -1
                        && ((dangerous_type == 400)
                        || (dangerous_type == 300))) {
                    String threat_name = result.getValueByKey("a110");
                    ctx.put(ConfigKeys.CLOUD_THREAT_NAME, threat_name);

                    String threat_type = result.getValueByKey("a111");
                    String category_type = result.getValueByKey("a112");

                    if (!TextUtils.isEmpty(threat_type)) {
                        ctx.put(ConfigKeys.CLOUD_THREAT_TYPE, threat_type);
                    }

                    if (!TextUtils.isEmpty(category_type)) {
                        ctx.put(ConfigKeys.CLOUD_CATEGORY_TYPE, category_type);
                    }

                    cloudResult = ret;
                }

                ctx.put(ConfigKeys.CLOUD_QUERY_RESULT, cloudResult);
            }
        }

        // Written on every call, and may be null when key 8103 is absent.
        ctx.put(ConfigKeys.REP_CATEGORY, rep_category);
    }

    public void scanWithDefaults(ScanContext userContext) {
        scan(userContext, marsEnabled, localEnabled, deferWrite);
    }

    /**
     * The context must hold a non-null FILE_KEY, since its length and path are read
     * unconditionally.
     */
    public void scan(ScanContext userContext, boolean useMars, boolean useLocal, boolean deferUpdate) {
        if (!enabled) {
            return;
        }

        long start = System.currentTimeMillis();

        ScanResult result = null;
        File file = userContext.get(ScanContext.FILE_KEY);
        PackageInfo pkgInfo = userContext.get(ScanContext.PACKAGE_INFO_KEY);
        String packageName = null;
        String origin = userContext.get(ScanContext.ORIGIN_KEY);
        if (pkgInfo != null) {
            packageName = pkgInfo.packageName;
        }

        // Only an origin of exactly "Storage" counts as removable; the negated value goes to the
        // engine task info.
        boolean removable = (origin != null && origin.equals("Storage"));

        // 检查本地特征缓存
        String signature = ScanCacheUtils.querySignatureCache(userContext);

        // 检查Mars扫描缓存
        boolean useCache = ScanCacheUtils.isCachedScanValid(userContext);

        // 扫描根据传入参数以及检查结果决定
        // bit 1: local scan, bit 2: Mars scan
        int scanType = 0;
        // A local scan needs the caller's request, no valid cached Mars result and a file of at
        // most 104857600 bytes (100 MiB). For example, a 50 MB file with both flags and no cache
        // gives scanType 3.
        if (useLocal && !useCache && (file.length() <= 104857600)) {
            scanType |= 1;
        }

        // The Mars bit ignores the cache and the file size.
        if (useMars) {
            scanType |= 2;
        }

        Log.info("begin scan: " + file.getAbsolutePath() + ", pkgName: " + packageName + ", scanType: " + scanType);

        // With scanType 0 the engine is not called, result stays null and only the cost is stored.
        if (scanType != 0) {
            String localPatternVersion = BaseApplication.getInstance().getDispatcher().get(ConfigKeys.PATTERN_VERSION);
            localPatternVersion = firstToken(localPatternVersion);
            ScanEngine.ScanTaskInfo taskInfo = new ScanEngine.ScanTaskInfo(
                    file.getAbsolutePath(),
                    packageName,
                    !removable,
                    signature,
                    false,
                    localPatternVersion
            );
            // Blocks the calling thread until the engine returns.
            result = MarsEngineManager.getEngine().scanFileBlocked(taskInfo, 0, scanType);
        }

        long costTime = System.currentTimeMillis() - start;
        Log.info("end scan: " + file.getAbsolutePath()
                + ", cost " + costTime + " ms"
                + ", status: " + describeStatus(result));

        if (result != null) {
            applyResult(userContext, result);

            // new signature cache
            if (TextUtils.isEmpty(signature) && !TextUtils.isEmpty(result.getKey())) {
                ContentValues cv = ScanCacheUtils.buildCacheValues(userContext, result.getKey());
                if (deferUpdate) {
                    ScanCacheUtils.insertCacheEntry(cv);
                } else {
                    userContext.put(ConfigKeys.CACHE_VALUES, cv);
                }
            }

            // When the caller gave no package info, one is built from the result so that later
            // readers of the context find a package name, version and source path.
            if (pkgInfo == null) {
                PackageInfo info = new PackageInfo();
                info.applicationInfo = new ApplicationInfo();
                info.packageName = result.getPkgName();
                info.versionCode = result.getVersionCode();
                info.applicationInfo.sourceDir = file.getAbsolutePath();
                userContext.put(ScanContext.PACKAGE_INFO_KEY, info);
            }

            // A scan record is made only when a local scan was requested and the engine reports it
            // ran.
            if (useLocal && result.isLocalScanned()) {
                if (deferUpdate) {
                    ScanCacheUtils.saveScanResult(userContext);
                } else {
                    ScanRecord record = ScanCacheUtils.buildScanRecord(userContext);
                    userContext.put(ConfigKeys.SCAN_RECORD, record);
                }
            }
        }

        // Recomputed so the stored cost also covers result handling and cache writes.
        costTime = System.currentTimeMillis() - start;
        userContext.put(ConfigKeys.SCAN_COST, costTime);
    }
}
