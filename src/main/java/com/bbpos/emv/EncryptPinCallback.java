/*
 * Runnable that passes an encrypted PIN result table to the listener's onReturnEncryptPinResult
 * when run.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class EncryptPinCallback implements Runnable
{
	private final Hashtable result;

	EncryptPinCallback(EmvSwipeController controller, Hashtable result)
	{
		this.result = result;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnEncryptPinResult(result);
	}
}
