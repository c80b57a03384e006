/*
 * Writes terminal-setting TLV after waitForResponse returns true: through
 * linkController.updateTerminalSetting on the controller path, or as hex under 0x99 on the direct
 * path.
 */
package com.bbpos.emv;

final class WriteTerminalSettingTask implements Runnable
{
	private final EmvSwipeController controller;
	private final String tlvData;

	WriteTerminalSettingTask(EmvSwipeController controller, String tlvData)
	{
		this.controller = controller;
		this.tlvData = tlvData;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.updateTerminalSetting(tlvData);
			else
				Protocol.sendHex(controller, 0x99, tlvData);
		}
	}
}
