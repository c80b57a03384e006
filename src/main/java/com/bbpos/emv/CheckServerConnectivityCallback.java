/*
 * Runnable that has no state and only calls onRequestCheckServerConnectivity on the shared
 * listener.
 */
package com.bbpos.emv;

final class CheckServerConnectivityCallback implements Runnable
{
	CheckServerConnectivityCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestCheckServerConnectivity();
	}
}
