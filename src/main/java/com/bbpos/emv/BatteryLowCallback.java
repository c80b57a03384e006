/*
 * Runnable that keeps a battery level, LOW or CRITICALLY_LOW, and reports it to the static
 * listener's onBatteryLow.
 */
package com.bbpos.emv;

final class BatteryLowCallback implements Runnable
{
	private final EmvSwipeApi.BatteryStatus batteryStatus;

	BatteryLowCallback(EmvSwipeController controller, EmvSwipeApi.BatteryStatus batteryStatus)
	{
		this.batteryStatus = batteryStatus;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onBatteryLow(batteryStatus);
	}
}
