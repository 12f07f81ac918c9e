package com.pelsavio.tmmssuite.consumer;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import action.Action;
import action.ActionKey;

/**
 * The consumer app's access to the application's shared data (provider authorities, GUID,
 * managers) and to the actions it registers. Needs the application object, which exists from its
 * constructor on.
 */
public final class ActionRegistry {

    private ActionRegistry() {
    }

    public static <T> void put(ActionKey<T> key, T value) {
        BaseApplication.getInstance().getDispatcher().putData(key, value);
    }

    public static <T> T get(ActionKey<T> key) {
        return BaseApplication.getInstance().getDispatcher().getData(key);
    }

    /** Runs the action on the shared data, so the settings it writes are there from now on. */
    public static boolean register(Action action) {
        return BaseApplication.getInstance().getDispatcher().perform(action);
    }
}
