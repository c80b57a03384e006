/*
 * Sends a key map under 0x79 after waitForResponse returns true, as the string that
 * BBDeviceController.buildDataString makes from the map; the controller path reports
 * CMD_NOT_AVAILABLE instead.
 */
package com.bbpos.emv;

import com.bbpos.core.BBDeviceController;

import java.util.Hashtable;

final class SetMasterKeyTask implements Runnable
{
	private final EmvSwipeController controller;
	private final Hashtable keyMap;

	SetMasterKeyTask(EmvSwipeController controller, Hashtable keyMap)
	{
		this.controller = controller;
		this.keyMap = keyMap;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				controller.onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			else
				Protocol.sendHex(controller, 0x79, BBDeviceController.buildDataString(keyMap));
		}
	}
}
