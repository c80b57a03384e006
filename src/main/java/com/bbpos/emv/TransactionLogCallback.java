/*
 * Passes the transaction log string from construction to the static listener's
 * onReturnTransactionLog when run.
 */
package com.bbpos.emv;

final class TransactionLogCallback implements Runnable
{
	private final String transactionLog;

	TransactionLogCallback(EmvSwipeController controller, String transactionLog)
	{
		this.transactionLog = transactionLog;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnTransactionLog(transactionLog);
	}
}
