/*
 * Builds a job for an action string: the two free-trial actions need at least four arguments to
 * make a `TrialSeatJob`. Any other action goes to `ReflectiveJobFactory`.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;

import app.kddi.TrialSeatJob;

public class JobFactory {
	public static NetworkJob createJob(Context context, String action, Object... arguments) {
	if (action.equals("com.pelsavio.tmmssuite.start.FreeTrialRegistrationRequest") ||
			action.equals("com.pelsavio.tmmssuite.start.GetLicenseFreeTrialRequest") ) {
		// Too few arguments gives null instead of a job.
		if (arguments.length < 4)
			return null;
		return new TrialSeatJob(context,
				(Boolean)arguments[0], (String)arguments[1], (String)arguments[2], (String)arguments[3]);
	} else
		return ReflectiveJobFactory.createJobByName(action, arguments);
	}
}
