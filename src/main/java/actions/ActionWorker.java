/*
 * Runs a thread that takes actions from a queue shared with sibling workers, executes them and
 * reports each one back to its owner. When the loop ends it runs its cleanup action once.
 */
package actions;

import com.pelsavio.tmmssuite.core.sys.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import action.Action;
import action.ActionExecutor;

public class ActionWorker extends Thread implements ActionExecutor {
  private final BlockingQueue<Action> queue;
  private final int pollTimeout;
  private final TimeUnit pollTimeUnit;
  private final ActionExecutor owner;
  private final AtomicBoolean stopped = new AtomicBoolean(false);
  private Action cleanupAction;

  public ActionWorker(BlockingQueue<Action> actionQueue, String threadName,
      int poolTimeout, TimeUnit unit, ActionExecutor watcher) {
    super(threadName);
    this.queue = actionQueue;
    this.pollTimeout = poolTimeout;
    this.pollTimeUnit = unit;
    this.owner = watcher;
  }

  private Action pollAction() {
    Action action = null;
    try {
      // The timeout bounds how long the loop goes without checking the stop flag; an interrupt is
      // logged and treated as an empty poll.
      action = queue.poll(pollTimeout, pollTimeUnit);
    } catch (InterruptedException e) {
      Log.errorWithException("Get interrupted", e);
    }
    return action;
  }

  @Override public void submit(String queueName, Action action) {
    // Only the cleanup name is acted on; every other submission is ignored.
    if (queueName.equals(ActionPool.CLEANUP_ACTION)) {
      cleanupAction = action;
    }
  }

  @Override public void cancelAll() {
    // do nothing!
  }

  @Override public void run() {

    while (!stopped.get()) {
      Action action = pollAction();
      if (action != null) {
        try {
          if (!action.execute()) {
            // An action that returns false ends this worker's loop, just as shutdown does; an
            // exception is logged and the loop goes on.
            break;
          }
        } catch (Exception e) {
          Log.errorWithException("Action " + action.getName() + " performed error", e);
        } finally {
          // take one
          owner.cancelAll();
        }
      }
    }

    // Runs after the loop ends, whether it was ended by the stop flag or by a false result.
    if (cleanupAction != null) {
      cleanupAction.execute();
    }
    Log.info("Thread " + getName() + " is done.");
  }

  @Override public void shutdown() {
    stopped.set(true);
  }

  @Override public synchronized void start() {
    super.start();
  }
}
