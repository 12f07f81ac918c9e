/*
 * Steps through states read from a JSON definition, running for each state the action stored under
 * its name. That action writes a 1-based choice into the shared context, which picks the next
 * state from the state's transition list; a negative next state ends the run. Steps run on the
 * action executor either one per submitted task or all inside one task. Every machine is tracked
 * in a static list until released, and copyWhenIdle may wait on a shared lock while that list is
 * large and memory is low, to be woken when a shared copy releases.
 */
package actions;

import app.util.MemoryUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import action.Action;
import action.ActionData;
import action.ActionExecutor;
import action.ActionKey;
import app.match.StringMatcher;

import org.json.JSONArray;
import org.json.JSONException;

public class StateMachine {

  /**
   * Key under which each state's action leaves its 1-based transition choice.
   */
  public final static ActionKey<Integer> transitionCountKey = Action.KEY_STATE_RESULT;
  private static final Lock stateLock = new ReentrantLock();
  private static final Condition stateChanged = stateLock.newCondition();
  /**
   * Live machines: the constructor adds each one and release removes it.
   */
  static List<StateMachine> instances =
      Collections.synchronizedList(new LinkedList<StateMachine>());
  Map<String, Action> actions;
  String[] stateNames;
  int[][] transitions;
  int currentState;
  int retries;
  ActionData context;
  Action currentAction;
  StringMatcher listener;
  private boolean shared = false;
  boolean synchronous = true;
  ActionExecutor actionPool;

  public StateMachine(ActionExecutor pool) {
    actionPool = pool;
    instances.add(this);
  }

  static boolean canAdvance(StateMachine stateMachine) {
    return stateMachine.advance();
  }

  static Action currentActionOf(StateMachine state) {
    return state.getTransitionAction();
  }

  private boolean advance() {
    String key = stateNames[currentState];
    // Works on a clone of the stored action, since copies of this machine share the action map.
    Action action = (Action) actions.get(key).clone();
    boolean result = true;

    if (listener != null) {
      // A listener that rejects the action's name ends the run without running the completion
      // action.
      if (!listener.matches(action.getName(), "BeforeTransition")) {
        release(true);
        return false;
      }
    }

    action.setData(context);

    boolean failed = !action.execute();
    action.clearData();
    if (failed) {
      release(true);
      return false;
    }

    // For example, with definition [["A",1,-1],["B",0]], an action in state A that writes 2 gives
    // transitions[0][1] = -1 and ends the run; writing 1 moves to state B.
    int transIndex =
        context.get(transitionCountKey).intValue() - 1;

    currentState = transitions[currentState][transIndex];

    // The choice is removed so that the next state's action must write its own.
    context.remove(transitionCountKey);

    if (currentState < 0) {
      result = false;
    }

    if (!result) {
      // On a normal end the completion action runs first, because release clears the context it
      // needs.
      runCompletion();
      release(false);
    }
    return result;
  }

  public static void clearInstances() {
    instances.clear();
  }

  private Action getTransitionAction() {
    if (currentAction == null) {
      currentAction = new Action() {

        @Override public boolean execute() {
          // This check must come before stateNames is read, since a stopping step releases the
          // machine and clears the array. On success the same action is resubmitted to the queue
          // named after the new state.
          if (canAdvance(StateMachine.this)) {
            actionPool.submit(stateNames[currentState],
                currentActionOf(StateMachine.this));
          }
          return true;
        }
      };
    }
    return currentAction;
  }

  private Action getWaitAction() {
    if (currentAction == null) {
      currentAction = new Action() {
        @Override public boolean execute() {
          // Runs every step inside this one task until the machine stops.
          while (canAdvance(StateMachine.this)) {
            ;
          }
          return true;
        }
      };
    }
    return currentAction;
  }

  public void putAction(String name, Action action) {
    if (actions == null) {
      actions = new HashMap<>();
    }
    actions.put(name, action);
  }

  /**
   * Clears the per-run references but not the action map, which copies share. A shared copy wakes
   * waiters in copyWhenIdle: all of them when the run stopped early, or one when it reached its
   * end.
   */
  void release(boolean stateChange) {
    stateNames = null;
    transitions = null;
    context = null;
    currentAction = null;
    actionPool = null;
    listener = null;

    if (shared) {
      try {
        stateLock.lock();
        shared = false;
        instances.remove(this);

        if (stateChange) {
          stateChanged.signalAll();
        } else {
          stateChanged.signal();
        }
      } catch (IllegalMonitorStateException e) {
        e.printStackTrace();
      } finally {
        stateLock.unlock();
      }
    } else {
      instances.remove(this);
    }
  }

  protected void runCompletion() {
    Action action = actions.get("completion");
    if (action != null) {
      action = (Action) action.clone();
      action.setData(context);
      action.execute();
      action.clearData();
    }
  }

  public void submitTransition() {
    actionPool.submit(stateNames[currentState], getTransitionAction());
  }

  public void submitWait() {
    actionPool.submit(stateNames[currentState], getWaitAction());
  }

  public void setListener(StringMatcher matcher) {
    listener = matcher;
  }

  public void setContext(ActionData ctx) {
    context = ctx;
  }

  public void setSynchronous(boolean flag) {
    synchronous = flag;
  }

  /**
   * Each element is [name, next state for choice 1, next state for choice 2, ...]. On a JSON error
   * both arrays are cleared and an IllegalArgumentException carries the text.
   */
  public void parseDefinition(String def) {
    try {
      JSONArray array = new JSONArray(def);
      int length = array.length();

      stateNames = new String[length];
      transitions = new int[length][];

      for (int i = 0; i < length; ++i) {
        JSONArray role = array.getJSONArray(i);
        stateNames[i] = role.getString(0);

        int stateCount = role.length();
        transitions[i] = new int[stateCount - 1];
        for (int j = 1; j < stateCount; ++j) {
          transitions[i][j - 1] = role.getInt(j);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      stateNames = null;
      transitions = null;
      throw new IllegalArgumentException(
          "\"" + def + "\" is illegal statemachine definition");
    }
  }

  public StateMachine copy() {
    // The copy shares the action map, the names and the transition arrays, and starts in state 0
    // with no context, so setContext must come before dispatch.
    StateMachine replica = new StateMachine(actionPool);
    replica.actions = actions;
    replica.stateNames = stateNames;
    replica.transitions = transitions;
    replica.listener = listener;
    replica.currentAction = null;
    replica.retries = retries;
    replica.synchronous = synchronous;
    return replica;
  }

  public StateMachine copyWhenIdle() {
    StateMachine replica;

    // With more than 1000 live machines and low memory, waits up to three minutes for a release
    // signal; the copy is made whether or not a signal comes.
    if (instances.size() > 1000 && MemoryUtils.isLowMemory()) {
      try {
        stateLock.lock();
        stateChanged.await(3, TimeUnit.MINUTES);
        replica = copy();
      } catch (InterruptedException e) {
        e.printStackTrace();
        replica = copy();
      } finally {
        stateLock.unlock();
      }
    } else {
      replica = copy();
    }
    replica.shared = true;

    return replica;
  }

  public void dispatch() {
    // Synchronous mode runs the whole machine in one pooled task; otherwise each step is its own
    // task.
    if (synchronous) {
      submitWait();
    } else {
      submitTransition();
    }
  }
}
