/*
 * Asks the static listener for an amount through onRequestSetAmount when run.
 */
package com.bbpos.emv;

final class SetAmountCallback implements Runnable
{
	SetAmountCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestSetAmount();
	}
}
