/*
 * Sends a request string as hex under 0x96 once waitForResponse returns true; when usingController
 * is set, it sends nothing and reports CMD_NOT_AVAILABLE.
 */
package com.bbpos.emv;

final class SendRequestTask implements Runnable
{
	private final EmvSwipeController controller;
	private final String commandData;

	SendRequestTask(EmvSwipeController controller, String commandData)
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
				controller.onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			else
				Protocol.sendHex(controller, 0x96, commandData);
		}
	}
}
