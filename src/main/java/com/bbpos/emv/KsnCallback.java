/*
 * Runnable that passes the key serial number table to the listener's onReturnKsn when run.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class KsnCallback implements Runnable
{
	private final Hashtable ksnTable;

	KsnCallback(EmvSwipeController controller, Hashtable ksnTable)
	{
		this.ksnTable = ksnTable;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnKsn(ksnTable);
	}
}
