/*
 * Runs the inherited PackageCheckTask.startCheck when an executor runs this task.
 */
package app.billing;

import app.prilavan.PackageCheckTask;

public class AppScanTask extends PackageCheckTask<String> implements Runnable {

	@Override
	public void run() {
		startCheck();
	}

}
