/*
 * An action that does no work and always returns false from execute.
 */
package app.update.fallback;

import action.Action;

public class DisabledTaskAction extends Action {

	@Override
	public boolean execute() {
		return false;
	}

}
