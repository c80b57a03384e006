/*
 * Runnable that passes an APDU string to the listener's onReturnViposExchangeApduResult when run.
 */
package com.bbpos.emv;

final class ExchangeApduCallback implements Runnable
{
	private final String apdu;

	ExchangeApduCallback(EmvSwipeController controller, String apdu)
	{
		this.apdu = apdu;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnViposExchangeApduResult(apdu);
	}
}
