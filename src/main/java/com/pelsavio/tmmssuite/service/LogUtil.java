package com.pelsavio.tmmssuite.service;

/**
 * Log tags of the network job classes, in the service's "TMMS." form.
 */
public class LogUtil {
    public static String getLogTag(Class<?> instanceClass) {
        return ServiceConstants.getLogTag(instanceClass);
    }
}
