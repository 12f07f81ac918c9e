/*
 * Runs a pattern update as an UpdateTask and reports each outcome to the caller's Handler as what
 * 3, with a result code in arg1. The codes are 8 at start, 0 on success, 1 when no update is
 * needed, 7, 5 or 2 on errors, and 3 for a cancel that left the version unchanged. The singleton
 * registers start, step, done, error and cancel actions on the task. Done, error and cancel share
 * the task field: the one that proceeds sets it to null, so a later one sees null and returns
 * early. Static helpers delete files left by older updaters and reset stored update state.
 */
package app.update.pattern;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;

import action.Action;
import actions.ActionRunner;
import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.task.ComponentBase;
import app.task.Task;
import app.util.AppPaths;
import app.util.FileUtils;
import scancache.ScanCacheHelper;
import scan.task.ConfigKeys;
import scan.task.MarsEngineManager;
import scan.task.UpdateTask;
import u4.DefaultValues;
import u4.PatternRepository;

import java.io.File;

public class PatternUpdater {

	private static PatternUpdater instance = null;

	private Handler handler = null;
	private Task task = null;
	private long startTime;

	/**
	 * Read and written only through synchronized methods, so isUpdating sees changes made from the
	 * cancel thread.
	 */
	private boolean updating = false;

	private PatternUpdater() {
	}

	public static void resetScanEngine() {
		ScanCacheHelper.resetDatabase();
	}

	private synchronized void clearUpdating() {
		updating = false;
	}

