/*
 * Base for size-estimating scan nodes: it holds a cancel flag, and report hands data to an Action
 * only while not cancelled, setting, executing and then clearing it.
 */
package scan.size;

import action.Action;
import action.ActionData;

public abstract class SizeNode {

	private boolean cancelled;

	public SizeNode() {
		cancelled = false;
	}

	public void cancel() {
		cancelled = true;
	}

	protected void report(Action cb, ActionData data) {
		if (!isCancelled()) {
			cb.setData(data);
			cb.execute();
			cb.clearData();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public abstract void scan(Action cb);

	public abstract long getSize();
}
