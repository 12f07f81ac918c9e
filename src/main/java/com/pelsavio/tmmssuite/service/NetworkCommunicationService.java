/*
 * Runs queued network jobs on the JobIntentService worker. Work arrives through enqueue.
 * onHandleWork holds a static lock, calls initialize to refresh the network flag and reopen and
 * restore the JobStore, then lets handleIntent route the action. Retry and network-recovery
 * actions rerun stored jobs by status, and two registration actions drive KDDIMarketLicenseManager
 * directly. Any other action containing the package prefix is treated as a job type for runJob,
 * which checks the job is stored, builds it, and then runs it, parks it in status_waitnetwork, or
 * deletes it and broadcasts error 1001.
 */
package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.util.List;

public class NetworkCommunicationService extends JobIntentService {
	public static final String LOG_TAG = ServiceConstants.getLogTag(NetworkCommunicationService.class);
	public LicensePreferences preferences = null;
	public AlarmManager alarmManager = null;
	public JobStore jobStore = null;
	/**
	 * Static connectivity flag shared with NetChecker; initialize overwrites it for each work
	 * item.
	 */
	private static boolean networkAvailable = false;
	private static final Object lock = new Object();

	/**
	 * Argument layout: index 0 is the Boolean retry flag and the last element is the job id. For
	 * example, {FALSE, succAction, errAction, "ab12Cd"} gives shouldRetry false and id ab12Cd. The
	 * whole array also goes to the job factory.
	 */
	private void runJob(String jobType, Object... args) {
		String jobId = (String)args[args.length - 1];
		boolean shouldRetry = (Boolean)args[0];
		Log.d(LOG_TAG, "will excute job " + jobId + " isRetry " + shouldRetry);
		// A job no longer in the store is skipped, so a removed job is not run again.
		if (!jobStore.ensureJobLoaded(jobId)) {
			Log.w(LOG_TAG, "Excute no exist job " + jobId);
			return;
		}
		NetworkJob job = null;
		// The factory depends on ServiceConfig.isEnabledByDefault; a null job is removed from the
		// store so it is not picked up again.
		if (ServiceConfig.isEnabledByDefault()) {
			job = JobFactory.createJob(this.getApplicationContext(), jobType, args);
		} else {
			job = ReflectiveJobFactory.createJobByName(jobType, args);
		}
		if (job == null) {
			Log.e(LOG_TAG, "Wrong createJob Context!");
			jobStore.removeJob(jobId);
			return;
		}
		
		jobStore.containsJob(jobId);
		
		if (!NetChecker.isNetworkAvailable(this.getApplicationContext())) {
			Log.w(LOG_TAG, "Network is unavailable when excuting job " + jobId);
			// With retry set, the job waits in status_waitnetwork until NetChecker enqueues the
			// recovery action. Otherwise it is deleted, and if it names an errorAction, error 1001
			// is sent to its components.
			if (shouldRetry) {
				Log.d(LOG_TAG, "Will excute job after network available for " + jobId);
				jobStore.updateJobStatus(jobId, "status_waitnetwork");
			} else {
				Log.w(LOG_TAG, "No retry for job " + jobId + "will delete it");
				jobStore.removeJob(jobId);
				String errorAction = job.errorAction;
				Log.d(LOG_TAG, "job's errorAction is " + errorAction);
				if (errorAction != null) {
					sendErrorBroadcast(1001, errorAction, job.errorComponents, this.getApplicationContext());
				}
			}
			return;
		}
		// The status is marked running before run() is called, and the job gets this service
		// attached first.
		jobStore.updateJobStatus(jobId, "status_run");
		job.setService(this);
		job.run();
	}

	public static boolean getNetworkAvailable() {
		return NetworkCommunicationService.networkAvailable;
	}

	/**
	 * Called at the start of every work item, so jobStore is assigned before handleIntent uses it.
	 */
	private void initialize() {
		Context context = this.getApplicationContext();
		NetworkCommunicationService.networkAvailable = NetChecker.isNetworkAvailable(context);
		this.jobStore = JobStore.getInstance(context);
		jobStore.reopenDatabase(context);
		jobStore.restoreJobs();
	}
	
