/*
 * Runnable that has no state and only calls onRequestClearDisplay on the shared listener.
 */
package com.bbpos.emv;

final class ClearDisplayCallback implements Runnable
{
	ClearDisplayCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestClearDisplay();
	}
}
