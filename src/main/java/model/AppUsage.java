package model;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * A payment app that Pay Guard checked in the report period: how often, and the risks found.
 * Natural order is the most checked first.
 */
public class AppUsage implements Comparable<AppUsage> {
    private final Drawable icon;
    private final String appName;
    private final String packageName;
    private int count;
    private final List<UsageDetail> details;

    public AppUsage(Drawable icon, String appName, String packageName, int count, List<UsageDetail> details) {
        this.icon = icon;
        this.appName = appName;
        this.packageName = packageName;
        this.count = count;
        this.details = details;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<UsageDetail> getDetails() {
        return details;
    }

    @Override
    public int compareTo(AppUsage o) {
        return Integer.compare(o.count, count);
    }
}
