/*
 * Runnable that keeps how a card was read and its decoded data table, then passes both unchanged
 * to the static listener's onReturnCheckCardResult.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class CheckCardResultCallback implements Runnable
{
	private final EmvSwipeApi.CheckCardResult checkCardResult;
	private final Hashtable decodeData;

	CheckCardResultCallback(EmvSwipeController controller, EmvSwipeApi.CheckCardResult checkCardResult, Hashtable decodeData)
	{
		this.checkCardResult = checkCardResult;
		this.decodeData = decodeData;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnCheckCardResult(checkCardResult, decodeData);
	}
}
