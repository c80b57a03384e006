/*
 * Runnable that cancels a card check, but only if waitForResponse returns true; otherwise it does
 * nothing.
 */
package com.bbpos.emv;

final class CancelCheckCardTask implements Runnable
{
	private final EmvSwipeController controller;

	CancelCheckCardTask(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			// The link controller path cancels directly; the other path sends command 0x7E with
			// empty data.
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.cancelCheckCard();
			else
				Protocol.send(controller, 0x7E, new byte[0]);
		}
	}
}
