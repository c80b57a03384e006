/*
 * Runnable that calls the listener's onRequestFinalConfirm when run.
 */
package com.bbpos.emv;

final class FinalConfirmCallback implements Runnable
{
	FinalConfirmCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestFinalConfirm();
	}
}
