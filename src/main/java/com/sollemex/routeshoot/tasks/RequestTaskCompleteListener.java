package com.sollemex.routeshoot.tasks;

/**
 * Told when a request task has finished; sender is the task, result its outcome text.
 */
public interface RequestTaskCompleteListener {
	/**
	 * sender lets one listener serve several tasks and tell them apart.
	 */
	void OnComplete(Object sender, String result);
}
