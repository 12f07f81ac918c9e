/*
 * Record of a package or event name with a label, URL, category, status, count and creation
 * timestamp. The constructors that take arguments stamp the current time. compareTo orders records
 * by that timestamp, and isBillingActivityPackage matches the name against BillingAlertActivity's
 * package.
 */
package app.prilavan;

import androidx.annotation.NonNull;

import com.pelsavio.billingsecurity.ui.BillingAlertActivity;

import java.util.Objects;

public class PackageRecord implements Comparable<PackageRecord>{
    private String packageName;
    private int category;
    private long timestamp;
    private String url;
    private String label;
    private int status;
    private int count;
    /**
     * Leaves the timestamp at 0, so this record sorts after any record built with a current time.
     */
    public PackageRecord() {

    }
    /**
     * An event record: the package name field carries the event kind (for example
     * "launcher_app_loaded"), posted on the EventBus to the Pay Guard screens.
     */
    public PackageRecord(String packageName) {
        this(packageName, 0);
    }

    public PackageRecord(String packageName, int count) {
        this.packageName = packageName;
        this.count = count;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * These zeroes are explicit here but match the defaults that the other constructors leave.
     */
    public PackageRecord(String packageName, String label, String url) {
        this.packageName = packageName;
        this.label = label;
        this.url = url;
        this.count = 0;
        this.category = 0;
        this.status = 0;
        this.timestamp = System.currentTimeMillis();
    }
    // newest records sort first
    @Override
    public int compareTo(@NonNull PackageRecord o) {
        // The arguments are reversed: with this at 100 and o at 200, compare(200, 100) is 1, so
        // this sorts after o.
        return Long.compare(o.getTimestamp(), this.timestamp);
    }
    public String getLabel() {
        return label;
    }

    public int getCategory() {
        return category;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public String getUrl() {
        return url;
    }
    public int getStatus() {
        return status;
    }
    public String getPackageName() {
        return packageName;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isBillingActivityPackage() {
        // Objects.equals is null-safe, so a null package name matches only when
        // getOneBinaryPackage also returns null.
        return Objects.equals(this.packageName, BillingAlertActivity.getOneBinaryPackage());
    }
    public void setLabel(String label) {
        this.label = label;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
