/*
 * Runnable that delivers an NFC power-on outcome, with its success flag, data and length, to the
 * listener's onReturnPowerOnNfcResult when run.
 */
package com.bbpos.emv;

final class PowerOnNfcCallback implements Runnable
{
	private final boolean isSuccess;
	private final String data;
	private final int length;

	PowerOnNfcCallback(EmvSwipeController controller, boolean isSuccess, String data, int length)
	{
		this.isSuccess = isSuccess;
		this.data = data;
		this.length = length;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnPowerOnNfcResult(isSuccess, data, length);
	}
}
