/*
 * Tells the static listener, through onWaitingForCard, the check-card mode fixed at construction,
 * when run.
 */
package com.bbpos.emv;

final class WaitingForCardCallback implements Runnable
{
	private final EmvSwipeApi.CheckCardMode checkCardMode;

	WaitingForCardCallback(EmvSwipeController controller, EmvSwipeApi.CheckCardMode checkCardMode)
	{
		this.checkCardMode = checkCardMode;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onWaitingForCard(checkCardMode);
	}
}
