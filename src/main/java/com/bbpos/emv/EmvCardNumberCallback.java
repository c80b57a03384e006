/*
 * Runnable that passes one card number string to the static listener's onReturnEmvCardNumber.
 */
package com.bbpos.emv;

final class EmvCardNumberCallback implements Runnable
{
	private final String result;

	EmvCardNumberCallback(EmvSwipeController controller, String result)
	{
		this.result = result;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnEmvCardNumber(result);
	}
}
