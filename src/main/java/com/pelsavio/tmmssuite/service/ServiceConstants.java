/*
 * Holds process-wide static settings for the service layer: numeric error-code sets, an
 * error-name-to-code map, host and path pieces with the service URLs built from them, and helpers
 * for size limits and log tags. Static initializers run in source order, so the first block
 * creates the collections and default URLs before the second block fills the code sets.
 * loadResourceStrings later replaces the defaults with values from string resources and rebuilds
 * both URLs. Every field is public; on the final ones only the reference is fixed, and their
 * contents can still change.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;

import resources.ResourceIds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared error code sets, service URLs and helpers for the service layer.
 */
public class ServiceConstants {

    public static Set<Integer> retryErrorCodes;
    public static Set<Integer> serverErrorCodes;
    public static final Set<Integer> errorCodeSet;
    public static final Set<Integer> retryableErrorCodeSet;
    public static final HashMap<String, Integer> errorNameToCode;
    public static String baseUrl, hostName, tmmsHostName, tpnPath, tmmsPath, tmmsUrl, tpnUrl;
    public static String titleString = "";
    public static String messageString = "";
    public static Set<String> stringSet = new HashSet<String>();
    
    static {
        errorCodeSet = new HashSet<Integer>();
        retryableErrorCodeSet = new HashSet<Integer>();
        retryErrorCodes = null;
        serverErrorCodes = null;
        errorNameToCode = new HashMap<String, Integer>();
        baseUrl = "https://";
        hostName = "";
        tmmsHostName = "";
        tpnPath = "/TMPN/";
        tmmsPath = "/TMMS/";
        tpnUrl = baseUrl + hostName + tpnPath;
        tmmsUrl = baseUrl + tmmsHostName + tmmsPath;
    }

    public static long getMaxFileSize() {
        // The product is computed in int, 134217728 bytes, which is below Integer.MAX_VALUE, and
        // then widened to long.
        return 1024 * 1024 * 128;    //128 MB
    }

    public static String deviceIdKey = "robin.device.id";

    /**
     * A heap limit below this (64 MB) marks a low-memory device.
     */
    public static long getLowMemoryThreshold() {
        // The 64L literal forces long arithmetic, giving 67108864 bytes.
        return 64L * 1024 * 1024;
    }

    public  static void loadResourceStrings(Context context) {
        titleString = context.getString(ResourceIds.titleStringId);
        messageString = context.getString(ResourceIds.messageStringId);
        baseUrl = context.getString(ResourceIds.baseUrlId);
        hostName = context.getString(ResourceIds.hostNameId);
        tmmsHostName = context.getString(ResourceIds.tmmsHostNameId);
        tpnPath = context.getString(ResourceIds.tpnPathId);
        tmmsPath = context.getString(ResourceIds.tmmsPathId);
        // The URLs are rebuilt only after all their parts are read, so they always reflect the
        // newly loaded host and path values.
        tpnUrl =  baseUrl + hostName + tpnPath;
        tmmsUrl = baseUrl + tmmsHostName + tmmsPath;
    }

    static {
        errorCodeSet.add(1009);
        errorCodeSet.add(93000000);
        errorCodeSet.add(93000001);
        errorCodeSet.add(93000003);
        errorCodeSet.add(93000004);
        errorCodeSet.add(93000005);
        errorCodeSet.add(93000012);
        errorCodeSet.add(93000013);
        errorCodeSet.add(93000015);
        errorCodeSet.add(93000016);
        errorCodeSet.add(93000018);
        errorCodeSet.add(93000019);
        errorCodeSet.add(93001000);
        errorCodeSet.add(93001001);
        errorCodeSet.add(93001002);
        errorCodeSet.add(93001008);
        errorCodeSet.add(93001009);
        errorCodeSet.add(93001010);
        // The copy is taken after the 18 codes above are added, so later changes to errorCodeSet
        // do not reach it; with the five codes below and 95000611 it ends with 24 entries.
        retryErrorCodes = new HashSet<Integer>(errorCodeSet);
        retryErrorCodes.add(98000000);
        retryErrorCodes.add(95000601);
        retryErrorCodes.add(98000001);
        retryErrorCodes.add(98000006);
        retryErrorCodes.add(98000007);

        // This set is kept separate from retryErrorCodes: it shares 1009, 98000001 and 98000006
        // with it, while 99000001 and 99000002 appear only here.
        retryableErrorCodeSet.add(1009);
        retryableErrorCodeSet.add(98000001);
        retryableErrorCodeSet.add(98000006);
        retryableErrorCodeSet.add(99000001);
        retryableErrorCodeSet.add(99000002);

        retryErrorCodes.add(95000611);

        serverErrorCodes = new HashSet<Integer>();
        serverErrorCodes.add(95000506);
        serverErrorCodes.add(95000505);
        serverErrorCodes.add(93000007);
        serverErrorCodes.add(95000610);

        errorNameToCode.put("SERVICE_NOT_AVAILABLE", 1002);
        errorNameToCode.put("ACCOUNT_MISSING", 1003);
        errorNameToCode.put("AUTHENTICATION_FAILED", 1004);
        errorNameToCode.put("TOO_MANY_REGISTRATIONS", 1005);
        errorNameToCode.put("INVALID_SENDER", 1006);
        errorNameToCode.put("PHONE_REGISTRATION_ERROR", 1007);

    }

    public static String getLogTag(Class<?> instanceClass) {
        String tag = "TMMS." + instanceClass.getSimpleName();

        // For example, "TMMS.AccountEmailMatcher" is 24 characters, so it is cut to
        // "TMMS.AccountEmailMatche".
        if (tag.length() <= 23) {
            return tag;
        } else {
            return tag.substring(0, 23);
        }
    }
}
