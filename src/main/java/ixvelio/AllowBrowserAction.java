/*
 * An action whose execute does nothing and always reports success.
 */
package ixvelio;

import action.Action;

public class AllowBrowserAction extends Action {
    @Override
    public boolean execute() {
        return true;
    }
}
