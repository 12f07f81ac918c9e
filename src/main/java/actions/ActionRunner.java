/*
 * Loads actions by class name, runs them one by one on a single shared data map, and logs the
 * result and elapsed time of each. setDataMap must be called before any read, write or run, since
 * all of them go through that map.
 */
package actions;

import com.pelsavio.tmmssuite.core.error.TmmsClassUnloadedError;
import com.pelsavio.tmmssuite.core.sys.Log;

import action.Action;
import action.ActionData;
import action.ActionKey;
import app.match.ConfigKeys;

public class ActionRunner {

  private ActionData dataMap;

  public static Action instantiate(String className) {
    Action action = null;
    try {
      Class<?> cls = Class.forName(className);

      // Uses the public no-argument constructor; any failure, including a class that is not an
      // Action, is logged and yields null.
      action = (Action) cls.newInstance();
    } catch (Exception e) {
      Log.errorWithException("Instance class " + className + " error", e);
    }
    return action;
  }

  public <T> T getData(ActionKey<T> key) {
    if (dataMap == null) {
      throw new TmmsClassUnloadedError("Global data map is null");
    }
    Object result = dataMap.get(key);
    // A missing context entry is an error, while any other missing key just returns null; the key
    // is matched by identity.
    if (result == null && key == ConfigKeys.CONTEXT) {
      throw new TmmsClassUnloadedError("Global context is null");
    }
    // The cast is unchecked, so a value of another type stored under the key fails only where the
    // caller uses it.
    return (T) result;
  }

  public boolean perform(Action action) {
    boolean result = false;
    if (action != null) {
      action.setData(dataMap);
      // A false result is logged and passed to the action's own handleError; the data map is
      // detached afterwards in both cases.
      if (action.execute()) {
        result = true;
        Log.info(action.getName() + " performed successfully.");
      } else {
        Log.error(action.getName() + " performed failure");
        action.handleError();
      }
      action.clearData();
    }
    return result;
  }

  public void runAll(String[] actionNames) {
    for (String name : actionNames) {
      Long startTime = System.currentTimeMillis();
      // A name that cannot be instantiated gives null, which perform skips; the log line then uses
      // the class name instead.
      Action action = instantiate(name);
      perform(action);
      Log.info(
          (action != null ? action.getName() : name) + " : run elapse " + (System.currentTimeMillis()
              - startTime) + " ms");
    }
  }

  public <T> void putData(ActionKey<T> key, T data) {
    dataMap.put(key, data);
  }

  // The callers read and write the shared data under several names; all of them go to the one
  // data map.
  public <T> T get(ActionKey<T> key) {
    return getData(key);
  }

  public <T> T getValue(ActionKey<T> key) {
    return getData(key);
  }

  public <T> T getConfigValue(ActionKey<T> key) {
    return getData(key);
  }

  public <T> T getBoolean(ActionKey<T> key) {
    return getData(key);
  }

  public <T> T getModule(ActionKey<T> key) {
    return getData(key);
  }

  public <T> T getEntry(ActionKey<T> key) {
    return getData(key);
  }

  public <T> void put(ActionKey<T> key, T data) {
    putData(key, data);
  }

  public <T> void set(ActionKey<T> key, T data) {
    putData(key, data);
  }

  public <T> void putByName(String name, T data) {
    dataMap.putByName(name, data);
  }

  /** Runs one action on the shared data, as perform does. */
  public boolean execute(Action action) {
    return perform(action);
  }

  public void setDataMap(ActionData globalData) {
    dataMap = globalData;
  }
}
