/*
 * Runnable that delivers an ICC power-on outcome, with its success flag, KSN, ATR and ATR length,
 * to the listener's onReturnPowerOnIccResult when run.
 */
package com.bbpos.emv;

final class PowerOnIccCallback implements Runnable
{
	private final boolean isSuccess;
	private final String ksn;
	private final String atr;
	private final int atrLength;

	PowerOnIccCallback(EmvSwipeController controller, boolean isSuccess, String ksn, String atr, int atrLength)
	{
		this.isSuccess = isSuccess;
		this.ksn = ksn;
		this.atr = atr;
		this.atrLength = atrLength;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
	}
}
