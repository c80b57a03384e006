/*
 * Runnable that passes an array of load log strings to the static listener's onReturnEmvLoadLog.
 */
package com.bbpos.emv;

final class EmvLoadLogCallback implements Runnable
{
	private final String[] loadLogs;

	EmvLoadLogCallback(EmvSwipeController controller, String[] loadLogs)
	{
		this.loadLogs = loadLogs;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnEmvLoadLog(loadLogs);
	}
}
