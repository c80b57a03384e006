/*
 * Once waitForResponse returns true, sends reversal command 72 with no payload, or reports
 * CMD_NOT_AVAILABLE under usingController.
 */
package com.bbpos.emv;

final class ReadReversalTask implements Runnable
{
	private final EmvSwipeController controller;

	ReadReversalTask(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				controller.onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			else
				Protocol.send(controller, 0x72, new byte[0]);
		}
	}
}
