/*
 * Runnable that passes the integrity check's success flag to the listener's
 * onReturnIntegrityCheckResult when run.
 */
package com.bbpos.emv;

final class IntegrityCheckCallback implements Runnable
{
	private final boolean isSuccess;

	IntegrityCheckCallback(EmvSwipeController controller, boolean isSuccess)
	{
		this.isSuccess = isSuccess;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnIntegrityCheckResult(isSuccess);
	}
}