	private void handleIntent(final Intent intent) {
		if (intent == null) {
			Log.w(LOG_TAG, "Network service receive null intent when restart!");
			return ;
		}
		Context context = this.getApplicationContext();
		String action = intent.getAction();
		Log.d(LOG_TAG, "Handling intent for action " + action);
		if (action == null) {
			return ;
		} else if (action.equals("com.pelsavio.job.retry")) {
			// Holding the store's monitor while iterating keeps other code that locks the same
			// JobStore out during the reruns.
			synchronized(jobStore) {
				List<JobStore.MemoryJob> jobs = jobStore.getJobsByStatus("status_waitretry");
				for (JobStore.MemoryJob job : jobs) {
					Object[] jobArgs = job.arguments.arguments;
					runJob(job.jobType, jobArgs);
				}
			}
		} else if (action.equals("com.pelsavio.job.recovery.network")) {
			synchronized(jobStore) {
				List<JobStore.MemoryJob> jobs = jobStore.getJobsByStatus("status_waitnetwork");
				for (JobStore.MemoryJob job : jobs) {
					Object[] jobArgs = job.arguments.arguments;
					runJob(job.jobType, jobArgs);
				}
			}
		} else {
			// These specific actions must stay ahead of the contains("com.pelsavio") catch-all,
			// or they would be passed to runJob.
			if (action.equals("com.pelsavio.tmmssuite.start.RegistrationRobinRequest")	) {
				// The job id comes from the last element of the serialized arguments, and a
				// handler for that id goes to the license manager instead of through runJob.
				NetworkJobManager.JobArguments arguments = (NetworkJobManager.JobArguments)intent.getExtras().getSerializable("job_run");
				Object[] jobArgs = arguments.arguments;
				String jobId = (String)jobArgs[jobArgs.length - 1];
				RegistrationRobinHandler callback = new RegistrationRobinHandler(jobId);

				KDDIMarketLicenseManager lm;

				lm = new KDDIMarketLicenseManager(callback);
				lm.startAndJoin();
			} else if (action.equals("com.pelsavio.tmmssuite.start.GetLicenseRobinRequest")) {
				NetworkJobManager.JobArguments arguments = (NetworkJobManager.JobArguments)intent.getExtras().getSerializable("job_run");
				Object[] args = arguments.arguments;
				String jobId = (String)args[args.length - 1];

				GetLicenseRobinResultHandler errorHandler = new GetLicenseRobinResultHandler(jobId);
				KDDIMarketLicenseManager lm = new KDDIMarketLicenseManager(errorHandler);
				lm.startAndJoin();
			} else if (action.equals("com.pelsavio.tmmssuite.reschedule.retry.jobs.on.boot")) {
				// Uses the AlarmManager fetched in onCreate.
				jobStore.scheduleRetryIfNeeded(alarmManager, context);
			} else if (action.contains("com.pelsavio")) {
				// Here the action string itself serves as the job type given to runJob, with
				// arguments from the job_run extra.
				NetworkJobManager.JobArguments arguments = (NetworkJobManager.JobArguments)intent.getExtras().getSerializable("job_run");
				runJob(action, arguments.arguments);
			} else {
				Log.e(LOG_TAG, "undefined Intent!!");
			}
		}
		return ;
	}

	public static synchronized void enqueue(Context context, Intent work) {
		Log.d(LOG_TAG, "Network Service receive intent " + work);
		// JobIntentService needs one fixed job id per service class; 10001 is used for all work
		// here.
		enqueueWork(context, NetworkCommunicationService.class, 10001, work);
	}
	
	public static void sendResultBroadcast(JobResult<?> jobResult, String action, List<ComponentName> list, Context context) {
		Log.d(LOG_TAG, "send broadcast job result for " + action + " by receiver foreground intent");
		// A null list sends nothing. Otherwise each component gets its own explicit broadcast,
		// tagged with the package name as a category and carrying the result under job_result.
		if (list != null) {
			for (ComponentName componentName: list) {
				Intent intent = new Intent(action);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(context.getPackageName());
				intent.setComponent(componentName);
				intent.putExtra("job_result", jobResult);
				context.sendBroadcast(intent);
			}
		}
	}
	
	public static void sendErrorBroadcast(int errno, String action, List<ComponentName> list, Context context) {
		// The error number goes into JobResult.result, for example 1001 from runJob when the
		// network is down.
		JobResult<Object> jobResult = new JobResult<Object>();
		jobResult.result = errno;
		Log.w(LOG_TAG, "send error " + errno + " to action " + action);
		sendResultBroadcast(jobResult, action, list, context);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "Network Service onCreate");
		ServiceConstants.loadResourceStrings(this.getApplicationContext());
		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		preferences = LicensePreferences.getInstance(this.getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy");
	}

	public static void setNetworkAvailable(Boolean networkAvailable) {
		NetworkCommunicationService.networkAvailable = networkAvailable;
	}

	@Override
	protected void onHandleWork(@NonNull Intent work) {
		// The static lock serialises work items across service instances, and initialize must come
		// before handleIntent.
		synchronized(lock) {
			Log.d(LOG_TAG, "job started for intent " + work);
			initialize();
			handleIntent(work);
		}
		Log.d(LOG_TAG, "job finished for intent " + work);
	}

	@Override
	public boolean onStopCurrentWork() {
		Log.d(LOG_TAG, "Job stopped");
		// Returning false tells JobIntentService not to reschedule interrupted work.
		return false;
	}
}
