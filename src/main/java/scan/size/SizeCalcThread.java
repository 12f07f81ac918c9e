/*
 * Runs a FolderSizer over one path and counts down the optional latch when it finishes, so a
 * caller can await several instances and then read getSize.
 */
package scan.size;

import java.util.concurrent.CountDownLatch;

public class SizeCalcThread extends Thread {

	private String path = "";
	private long   size = 0;
	private CountDownLatch latch;
	private FolderSizer calculator = null;
	
	public SizeCalcThread(String path, String skipSubfolder, CountDownLatch latch) {
		this.path = path;
		this.latch = latch;
		calculator = new FolderSizer(skipSubfolder);
	}
	
	public void cancel() {
		calculator.cancel();
	}
	
	public long getSize() {
		return size;
	}
	
	@Override
	public void run() {
		this.size = calculator.calculateSize(path);

		if (latch != null) {
			latch.countDown();
		}
	}
	
	@Override
	public void start() {
		// Wraps this object in a new Thread, so run executes on that thread while this Thread
		// object itself is never started.
		new Thread(this).start();
	}
	
}
