/*
 * Holds one package name. The two-argument constructor stores its first argument and ignores the
 * category.
 */
package com.pelsavio.billingsecurity.common;

public class PackageEntry {
    private String packageName;

    public PackageEntry(String pkg) {
        packageName = pkg;
    }

    public PackageEntry(String uid, int category) {
        packageName = uid;
    }

    public String getPackageName() {
        return packageName;
    }
}
