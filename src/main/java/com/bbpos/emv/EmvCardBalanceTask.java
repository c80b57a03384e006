/*
 * Runnable that asks for the EMV card balance once waitForResponse returns true, by sending
 * command 0x91 with no data.
 */
package com.bbpos.emv;

final class EmvCardBalanceTask implements Runnable
{
	private final EmvSwipeController controller;

	EmvCardBalanceTask(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			// The link controller has no balance call, so this path reports CMD_NOT_AVAILABLE
			// instead of sending anything.
			if (EmvSwipeController.usingController)
				controller.onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			else
				Protocol.send(controller, 0x91, new byte[0]);
		}
	}
}
