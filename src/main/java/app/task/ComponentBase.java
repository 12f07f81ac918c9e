/*
 * Base for components that keep their name, rules, actions and last error in one ActionData store.
 * Rules are StringMatcher objects stored by name and tested with checkRule; actions are stored by
 * name and run with the store attached, then detached.
 */
package app.task;

import action.Action;
import action.ActionData;
import action.ActionKey;

import app.match.StringMatcher;

abstract public class ComponentBase {

    protected ActionData store = new ActionData();

    protected static final ActionKey<String> nameKey = new ActionKey<String>("KeyName");
    public static final ActionKey<String> lastErrorKey = new ActionKey<String>("KeyLastError", "NoError");

    protected ComponentBase() { }

    /**
     * Tests the matcher stored under the rule name against the component name and the rule name;
     * when no matcher is stored, the rule passes.
     */
    protected boolean checkRule(String name) {
        StringMatcher matcher = store.getByName(name, StringMatcher.class);
        boolean result =  (matcher != null) ? matcher.matches(getName(), name.toString()) : true;
        return result;
    }

    public String getName() {
        return store.get(nameKey);
    }

    /**
     * Clears the last error first, so a stale error is not reported; a missing action records
     * ErrorNoAction and fails.
     */
    protected boolean runAction(ActionKey<Action> key) {
        store.remove(lastErrorKey);
        Action action = store.get(key);
        if (action != null) {
            action.setData(store);
            boolean result = action.execute();
            action.clearData();
            return result;
        } else {
            store.put(lastErrorKey, "ErrorNoAction");
            return false;
        }
    }

    public void setRule(String key, StringMatcher matcher) {
        store.putByName(key, matcher);
    }

    public void registerAction(ActionKey<Action> key, Action action) {
        putAction(key.toString(), action);
    }

    public void putAction(String name, Action action) {
        store.putByName(name, action);
    }

    /**
     * Unlike runAction, a missing action counts as success, and the last error is left untouched.
     */
    protected boolean runActionIfPresent(ActionKey<Action> key) {
        Action a = store.get(key);
        if (a != null) {
            a.setData(store);
            boolean result = a.execute();
            a.clearData();
            return result;
        } else {
            return true;
        }
    }
}
