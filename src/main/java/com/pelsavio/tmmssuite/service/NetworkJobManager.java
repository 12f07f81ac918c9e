/*
 * Creates network jobs and answers license state queries. Each request builds a JobArguments array
 * with a Boolean retry flag first and the job id last. startJob then stores the job as
 * status_initial in JobStore and enqueues an intent named after the job type to
 * NetworkCommunicationService. License queries read LicensePreferences under its monitor. The
 * context, store, preferences and retry delay are static and shared by all callers, and
 * getInstance sets them up, so it must run before the instance methods.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;

import constraints.GlobalConstraints;

import java.io.Serializable;
import java.util.Random;

public class NetworkJobManager {
	public static final String LOG_TAG = ServiceConstants.getLogTag(NetworkJobManager.class);

	private static NetworkJobManager instance = null;
	private static Context context = null;
	private static JobStore jobStore = null;
	private static LicensePreferences preferences = null;

	/**
	 * Current backoff in milliseconds; 0 means no retry has been counted yet.
	 */
	private static long retryDelay = 0;
	private static boolean needReschedule = false;

	public static class JobArguments implements Serializable {

		private static final long serialVersionUID = -3463773357121802853L;
		/**
		 * Serialized into the job_run extra, in the layout that NetworkCommunicationService.runJob
		 * reads.
		 */
		public Object[] arguments;
	}

	/**
	 * Builds a 6-character id with each character drawn from the 62 letters and digits, so there
	 * are 62^6 (about 5.7e10) possible ids; the JobStore is not consulted.
	 */
	public static String generateJobId() {
		Random random = new Random();
		StringBuilder sb = new StringBuilder(6);
		for (int i = 0; i < 6; i++)
			sb.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random
					.nextInt(62)));
		return sb.toString();
	}

	/**
	 * The backoff doubles from 30000 ms up to a 1800000 ms cap: 30000, 60000, 120000, 240000,
	 * 480000, 960000, then min(1920000, 1800000) = 1800000 from then on. This method and
	 * resetRetryDelay lock the same LOG_TAG string.
	 */
	public static long nextRetryDelay() {
		synchronized (LOG_TAG) {
			if (retryDelay == 0) {
				retryDelay = 30000L;
			} else {
				retryDelay = Math.min(retryDelay * 2,
						1800000L);
			}
			return retryDelay;
		}
	}

	/**
	 * The store and preferences are fetched only on the first call, but the static context is
	 * replaced on every call with the caller's.
	 */
	public synchronized static NetworkJobManager getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkJobManager();
			NetworkJobManager.jobStore = JobStore.getInstance(context);
			NetworkJobManager.preferences = LicensePreferences
					.getInstance(context);
		}
		NetworkJobManager.context = context;
		return instance;
	}

	public static void resetRetryDelay() {
		synchronized (LOG_TAG) {
			retryDelay = 0;
		}
	}

	public void saveAccount(String account, String autologin, String cookie) {
		synchronized (preferences) {
			preferences.setUid(account);
			preferences.setLocale(autologin);
			preferences.setModel(cookie);
		}
	}

	public boolean hasLicense() {
		synchronized (preferences) {
			return preferences.isEosKey();
		}
	}

	/* To determine if the license needs to be refreshed */
	public boolean needsLicenseRefresh() {
		synchronized (preferences) {
			// Nesting synchronized on preferences works because Java monitors are reentrant. The
			// result needs hasAccount, a finished registration, and an original account that
			// AccountEmailMatcher does not match against ServiceConstants.titleString.
			return hasAccount()
					&& preferences.isFinishRegister()
					&& !AccountEmailMatcher.isTmmsAccount(
					preferences.getOriginalAccount(),
					ServiceConstants.titleString);
		}
	}

	public boolean hasAccount() {
		synchronized (preferences) {
			// True only when LicenseManager reports the license inactive and the stored auth key
			// is non-empty.
			return (!LicenseManager.isLicenseActive(GlobalConstraints.getContext()))
					&& !preferences.getAuthKey().equals("");
		}
	}
	public boolean isEnabled() {
		return false;
	}

	/**
	 * Starts the au Market (SmartPass) registration of this device.
	 */
	public String register() {
		return registerAuMarket();
	}

	/**
	 * A registration has finished, so the license state on the device is settled.
	 */
	public boolean isLicenseReady() {
		synchronized (preferences) {
			return preferences.isFinishRegister();
		}
	}

	/**
	 * A service grants the license (isLicenseActive is true while none does).
	 */
	public boolean isActivated() {
		return !LicenseManager.isLicenseActive(context);
	}

	/**
	 * Marks that the license schedules must be armed again (after an update).
	 */
	public void setNeedReschedule(boolean value) {
		needReschedule = value;
	}

	public void startJob(JobArguments args, String jobType, String jobId) {
		Intent intent = new Intent(jobType);
		intent.putExtra("job_run", args);
		jobStore.reopenDatabase(context);
		// For types in ServiceConstants.stringSet, the store filters jobs of that type before the
		// new one is added. The job is recorded before the intent is enqueued because runJob skips
		// any id that ensureJobLoaded cannot find.
		if (ServiceConstants.stringSet.contains(jobType)) {
			jobStore.filterJobsByType(jobType);
		}
		jobStore.addJob(jobId, jobType, "status_initial", args);
		NetworkCommunicationService.enqueue(context, intent);
	}

	public void setAutoUpdate(boolean value) {
		synchronized (preferences) {
			preferences.setFinishRegister(value);
		}
	}

	public String registerFreeTrial() {
		String jobId = ServiceConfig.getKddiRegTrialJobId();
		Log.d(LOG_TAG, "Register au free trial Job ID: " + jobId);
		JobArguments args = new JobArguments();
		// The retry flag is false, then come the success and error action names, with the job id
		// last.
		args.arguments = new Object[]{Boolean.FALSE, "com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.succ", "com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.erro", jobId};
		startJob(args, "com.pelsavio.tmmssuite.start.FreeTrialRegistrationRequest", jobId);
		return jobId;
	}

	public String getFreeTrialLicense() {
		String jobId = ServiceConfig.getKddiRegTrialSeatJobId();
		Log.d(LOG_TAG, "get au free trial license Job ID: " + jobId);
		JobArguments args = new JobArguments();
		args.arguments = new Object[]{Boolean.FALSE, "com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.succ", "com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.erro", jobId};
		startJob(args, "com.pelsavio.tmmssuite.start.GetLicenseFreeTrialRequest", jobId);
		return jobId;
	}

	public String registerAuMarket() {
		String jobId = ServiceConfig.getRegisterMarketJobId();
		Log.d(LOG_TAG, "Register au Market Job ID: " + jobId);
		JobArguments args = new JobArguments();
		// Holds only the retry flag and the id; NetworkCommunicationService handles this action
		// directly rather than through runJob.
		args.arguments = new Object[]{Boolean.FALSE, jobId};
		startJob(args, "com.pelsavio.tmmssuite.start.RegistrationRobinRequest", jobId);
		return jobId;
	}

	public String getLicense() {
		String jobId = generateJobId();
		Log.d(LOG_TAG, "get License job id is " + jobId);
		JobArguments args = new JobArguments();

		LicenseAdapter4KDDI.KDDIServices services = LicenseManager.getServices(context);
		String action;

		// The service type picks the action and the shape of the arguments. With neither
		// FREE_TRIAL nor SMART_PASS, no job is stored and an empty string is returned instead of
		// an id.
		if (services == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL) {
			Log.d(LOG_TAG, "Get License for Free Trial, job id is " + jobId);
			args.arguments = new Object[]{Boolean.FALSE, "com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.succ", "com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.erro", jobId};
			action = "com.pelsavio.tmmssuite.start.GetLicenseFreeTrialRequest";
		} else if (services == LicenseAdapter4KDDI.KDDIServices.SMART_PASS) {
			Log.d(LOG_TAG, "Get License for Smart Pass, job id is " + jobId);
			args.arguments = new Object[]{Boolean.FALSE, jobId};
			action = "com.pelsavio.tmmssuite.start.GetLicenseRobinRequest";
		} else {
			Log.e(LOG_TAG, "Cannot start get license because TMMS is not authorized by any KDDI service");
			return "";
		}

		startJob(args, action, jobId);

		return jobId;
	}
}
