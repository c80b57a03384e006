/*
 * Runnable that reports whether cancelling the card check succeeded, through the static listener's
 * onReturnCancelCheckCardResult.
 */
package com.bbpos.emv;

final class CancelCheckCardCallback implements Runnable
{
	private final boolean isSuccess;

	CancelCheckCardCallback(EmvSwipeController controller, boolean isSuccess)
	{
		this.isSuccess = isSuccess;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnCancelCheckCardResult(isSuccess);
	}
}
