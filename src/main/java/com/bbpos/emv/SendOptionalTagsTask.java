/*
 * Sends the next optional tag string as hex under 0x71 after waitForResponse returns true; with
 * lastIndex 0 it sends entry 0 and leaves lastIndex at 1.
 */
package com.bbpos.emv;

final class SendOptionalTagsTask implements Runnable
{
	private final EmvSwipeController controller;

	SendOptionalTagsTask(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			// lastIndex must stay below optionalTags.length, or the array access on the direct
			// path throws.
			if (EmvSwipeController.usingController)
				controller.onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			else
				Protocol.sendHex(controller, 0x71, EmvSwipeController.optionalTags[EmvSwipeController.lastIndex++]);
		}
	}
}
