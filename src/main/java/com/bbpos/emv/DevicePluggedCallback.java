/*
 * Runnable that has no state and only signals onDevicePlugged to the shared listener.
 */
package com.bbpos.emv;

final class DevicePluggedCallback implements Runnable
{
	DevicePluggedCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onDevicePlugged();
	}
}
