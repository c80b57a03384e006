/*
 * Runnable that hands one table of tags, unchanged, to the static listener's
 * onReturnViposBatchExchangeApduResult when run.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class BatchExchangeApduCallback implements Runnable
{
	private final Hashtable tagTable;

	BatchExchangeApduCallback(EmvSwipeController controller, Hashtable tagTable)
	{
		this.tagTable = tagTable;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnViposBatchExchangeApduResult(tagTable);
	}
}
