/*
 * Clears useAlternateCardData, then, once waitForResponse returns true, reads card data through
 * linkController.getEmvCardData or with command 75.
 */
package com.bbpos.emv;

final class ReadCardDataTask implements Runnable
{
	private final EmvSwipeController controller;

	ReadCardDataTask(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
	{
		// The flag is cleared before the wait, so it changes even when nothing is sent.
		EmvSwipeController.useAlternateCardData = false;
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.getEmvCardData();
			else
				Protocol.send(controller, 0x75, new byte[0]);
		}
	}
}
