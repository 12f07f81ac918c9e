/*
 * Maps a broadcast action string to the fixed list of receiver components recorded for it,
 * covering registration, license, free-trial, existing-account, log-collection and
 * accessibility-notification actions. getComponentsForAction compares the action against known
 * strings and hands off to one private builder per group. Each builder fills its own static cache
 * field on its first call and returns that same cached list on every later call. Components are
 * created against the application context, which is read once at class load, and are named either
 * by class literal or by fully qualified class-name string. Callers get read-only views, and a
 * null or unknown action yields an empty list.
 */
package com.pelsavio.tmmssuite.service;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionReceiver;
import com.pelsavio.tmmssuite.util.ServiceNotification4Accessibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolves the receiver components that handle a given intent action.
 */
public class IntentComponentResolver {

    /**
     * Lint warns about any Context kept in a static field; this suppression silences that warning
     * for this field only.
     */
    @SuppressLint("StaticFieldLeak")
    private static final Context appContext;
    /**
     * The class name is trimmed to the 23-character limit, so the tag becomes
     * "TMMS.IntentComponentRes".
     */
    private static final String tag = ServiceConstants.getLogTag(IntentComponentResolver.class);
    /**
     * Each cache field stays null until its action is first requested, then holds the built list
     * for the rest of the process.
     */
    private static ArrayList<ComponentName> registrationSuccessList = null;
    private static ArrayList<ComponentName> getLicenseFailList = null;
    private static ArrayList<ComponentName> getLicenseErrorList = null;
    private static ArrayList<ComponentName> existAccountSuccessList = null;
    private static ArrayList<ComponentName> existAccountErrorList = null;
    private static ArrayList<ComponentName> freeTrialSuccessList = null;
    private static ArrayList<ComponentName> freeTrialErrorList = null;
    private static ArrayList<ComponentName> getLicenseFreeTrialSuccessList = null;
    private static ArrayList<ComponentName> getLicenseFreeTrialErrorList = null;
    private static ArrayList<ComponentName> logCollectList = null;
    private static ArrayList<ComponentName> stopLogCollectList = null;
    private static ArrayList<ComponentName> sendFileList = null;
    private static ArrayList<ComponentName> accessibilityList = null;
    
    static {
        // This runs once, when the class is first used, so BaseApplication.getInstance() must
        // already return a usable context by then, or building ComponentName fails.
        appContext = BaseApplication.getInstance();
    }
    /**
     * Returns the receiver components registered for the given action.
     * @param action the intent action
     * @return List of Dynamically resolved class names
     */
    public static List<ComponentName> getComponentsForAction(String action) {
        
        // A null action returns a fresh mutable empty list without logging, unlike the
        // unknown-action path at the end.
        if (action == null) {
            return new ArrayList<ComponentName>();
        }
        
        // Exact, case-sensitive string matches are checked in turn and the first hit returns; for
        // example ".GetLicenseRobin.fail" reaches getLicenseFailComponents and yields
        // GetLicenseBroadcastReceiver, then RedirectBroadcastReceiver.
        if (action.equals("com.pelsavio.tmmssuite.RegistrationRobin.succ")) {
            return registrationSuccessComponents();
        }

        if (action.equals("com.pelsavio.tmmssuite.GetLicenseRobin.fail")) {
            return getLicenseFailComponents();
        }

        if (action.equals("com.pelsavio.tmmssuite.GetLicenseRobin.erro")) {
            return getLicenseErrorComponents();
        }

        if (action.equals("com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.succ")) {
            return freeTrialSuccessComponents();
        }

        if (action.equals("com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.erro")) {
            return freeTrialErrorComponents();
        }

        if (action.equals("com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.succ")) {
            return getLicenseFreeTrialSuccessComponents();
        }

        if (action.equals("com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.erro")) {
            return getLicenseFreeTrialErrorComponents();
        }

        if (action.equals("com.pelsavio.tmmssuite.registerWithExistAccount.success")) {
            return existAccountSuccessComponents();
        }

        if (action.equals("com.pelsavio.tmmssuite.registerWithExistAccount.error")) {
            return existAccountErrorComponents();
        }
        
        // Both the collect action and the cancel action share one cached list holding only
        // LogCollectionReceiver.
        if (action.equals("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK") ||
            action.equals("com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK")) {    
            return logCollectComponents();
        }
        
        // The stop action gets LogCollectionReceiver plus a second receiver named by string.
        if (action.equals("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK")) {    
            return stopLogCollectComponents();
        }
        
        if (action.equals("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")) {    
            
            return sendFileComponents();
        }

        if (action.equals("com.pelsavio.tmmssuite.ShowAccessibilityNotification")) {
            return accessibilityComponents();
        }

        // Any unmatched action is logged with its full string, and a new mutable empty list is
        // returned on each call.
        Log.w(tag, "Unknown Intent Requested: " + action);
        
        return new ArrayList<ComponentName>();
    }

