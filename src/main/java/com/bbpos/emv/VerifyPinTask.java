/*
 * Sends the PIN, wrapped by Protocol.fields, under 0x97 after waitForResponse returns true; when
 * usingController is set, it reports CMD_NOT_AVAILABLE instead.
 */
package com.bbpos.emv;

final class VerifyPinTask implements Runnable
{
	private final EmvSwipeController controller;
	private final String pin;

	VerifyPinTask(EmvSwipeController controller, String pin)
	{
		this.controller = controller;
		this.pin = pin;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				controller.onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			else
				Protocol.send(controller, 0x97, Protocol.fields(pin));
		}
	}
}
