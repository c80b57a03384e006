/*
 * Sends TLV data after waitForResponse returns true: through
 * linkController.sendOnlineProcessResult on the controller path, or as hex under 0x93 on the
 * direct path.
 */
package com.bbpos.emv;

final class SendTlvTask implements Runnable
{
	private final EmvSwipeController controller;
	private final String commandData;

	SendTlvTask(EmvSwipeController controller, String commandData)
	{
		this.controller = controller;
		this.commandData = commandData;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.sendOnlineProcessResult(commandData);
			else
				Protocol.sendHex(controller, 0x93, commandData);
		}
	}
}
