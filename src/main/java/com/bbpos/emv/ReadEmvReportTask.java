/*
 * Once waitForResponse returns true, sends EMV report command 73 with no payload, or reports
 * CMD_NOT_AVAILABLE under usingController.
 */
package com.bbpos.emv;

final class ReadEmvReportTask implements Runnable
{
	private final EmvSwipeController controller;

	ReadEmvReportTask(EmvSwipeController controller)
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
				Protocol.send(controller, 0x73, new byte[0]);
		}
	}
}
