/*
 * Runnable that selects an application by index once waitForResponse returns true, through the
 * link controller or as one-byte command 0x76.
 */
package com.bbpos.emv;

final class CardDataPollTask implements Runnable
{
	private final EmvSwipeController controller;
	private final int index;

	CardDataPollTask(EmvSwipeController controller, int index)
	{
		this.controller = controller;
		this.index = index;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			// On the audio path the index is cast to a single byte, so only its low 8 bits go out;
			// for example 257 is sent as 0x01.
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.selectApplication(index);
			else
				Protocol.send(controller, 0x76, new byte[] {(byte) index});
		}
	}
}
