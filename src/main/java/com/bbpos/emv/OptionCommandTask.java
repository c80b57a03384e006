/*
 * Once waitForResponse returns true, sends option command 7B with one byte, 1 when enabled and 0
 * when not, or reports CMD_NOT_AVAILABLE under usingController.
 */
package com.bbpos.emv;

final class OptionCommandTask implements Runnable
{
	private final EmvSwipeController controller;
	private final boolean enabled;

	OptionCommandTask(EmvSwipeController controller, boolean enabled)
	{
		this.controller = controller;
		this.enabled = enabled;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				controller.onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			else
				Protocol.send(controller, 0x7B, new byte[] {(byte) (enabled ? 1 : 0)});
		}
	}
}
