/*
 * Estimates the bytes to scan, then walks a SizeNode tree while tracking progress. onReady runs
 * the pool, state machine and scan host setup actions in that order, each of which must leave its
 * object in the store; a missing object sets the Error state. A launcher thread then stores the
 * host's size as the total and scans with the completion action. Entries carrying a file go to a
 * copy of the state machine, whose "completion" action accumulates them; entries without a file
 * only add their step. Message 1 follows each entry and message 2 follows the whole scan.
 */
package scan.size;

import android.content.pm.PackageInfo;
import android.os.Looper;

import action.Action;
import action.ActionData;
import action.ActionExecutor;
import action.ActionKey;

import actions.StateMachine;

import app.match.StringMatcher;
import app.scan.context.ScanContext;
import app.task.ComponentBase;
import app.task.Task;

import app.task.Task.State;
import com.pelsavio.tmmssuite.core.sys.Log;

import java.io.File;

public class SizeScanTask extends Task {

	/**
	 * Holds a RunningCheck, which is installed as the state machine's listener and matches only
	 * while this task is Running.
	 */
	public static final ActionKey<StringMatcher> checkStopKey =
			new ActionKey<StringMatcher>("KeyCheckStop");
	public static final ActionKey<ActionExecutor> actionPoolKey =
			new ActionKey<ActionExecutor>("KeyActionPool");
	public static final ActionKey<StateMachine> scanMachineKey =
			new ActionKey<StateMachine>("KeyScanMachine");
	public static final ActionKey<SizeNode> scanHostKey =
			new ActionKey<SizeNode>("KeyScanHost");

	
	/**
	 * Both byte counters default to 0 until prepareTotal and the callbacks set them.
	 */
	public static final ActionKey<Long> fileSizeTotalKey =
			new ActionKey<Long>("KeyFileSizeTotal", (long)0);
	public static final ActionKey<Long> fileSizeScannedKey =
			new ActionKey<Long>("KeyFileSizeScanned", (long)0);
	
	public static final ActionKey<Action> scanMachineSetupKey =
			new ActionKey<Action>("KeyScanMachineSetupAction");
	public static final ActionKey<Action> scanHostSetupKey =
			new ActionKey<Action>("KeyScanHostSetupAction");
	public static final ActionKey<Action> actionPoolSetupKey =
			new ActionKey<Action>("KeyActionPoolSetupAction");

	Thread launcherThread;
	private SizeNode scanHost;
	Action completionAction;

	protected void recordFile(ActionData d) {
		
		if (d == null) {
			return;
		}
		
		File f = d.get(ScanContext.FILE_KEY);
		if (f != null) {
		  @SuppressWarnings("unused")
		  String p = f.getAbsolutePath();
		}
		
		ScanContext ctx = d.get(ScanContext.TARGET_OBJECT_KEY);
		if (ctx != null) {
			ctx.recycle();
		}
	}

	/**
	 * Synchronized with accumulate so that concurrent callers cannot interleave the read-add-write
	 * of the scanned total. Progress is acc*100/total in float: total 200 and acc 50 give 25.0; a
	 * total of 0 gives Infinity or NaN rather than an exception.
	 */
	protected synchronized void addProgress(long step) {
		long acc = store.get(fileSizeScannedKey);
		long total = store.get(fileSizeTotalKey);
		
		acc += step;
		store.put(fileSizeScannedKey, acc);
		store.put(progressKey, (float)acc * 100 / total);
	}
	
	protected synchronized void accumulate(ActionData d) {
		File f = d.get(ScanContext.FILE_KEY);
		long acc = store.get(fileSizeScannedKey);
		long total = store.get(fileSizeTotalKey);
		long step = d.get(ScanContext.FILE_STEP_KEY);
		
		// A zero step with a file falls back to the file length; StorageSizeNode sets a step for
		// each file, which may be rounded up to whole blocks.
		if (f != null && step == 0) {
			step = f.length();
		}

		acc += step;
		store.put (fileSizeScannedKey, acc);
		// Keeps the most recent file, and the package when present, in the store.
		store.put(ScanContext.FILE_KEY, f);
		
		PackageInfo pinfo;
		pinfo = d.get(ScanContext.PACKAGE_INFO_KEY);
		if (pinfo != null) {
			store.put(ScanContext.PACKAGE_INFO_KEY, pinfo);
		}
		
		float progress = (float)acc * 100 / total;
		store.put(progressKey, progress);
	}
	
