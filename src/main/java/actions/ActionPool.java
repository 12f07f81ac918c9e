/*
 * Runs actions on named queues, each drained by its own set of worker threads, and keeps a shared
 * data map holding the queues, the workers, a done flag and two special actions. submit counts
 * each queued action as pending, and workers count it off when they finish. shutdown waits for
 * that count to reach zero, then stops the workers, joins them and runs the finalize action.
 * Queues and the cleanup action must be in place before start, since start hands the cleanup
 * action to each existing worker and then starts it.
 */
package actions;

import com.pelsavio.tmmssuite.core.sys.Log;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import action.Action;
import action.ActionData;
import action.ActionExecutor;
import action.ActionKey;

public class ActionPool implements ActionExecutor {
  /**
   * Queue names that store the action in the shared data instead of queuing it.
   */
  public static final String CLEANUP_ACTION = "**Cleanup**";
  public static final String FINALIZED_ACTION = "**Finalize**";

  private static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
  /**
   * Actions submitted but not yet finished; taskStarted raises it, and cancelAll lowers it once
   * per finished action.
   */
  private final AtomicInteger pendingCount = new AtomicInteger(0);
  public ActionKey<Map<String, BlockingQueue<Action>>> keyQueues =
      new ActionKey<>("KeyQueues");
  public ActionKey<List<ActionWorker>> keyThreads =
      new ActionKey<>("KeyThreads");
  public ActionKey<Boolean> doneKey = new ActionKey<>("KeyDone", Boolean.FALSE);
  public ActionKey<Action> cleanupKey = new ActionKey<>(CLEANUP_ACTION);
  public ActionKey<Action> finalizeKey = new ActionKey<>(FINALIZED_ACTION);
  ActionData globalData;
  Map<String, BlockingQueue<Action>> queues;
  List<ActionWorker> threads;

  public ActionPool(int threadCount) {
    globalData = new ActionData(new Hashtable());
    queues = new HashMap<>();
    globalData.put(keyQueues, queues);
    threads = new LinkedList<>();
    globalData.put(keyThreads, threads);
    // Every pool has a queue named **Default**, which also receives actions sent to unknown queue
    // names.
    addQueue("**Default**", threadCount);
  }

  private boolean isIdle() {
    return pendingCount.get() <= 0;
  }

  @Override public void submit(String queueName, Action action) {
    if (queueName.equals(CLEANUP_ACTION)) {
      globalData.put(cleanupKey, action);
    } else if (queueName.equals(FINALIZED_ACTION)) {
      globalData.put(finalizeKey, action);
    } else {
      BlockingQueue<Action> queue = queues.get(queueName);
      if (queue == null) {
        queue = queues.get("**Default**");
      }
      // The count is raised before the add, so a worker that finishes the action at once cannot
      // lower it first and let shutdown see an idle pool too early.
      taskStarted();
      queue.add(action);
    }
  }

  @Override public void cancelAll() {
    // Workers call this once per action taken, whatever its outcome; it lowers the pending count
    // by one.
    pendingCount.decrementAndGet();
  }

  public void addQueue(String queueName, int threadCount) {
    LinkedBlockingQueue<Action> queue = new LinkedBlockingQueue<>();
    for (int i = 0; i < threadCount; ++i) {
      // For example, queue "**Default**" with 2 threads gives workers "**Default**-thread-1" and
      // "**Default**-thread-2", each polling with a 500 ms timeout.
      ActionWorker thread = new ActionWorker(queue, queueName + "-thread-"
          + (i + 1), 500, timeUnit, this);
      threads.add(thread);
    }
    queues.put(queueName, queue);
  }

  public boolean isStopped() {
    return globalData.get(doneKey);
  }

  public void taskStarted() {
    pendingCount.incrementAndGet();
  }

  @Override public void shutdown() {
    String msg = "";

    if (isStopped()) {
      msg = "Actionpool is already stopped";
    } else {
      // Checks every 500 ms until all pending actions are done, returning early if the done flag
      // is set meanwhile.
      while (!isIdle()) {
        try {
          if (isStopped()) {
            return;
          }
          Thread.sleep(500L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      for (ActionWorker thread : threads) {
        if (isStopped()) {
          return;
        }

        thread.shutdown();
      }

      // Joins in 500 ms slices until each worker has exited; only then is the done flag set and
      // the finalize action run on the shared data.
      for (Thread thread : threads) {
        do {
          try {
            if (isStopped()) {
              return;
            }
            thread.join(500L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } while (thread.isAlive());
      }

      globalData.put(doneKey, true);
      Action action = globalData.get(finalizeKey);
      if (action != null) {
        action.setData(globalData);
        action.execute();
        action.clearData();
      }
      msg = "Action pool stopped";
    }
    Log.error(msg);
  }

  @Override public void start() {
    Action cleanupAction = globalData.get(cleanupKey);
    if (cleanupAction != null) {
      cleanupAction.setData(globalData);
    }
    for (ActionWorker thread : threads) {
      // This must come before thread.start so the worker sees the cleanup action; a null one is
      // passed on as is, and the worker then runs none.
      thread.submit(CLEANUP_ACTION, cleanupAction);
      thread.start();
    }
  }
}
