/*
 * Reports whether the CAPK update succeeded to the static listener's onReturnUpdateCapkResult when
 * run.
 */
package com.bbpos.emv;

final class UpdateCapkCallback implements Runnable
{
	private final boolean isSuccess;

	UpdateCapkCallback(EmvSwipeController controller, boolean isSuccess)
	{
		this.isSuccess = isSuccess;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnUpdateCapkResult(isSuccess);
	}
}
