/*
 * Runnable that passes the NFC power-off success flag to the listener's onReturnPowerOffNfcResult
 * when run.
 */
package com.bbpos.emv;

final class PowerOffNfcCallback implements Runnable
{
	private final boolean isSuccess;

	PowerOffNfcCallback(EmvSwipeController controller, boolean isSuccess)
	{
		this.isSuccess = isSuccess;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnPowerOffNfcResult(isSuccess);
	}
}
