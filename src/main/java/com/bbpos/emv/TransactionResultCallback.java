/*
 * Delivers the transaction result and its decoded data table, both fixed at construction, to the
 * static listener's onReturnTransactionResult when run, passing the table as given.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class TransactionResultCallback implements Runnable
{
	private final EmvSwipeApi.TransactionResult result;
	private final Hashtable decodeData;

	TransactionResultCallback(EmvSwipeController controller, EmvSwipeApi.TransactionResult result, Hashtable decodeData)
	{
		this.result = result;
		this.decodeData = decodeData;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnTransactionResult(result, decodeData);
	}
}
