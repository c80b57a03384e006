/*
 * Once waitForResponse returns true, sends ICC power-on command 9D with the raw ksn bytes as its
 * payload, or reports CMD_NOT_AVAILABLE under usingController.
 */
package com.bbpos.emv;

final class PowerOnIccTask implements Runnable
{
	private final EmvSwipeController controller;
	private final byte[] ksn;

	PowerOnIccTask(EmvSwipeController controller, String ksnHex, byte[] ksn)
	{
		this.controller = controller;
		this.ksn = ksn;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				controller.onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			else
				Protocol.send(controller, 0x9D, ksn);
		}
	}
}
