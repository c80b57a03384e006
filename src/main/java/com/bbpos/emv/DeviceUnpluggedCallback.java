/*
 * Runnable that has no state and only signals onDeviceUnplugged to the shared listener.
 */
package com.bbpos.emv;

final class DeviceUnpluggedCallback implements Runnable
{
	DeviceUnpluggedCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onDeviceUnplugged();
	}
}
