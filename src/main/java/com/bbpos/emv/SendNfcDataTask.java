/*
 * Sends NFC data as hex under 0x94 on the direct path only; usingController is tested first, so
 * waitForResponse is never called on the controller path.
 */
package com.bbpos.emv;

final class SendNfcDataTask implements Runnable
{
	private final EmvSwipeController controller;
	private final String commandData;

	SendNfcDataTask(EmvSwipeController controller, String commandData)
	{
		this.controller = controller;
		this.commandData = commandData;
	}

	@Override
	public final void run()
	{
		// the controller path has sent the data already
		if (!EmvSwipeController.usingController && controller.waitForResponse())
			Protocol.sendHex(controller, 0x94, commandData);
	}
}
