/*
 * Turns the outcome of a market license request into app state and broadcasts. A need-login result
 * deactivates the license and broadcasts failure; a failure keeps the license but sends error
 * broadcasts; a success sends success broadcasts and refreshes user properties. Each path removes
 * the job given at construction from JobStore, and each ends by clearing the running flag that
 * ECScheduler.handleLicenseCheck sets.
 */
package com.pelsavio.tmmssuite.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import app.analytics.AppStateHolder;
import app.analytics.UserPropertyBuilder;

public class GetLicenseRobinResultHandler implements KDDIMarketLicenseManager.MarketLicenseCallback {
   public static final String TAG = "TMMS." + GetLicenseRobinResultHandler.class.getSimpleName();
   private Context context;
   private AppPreferences licenseStorage;
   private String jobId;

   public GetLicenseRobinResultHandler(String jobId) {
      this.context = BaseApplication.getInstance();
      this.jobId = jobId;
      this.licenseStorage = AppPreferences.getInstance(BaseApplication.getInstance());
   }

   private void clearCheckState() {
      this.licenseStorage.resetEcState();
   }

   /**
    * refreshLicenseState is called with false before the job is removed and the failure receivers
    * are notified.
    */
   private void applyLicenseDeactivation() {
      LicenseManager.refreshLicenseState(this.context, false);
      this.clearJob();
      this.broadcastFailure();
   }

   private void clearJob() {
      JobStore.getInstance(this.context).removeJob(this.jobId);
   }

   /**
    * One explicit broadcast goes to each component resolved for the error action; errorData is
    * attached as an Intent extra even when null.
    */
   private void broadcastErrorResult(int errorCode, Intent errorData) {
      for (ComponentName component : IntentComponentResolver.getComponentsForAction("com.pelsavio.tmmssuite.GetLicenseRobin.erro")) {
         Intent errorBroadcast = new Intent("com.pelsavio.tmmssuite.GetLicenseRobin.erro");
         errorBroadcast.setComponent(component);
         errorBroadcast.putExtra("robin_result_code", errorCode);
         errorBroadcast.putExtra("robin_extra_error_code", errorData);
         errorBroadcast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         BaseApplication.getInstance().sendBroadcast(errorBroadcast);
      }

   }

   private void broadcastFailure() {
      for (ComponentName component : IntentComponentResolver.getComponentsForAction("com.pelsavio.tmmssuite.GetLicenseRobin.fail")) {
         Intent failureBroadcast = new Intent("com.pelsavio.tmmssuite.GetLicenseRobin.fail");
         failureBroadcast.setComponent(component);
         failureBroadcast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         this.context.sendBroadcast(failureBroadcast);
      }

   }

   /**
    * The success broadcast goes only to RedirectBroadcastReceiver, named by class, unlike the
    * failure and error broadcasts, which go to each resolved component.
    */
   private void broadcastSuccess() {
      Intent successBroadcast = new Intent("com.pelsavio.tmmssuite.GetLicenseRobin.succ");
      successBroadcast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      successBroadcast.setClass(this.context.getApplicationContext(), RedirectBroadcastReceiver.class);
      this.context.sendBroadcast(successBroadcast);
   }

   @Override
   public void onNeedLogin() {
      Log.i(TAG, "onECFailed() - User does not pay for KDDI Smart Pass");
      // The check state is reset before the license is deactivated and before the analytics state
      // is reset.
      this.clearCheckState();
      this.applyLicenseDeactivation();
      AppStateHolder.instance.reset();
      this.licenseStorage.setAuspassScheduleEcRunning(false);
   }

   @Override
   public void onFailure(int errorCode, Intent errorData) {
      this.clearCheckState();
      BaseApplication context = BaseApplication.getInstance();
      if (errorData != null) {
         FireBaseTracker.getInstance(context).logRobinAuthFailed(context, errorData, false);
      } else {
         Log.e(TAG, "No extra error info");
      }

      // Error code -3 also clears the stored auth token before the shared error handling.
      if (errorCode == -3) {
         Log.i(TAG, "ID token cannot be refreshed, clear it and ask login");
         LolaManager.clearAuthToken();
      }

      ECErrorFlows action = this.handleError(errorCode, errorData);
      Log.d(TAG, "onECError(), flowId = " + action + ", errorCode = " + errorCode);
      this.licenseStorage.setAuspassScheduleEcRunning(false);
   }

   @Override
   public void onSuccess() {
      Log.d(TAG, "onECSuccess()");
      this.broadcastSuccess();
      ECErrorProcessor.sendSuccessBroadcast(this.jobId);
      this.clearJob();
      UserPropertyBuilder.trackUserProperties(BaseApplication.getInstance());
      AppStateHolder.instance.reset();
      this.licenseStorage.setAuspassScheduleEcRunning(false);
   }

   /**
    * Always returns KeepLicense here; subclasses can override this to choose another flow. It
    * removes the job and sends both the ECErrorProcessor and the robin error broadcasts.
    */
   protected ECErrorFlows handleError(int errorCode, Intent errorData) {
      ECErrorFlows ret = null;
      Log.d(TAG, "onECError() - Keep current license status.");
      ret = ECErrorFlows.KeepLicense;
      this.clearJob();
      ECErrorProcessor.sendErrorBroadcast(this.jobId);
      this.broadcastErrorResult(errorCode, errorData);
      return ret;
   }

   public enum ECErrorFlows {
      Deactivate,
      KeepLicense;

      private ECErrorFlows() {
      }
   }
}
