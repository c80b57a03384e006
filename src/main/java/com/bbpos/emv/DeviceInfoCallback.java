/*
 * Runnable that passes the device info table, unchanged, to the static listener's
 * onReturnDeviceInfo when run.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class DeviceInfoCallback implements Runnable
{
	private final Hashtable deviceInfoData;

	DeviceInfoCallback(EmvSwipeController controller, Hashtable deviceInfoData)
	{
		this.deviceInfoData = deviceInfoData;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnDeviceInfo(deviceInfoData);
	}
}
