/*
 * Once waitForResponse returns true, reads a terminal setting through
 * linkController.readTerminalSetting or with command 9B, whose sendHex reports odd-length or
 * non-hex tags as INPUT_INVALID.
 */
package com.bbpos.emv;

final class ReadTerminalSettingTask implements Runnable
{
	private final EmvSwipeController controller;
	private final String tag;

	ReadTerminalSettingTask(EmvSwipeController controller, String tag)
	{
		this.controller = controller;
		this.tag = tag;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.readTerminalSetting(tag);
			else
				Protocol.sendHex(controller, 0x9B, tag);
		}
	}
}
