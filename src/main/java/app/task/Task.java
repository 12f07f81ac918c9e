/*
 * Runs a job as messages on an Android Looper, tracking its state in a Hashtable-backed store. run
 * checks for conflicts and a run rule, picks a looper, builds a handler and posts a ready message;
 * the handler then turns ready, step, done and cancel messages into hook calls and stored actions.
 * cancel posts its own message, and any handled message that leaves the state at Error triggers
 * onError. State reads and writes lock the static stateKey, which every Task instance shares.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import action.Action;
import action.ActionData;
import action.ActionKey;

import com.pelsavio.tmmssuite.core.sys.Log;

import java.util.Hashtable;

abstract public class Task extends ComponentBase {

    public static final ActionKey<Task> selfKey = new ActionKey<Task>("KeyTaskSelf");

    public static final ActionKey<State> stateKey = new ActionKey<State>("KeyState");

    public static final ActionKey<Looper> looperKey = new ActionKey<Looper>("KeyProgressLooper");

    public static final ActionKey<Handler> handlerKey = new ActionKey<Handler>("KeyProgressHandler");

    public static final ActionKey<Action> conflictActionKey = new ActionKey<Action>("KeyCheckConflictAction");

    public static final ActionKey<Action> readyActionKey = new ActionKey<Action>("KeyTaskReadyAction");

    public static final ActionKey<Action> stepActionKey = new ActionKey<Action>("KeyTaskStepAction");

    public static final ActionKey<Action> doneActionKey = new ActionKey<Action>("KeyTaskDoneAction");

    public static final ActionKey<Action> cancelActionKey = new ActionKey<Action>("KeyTaskCancelAction");

    public static final ActionKey<Action> errorActionKey = new ActionKey<Action>("KeyTaskErrorAction");

    public static final ActionKey<Float> progressKey = new ActionKey<Float>("KeyProgress", 0f);

    /**
     * Starts in Standby so that run can proceed once conflicts and rules pass.
     */
    public Task() {
        store = new ActionData(new Hashtable());
        setState(State.Standby);
    }

    protected void onMessage(Message message) {
        // Hook for subclasses that use their own message codes.
    }

    /**
     * Only a Running task can cancel; the state turns Canceling now and Cancelled later, when the
     * handler takes the cancel message. The handler exists here because Running is set only after
     * setUpHandler.
     */
    public void cancel() {
        synchronized (stateKey) {
            State state = getState();
            if (state == State.Running) {
                setState(State.Canceling);
                this.sendMessage(MESSAGE_CANCEL);
            }
        }
    }

    protected void onCancelled() {
        setState(State.Cancelled);
        runActionIfPresent(cancelActionKey);
    }

    protected void onDone() {
        setState(State.Done);
        runActionIfPresent(doneActionKey);
    }

    /**
     * The state stays at Error, so every later message the handler takes calls this again.
     */
    protected void onError() {
        Log.error(getLastError());
        runActionIfPresent(errorActionKey);
    }

    /**
     * A Running or Canceling task is left alone, and run then skips it. Any other state, such as
     * Done or Cancelled, is reset to Standby so the task can run again; a conflict action
     * returning false marks Error with ErrorConflict, and a missing one passes.
     */
    protected void checkConflict() {
        State current = store.get(stateKey);
        if (current == State.Running || current == State.Canceling) {
            return;
        }
        store.put(stateKey, State.Standby);
        if (!runActionIfPresent(conflictActionKey)) {
            store.put(stateKey, State.Error);
            store.put(lastErrorKey, "ErrorConflict");
        }
    }

    protected void onReady() {
        runActionIfPresent(readyActionKey);
    }

    protected void onStep() {
        runActionIfPresent(stepActionKey);
    }

    /**
     * The handler exists only after run has called setUpHandler.
     */
    public void sendMessage(int code) {
        Handler handler = store.get(handlerKey);
        handler.sendMessage(handler.obtainMessage(code));
    }

    public String getLastError() {
        return store.get(lastErrorKey);
    }

    public State getState() {
        synchronized (stateKey) {
            return store.get(stateKey);
        }
    }

    public void run() {
        synchronized (stateKey) {
            checkConflict();
            if (getState() == State.Standby && checkRule("KeyCheckRun")) {
                // The looper is the one already stored, else the calling thread's looper, else the
                // main looper. Storing the task under selfKey lets actions reach it through the
                // store.
                Looper looper = store.get(looperKey);
                if (looper == null) {
                    looper = Looper.myLooper();
                    if (null == looper)
                        looper = Looper.getMainLooper();
                    store.put(looperKey, looper);
                }
                setUpHandler();
                store.put(selfKey, this);
                setState(State.Running);
                sendMessage(MESSAGE_READY);
            } else if (getState() == State.Error) {
                Log.error("doPrepare failed.");
                onError();
            }
        }
    }

    protected void setState(State state) {
        synchronized (stateKey) {
            store.put(stateKey, state);
        }
    }

    /**
     * Codes 0 to 3 are handled by setUpHandler, so subclasses using onMessage need other codes.
     */
    protected static final int MESSAGE_CANCEL = 3;
    protected static final int MESSAGE_DONE = 2;
    protected static final int MESSAGE_STEP = 1;
    protected static final int MESSAGE_READY = 0;

    protected void setUpHandler() {
        Looper looper = store.get(looperKey);
        Handler handler = new Handler(looper, new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                // Once the task is Cancelled, every message is dropped, and the KeyCheckStep rule
                // can veto any message.
                if ((getState() != State.Cancelled)
                        && checkRule("KeyCheckStep")) {
                    // Each message's hook and the Error check below run while holding the store's
                    // lock.
                    synchronized (store) {
                        switch (message.what) {
                            case MESSAGE_READY:
                                // A ready message taken after cancel but before the cancel message
                                // is skipped.
                                if (getState() != State.Canceling) {
                                    onReady();
                                }
                                break;
                            case MESSAGE_STEP:
                                onStep();
                                break;
                            case MESSAGE_DONE:
                                onDone();
                                break;
                            case MESSAGE_CANCEL:
                                // Ignored unless the task is still Canceling.
                                if (getState() == State.Canceling) {
                                    onCancelled();
                                }
                                break;
                            default:
                                onMessage(message);
                                break;
                        }
                        if (getState() == State.Error) {
                            Log.info("Error occurred while handle message : " + message.what);
                            onError();
                        }
                    }
                }
                // Always reports the message as handled, including dropped ones.
                return true;
            }
        });
        store.put(handlerKey, handler);
    }

    public enum State {
        Standby,
        Running,
        Canceling,
        Cancelled,
        Done,
        Error
    }
}
