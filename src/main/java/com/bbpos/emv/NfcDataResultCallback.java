/*
 * Runnable that delivers an NFC data exchange status, its data and a code to the listener's
 * onReturnNfcDataResult when run.
 */
package com.bbpos.emv;

final class NfcDataResultCallback implements Runnable
{
	private final EmvSwipeApi.NfcDataExchangeStatus status;
	private final String data;
	private final int code;

	NfcDataResultCallback(EmvSwipeController controller, EmvSwipeApi.NfcDataExchangeStatus status, String data, int code)
	{
		this.status = status;
		this.data = data;
		this.code = code;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnNfcDataResult(status, data, code);
	}
}
