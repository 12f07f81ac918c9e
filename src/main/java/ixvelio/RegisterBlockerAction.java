package ixvelio;

import action.Action;

import listener.PageListener;

import app.zenlenor.WtpPrefKeys;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

/**
 * Registers a new PageListener (the rating-service handle) for the server URL key on every run.
 */
public class RegisterBlockerAction extends Action {
    @Override
    public boolean execute() {
        BaseApplication.getInstance().getDispatcher().putData(
                WtpPrefKeys.serverUrlKey,
                new PageListener());
        return true;
    }
}
