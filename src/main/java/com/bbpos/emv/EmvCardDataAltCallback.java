/*
 * Runnable that keeps a success flag and a result string, then passes both to the static
 * listener's onReturnEmvCardDataAltResult.
 */
package com.bbpos.emv;

final class EmvCardDataAltCallback implements Runnable
{
	private final boolean isSuccess;
	private final String result;

	EmvCardDataAltCallback(EmvSwipeController controller, boolean isSuccess, String result)
	{
		this.isSuccess = isSuccess;
		this.result = result;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnEmvCardDataAltResult(isSuccess, result);
	}
}
