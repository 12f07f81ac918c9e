package com.pelsavio.tmmssuite.wtp.browseroper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import app.util.PackageListHelper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import accessibility.AccessibilityEventHandler;

public class WTPService extends AccessibilityService {
  private static final String TAG = "WTPService";
  private static final List<Class> childClasses = new ArrayList<>();
  private static AccessibilityService serviceInstance = null;

  private List<AccessibilityEventHandler> operations = new ArrayList<>();
  private ExecutorService executor;
  private List<String> packageNames = new ArrayList<>();
  private final boolean childrenEnabled = false;

  private long lastCleanupTime = -1L;

  public WTPService() {
  }

  /**
   * Every accepting handler of one event gets the same Bundle instance, which accepts() may
   * already have filled. The copy belongs to the worker task, and dispatchToChild recycles it
   * after handle() returns.
   */
  private void dispatchEvent(AccessibilityEventHandler operation, AccessibilityEvent event, long handlerType, Bundle dataBundle) {
    // Copy the event so the handler can process it on the worker thread
    AccessibilityEvent eventClone = AccessibilityEvent.obtain(event);
    executor.execute(() -> dispatchToChild(operation, eventClone, handlerType, dataBundle));
  }

  public static int getEventMask() {
    return 64;
  } 

  /**
   * Returns true only when the global accessibility switch is 1 and the colon-separated
   * enabled-services list contains "package/canonical class name", compared ignoring case. A null
   * context or a missing setting gives false.
   */
  public static boolean isServiceEnabled(Context context) {
    if (context == null) {
      return false;
    }

    String expectedPackageName = context.getPackageName();
    String expectedClassName = WTPService.class.getCanonicalName();
    String expectedComponentName = expectedPackageName + "/" + expectedClassName;

    int accessibilityEnabled = 0;
    try {
      accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
      new StringBuilder().append("accessibilityEnabled = ").append(accessibilityEnabled);
    } catch (Settings.SettingNotFoundException e) {
      Log.w(TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
    }

    TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(':');
    if (accessibilityEnabled == 1) {
      String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      if (settingValue != null) {
        simpleStringSplitter.setString(settingValue);
        while (simpleStringSplitter.hasNext()) {
          String accessibilityService = simpleStringSplitter.next();
          new StringBuilder().append("-------------- > accessibilityService :: ").append(accessibilityService).append(" ").append(expectedComponentName);
          if (accessibilityService.equalsIgnoreCase(expectedComponentName)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Same check as isServiceEnabled, but it logs on a match and has no null guard, so context must
   * be non-null.
   */
  public static boolean isServiceEnabledWithLog(Context context) {
    String expectedPackageName = context.getPackageName();
    String expectedClassName = WTPService.class.getCanonicalName();
    String expectedComponentName = expectedPackageName + "/" + expectedClassName;

    int accessibilityEnabled = 0;
    try {
      accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
      new StringBuilder().append("accessibilityEnabled = ").append(accessibilityEnabled);
    } catch (Settings.SettingNotFoundException e) {
      Log.w(TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
    }

    TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(':');
    if (accessibilityEnabled == 1) {
      String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      if (settingValue != null) {
        simpleStringSplitter.setString(settingValue);
        while (simpleStringSplitter.hasNext()) {
          String accessibilityService = simpleStringSplitter.next();
          new StringBuilder().append("-------------- > accessibilityService :: ").append(accessibilityService).append(" ").append(expectedComponentName);
          if (accessibilityService.equalsIgnoreCase(expectedComponentName)) {
            Log.i(TAG, "We've found the correct setting - accessibility is switched on!");
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * An exception from one handler is printed and stays inside this task, so tasks queued for other
   * handlers still run.
   */
  private static void dispatchToChild(AccessibilityEventHandler operation, AccessibilityEvent event, long type, Bundle data) {
    try {
      operation.onAccessibilityEvent(event, type, data);
      event.recycle();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only classes registered before onServiceConnected get a handler. Each one needs a constructor
   * taking (AccessibilityService, AccessibilityServiceInfo) and must implement
   * AccessibilityEventHandler.
   */
  public static synchronized void registerAccessibilityService(Class childClass) {
    childClasses.add(childClass);
  }

  private void sendShowNotificationBroadcast(Context context) {
    Intent intent = new Intent("com.pelsavio.tmmssuite.ShowAccessibilityNotification");
    intent.setPackage(context.getPackageName());
    intent.putExtra("key.broadcast.sender.pid", Process.myPid());
    context.sendBroadcast(intent);
  }

  /**
   * All handlers get the same serviceInfo, so each constructor can add settings such as
   * packageNames before setServiceInfo applies them. If construction fails, the class is logged
   * and skipped, and the remaining classes are still created.
   */
  public void createChildOperation(Class operationClass, AccessibilityServiceInfo serviceInfo) {
    try {
      Constructor constructor = operationClass.getDeclaredConstructor(AccessibilityService.class, AccessibilityServiceInfo.class);
      AccessibilityEventHandler operation = (AccessibilityEventHandler)constructor.newInstance(this, serviceInfo);
      this.operations.add(operation);
    } catch (Exception e) {
      Log.e(TAG, "create child error: " + operationClass);
      e.printStackTrace();
    }
  }

  /**
   * Built from a Set, so duplicate names appear once.
   */
  public String[] getPackageNames() {
    Set<String> removeBlacklist = PackageListHelper.filterPackageNames(this.packageNames);
    return removeBlacklist.toArray(new String[0]);
  }

  /**
   * Appends to the names already held instead of replacing them, then writes the filtered set back
   * into ssi. If ssi or its packageNames is null, nothing changes.
   */
  public void applyPackageNames(AccessibilityServiceInfo ssi) {
    if (ssi == null) {
      return;
    }
    String[] packageNames = ssi.packageNames;
    if (packageNames == null) return;
    this.packageNames.addAll(Arrays.asList(packageNames));
    Set<String> removeBlacklist = PackageListHelper.filterPackageNames(this.packageNames);
    ssi.packageNames = removeBlacklist.toArray(new String[0]);
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
    if (event == null) {
      return;
    }

    // Covers events that arrive before onServiceConnected has set the instance.
    if (serviceInstance == null) {
      serviceInstance = this;
    }

    // Events without a package name are not passed to any handler.
    if (operations != null && !TextUtils.isEmpty(event.getPackageName())) {
      long now = System.currentTimeMillis();
      // 1000 * 60 * 60 * 24 = 86,400,000 ms, i.e. one day. Only the timestamp is updated here.
      if (now - lastCleanupTime > 1000 * 60 * 60 * 24) {
        lastCleanupTime = System.currentTimeMillis();
      }

      Bundle dataBundle = new Bundle();
      for (AccessibilityEventHandler operation : operations) {
        if (operation.shouldHandleEvent(event, dataBundle)) {
          dispatchEvent(operation, event, operation.getCapabilityFlags(), dataBundle);
        }
      }
    }
  }

  @Override
  public void onInterrupt() {}

  @Override
  protected void onServiceConnected() {
    super.onServiceConnected();
    Log.i(TAG, "onServiceConnected");
    
    AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
    for (Class operationClass : childClasses) {
      createChildOperation(operationClass, serviceInfo);
    }
    
    if(serviceInfo.packageNames != null){
      // Replaces any previously held names with the filtered list gathered from the handlers.
      Set<String> removeBlacklist = PackageListHelper.filterPackageNames(Arrays.asList(serviceInfo.packageNames));
      packageNames = new ArrayList<>(removeBlacklist); 
    } 

    try {
      setServiceInfo(serviceInfo);
    } catch (Exception e) {
      Log.e(TAG, "setServiceInfo error");
      e.printStackTrace();
    }
    
    // Up to three handler tasks run at once, so there is no ordering between handlers or between
    // events.
    executor = Executors.newFixedThreadPool(3);
    sendShowNotificationBroadcast(getApplicationContext());
    
    if (serviceInstance == null) {
      serviceInstance = this;
    }
  }
  
  @Override
  public void onDestroy() {
    Log.i(TAG, "onDestroy");
    sendShowNotificationBroadcast(getApplicationContext());
    
    List<AccessibilityEventHandler> ops = operations;
    if (ops != null) {
      Iterator<AccessibilityEventHandler> opsIterator = operations.iterator();
      while (opsIterator.hasNext()) {
        AccessibilityEventHandler operation = opsIterator.next();
        operation.onDestroy();
      }
      operations.clear();
      // onAccessibilityEvent checks for null, so events after destruction are ignored.
      operations = null;
    }
    
    ExecutorService executor = this.executor;
    if (executor != null) {
      try {
        // Interrupts running handler tasks and drops queued events.
        executor.shutdownNow();
      } catch (Exception e) {
        e.printStackTrace();
      }
      this.executor = null;
    }
    
    serviceInstance = null;
  }
}
