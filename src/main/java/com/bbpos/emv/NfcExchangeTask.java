/*
 * Once waitForResponse returns true, sends command 78, or reports CMD_NOT_AVAILABLE under
 * usingController.
 */
package com.bbpos.emv;

final class NfcExchangeTask implements Runnable
{
	private final EmvSwipeController controller;
	private final EmvSwipeApi.NfcCommand nfcCommand;

	NfcExchangeTask(EmvSwipeController controller, EmvSwipeApi.NfcCommand nfcCommand)
	{
		this.controller = controller;
		this.nfcCommand = nfcCommand;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			// The payload byte is nfcCommand's ordinal, so reordering NfcCommand's constants
			// changes the byte that is sent.
			if (EmvSwipeController.usingController)
				controller.onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			else
				Protocol.send(controller, 0x78, new byte[] {(byte) nfcCommand.ordinal()});
		}
	}
}
