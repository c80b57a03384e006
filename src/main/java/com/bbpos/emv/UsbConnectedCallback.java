/*
 * Tells the static listener through onUsbConnected that USB connected, when run.
 */
package com.bbpos.emv;

final class UsbConnectedCallback implements Runnable
{
	UsbConnectedCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onUsbConnected();
	}
}
