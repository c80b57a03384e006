/*
 * Runnable that asks for card status once waitForResponse returns true, through the link
 * controller or as command 0x4E with no data.
 */
package com.bbpos.emv;

final class CardDetectionTask implements Runnable
{
	private final EmvSwipeController controller;

	CardDetectionTask(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.getCardStatus();
			else
				Protocol.send(controller, 0x4E, new byte[0]);
		}
	}
}
