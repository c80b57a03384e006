/*
 * Runnable that delivers a key exchange outcome, a success flag and a result table, to the
 * listener's onReturnKeyExchangeResult when run.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class KeyExchangeCallback implements Runnable
{
	private final boolean isSuccess;
	private final Hashtable result;

	KeyExchangeCallback(EmvSwipeController controller, boolean isSuccess, Hashtable result)
	{
		this.isSuccess = isSuccess;
		this.result = result;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnKeyExchangeResult(isSuccess, result);
	}
}
