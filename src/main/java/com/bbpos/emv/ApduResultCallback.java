/*
 * Runnable that keeps an APDU result (a success flag, the APDU string and its length as a separate
 * int) and hands all three unchanged to the static listener's onReturnApduResult when run.
 */
package com.bbpos.emv;

final class ApduResultCallback implements Runnable
{
	private final boolean isSuccess;
	private final String apdu;
	private final int apduLength;

	ApduResultCallback(EmvSwipeController controller, boolean isSuccess, String apdu, int apduLength)
	{
		this.isSuccess = isSuccess;
		this.apdu = apdu;
		this.apduLength = apduLength;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnApduResult(isSuccess, apdu, apduLength);
	}
}
