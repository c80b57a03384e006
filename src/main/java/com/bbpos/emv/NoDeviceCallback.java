/*
 * Runnable that calls the listener's onNoDeviceDetected when run.
 */
package com.bbpos.emv;

final class NoDeviceCallback implements Runnable
{
	NoDeviceCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onNoDeviceDetected();
	}
}
