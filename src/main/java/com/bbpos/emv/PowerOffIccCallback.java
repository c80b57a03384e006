/*
 * Runnable that passes the ICC power-off success flag to the listener's onReturnPowerOffIccResult
 * when run.
 */
package com.bbpos.emv;

final class PowerOffIccCallback implements Runnable
{
	private final boolean isSuccess;

	PowerOffIccCallback(EmvSwipeController controller, boolean isSuccess)
	{
		this.isSuccess = isSuccess;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnPowerOffIccResult(isSuccess);
	}
}
