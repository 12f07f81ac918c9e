/*
 * Holds one static `ReentrantLock` shared by every instance, so all jobs using any `JobLock` run
 * one at a time. `unlock` only logs exceptions, for example when the thread does not hold the
 * lock.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class JobLock implements HttpJob.JobLocker {
	public final static String logTag = ServiceConstants.getLogTag(JobLock.class);
	
	private static final ReentrantLock jobLock = new ReentrantLock();

	public JobLock() {}

	@Override
	public void lock() {
		jobLock.lock();
	}

	@Override
	public void unlock() {
		try {
		jobLock.unlock();
		} catch (Exception e) {
			Log.w(logTag, "Exception happens during unlock job lock");
		}
	}
}
