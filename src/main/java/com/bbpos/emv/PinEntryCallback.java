/*
 * Runnable that calls the listener's onRequestPinEntry when run.
 */
package com.bbpos.emv;

final class PinEntryCallback implements Runnable
{
	PinEntryCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestPinEntry();
	}
}
