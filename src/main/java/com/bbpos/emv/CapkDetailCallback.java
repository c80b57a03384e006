/*
 * Runnable that hands one Capk to the static listener's onReturnCapkDetail when run.
 */
package com.bbpos.emv;

final class CapkDetailCallback implements Runnable
{
	private final Capk capk;

	CapkDetailCallback(EmvSwipeController controller, Capk capk)
	{
		this.capk = capk;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnCapkDetail(capk);
	}
}