    /**
     * All builders follow one pattern: the list is filled in a local and assigned to the cache
     * field only when complete, and every call wraps the cached list in a new unmodifiable view,
     * so add or remove on the result throws UnsupportedOperationException.
     */
    private static List<ComponentName> freeTrialErrorComponents() {
        if (freeTrialErrorList == null) {
            ArrayList<ComponentName> list = new ArrayList<ComponentName>();
            list.add(new ComponentName(appContext, RedirectBroadcastReceiver.class));
            // The string form takes the package from appContext and names the class by its full
            // name, so no compile-time reference to that class is made here.
            list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.consumer.service.GetLicenseBroadcastReceiver"));
            freeTrialErrorList = list;
        }
        return Collections.unmodifiableList(freeTrialErrorList);
    }

    private static List<ComponentName> freeTrialSuccessComponents() {
    	if(freeTrialSuccessList == null) {
    		ArrayList<ComponentName> list = new ArrayList<ComponentName>();
    		list.add(new ComponentName(appContext, RedirectBroadcastReceiver.class));
    		list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.consumer.service.GetLicenseBroadcastReceiver"));
    		// The free-trial success group adds ECErrorProcessor as a third entry, which the
    		// free-trial error group does not have.
    		list.add(new ComponentName(appContext, ECErrorProcessor.class));
    		freeTrialSuccessList = list;
    	}
    	return Collections.unmodifiableList(freeTrialSuccessList);
    }

    /**
     * Both license error and license fail put GetLicenseBroadcastReceiver first and
     * RedirectBroadcastReceiver second, which is the reverse of the other groups.
     */
    private static List<ComponentName> getLicenseErrorComponents() {
        if (getLicenseErrorList == null) {
            ArrayList<ComponentName> list = new ArrayList<ComponentName>();
            list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.consumer.service.GetLicenseBroadcastReceiver"));
            list.add(new ComponentName(appContext, RedirectBroadcastReceiver.class));
            getLicenseErrorList = list;
        }
        return Collections.unmodifiableList(getLicenseErrorList);
    }

    private static List<ComponentName> getLicenseFailComponents() {
        if (getLicenseFailList == null) {
            ArrayList<ComponentName> list = new ArrayList<ComponentName>();
            list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.consumer.service.GetLicenseBroadcastReceiver"));
            list.add(new ComponentName(appContext, RedirectBroadcastReceiver.class));
            getLicenseFailList = list;
        }
        return Collections.unmodifiableList(getLicenseFailList);
    }

    /**
     * The license free-trial error group has the same three entries in the same order as the
     * license free-trial success group.
     */
    private static List<ComponentName> getLicenseFreeTrialErrorComponents() {
    	if(getLicenseFreeTrialErrorList == null) {
    		ArrayList<ComponentName> list = new ArrayList<ComponentName>();
    		list.add(new ComponentName(appContext, RedirectBroadcastReceiver.class));
    		list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.consumer.service.GetLicenseBroadcastReceiver"));
    		list.add(new ComponentName(appContext, ECErrorProcessor.class));
    		getLicenseFreeTrialErrorList = list;
    	}
    	return Collections.unmodifiableList(getLicenseFreeTrialErrorList);
    }

