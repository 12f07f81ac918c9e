/*
 * Runs the inherited WifiStatusTask.checkWifiInfo when an executor runs this task.
 */
package app.billing;

import app.prilavan.WifiStatusTask;

public class NetScanTask extends WifiStatusTask<Object> implements Runnable {

	@Override
	public void run() {
		checkWifiInfo();
	}

}
