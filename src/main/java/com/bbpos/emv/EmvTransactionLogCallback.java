/*
 * Runnable that carries transaction log strings and passes them unchanged to the listener's
 * onReturnEmvTransactionLog when run.
 */
package com.bbpos.emv;

final class EmvTransactionLogCallback implements Runnable
{
	private final String[] transactionLogs;

	EmvTransactionLogCallback(EmvSwipeController controller, String[] transactionLogs)
	{
		this.transactionLogs = transactionLogs;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnEmvTransactionLog(transactionLogs);
	}
}
