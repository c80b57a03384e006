/*
 * Asks the static listener for the terminal time through onRequestTerminalTime when run.
 */
package com.bbpos.emv;

final class TerminalTimeCallback implements Runnable
{
	TerminalTimeCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestTerminalTime();
	}
}
