/*
 * Runnable that calls the listener's onReversalDataDetected when run.
 */
package com.bbpos.emv;

final class ReversalDataDetectedCallback implements Runnable
{
	ReversalDataDetectedCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReversalDataDetected();
	}
}
