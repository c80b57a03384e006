/*
 * Once waitForResponse returns true, sends ICC power-off command 9C with no payload, or reports
 * CMD_NOT_AVAILABLE under usingController.
 */
package com.bbpos.emv;

final class PowerOffIccTask implements Runnable
{
	private final EmvSwipeController controller;

	PowerOffIccTask(EmvSwipeController controller)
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
				Protocol.send(controller, 0x9C, new byte[0]);
		}
	}
}
