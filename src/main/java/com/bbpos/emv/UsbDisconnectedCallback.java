/*
 * Tells the static listener through onUsbDisconnected that USB disconnected, when run.
 */
package com.bbpos.emv;

final class UsbDisconnectedCallback implements Runnable
{
	UsbDisconnectedCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onUsbDisconnected();
	}
}
