/*
 * Start-stop state machine over the shared store: start moves Standby through Starting to Running,
 * and stop moves Running through Stopping back to Standby. Each move is gated by a named rule and
 * by the subclass's runStart or runStop, and a failed run restores the previous state.
 */
package app.task;

import action.Action;
import action.ActionData;
import action.ActionKey;


abstract public class Monitor extends ComponentBase {

    protected ActionKey<State> stateKey = new ActionKey<State>("KeyState", State.Unknown);

    private Action checkAction = null;

    /**
     * Created once and cached; when executed, it checks the KeyCheckRuntime rule and passes the
     * action's data to onCheckRuntime.
     */
    protected Action getCheckAction() {
        if (checkAction == null) {
            checkAction = new Action() {
                @Override
                public boolean execute() {
                    if (checkRule("KeyCheckRuntime")) {
                        onCheckRuntime(getData());
                        return true;
                    } else {
                        return false;
                    }
                }
            };
        }
        return checkAction;
    }

    public State getState() {
        return store.get(stateKey);
    }

    /**
     * start acts only from Standby, which this sets.
     */
    public void reset() {
        store.put(stateKey, State.Standby);
    }


    /**
     * Returns whether the monitor is Running afterwards, so starting a running monitor returns
     * true, while a blocked rule on a standby one returns false.
     */
    public boolean start() {
        if (getState() == State.Standby) {
            if (checkRule("KeyCheckStart")) {
                store.put(stateKey, State.Starting);
                if (runStart()) {
                    store.put(stateKey, State.Running);
                    return true;
                } else {
                    store.put(stateKey, State.Standby);
                }
            }
        }
        return (getState() == State.Running);
    }

    protected abstract boolean runStart();


    /**
     * Mirrors start: returns true when the monitor ends in Standby, including when it was already
     * there.
     */
    public boolean stop() {
        if (getState() == State.Running) {
            if (checkRule("KeyCheckStop")) {
                store.put(stateKey, State.Stopping);
                if (runStop()) {
                    store.put(stateKey, State.Standby);
                    return true;
                } else {
                    store.put(stateKey, State.Running);
                }
            }
        }
        return (getState() == State.Standby);
    }

    protected abstract boolean runStop();

    protected abstract void onCheckRuntime(ActionData data);

    public enum State {
        Unknown,
        Standby,
        Starting,
        Running,
        Stopping,
    }
}
