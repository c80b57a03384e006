/*
 * Runnable that passes a PAN to the listener's onRequestReferProcess when run.
 */
package com.bbpos.emv;

final class ReferProcessCallback implements Runnable
{
	private final String pan;

	ReferProcessCallback(EmvSwipeController controller, String pan)
	{
		this.pan = pan;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestReferProcess(pan);
	}
}
