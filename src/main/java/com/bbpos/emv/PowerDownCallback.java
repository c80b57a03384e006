/*
 * Runnable that calls the listener's onPowerDown when run.
 */
package com.bbpos.emv;

final class PowerDownCallback implements Runnable
{
	PowerDownCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onPowerDown();
	}
}