	/**
	 * Removes the whole Library/AU_Data tree, then only the six named top-level files in Library.
	 * Other files and subdirectories of Library stay.
	 */
	public static void deleteOldAuFiles(Context context) {
		// aucfg.ini, GetServer.ini, librtpatch.so, libtmactupdate.so
		// pattern.properties, product.properties
		FileUtils.deleteRecursively(AppPaths.getAppDataDir(context) + "Library/AU_Data", true);

		File dir = new File(AppPaths.getAppDataDir(context), "Library");
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}

		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				if (file.getName().equals("aucfg.ini") || file.getName().equals("GetServer.ini")
						|| file.getName().equals("librtpatch.so") || file.getName().equals("libtmactupdate.so")
						|| file.getName().equals("pattern.properties") || file.getName().equals("product.properties")) {
					Log.debug("delete old au file " + file.getAbsolutePath());
					file.delete();
				}
			}
		}
	}

	public static void deleteOldPatternFiles(Context context) {
		File dir = new File(AppPaths.getAppDataDir(context), "Library/pattern");
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}

		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				// Only files with these two name prefixes are removed; anything else in
				// Library/pattern is kept.
				if (file.getName().startsWith("msvpnaos.") || file.getName().startsWith("msothaos.")) {
					Log.debug("delete old pattern file " + file.getAbsolutePath());
					file.delete();
				}
			}
		}
	}

	/**
	 * Drops what an older version's updater left (its AU files and old pattern files) and marks the
	 * pattern as never updated, so the next start runs an update at once.
	 */
	public static void resetUpdateState(Context context) {
		deleteOldAuFiles(context);
		deleteOldPatternFiles(context);
		ScanPrefs.init(context);
		ScanPrefs.resetPatternNeverUpdated();
	}

	/**
	 * Puts the last update time back to the default, as before any update.
	 */
	public static void resetUpdateTime(Context context) {
		AppPrefs.getInstance(context).setLastUpdateTime(
				PatternRepository.from(DefaultValues.get()).getDefaultLastUpdateTime());
	}

	public static PatternUpdater getInstance() {
		if (instance == null) {
			instance = new PatternUpdater();
		}
		return instance;
	}

	/**
	 * Returns true when no pattern directory is configured, the path isn't a directory, or it
	 * holds fewer than two entries whose names start with "msdk". For example, one msdk file gives
	 * a count of 1, which returns true.
	 */
	private static boolean needsDefaultPattern() {
		ActionRunner dispatcher = BaseApplication.getInstance().getDispatcher();
		String patternDirPath = dispatcher.getData(ConfigKeys.patternDirKey);
		if (patternDirPath == null) {
			return true;
		}
		File dir = new File(patternDirPath);
		if (!dir.isDirectory()) {
			return true;
		}
		File[] files = dir.listFiles();
		int msdk = 0;
		for (File file : files) {
			String name = file.getName();
			if (name.startsWith("msdk")) {
				++msdk;
			}
		}
		if (msdk < 2) {
			Log.debug("- Using default pattern");
			return true;
		}
		Log.debug("- Pattern already updated.");
		return false;
	}

	/**
	 * Does nothing when no handler is set. Each call sends a fresh Message with what fixed at 3.
	 */
	private void sendResult(int result) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = result;
			handler.sendMessage(msg);
		}
	}

	private synchronized void markUpdating() {
		updating = true;
	}

	private class StartAction extends Action {

		@Override
		public boolean execute() {
			sendResult(8);
			return true;
		}
	}

	private class NoopAction extends Action {

		@Override
		public boolean execute() {
			return true;
		}
	}

	private class DoneAction extends Action {

		@Override
		public boolean execute() {
			if (task == null) {
				Log.debug("No need to take DoneAction, since CancelAction already performed");
				return true;
			}
			// Cleared first so a cancel or error action arriving later stops at its null check.
			task = null;
			// Restarting the realtime monitor reloads the pattern. The scan cache database is then
			// reset before 0 is reported.
			ScanAgent.stopRealtimeMonitor();
			Log.error("Reload pattern.");
			ScanAgent.startRealtimeMonitor();
			clearUpdating();
			resetScanEngine();
			sendResult(0);

			ActionRunner dispatcher = BaseApplication.getInstance().getDispatcher();
			String version = dispatcher.getData(ConfigKeys.patternVersionKey);
			Log.error("Pattern update done: " + version);
			return true;
		}
	}

	private class ErrorAction extends Action {

		@Override
		public boolean execute() {
			if (task == null) {
				Log.debug("No need to take ErrorAction, since CancelAction already performed");
				return true;
			}
			String str = null;
			int error = 2;
			// The result code is chosen by the suffix of lastError. For example,
			// "...ErrorNetworkFailure" gives 7, "...ErrorOutOfMemory" gives 5, and an unrecognised
			// or null value keeps 2.
			String lastError = this.getValue(ComponentBase.lastErrorKey);
			if (lastError != null && lastError.endsWith("ErrorUpdateCancel")) {
				// Leaves task set so the cancel action can do its work.
				Log.debug("Pattern update canceled, cancel action will be executed.");
				return true;
			}
			task = null;
			clearUpdating();
			if (lastError != null && lastError.endsWith("ErrorNoNeedUpdate")) {
				error = 1;
				str = "Pattern update no needed.";
			} else if (lastError != null && lastError.endsWith("ErrorUpdateCancel")) {
				Log.debug("Pattern update canceled, cancel action will be executed.");
				return true;
			} else if (lastError != null && lastError.endsWith("ErrorNetworkFailure")) {
				error = 7;
				str = "Pattern update error.";
			} else if (lastError != null && lastError.endsWith("ErrorOutOfMemory")) {
				error = 5;
				str = "Pattern update error.";
			} else {
				str = "Pattern update error.";
			}
			sendResult(error);
			Log.error(str);
			return true;
		}

	}

	private class CancelAction extends Action {
		@Override
		public boolean execute() {
			ActionRunner dispatcher = BaseApplication.getInstance().getDispatcher();
			// The version is read before anything stops, so the thread below can tell whether the
			// update still changed it.
			final String oldVersion = dispatcher.getData(ConfigKeys.patternVersionKey);
			final UpdateTask updateTask = (UpdateTask) task;
			if (updateTask == null) {
				Log.debug("Done or Error action has been taken, no need to continue Cancel action");
				return true;
			}
			// Cleared here so a done or error action that fires during the cancel returns early.
			task = null;
			// Moved off the calling thread because join blocks until the update thread ends.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					MarsEngineManager.cancelUpdate();
					Log.error("MxSdk cancelUpdate done");
					Thread update = updateTask.getThread();
					if (update != null) {
						try {
							update.join();
							Log.error("MxSdk update thread finished");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					MarsEngineManager.stopEngine();
					clearUpdating();
					MarsEngineManager.updatePatternVersion();
					ActionRunner dispatcher = BaseApplication.getInstance().getDispatcher();
					String newVersion = dispatcher.getData(ConfigKeys.patternVersionKey);
					Log.error("MxSdk restarted, pattern version = " + newVersion);
					
					// A changed, non-default pattern counts as a finished update
					if(newVersion != null && !newVersion.equals(oldVersion) && !needsDefaultPattern()) {
						Log.error("Pattern number has been changed, treat this as success");
						task = updateTask;
						DoneAction doneAction = new DoneAction();
						doneAction.execute();
					} else {
						sendResult(3);
					}
				}
			});
			thread.start();
			return true;
		}

	}

	public void cancelUpdate() {
		Log.error("Canceling update ...");
		// Copied to a local because the actions can set task to null from other threads between
		// the check and the call.
		Task current = task;
		if (current != null) {
			current.cancel();
		}
	}

	public synchronized boolean isUpdating() {
		return updating;
	}

	public String getStateText() {
		Task current = task;
		if (current == null) {
			return "no state";
		}
		return current.getState().toString();
	}

	/**
	 * Measured from the last startUpdate. Before any update, startTime is 0, so this returns the
	 * current epoch milliseconds.
	 */
	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * The handler is set before run so the StartAction result can reach it. Always returns true.
	 */
	public synchronized boolean startUpdate(Handler h) {
		boolean ret = false;
		startTime = System.currentTimeMillis();
		// Marked before the task exists, so isUpdating already reports true while actions
		// registered below run.
		markUpdating();
		// Each call replaces the current task and handler, so a later call takes over reporting
		// from an earlier one.
		task = new UpdateTask();
		task.registerAction(Task.readyActionKey, new StartAction());
		task.registerAction(Task.stepActionKey, new NoopAction());
		task.registerAction(Task.doneActionKey, new DoneAction());
		task.registerAction(Task.errorActionKey, new ErrorAction());
		task.registerAction(Task.cancelActionKey, new CancelAction());
		handler = h;
		Log.error("Start update task thread");
		task.run();
		ret = true;
		return ret;
	}
}
