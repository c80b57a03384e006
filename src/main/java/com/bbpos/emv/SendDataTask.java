/*
 * Sends a command string after waitForResponse returns true: through linkController.writeString on
 * the controller path, or as hex under 0x92 on the direct path.
 */
package com.bbpos.emv;

final class SendDataTask implements Runnable
{
	private final EmvSwipeController controller;
	private final String commandData;

	SendDataTask(EmvSwipeController controller, String commandData)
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
				EmvSwipeController.linkController.writeString(commandData);
			else
				Protocol.sendHex(controller, 0x92, commandData);
		}
	}
}
