/*
 * Once waitForResponse returns true, reads the key serial number through
 * linkController.getKeySerialNumber or with command 9A and no payload.
 */
package com.bbpos.emv;

final class ReadKsnTask implements Runnable
{
	private final EmvSwipeController controller;

	ReadKsnTask(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.getKeySerialNumber();
			else
				Protocol.send(controller, 0x9A, new byte[0]);
		}
	}
}
