/*
 * Runnable that keeps a success flag and a balance result string, then passes both to the static
 * listener's onReturnEmvCardBalance.
 */
package com.bbpos.emv;

final class EmvCardBalanceCallback implements Runnable
{
	private final boolean isSuccess;
	private final String result;

	EmvCardBalanceCallback(EmvSwipeController controller, boolean isSuccess, String result)
	{
		this.isSuccess = isSuccess;
		this.result = result;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnEmvCardBalance(isSuccess, result);
	}
}
