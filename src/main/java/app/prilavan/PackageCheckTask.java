/*
 * Checks one installed package and posts the outcome to a Handler. The static checkPackage runs an
 * AppScanTask over the package's APK and decides success and category from the scan context and
 * CategoryLookup. The instance path needs init first; startCheck then looks up the PackageInfo,
 * calls checkPackage and passes the result to sendResult, which flattens it into message 100.
 */
package app.prilavan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.category.CategoryLookup;
import app.scan.context.ScanContext;

import scan.task.AppScanTask;
import scan.task.ConfigKeys;

import java.io.File;

public class PackageCheckTask<T> {
    /**
     * Category codes from CategoryLookup that on their own make a package category 1.
     */
    private static String BILLING_CODE_A = "12007";
    private static String BILLING_CODE_B = "12019";
    protected Handler handler;
    protected Context context;
    protected String packageName;
    protected boolean done = false;

    public PackageCheckTask() {
    }

    /**
     * Returns null for a null PackageInfo. Otherwise it returns a result with success false and
     * category 0 unless the scan's HTTP status is 200 or 404.
     */
    public static PackageCheckResult checkPackage(Context context, PackageInfo pkgInfo) {
        if (pkgInfo == null) {
            return null;
        } else {
            File file = new File(pkgInfo.applicationInfo.sourceDir);
            ScanContext scanContext = ScanContext.obtain();
            scanContext.put(ScanContext.FILE_KEY, file);
            scanContext.put(ScanContext.PACKAGE_INFO_KEY, pkgInfo);
            AppScanTask appScanTask = new AppScanTask(true, false, true);
            appScanTask.scanWithDefaults(scanContext);
            PackageCheckResult result = new PackageCheckResult();
            // 404 also counts as success, so the category is still decided from the lookup and the
            // billing flag.
            if (scanContext.get(ConfigKeys.HTTP_STATUS_KEY) == 200 || scanContext.get(ConfigKeys.HTTP_STATUS_KEY) == 404) {
                result.success = true;
                String data = CategoryLookup.getAppCategory(context, pkgInfo.packageName);
                // The flag counts only when it is present and equal to "1". Example: data "12019"
                // with no flag still gives category 1.
                boolean b1DefinedFlag = scanContext.get(ConfigKeys.BILLING_FLAG_KEY) != null;
                boolean isBillingApp = b1DefinedFlag && scanContext.get(ConfigKeys.BILLING_FLAG_KEY).equals("1");
                if (BILLING_CODE_A.equals(data) || BILLING_CODE_B.equals(data) || isBillingApp) {
                    result.category = 1;
                } else {
                    result.category = 0;
                }

                // Origin fields are read only for category 1 and keep their defaults otherwise.
                if (result.category == 1) {
                    result.origin = scanContext.get(ConfigKeys.ORIGIN_TYPE_KEY);
                    result.oriLabel = scanContext.get(ConfigKeys.ORIGIN_LABEL_KEY);
                    result.oriUrl = scanContext.get(ConfigKeys.ORIGIN_URL_KEY);
                    result.oriUrlWeb = scanContext.get(ConfigKeys.ORIGIN_URL_WEB_KEY);
                }
            } else {
                result.success = false;
            }

            return result;
        }
    }

    /**
     * data must be the package name as a String; any other type fails the cast.
     */
    public void init(Context context, Handler handler, T data) {
        this.context = context;
        this.handler = handler;
        this.packageName = (String) data;
    }

    public void startCheck() {
        if (this.packageName != null) {
            PackageManager pm = this.context.getPackageManager();
            PackageInfo pkgInfo;
            try {
                // Any lookup failure, such as a package that is not installed, ends the check
                // without sending a message.
                pkgInfo = pm.getPackageInfo(this.packageName, PackageManager.GET_SIGNATURES);
            } catch (Exception e) {
                return;
            }

            PackageCheckResult result = checkPackage(this.context, pkgInfo);
            this.sendResult(result);
        }
    }

    public void sendResult(CheckResult result) {
        if ((!this.done) && result != null && handler != null) {
            PackageCheckResult appResult = (PackageCheckResult) result;
            Message msg = new Message();
            msg.what = 100;
            Bundle bundle = new Bundle();
            bundle.putString("key_pkg_name", this.packageName);
            bundle.putBoolean("key_success", appResult.success);
            // category is sent only for a successful check, and the origin keys only for category
            // 1; oriUrlWeb is not put in the bundle.
            if (appResult.success) {
                bundle.putInt("key_category", appResult.category);
                if (appResult.category == 1) {
                    bundle.putInt("key_isOri", appResult.origin);
                    bundle.putString("key_orilabel", appResult.oriLabel);
                    bundle.putString("key_oriurl", appResult.oriUrl);
                }
            }

            msg.setData(bundle);
            this.handler.sendMessage(msg);
        }
    }
}
