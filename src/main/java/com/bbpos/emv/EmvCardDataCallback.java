/*
 * Runnable that keeps a success flag and a result string and passes both to the static listener's
 * onReturnEmvCardDataResult.
 */
package com.bbpos.emv;

final class EmvCardDataCallback implements Runnable
{
	private final boolean isSuccess;
	private final String result;

	EmvCardDataCallback(EmvSwipeController controller, boolean isSuccess, String result)
	{
		this.isSuccess = isSuccess;
		this.result = result;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnEmvCardDataResult(isSuccess, result);
	}
}
