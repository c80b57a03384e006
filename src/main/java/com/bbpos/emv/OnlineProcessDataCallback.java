/*
 * Runnable that calls the listener's onOnlineProcessDataDetected when run.
 */
package com.bbpos.emv;

final class OnlineProcessDataCallback implements Runnable
{
	OnlineProcessDataCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onOnlineProcessDataDetected();
	}
}