    private static List<ComponentName> getLicenseFreeTrialSuccessComponents() {
    	if(getLicenseFreeTrialSuccessList == null)  {
    		ArrayList<ComponentName> list = new ArrayList<ComponentName>();
    		list.add(new ComponentName(appContext, RedirectBroadcastReceiver.class));
    		list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.consumer.service.GetLicenseBroadcastReceiver"));
    		list.add(new ComponentName(appContext, ECErrorProcessor.class));
    		getLicenseFreeTrialSuccessList = list;
    	}
    	return Collections.unmodifiableList(getLicenseFreeTrialSuccessList);
    }

    /**
     * The existing-account error group has only the first two entries of the existing-account
     * success group.
     */
    private static List<ComponentName> existAccountErrorComponents() {
        if (existAccountErrorList == null) {
            ArrayList<ComponentName> list = new ArrayList<ComponentName>();
            list.add(new ComponentName(appContext, RedirectBroadcastReceiver.class) );
            list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.consumer.service.GetLicenseBroadcastReceiver"));
            existAccountErrorList = list;
        }
        return Collections.unmodifiableList(existAccountErrorList);
    }

    private static List<ComponentName> existAccountSuccessComponents() {
    	if(existAccountSuccessList == null) {
    		ArrayList<ComponentName> list = new ArrayList<ComponentName>();
    		list.add(new ComponentName(appContext, RedirectBroadcastReceiver.class));
    		list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.consumer.service.GetLicenseBroadcastReceiver"));
    		list.add(new ComponentName(appContext, ECErrorProcessor.class));
    		existAccountSuccessList = list;
    	}
    	return Collections.unmodifiableList(existAccountSuccessList);
    }

    /**
     * This is the largest group, with four entries, and the only one that includes
     * MonthlyReportEventReceiver.
     */
    private static List<ComponentName> registrationSuccessComponents() {
        if (registrationSuccessList == null) {
            ArrayList<ComponentName> list = new ArrayList<ComponentName>();
            list.add(new ComponentName(appContext, RedirectBroadcastReceiver.class));
            list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.consumer.service.GetLicenseBroadcastReceiver"));
            list.add(new ComponentName(appContext, ECErrorProcessor.class));
            list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.service.MonthlyReportEventReceiver"));
            registrationSuccessList = list;
        }
        return Collections.unmodifiableList(registrationSuccessList);
    }
    
    /**
     * This has the same single entry as logCollectList but uses its own cache field.
     */
    private static List<ComponentName> sendFileComponents() {
        if(sendFileList == null) {    
            ArrayList<ComponentName> list = new ArrayList<ComponentName>();
            list.add(new ComponentName(appContext, LogCollectionReceiver.class));
            sendFileList = list;
        }
        return Collections.unmodifiableList(sendFileList);
    }
    
    /**
     * A single component, ServiceNotification4Accessibility, is referenced by class literal.
     */
    private static List<ComponentName> accessibilityComponents() {
        if(accessibilityList == null) {    
            ArrayList<ComponentName> list = new ArrayList<ComponentName>();
            list.add(new ComponentName(appContext, ServiceNotification4Accessibility.class));
            accessibilityList = list;
        }
        return Collections.unmodifiableList(accessibilityList);
    }
    
    private static List<ComponentName> stopLogCollectComponents() {
        if(stopLogCollectList == null) {    
            ArrayList<ComponentName> list = new ArrayList<ComponentName>();
            list.add(new ComponentName(appContext, LogCollectionReceiver.class));
            list.add(new ComponentName(appContext, "com.pelsavio.tmmssuite.consumer.service.LogCollectionStopReceiver"));
            stopLogCollectList = list;
        }
        return Collections.unmodifiableList(stopLogCollectList);
    }
    
    private static List<ComponentName> logCollectComponents() {
        if(logCollectList == null) {    
            ArrayList<ComponentName> list = new ArrayList<ComponentName>();
            list.add(new ComponentName(appContext, LogCollectionReceiver.class));
            logCollectList = list;
        }
        return Collections.unmodifiableList(logCollectList);
    }
}