	class RunningCheck extends StringMatcher {
		@Override
		public boolean matches(String key, String value) {
			return getState() == State.Running;
		}
	}

	@Override
	protected void onCancelled() {
		if (scanHost != null) {
			scanHost.cancel();
		}
		super.onCancelled();
	}

	@Override
	protected void onDone() {
		super.onDone ();
		launcherThread = null;
	}

	@Override
	protected void onReady() {
	    
		Log.info("Cores = " + Runtime.getRuntime().availableProcessors());
		
		runAction (actionPoolSetupKey);
		final ActionExecutor pool = store.get (actionPoolKey);
		
		if (pool == null) {
		  store.put(ComponentBase.lastErrorKey, "ErrorNullActionPool"); 
		  setState (State.Error);
		  return;
		}
		
		store.put(looperKey, Looper.myLooper());
		store.put(checkStopKey, new RunningCheck());
		store.put(selfKey, this);

		runAction (scanMachineSetupKey);
		StateMachine s = store.get (scanMachineKey);
		if (s == null) {
			store.put(ComponentBase.lastErrorKey, "ErrorNullScanMachine");
			setState (State.Error);
			return;
		}
		// This is the accumulating action that the state machine copies use once a file is
		// handled.
		s.putAction("completion", new CompletionAction());
		s.setListener (store.get (checkStopKey));
		pool.start();

		runAction (scanHostSetupKey);
		// The pool was already started, so it is shut down here; the earlier failures return
		// before pool.start.
		if (store.get(scanHostKey) == null) {
			store.put(ComponentBase.lastErrorKey, "ErrorNullScanHost");
			pool.shutdown();
			setState (State.Error);
			return;
		}
		
		launcherThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.info("Begin scan task launcher");
				// The launcher scans only if the state is Running when it begins; otherwise it
				// just shuts the pool down.
				if (getState() == State.Running) {

					prepareTotal();
					// scanHost is assigned only here, so onCancelled cannot cancel the host before
					// the scan begins.
					scanHost = store.get (scanHostKey);
					scanHost.scan (getCompletionAction());

					Log.info ("End scan task launcher");

					pool.shutdown();
					SizeScanTask.this.sendMessage(2);
				} else {
					Log.info ("Scan task launcher failed due to wrong State:" + getState().toString());
					pool.shutdown();
				}
			}
		});
		
		super.onReady();
		launcherThread.start();
	}

	/* Protected: implementing common action flow and callbacks */

	protected Action getCompletionAction() {
		// Created once and reused; it captures the state machine stored at the first call.
		if (completionAction == null) {
			final StateMachine scanMachine = store.get (scanMachineKey);
			completionAction = new Action() {

				@Override
				public boolean execute() {
					ActionData d = getData();

					if (d == null) {
						return true;
					}
					if (d.get(ScanContext.FILE_KEY) != null) {
						// Each file gets its own idle copy of the state machine, with the entry as
						// its context.
						StateMachine s = scanMachine.copyWhenIdle();
						d.put(ScanContext.SCAN_TYPE_KEY, "ManualScan");
						s.setContext(d);
						s.dispatch();
					} else {
						// Entries without a file, such as non-APK files when only APKs are wanted,
						// still advance progress by their step.
						SizeScanTask.this.addProgress(d.get(ScanContext.FILE_STEP_KEY));
						SizeScanTask.this.recordFile(d);
						SizeScanTask.this.sendMessage(1);
					}
					return true;
				}
			};
		}
		return completionAction;
	}

	/**
	 * The total is fixed before scanning starts; later changes to the host's size are not
	 * reflected.
	 */
	protected void prepareTotal () {
		store.put (fileSizeTotalKey, store.get(scanHostKey).getSize());
		store.put (Task.progressKey, (float)0);
	}
	
	public class CompletionAction extends Action  {
		@Override
		public boolean execute() {
			accumulate(getData());
			recordFile(getData());
			SizeScanTask.this.sendMessage(1);
			return true;
		}
	}
}
