/*
 * Sends the TLV string at the shared tlvIndex as hex under 0x70 once waitForResponse returns true;
 * tlvIndex is read but not advanced, so repeated runs resend the same entry.
 */
package com.bbpos.emv;

final class SendNextRequestTask implements Runnable
{
	private final EmvSwipeController controller;

	SendNextRequestTask(EmvSwipeController controller)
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
				Protocol.sendHex(controller, 0x70, EmvSwipeController.tlvStrings[EmvSwipeController.tlvIndex]);
		}
	}
}
