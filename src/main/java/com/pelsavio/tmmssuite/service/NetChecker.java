/*
 * Tracks connectivity for the network job service. onReceive compares the live network state with
 * NetworkCommunicationService's static flag and acts only on a change. When the network comes back
 * and JobStore holds jobs in status_waitnetwork, it enqueues a recovery intent, and the service
 * answers that intent by rerunning those jobs.
 */
package com.pelsavio.tmmssuite.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.List;

import app.util2.LogTag;

public class NetChecker extends BroadcastReceiver {
	public static final String LOG_TAG = LogTag.buildTag(NetChecker.class);
	
	@SuppressLint("MissingPermission")
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);	
		if (connectivityManager == null) return null;
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) return null;
		return networkInfo;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		boolean available = false;
		if (networkInfo != null) {
			// Both isAvailable and isConnected must hold; with no active network the result stays
			// false and nothing is logged.
			available = (networkInfo.isAvailable() && networkInfo.isConnected());
			Log.w(LOG_TAG, "Netowrk status is " + available);
		}
		return available;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "receive network status notification");
		boolean networkAvailable = isNetworkAvailable(context);
		// Only transitions are handled, so repeated notifications reporting the same state do
		// nothing.
		if (NetworkCommunicationService.getNetworkAvailable() != networkAvailable) {
			NetworkCommunicationService.setNetworkAvailable(networkAvailable);
			if (networkAvailable) {
				JobStore jobStore = JobStore.getInstance(context);
				if (jobStore != null) {
					// The database is reopened before the status query runs.
					jobStore.reopenDatabase(context);
					List<JobStore.MemoryJob> jobs = jobStore.getJobsByStatus("status_waitnetwork");
					if (jobs.size() == 0) {
						Log.d(LOG_TAG, "No waiting network jobs, return");
						return;
					}
					Log.d(LOG_TAG, "Will restart jobs waiting network");
					Intent recoveryIntent = new Intent();
					recoveryIntent.setAction("com.pelsavio.job.recovery.network");
					NetworkCommunicationService.enqueue(context.getApplicationContext(), recoveryIntent);
				}
			}
		}
	}
}
